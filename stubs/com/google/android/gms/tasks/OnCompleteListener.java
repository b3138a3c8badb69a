// Stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks,
// play-services-tasks): told when a task ends, successful or not.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
	void onComplete(Task<TResult> task);
}
