package com.batch.android.query.response;

import android.content.Context;

import com.batch.android.CodeErrorInfo;
import com.batch.android.Offer;
import com.batch.android.core.Condition;
import com.batch.android.core.ResponseStatus;
import com.batch.android.json.JSONArray;
import com.batch.android.json.JSONException;
import com.batch.android.json.JSONObject;
import com.batch.android.query.QueryType;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a code query response. "code" and a recognised "status" are required, and other parts
 * depend on the status.
 */
public final class CodeResponse extends QueryResponse
{
    private String code;
    private List<Condition> conditions;
    private Offer offer;
    private ResponseStatus status;
    private CodeErrorInfo errorInfo;

    public CodeResponse(Context context, JSONObject json) throws JSONException
    {
        super(context, QueryType.CODE, json);

        // Starts empty so getConditions never returns null; hasConditions is false unless a
        // CONDITIONAL status filled it.
        this.conditions = new ArrayList<>(0);

        if (json.has("code") && !json.isNull("code"))
        {
            this.code = json.getString("code");
        }
        else
        {
            throw new JSONException("code is missing");
        }

        // A missing "status" throws from getString. An unrecognised value comes back null and is
        // rejected below. A malformed "infos" throws before that check, so either failure aborts
        // construction.
        this.status = ResponseStatus.fromString(json.getString("status"));
        this.errorInfo = this.parseErrorInfo(json);

        if (status == null)
        {
            throw new JSONException("Unable to retrieve status value from json");
        }

        // Only SUCCESS requires "offer" and only CONDITIONAL requires "conds". Any other status
        // leaves the offer null and the conditions empty.
        switch (status)
        {
            case SUCCESS:
            {
                this.parseOfferInfo(json);
                break;
            }

            case CONDITIONAL:
            {
                this.parseBundleResources(json);
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Get code
     *
     * @return code if any
     */
    public String getCode()
    {
        return this.code;
    }

    /**
     * Get the response status
     *
     * @return The response status
     */
    public ResponseStatus getStatus()
    {
        return this.status;
    }

    /**
     * Return true if the response has an error info
     *
     * @return
     */
    public boolean hasErrorInfo()
    {
        return errorInfo != null;
    }

    /**
     * Return the error info
     *
     * @return errorInfo
     */
    public CodeErrorInfo getErrorInfo()
    {
        return errorInfo;
    }

    /**
     * Get the offer if any
     *
     * @return The offer
     */
    public Offer getOffer()
    {
        return this.offer;
    }

    /**
     * Returns true if the response has an offer
     *
     * @return
     */
    public boolean hasOffer()
    {
        return this.offer != null;
    }

    /**
     * Get the list of status-dependant conditions if any
     *
     * @return The list of conditions
     */
    public List<Condition> getConditions()
    {
        return this.conditions;
    }

    /**
     * Returns true if the response has at least 1 condition.
     *
     * @return
     */
    public boolean hasConditions()
    {
        return !this.conditions.isEmpty();
    }

    /**
     * Parsing offer for CodeResponse
     *
     * @param jsonObject
     * @throws JSONException
     */
    private void parseOfferInfo(JSONObject jsonObject) throws JSONException
    {
        JSONObject offerObject = jsonObject.getJSONObject("offer");
        this.offer = this.parseOffer(offerObject);
    }

    /**
     * Parse the conditions received for CodeResponse
     *
     * @param json
     * @throws JSONException
     */
    private void parseBundleResources(JSONObject json) throws JSONException
    {
        // A missing "conds" throws here. Parsed conditions are appended in array order.
        JSONArray conditionsArray = json.getJSONArray("conds");
        List<Condition> conds = this.parseConditions(conditionsArray);
        this.conditions.addAll(conds);
    }
}
