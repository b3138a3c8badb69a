// Stand-in for Play Core's SplitInstallStateUpdatedListener (com.google.android.play.core.splitinstall,
// play core): told each change of an install session.
package com.google.android.play.core.splitinstall;

public interface SplitInstallStateUpdatedListener {
	void onStateUpdate(SplitInstallSessionState state);
}
