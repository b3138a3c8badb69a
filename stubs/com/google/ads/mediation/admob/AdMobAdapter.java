// Stand-in for Google Mobile Ads' AdMob adapter (com.google.ads.mediation.admob.AdMobAdapter,
// play-services-ads): only the key under which AdMob's network extras go into an AdRequest.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationAdapter;

public final class AdMobAdapter implements MediationAdapter {
}
