// Stand-in for the Batch SDK's URL encoder (com.batch.android.core.UrlEncoder): form encoding in UTF-8.
package com.batch.android.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlEncoder
{
    private UrlEncoder()
    {
    }

    public static String encode(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
