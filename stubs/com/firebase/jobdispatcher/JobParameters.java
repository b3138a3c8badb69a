// Stand-in for Firebase JobDispatcher's JobParameters (com.firebase.jobdispatcher,
// firebase-jobdispatcher): what a JobService is told about the job it runs.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
	Bundle getExtras();
}
