// Stand-in for the Batch SDK's task that hands an offer to the app (com.batch.android.runtime.OfferRunnable).
package com.batch.android.runtime;

import com.batch.android.Offer;

public interface OfferRunnable extends Runnable
{
    Offer getOffer();
}
