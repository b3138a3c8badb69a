// Stand-in for the Batch SDK's failure reasons (com.batch.android.FailReason).
package com.batch.android;

public enum FailReason
{
    NETWORK_ERROR,
    INVALID_CODE,
    MISMATCH_CONDITIONS,
    UNEXPECTED_ERROR
}
