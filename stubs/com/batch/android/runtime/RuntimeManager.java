// Stand-in for the Batch SDK's runtime (com.batch.android.runtime.RuntimeManager): holds the state
// and the application context, runs actions while READY and posts results to the main thread.
package com.batch.android.runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class RuntimeManager
{
    private static final RuntimeManager instance = new RuntimeManager();

    private State state = State.OFF;
    private Context context;

    private RuntimeManager()
    {
    }

    public static RuntimeManager getInstance()
    {
        return instance;
    }

    public synchronized Context getContext()
    {
        return context;
    }

    public synchronized void setContext(Context context)
    {
        this.context = context;
    }

    public synchronized void run(StateCallback callback)
    {
        callback.onState(state);
    }

    public synchronized void changeState(ChangeStateRunnable change)
    {
        state = change.run(state);
    }

    /** Runs the action now when READY; returns false, without running it, otherwise. */
    public synchronized boolean runIfReady(Runnable action)
    {
        if (state != State.READY)
        {
            return false;
        }
        action.run();
        return true;
    }

    /** Posts the action to the app's main thread; false when it could not be posted. */
    public boolean dispatchToApp(Runnable action)
    {
        return new Handler(Looper.getMainLooper()).post(action);
    }
}
