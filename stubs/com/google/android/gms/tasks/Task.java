// Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task, play-services-tasks):
// the outcome of an asynchronous call. A stand-in task is complete when Tasks makes it, so each
// listener runs at once on the thread that adds it.
package com.google.android.gms.tasks;

public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public TResult getResult() {
		if (exception != null) {
			throw new IllegalStateException("The task failed", exception);
		}
		return result;
	}

	public Exception getException() {
		return exception;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		if (isSuccessful()) {
			listener.onSuccess(result);
		}
		return this;
	}
}
