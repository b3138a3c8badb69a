// Stand-in for Play Core's SplitInstallManagerFactory (com.google.android.play.core.splitinstall, play
// core): the manager it makes has no Play Store to install from, so every install fails at once and no
// install session (so no state update) ever starts.
package com.google.android.play.core.splitinstall;

import android.content.Context;

import com.google.android.play.core.tasks.Task;

public class SplitInstallManagerFactory {
	private SplitInstallManagerFactory() {
	}

	public static SplitInstallManager create(Context context) {
		return new SplitInstallManager() {
			@Override
			public void registerListener(SplitInstallStateUpdatedListener listener) {
			}

			@Override
			public void unregisterListener(SplitInstallStateUpdatedListener listener) {
			}

			@Override
			public Task<Integer> startInstall(SplitInstallRequest request) {
				return new Task<Integer>(null, new IllegalStateException("No Play Store to install modules " + request.modules + " from"));
			}
		};
	}
}
