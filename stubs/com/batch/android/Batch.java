// Stand-in for the Batch SDK's entry point (com.batch.android.Batch) with its Unlock module.
// It runs the embedded UnlockFeature over the runtime stand-in; the Batch server is not reachable
// (see WebserviceLauncher), so codes and restores always fail.
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

import com.batch.android.core.Logger;
import com.batch.android.runtime.ChangeStateRunnable;
import com.batch.android.runtime.RuntimeManager;
import com.batch.android.runtime.State;
import com.batch.android.unlock.UnlockFeature;

public final class Batch
{
    private static Config config;

    /** Activities between onStart and onStop; the runtime is READY while there is one. */
    private static int startedActivities;

    private Batch()
    {
    }

    public static void setConfig(Config config)
    {
        Batch.config = config;
    }

    public static synchronized void onStart(Activity activity)
    {
        if (config == null)
        {
            Logger.error(false, "Batch.onStart called without a Config, call Batch.setConfig first");
            return;
        }
        startedActivities++;
        RuntimeManager.getInstance().setContext(activity.getApplicationContext());
        RuntimeManager.getInstance().changeState(new ChangeStateRunnable()
        {
            @Override
            public State run(State state)
            {
                return State.READY;
            }
        });
        UnlockFeature.getInstance().onStart();
    }

    public static synchronized void onStop(Activity activity)
    {
        if (startedActivities == 0)
        {
            return;
        }
        if (--startedActivities == 0)
        {
            UnlockFeature.getInstance().onStop();
            RuntimeManager.getInstance().changeState(new ChangeStateRunnable()
            {
                @Override
                public State run(State state)
                {
                    return State.OFF;
                }
            });
        }
    }

    /** Listeners are dropped once no activity is started any more. */
    public static synchronized void onDestroy(Activity activity)
    {
        if (startedActivities == 0)
        {
            UnlockFeature.getInstance().clearListeners();
        }
    }

    /** No code links are handled here. */
    public static void onNewIntent(Activity activity, Intent intent)
    {
    }

    public static final class Unlock
    {
        private Unlock()
        {
        }

        public static void setUnlockListener(BatchUnlockListener listener)
        {
            UnlockFeature.getInstance().setUnlockListener(listener);
        }

        public static void redeemCode(String code, BatchCodeListener listener)
        {
            UnlockFeature.getInstance().redeemCode(code, listener);
        }

        public static void restore(BatchRestoreListener listener)
        {
            UnlockFeature.getInstance().restore(listener);
        }
    }
}
