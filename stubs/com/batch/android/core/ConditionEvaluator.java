// Stand-in for the Batch SDK's condition evaluator (com.batch.android.core.ConditionEvaluator):
// checks a condition against the device.
package com.batch.android.core;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ConditionEvaluator
{
    private ConditionEvaluator()
    {
    }

    public static boolean evaluate(Condition condition, Context context)
    {
        if (condition.type != Condition.ConditionType.PACKAGE || condition.name == null)
        {
            return false;
        }
        try
        {
            context.getPackageManager().getPackageInfo(condition.name, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
