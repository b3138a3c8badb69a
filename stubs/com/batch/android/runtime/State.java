// Stand-in for the Batch SDK's runtime states (com.batch.android.runtime.State).
package com.batch.android.runtime;

public enum State
{
    /** Not started: no activity between Batch.onStart and Batch.onStop. */
    OFF,
    /** Started: actions run. */
    READY
}
