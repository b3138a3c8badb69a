// Stand-in for Firebase JobDispatcher's Driver (com.firebase.jobdispatcher, firebase-jobdispatcher): the
// scheduler that runs the dispatcher's jobs.
package com.firebase.jobdispatcher;

public interface Driver {
	int schedule(Job job);

	int cancelAll();
}
