// Stand-in for the Batch SDK's resource (an amount of an item) of an offer (com.batch.android.Resource).
package com.batch.android;

public final class Resource
{
    private final String reference;
    private final String parentBundleRef;
    private final int quantity;

    public Resource(String reference, String parentBundleRef, int quantity)
    {
        this.reference = reference;
        this.parentBundleRef = parentBundleRef;
        this.quantity = quantity;
    }
}
