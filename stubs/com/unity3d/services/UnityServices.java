// Stand-in for Unity Ads 3's services (com.unity3d.services.UnityServices, unity-ads): only the
// error type here.
package com.unity3d.services;

public final class UnityServices {
	private UnityServices() {
	}

	/** Only a type here: the stand-in reports no service error. */
	public enum UnityServicesError {
	}
}
