// Stand-in for AATKit's start-up configuration (com.intentsoftware.addapptr.AATKitConfiguration,
// AATKit): the application, the delegate that hears every placement's events, and the consent.
package com.intentsoftware.addapptr;

import android.app.Application;

public class AATKitConfiguration extends AATKitRuntimeConfiguration {
	final Application application;
	AATKit.Delegate delegate;
	boolean useDebugShake;

	public AATKitConfiguration(Application application) {
		this.application = application;
	}

	public void setUseDebugShake(boolean useDebugShake) {
		this.useDebugShake = useDebugShake;
	}

	public void setDelegate(AATKit.Delegate delegate) {
		this.delegate = delegate;
	}
}
