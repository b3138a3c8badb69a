// Stand-in for the AppLovin SDK's ad (com.applovin.sdk.AppLovinAd, applovin-sdk): only a type here;
// no ad is ever made.
package com.applovin.sdk;

public interface AppLovinAd {
}
