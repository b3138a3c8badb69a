/*
 * An AdManager whose ads are turned off once UsageManager reports the full version; both
 * constructors pass straight to the parent, the second with mediation extras for each adapter.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;
import com.mobile.bizo.ads.AdManager;

import java.util.Map;

public class VideoAdManager extends AdManager {

    public VideoAdManager(Context context, String placementId) {
        super(context, placementId);
    }

    public VideoAdManager(Context context, String placementId, Map<Class<? extends MediationAdapter>, Bundle> extrasMap) {
        super(context, placementId, extrasMap);
    }

    @Override
    protected boolean isAdsEnabled() {
        return !UsageManager.isFullVersion(context);
    }
}
