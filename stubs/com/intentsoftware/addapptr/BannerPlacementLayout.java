// Stand-in for AATKit's banner layout (com.intentsoftware.addapptr.BannerPlacementLayout, AATKit):
// only a type here; no banner ever loads.
package com.intentsoftware.addapptr;

public class BannerPlacementLayout {
}
