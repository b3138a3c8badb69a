// Stand-in for the Batch SDK's string codec (com.batch.android.core.StringCodec): UTF-8 bytes.
package com.batch.android.core;

import java.nio.charset.StandardCharsets;

public final class StringCodec
{
    private StringCodec()
    {
    }

    public static byte[] toBytes(String value)
    {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
