// Stand-in for Play Core's Task (com.google.android.play.core.tasks, play core): the outcome of an
// asynchronous call. A stand-in task is complete when it is made, so each listener runs at once on the
// thread that adds it.
package com.google.android.play.core.tasks;

public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	public Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		if (exception == null) {
			listener.onSuccess(result);
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener) {
		if (exception != null) {
			listener.onFailure(exception);
		}
		return this;
	}
}
