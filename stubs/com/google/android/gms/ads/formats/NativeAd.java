// Stand-in for Google Mobile Ads' native ad (com.google.android.gms.ads.formats.NativeAd,
// play-services-ads): only a type here; no native ad is ever made.
package com.google.android.gms.ads.formats;

public abstract class NativeAd {
}
