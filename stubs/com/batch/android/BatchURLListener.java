// Stand-in for the Batch SDK's listener of codes found in opened links (com.batch.android.BatchURLListener).
package com.batch.android;

public interface BatchURLListener
{
    void onURLWithCodeFound(String code);

    void onURLCodeSuccess(String code, Offer offer);

    void onURLCodeFailed(String code, FailReason reason, CodeErrorInfo infos);
}
