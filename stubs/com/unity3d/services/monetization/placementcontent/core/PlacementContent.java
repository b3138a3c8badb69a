// Stand-in for Unity Ads 3's placement content
// (com.unity3d.services.monetization.placementcontent.core.PlacementContent, unity-ads): only a type
// here; no placement ever has content.
package com.unity3d.services.monetization.placementcontent.core;

public class PlacementContent {
}
