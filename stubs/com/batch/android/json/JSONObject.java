// Stand-in for the Batch SDK's JSON object (com.batch.android.json.JSONObject): holds values by name.
// A null value stands for JSON null.
package com.batch.android.json;

import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject
{
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Stores a null value and any number as given, where org.json's put drops the name on null and
     * throws on NaN or infinite numbers; so has is true after put(name, null) here.
     */
    public JSONObject put(String name, Object value) throws JSONException
    {
        if (name == null)
        {
            throw new JSONException("Names must be non-null");
        }
        values.put(name, value);
        return this;
    }

    public boolean has(String name)
    {
        return values.containsKey(name);
    }

    /** True when the name is absent or holds null. */
    public boolean isNull(String name)
    {
        return values.get(name) == null;
    }

    public String getString(String name) throws JSONException
    {
        return String.valueOf(get(name));
    }

    public int getInt(String name) throws JSONException
    {
        return (int) getLong(name);
    }

    public long getLong(String name) throws JSONException
    {
        Object value = get(name);
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        try
        {
            return (long) Double.parseDouble(String.valueOf(value));
        }
        catch (NumberFormatException e)
        {
            throw new JSONException("Value " + value + " at " + name + " is not a number");
        }
    }

    public JSONArray getJSONArray(String name) throws JSONException
    {
        Object value = get(name);
        if (!(value instanceof JSONArray))
        {
            throw new JSONException("Value at " + name + " is not a JSONArray");
        }
        return (JSONArray) value;
    }

    public JSONObject getJSONObject(String name) throws JSONException
    {
        Object value = get(name);
        if (!(value instanceof JSONObject))
        {
            throw new JSONException("Value at " + name + " is not a JSONObject");
        }
        return (JSONObject) value;
    }

    private Object get(String name) throws JSONException
    {
        Object value = values.get(name);
        if (value == null)
        {
            throw new JSONException("No value for " + name);
        }
        return value;
    }
}
