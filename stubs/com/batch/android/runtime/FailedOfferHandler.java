// Stand-in for the Batch SDK's keeper of offers the app did not take
// (com.batch.android.runtime.FailedOfferHandler).
package com.batch.android.runtime;

import com.batch.android.Offer;

public interface FailedOfferHandler
{
    void dispatchOffer(Offer offer);
}
