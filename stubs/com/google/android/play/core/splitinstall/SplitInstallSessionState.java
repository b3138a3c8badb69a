// Stand-in for Play Core's SplitInstallSessionState (com.google.android.play.core.splitinstall, play
// core): the session and status of an install (a SplitInstallSessionStatus code).
package com.google.android.play.core.splitinstall;

public abstract class SplitInstallSessionState {
	public abstract int sessionId();

	public abstract int status();
}
