// Stand-in for Play Core's SplitInstallManager (com.google.android.play.core.splitinstall, play core):
// requests the install of split modules from the Play Store.
package com.google.android.play.core.splitinstall;

import com.google.android.play.core.tasks.Task;

public interface SplitInstallManager {
	void registerListener(SplitInstallStateUpdatedListener listener);

	void unregisterListener(SplitInstallStateUpdatedListener listener);

	Task<Integer> startInstall(SplitInstallRequest request);
}
