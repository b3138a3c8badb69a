// Stand-in for the Batch SDK's code condition (com.batch.android.core.Condition): a device check,
// its type and the name it checks.
package com.batch.android.core;

public final class Condition
{
    public final ConditionType type;
    public final String name;

    public Condition(ConditionType type, String name)
    {
        this.type = type;
        this.name = name;
    }

    public enum ConditionType
    {
        /** The app package of the given name is installed. */
        PACKAGE;

        /** The type of the given name (any case), or null when unknown. */
        public static ConditionType fromString(String name)
        {
            for (ConditionType type : values())
            {
                if (type.name().equalsIgnoreCase(name))
                {
                    return type;
                }
            }
            return null;
        }
    }
}
