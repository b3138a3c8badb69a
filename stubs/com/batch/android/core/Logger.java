// Stand-in for the Batch SDK's logger (com.batch.android.core.Logger): writes to android.util.Log.
// The boolean marks an internal message, logged under its own tag.
package com.batch.android.core;

import android.util.Log;

public final class Logger
{
    private static final String TAG = "Batch";
    private static final String INTERNAL_TAG = "Batch.internal";

    private Logger()
    {
    }

    public static void internal(String message)
    {
        Log.d(INTERNAL_TAG, message);
    }

    public static void warning(boolean internal, String message)
    {
        Log.w(internal ? INTERNAL_TAG : TAG, message);
    }

    public static void error(String message)
    {
        error(true, message);
    }

    public static void error(boolean internal, String message)
    {
        Log.e(internal ? INTERNAL_TAG : TAG, message);
    }

    public static void error(String message, Exception e)
    {
        Log.e(INTERNAL_TAG, message, e);
    }
}
