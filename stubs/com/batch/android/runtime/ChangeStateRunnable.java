// Stand-in for the Batch SDK's runtime state change (com.batch.android.runtime.ChangeStateRunnable):
// gets the current state and returns the new one.
package com.batch.android.runtime;

public interface ChangeStateRunnable
{
    State run(State state);
}
