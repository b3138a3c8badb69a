// Stand-in for the Batch SDK's web service launcher (com.batch.android.WebserviceLauncher), the path
// to the Batch server, which cannot be had here: every code and restore fails with a network error,
// delivered to the listener on the main thread.
package com.batch.android;

import com.batch.android.runtime.RuntimeManager;

public final class WebserviceLauncher
{
    private WebserviceLauncher()
    {
    }

    public static boolean launchRedeemCodeWebservice(RuntimeManager runtimeManager, final String code, final BatchCodeListener listener)
    {
        return runtimeManager.dispatchToApp(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onRedeemCodeFailed(code, FailReason.NETWORK_ERROR, null);
            }
        });
    }

    public static boolean launchRestoreWebservice(RuntimeManager runtimeManager, final BatchRestoreListener listener)
    {
        return runtimeManager.dispatchToApp(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onRestoreFailed(FailReason.NETWORK_ERROR);
            }
        });
    }
}
