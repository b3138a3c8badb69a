package com.batch.android.query;

import android.content.Context;

import com.batch.android.core.Condition;
import com.batch.android.core.ConditionEvaluator;
import com.batch.android.json.JSONArray;
import com.batch.android.json.JSONException;
import com.batch.android.json.JSONObject;

import java.util.List;
import java.util.UUID;

/**
 * Represents an Abstract query
 */
public abstract class Query
{
    private Context context;
    private String queryId;
    private QueryType queryType;

    /**
     * Initializes a new query with a random QueryID and a QueryType
     *
     * @param context The context to use
     * @param type   The type the query will represent
     */
    public Query(Context context, QueryType type)
    {
        if (context == null)
        {
            throw new NullPointerException("context==null");
        }
        if (type == null)
        {
            throw new NullPointerException("type==null");
        }

        // Keeps the application context so a query does not hold on to a shorter-lived context
        // such as an Activity.
        this.context = context.getApplicationContext();
        // Every instance gets a fresh random UUID, so two queries built with the same type still
        // carry different ids.
        this.queryId = generateQueryId();
        this.queryType = type;
    }

    /**
     * Generate a random query ID
     *
     * @return The generated Query ID
     */
    private static String generateQueryId()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Dumps the query as a JSONObject
     *
     * @return The serialized query as JSONObject
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException
    {
        // Only id and type are written here; type is the enum's toString value.
        JSONObject queryData = new JSONObject();

        queryData.put("id", this.queryId);
        queryData.put("type", this.queryType.toString());

        return queryData;
    }

    /**
     * Get query ID
     *
     * @return Query ID
     */
    public String getQueryId()
    {
        return this.queryId;
    }

    /**
     * Get query type
     *
     * @return Query type
     */
    public QueryType getQueryType()
    {
        return this.queryType;
    }

    /**
     * Get the context
     *
     * @return context
     */
    protected Context getContext()
    {
        return context;
    }

    /**
     * Dumps a conditions list as JSONArray
     *
     * @param conditions Conditions to serialize
     * @return The serialized list of conditions
     * @throws JSONException
     */
    protected JSONArray conditionsToJson(List<Condition> conditions) throws JSONException
    {
        // Each condition is evaluated at serialization time against the application context, so
        // "v" reflects the device state when the JSON is built, not when the query was created. An
        // empty list gives an empty array.
        JSONArray jsonArray = new JSONArray();

        for (Condition condition : conditions)
        {
            JSONObject condData = new JSONObject();
            boolean isConditionTrue = ConditionEvaluator.evaluate(condition, this.getContext());

            condData.put("n", condition.name);
            condData.put("v", isConditionTrue);
            condData.put("t", condition.type.toString());

            jsonArray.put(condData);
        }

        return jsonArray;
    }
}
