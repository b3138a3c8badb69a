/*
 * Background cleanup of editor leftovers: it kills the FFmpeg process IDs saved earlier, removes
 * the processing temp directory with rm -rf, and then clears the saved IDs.
 */
package com.mobile.bizo.videolibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EditorCleanService extends IntentService {
	public static final String EDITOR_PID_EXTRA = "editorPid";
	
	public EditorCleanService() {
		super("EditorCleanService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int currentPid = EditorTask.getProcessId(this);
		int pid = intent != null ? intent.getIntExtra(EDITOR_PID_EXTRA, -1) : -1;
		// Cleanup is skipped only when the intent's PID equals the current process ID; a missing
		// extra gives -1, so cleanup runs.
		if(pid != currentPid) {
			cleanEditorFiles(this, FFmpegManager.getSavedPids(this));
			FFmpegManager.clearPids(this);
		}
	}
	
	public static boolean cleanEditorFiles(Context context, Set<Integer> pids) {
		// Kills the given ffmpeg processes before their temporary files are deleted.
		for(Integer killPid : pids) {
			android.os.Process.killProcess(killPid);
		}
		
		// Delete via rm -rf
		File tempDir = FileLocations.getProcessingTempDir(context);
		List<String> cmdList = new ArrayList<String>();
		cmdList.add("rm");
		cmdList.add("-rf");
		cmdList.add(tempDir.getAbsolutePath());
		
		Process p = null;
		int result = -1;
		try {
			p = new ProcessBuilder(cmdList).start();
			result = p.waitFor();
		} catch(Exception e) {
			Log.e("EditorCleanService", "deleting InternalProcessingTempDirectory failed", e);
		} finally {
			try {
				p.destroy();
			} catch (Exception e) {
			}
		}
		
		// True only when rm exits with 0; a start failure leaves result at -1.
		return result == 0;
	}
}
