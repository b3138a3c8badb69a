// Stand-in for the Batch SDK's listener of a redeemed code's result (com.batch.android.BatchCodeListener).
package com.batch.android;

public interface BatchCodeListener
{
    void onRedeemCodeSuccess(String code, Offer offer);

    void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo infos);
}
