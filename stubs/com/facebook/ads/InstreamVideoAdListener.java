// Stand-in for Audience Network's in-stream video listener (com.facebook.ads.InstreamVideoAdListener,
// audience-network-sdk).
package com.facebook.ads;

public interface InstreamVideoAdListener extends AdListener {
	void onAdVideoComplete(Ad ad);
}
