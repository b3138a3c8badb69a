package com.batch.android.query.response;

import android.content.Context;

import com.batch.android.CodeErrorInfo;
import com.batch.android.Offer;
import com.batch.android.core.ResponseStatus;
import com.batch.android.json.JSONException;
import com.batch.android.json.JSONObject;
import com.batch.android.query.QueryType;

/**
 * Like CodeResponse but without conditions. "code" and a recognised "status" are required, and
 * only SUCCESS reads an offer.
 */
public final class ConditionalCodeResponse extends QueryResponse
{
    private String code;
    private Offer offer;
    private ResponseStatus status;
    private CodeErrorInfo errorInfo;

    public ConditionalCodeResponse(Context context, JSONObject json) throws JSONException
    {
        super(context, QueryType.CONDITIONAL_CODE, json);

        if (json.has("code") && !json.isNull("code"))
        {
            this.code = json.getString("code");
        }
        else
        {
            throw new JSONException("code is missing");
        }

        // A missing "status" throws from getString. An unrecognised value comes back null and is
        // rejected below, after "infos" has been parsed.
        this.status = ResponseStatus.fromString(json.getString("status"));
        this.errorInfo = this.parseErrorInfo(json);

        if (status == null)
        {
            throw new JSONException("Unable to retrieve status value from json");
        }

        // Any status other than SUCCESS leaves the offer null, so hasOffer returns false.
        switch (status)
        {
            case SUCCESS:
            {
                this.parseOfferInfo(json);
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
     * Returns true if the response has an offer
     *
     * @return
     */
    public boolean hasOffer()
    {
        return this.offer != null;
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
     * Parsing offer for ConditionalCodeResponse
     *
     * @param jsonObject
     * @throws JSONException
     */
    private void parseOfferInfo(JSONObject jsonObject) throws JSONException
    {
        // With a SUCCESS status the "offer" object is mandatory; without it parsing fails.
        JSONObject offerObject = jsonObject.getJSONObject("offer");
        this.offer = this.parseOffer(offerObject);
    }
}
