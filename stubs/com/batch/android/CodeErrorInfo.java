// Stand-in for the Batch SDK's details of a refused code (com.batch.android.CodeErrorInfo).
package com.batch.android;

import com.batch.android.core.Condition;

import java.util.List;

public final class CodeErrorInfo
{
    private final CodeErrorInfoType type;
    private final List<Condition> conditions;

    public CodeErrorInfo(CodeErrorInfoType type, List<Condition> conditions)
    {
        this.type = type;
        this.conditions = conditions;
    }

    public CodeErrorInfoType getType()
    {
        return type;
    }
}
