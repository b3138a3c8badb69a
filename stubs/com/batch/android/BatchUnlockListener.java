// Stand-in for the Batch SDK's listener of automatically redeemed offers (com.batch.android.BatchUnlockListener).
package com.batch.android;

public interface BatchUnlockListener
{
    void onRedeemAutomaticOffer(Offer offer);
}
