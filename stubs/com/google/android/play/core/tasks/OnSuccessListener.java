// Stand-in for Play Core's OnSuccessListener (com.google.android.play.core.tasks, play core): told the
// result of a task that succeeded.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
