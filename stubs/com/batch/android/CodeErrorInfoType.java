// Stand-in for the Batch SDK's kinds of code error details (com.batch.android.CodeErrorInfoType).
package com.batch.android;

public enum CodeErrorInfoType
{
    ALREADY_CONSUMED;

    /** The type of the given name (any case), or null when unknown. */
    public static CodeErrorInfoType fromString(String name)
    {
        for (CodeErrorInfoType type : values())
        {
            if (type.name().equalsIgnoreCase(name))
            {
                return type;
            }
        }
        return null;
    }
}
