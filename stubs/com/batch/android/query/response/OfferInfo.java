// Stand-in for the Batch SDK's offer identity (com.batch.android.query.response.OfferInfo): id,
// reference, tracking token and custom data.
package com.batch.android.query.response;

import java.util.Map;

public final class OfferInfo
{
    private final String offerId;
    private final String reference;
    private final String tracking;
    private final Map<String, String> data;

    public OfferInfo(String offerId, String reference, String tracking, Map<String, String> data)
    {
        this.offerId = offerId;
        this.reference = reference;
        this.tracking = tracking;
        this.data = data;
    }
}
