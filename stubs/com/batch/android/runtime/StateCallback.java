// Stand-in for the Batch SDK's reader of the runtime state (com.batch.android.runtime.StateCallback).
package com.batch.android.runtime;

public interface StateCallback
{
    void onState(State state);
}
