// Stand-in for the Batch SDK's offer (com.batch.android.Offer): what a redeemed code grants.
package com.batch.android;

import com.batch.android.query.response.OfferInfo;

import java.util.List;

public final class Offer
{
    private final OfferInfo info;
    private final List<Feature> features;
    private final List<Resource> resources;
    private final List<String> bundleReferences;

    public Offer(OfferInfo info, List<Feature> features, List<Resource> resources, List<String> bundleReferences)
    {
        this.info = info;
        this.features = features;
        this.resources = resources;
        this.bundleReferences = bundleReferences;
    }

    public List<Feature> getFeatures()
    {
        return features;
    }
}
