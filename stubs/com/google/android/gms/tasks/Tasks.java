// Stand-in for Google Play services' task factory (com.google.android.gms.tasks.Tasks,
// play-services-tasks): makes tasks that are already complete, with a result or with a failure.
package com.google.android.gms.tasks;

public final class Tasks {
	private Tasks() {
	}

	public static <TResult> Task<TResult> forResult(TResult result) {
		return new Task<TResult>(result, null);
	}

	public static <TResult> Task<TResult> forException(Exception e) {
		return new Task<TResult>(null, e);
	}
}
