// Stand-in for Google Mobile Ads' mediation adapter type
// (com.google.android.gms.ads.mediation.MediationAdapter, play-services-ads): only a type here.
package com.google.android.gms.ads.mediation;

public interface MediationAdapter {
}
