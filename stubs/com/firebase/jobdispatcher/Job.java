// Stand-in for Firebase JobDispatcher's Job (com.firebase.jobdispatcher, firebase-jobdispatcher): the
// description of a job, which is also what its JobService is given to run.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {
	private Class<? extends JobService> service;
	private String tag;
	private int lifetime;
	private boolean replaceCurrent;
	private RetryStrategy retryStrategy;
	private int[] constraints;
	private Bundle extras;
	private JobTrigger trigger;

	private Job() {
	}

	@Override
	public Bundle getExtras() {
		return extras;
	}

	public static final class Builder {
		private final Job job = new Job();

		Builder() {
		}

		public Builder setService(Class<? extends JobService> service) {
			job.service = service;
			return this;
		}

		public Builder setTag(String tag) {
			job.tag = tag;
			return this;
		}

		public Builder setLifetime(int lifetime) {
			job.lifetime = lifetime;
			return this;
		}

		public Builder setReplaceCurrent(boolean replaceCurrent) {
			job.replaceCurrent = replaceCurrent;
			return this;
		}

		public Builder setRetryStrategy(RetryStrategy retryStrategy) {
			job.retryStrategy = retryStrategy;
			return this;
		}

		public Builder setConstraints(int... constraints) {
			job.constraints = constraints;
			return this;
		}

		public Builder setExtras(Bundle extras) {
			job.extras = extras;
			return this;
		}

		public Builder setTrigger(JobTrigger trigger) {
			job.trigger = trigger;
			return this;
		}

		/**
		 * This stub returns the same Job each time and checks nothing, while
		 * firebase-jobdispatcher makes a new Job and throws when the tag or service is missing.
		 */
		public Job build() {
			return job;
		}
	}
}
