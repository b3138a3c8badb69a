// Stand-in for Firebase JobDispatcher's RetryStrategy (com.firebase.jobdispatcher,
// firebase-jobdispatcher): how a failed job is retried. The stand-in driver runs no job, so no
// strategy is ever applied.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
	public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

	private RetryStrategy() {
	}
}
