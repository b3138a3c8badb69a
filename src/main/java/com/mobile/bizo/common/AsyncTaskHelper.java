/*
 * Runs an AsyncTask on the shared THREAD_POOL_EXECUTOR so it runs alongside other tasks instead of
 * queueing on the default serial executor.
 */
package com.mobile.bizo.common;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Helper class for AsyncTask.
 */
public class AsyncTaskHelper {

    /**
     * Executes asynchronously in parallel
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void executeAsyncTaskParallel(AsyncTask<T, ?, ?> task,
            T... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
