// Stand-in for the Batch SDK's unlocked feature of an offer (com.batch.android.Feature).
package com.batch.android;

public final class Feature
{
    private final String reference;
    private final String parentBundleRef;
    private final String value;
    private final long ttl;

    public Feature(String reference, String parentBundleRef, String value, long ttl)
    {
        this.reference = reference;
        this.parentBundleRef = parentBundleRef;
        this.value = value;
        this.ttl = ttl;
    }

    public String getReference()
    {
        return reference;
    }
}
