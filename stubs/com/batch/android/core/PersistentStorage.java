// Stand-in for the Batch SDK's persistent storage (com.batch.android.core.PersistentStorage): keeps
// values by key in memory for the life of the process.
package com.batch.android.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class PersistentStorage
{
    private static final PersistentStorage instance = new PersistentStorage();

    private final Map<String, Object> values = new HashMap<>();

    private PersistentStorage()
    {
    }

    public static PersistentStorage getInstance(Context context)
    {
        return instance;
    }

    public synchronized boolean persist(String key, Object value)
    {
        values.put(key, value);
        return true;
    }

    public synchronized Object read(String key)
    {
        return values.get(key);
    }

    public synchronized void remove(String key)
    {
        values.remove(key);
    }
}
