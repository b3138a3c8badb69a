// Stand-in for AATKit's placement sizes (com.intentsoftware.addapptr.PlacementSize, AATKit).
package com.intentsoftware.addapptr;

public enum PlacementSize {
	Fullscreen, Banner320x53
}
