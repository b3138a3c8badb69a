// Stand-in for the Batch SDK's status of a server response (com.batch.android.core.ResponseStatus).
package com.batch.android.core;

public enum ResponseStatus
{
    SUCCESS,
    CONDITIONAL;

    /** The status of the given name (any case), or null when unknown. */
    public static ResponseStatus fromString(String name)
    {
        for (ResponseStatus status : values())
        {
            if (status.name().equalsIgnoreCase(name))
            {
                return status;
            }
        }
        return null;
    }
}
