// Stand-in for the Batch SDK's JSON array (com.batch.android.json.JSONArray): holds values in order.
package com.batch.android.json;

import java.util.ArrayList;
import java.util.List;

public class JSONArray
{
    private final List<Object> values = new ArrayList<>();

    public JSONArray put(Object value)
    {
        values.add(value);
        return this;
    }

    public int length()
    {
        return values.size();
    }

    public JSONObject getJSONObject(int index) throws JSONException
    {
        if (index < 0 || index >= values.size())
        {
            throw new JSONException("Index " + index + " out of range [0.." + values.size() + ")");
        }
        Object value = values.get(index);
        if (!(value instanceof JSONObject))
        {
            throw new JSONException("Value at " + index + " is not a JSONObject");
        }
        return (JSONObject) value;
    }
}
