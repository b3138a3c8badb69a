/*
 * The start, cancel and listener-attach contract that `KeyModuleTask` fulfils for progress UIs.
 */
package com.mobile.bizo.key;

public interface KeyTaskController {
	public void start();
	public void cancelTask(boolean mayInterruptIfRunning);
	public void setListener(KeyTaskListener resultListener);
}
