// Stand-in for AATKit's VAST ad data (com.intentsoftware.addapptr.ad.VASTAdData, AATKit): only a
// type here; no VAST ad ever loads.
package com.intentsoftware.addapptr.ad;

public class VASTAdData {
}
