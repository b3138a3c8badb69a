/*
 * Reads an attributes-check reply from its JSON and maps its action string onto a fixed set of
 * outcomes. The constructor picks up the optional "action", "ver" and "t" keys; getAction later
 * turns the stored action into an enum value.
 */
package com.batch.android.query.response;

import android.content.Context;

import com.batch.android.json.JSONException;
import com.batch.android.json.JSONObject;
import com.batch.android.query.QueryType;

public class AttributesCheckResponse extends QueryResponse
{
    /**
     * Response action
     */
    private String action;

    /**
     * Opt: Server version
     */
    public long version = -1;

    /**
     * Opt: Server timestamp
     */
    public Long timestamp = null;

    public AttributesCheckResponse(Context context, JSONObject json) throws JSONException
    {
        // The parent constructor reads "id", so a reply without it throws JSONException before any
        // optional key is read.
        super(context, QueryType.ATTRIBUTES_CHECK, json);

        if (json.has("action") && !json.isNull("action"))
        {
            action = json.getString("action");
        }
        // Absent or JSON-null keys leave the defaults: version stays -1 and timestamp stays null.
        if (json.has("ver") && !json.isNull("ver"))
        {
            version = json.getLong("ver");
        }
        if (json.has("t") && !json.isNull("t"))
        {
            timestamp = json.getLong("t");
        }
    }

    public enum AttributesCheckAction
    {
        OK,
        BUMP,
        RECHECK,
        RESEND,
        UNKNOWN
    }

    /**
     * Matching ignores case, so "bump" gives BUMP, while a missing action or an unlisted word like
     * "done" gives UNKNOWN.
     */
    public AttributesCheckAction getAction()
    {
        if (action == null)
        {
            return AttributesCheckAction.UNKNOWN;
        }
        else if ("OK".equalsIgnoreCase(action))
        {
            return AttributesCheckAction.OK;
        }
        else if ("BUMP".equalsIgnoreCase(action))
        {
            return AttributesCheckAction.BUMP;
        }
        else if ("RECHECK".equalsIgnoreCase(action))
        {
            return AttributesCheckAction.RECHECK;
        }
        else if ("RESEND".equalsIgnoreCase(action))
        {
            return AttributesCheckAction.RESEND;
        }

        return AttributesCheckAction.UNKNOWN;
    }
}
