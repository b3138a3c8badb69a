// Stand-in for the Batch SDK's module base (com.batch.android.unlock.Feature), which UnlockFeature
// extends: a module started and stopped with Batch. Not the offer feature com.batch.android.Feature.
package com.batch.android.unlock;

public abstract class Feature
{
    public abstract void onStart();

    public abstract void onStop();

    public abstract void clearListeners();

    public abstract String getFeatureName();

    /** The module's state as a number; 0 when off. */
    public abstract int getState();
}
