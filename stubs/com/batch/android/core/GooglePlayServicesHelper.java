// Stand-in for the Batch SDK's Google Play services check (com.batch.android.core.GooglePlayServicesHelper):
// tells whether the Google Mobile Ads SDK is on the class path.
package com.batch.android.core;

import android.content.Context;

public final class GooglePlayServicesHelper
{
    private GooglePlayServicesHelper()
    {
    }

    public static boolean isAdsSdkAvailable(Context context)
    {
        try
        {
            Class.forName("com.google.android.gms.ads.MobileAds");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }
}
