package com.batch.android.body;

import com.batch.android.core.StringCodec;
import com.batch.android.core.UrlEncoder;

import java.util.HashMap;
import java.util.Map;

/**
 * x-www-form-urlencoded request body
 */
public class FormBody implements RequestBody
{
    private Map<String, String> params;

    /**
     * Default FormBody initializer
     */
    public FormBody()
    {
        this(new HashMap<String, String>(0));
    }

    /**
     * Request body that will have a x-www-form-urlencoded content-type.
     *
     * @param params
     */
    public FormBody(Map<String, String> params)
    {
        // Copies the caller's map, so changing that map after construction does not change this
        // body.
        this.params = new HashMap<>();

        if (params == null)
        {
            throw new NullPointerException("Null params");
        }

        this.params.putAll(params);
    }

    /**
     * Get the request body as bytes.
     *
     * @return Body as bytes.
     */
    @Override public byte[] toBytes()
    {
        StringBuilder builder = new StringBuilder();
        boolean first = true;

        // HashMap iteration order is unspecified, so the order of pairs in the body is not stable
        // across runs.
        for (String key : this.params.keySet())
        {
            // The flag puts "&" only between pairs, e.g. {a=1, b=2} becomes a=1&b=2 with no
            // leading or trailing separator.
            if (first)
            {
                first = false;
            }
            else
            {
                builder.append("&");
            }

            builder.append(UrlEncoder.encode(key));
            builder.append("=");
            builder.append(UrlEncoder.encode(this.params.get(key)));
        }

        return StringCodec.toBytes(builder.toString());
    }

    /**
     * Get the request body data.
     * With this implementation, the params are returned.
     *
     * @return Body as body
     */
    @Override public Object getData()
    {
        return this.getParams();
    }

    /**
     * Get the request body Content-Type.
     *
     * @return Content-type
     */
    @Override public String getContentType()
    {
        return "application/x-www-form-urlencoded";
    }

    /**
     * Get the request body params
     *
     * @return Request body params.
     */
    public Map<String, String> getParams()
    {
        // Returns the internal map, so changes made through it alter the body that is later sent.
        return this.params;
    }
}
