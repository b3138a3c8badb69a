// Stand-in for the Batch SDK's listener of a restore's result (com.batch.android.BatchRestoreListener).
package com.batch.android;

import java.util.List;

public interface BatchRestoreListener
{
    void onRestoreSucceed(List<Feature> features);

    void onRestoreFailed(FailReason reason);
}
