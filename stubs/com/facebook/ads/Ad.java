// Stand-in for Audience Network's ad type (com.facebook.ads.Ad, audience-network-sdk): only a type
// here, which the views and the interstitial report themselves as.
package com.facebook.ads;

public interface Ad {
}
