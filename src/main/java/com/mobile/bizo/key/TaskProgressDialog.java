/*
 * Wraps a ProgressDialog as a KeyTaskListener that sits between a KeyTaskController and the
 * caller's own listener: the task reports to this object, which updates the dialog and forwards
 * results and cancellations. setTask or startTask registers this object as the task's listener.
 * The first onProgress call shows the dialog on the UI thread, and onResult dismisses it and
 * forwards the result. The optional cancel button sets a shared cancelled flag that silences later
 * progress updates until startTask clears it. detachTask unhooks the listener and hands back the
 * task, and release dismisses the dialog and drops the activity reference.
 */
package com.mobile.bizo.key;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.mobile.bizo.common.Log;

/**
 * Progress dialog with default implementation for KeyTaskListener (showing progress with ProgressDialog)
 */
public class TaskProgressDialog implements KeyTaskListener {
	private Activity activity;
	private ProgressDialog progressDialog;
	private KeyTaskListener listener;
	private KeyTaskController task;
	private boolean cancelled;

	/**
	 * indeterminate picks the spinner style over the horizontal bar. Back presses and outside
	 * touches are disabled, so the user can only close the dialog through the optional cancel
	 * button.
	 */
	private TaskProgressDialog(Activity activity, KeyTaskListener listener, int max, boolean indeterminate, boolean showCancelButton) {
		this.listener = listener;
		this.activity = activity;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(max);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.setMessage("");
		if(showCancelButton) {
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The flag is set before the task is cancelled, so onProgress calls that still
					// arrive are ignored and cannot show the dialog again.
					cancelled = true;
					if(task != null) {
						task.cancelTask(true);
					}
					progressDialog.setProgress(0);
				}
			});
		}
	}

	/**
	 * Default constructor, showing spinner
	 * 
	 * @param activity
	 * @param listener
	 */

	public TaskProgressDialog(Activity activity, KeyTaskListener listener) {
		// Spinner with max 100 and no cancel button.
		this(activity, listener, 100, true, false);
	}

	/**
	 * Creates horizontal progress dialog
	 * 
	 * @param activity
	 * @param listener
	 * @param showCancelButton
	 *            whether the dialog gets a cancel button
	 */
	public TaskProgressDialog(Activity activity, KeyTaskListener listener, int max, boolean showCancelButton) {
		this(activity, listener, max, false, showCancelButton);
	}

	/**
	 * Horizontal bar with the cancel button shown.
	 */
	public TaskProgressDialog(Activity activity, KeyTaskListener listener, int max) {
		this(activity, listener, max, false, true);
	}

	
	/**
	 * Any throwable from dismissing is swallowed, so the activity reference is always cleared.
	 */
	public void release() {
		try {
			dismissDialog();
		} catch (Throwable t) {
		}
		activity = null;
	}
	
	/**
	 * The task field is kept, so hasTask still returns true afterwards, and the result is null
	 * when no task is attached.
	 */
	public Object detachTask() {
		if(this.task != null) {
			this.task.setListener(null);
		}
		return task;
	}
	
	/**
	 * Attaches task without starting it
	 */
	public void setTask(KeyTaskController task) {
		this.task = task;
		if(task != null) {
			task.setListener(this);
		}
	}

	/**
	 * Starts progress engine
	 */
	public void startTask(KeyTaskController task) {
		// Unlike setTask, this clears cancelled, so progress shows again after an earlier cancel.
		// A null task throws at setListener.
		this.task = task;
		cancelled = false;
		task.setListener(this);
		task.start();
	}

	public boolean hasTask() {
		return task != null;
	}
	
	@Override
	public void onResult(TaskResult result) {
		// Progress is reset to 0 so a reused dialog starts empty. The task is cleared only after
		// forwarding, so hasTask is false once onResult returns.
		progressDialog.dismiss();
		progressDialog.setProgress(0);
		listener.onResult(result);
		task = null;
	}

	public void dismissDialog() {
		progressDialog.dismiss();
	}
	
	@Override
	public void onCancelled() {

		// Unlike onResult, this neither dismisses the dialog nor clears the cancelled flag.
		listener.onCancelled();
		task = null;
	}
	
	@Override
	public void onProgress(String description, Integer progressInPercent) {
		if(cancelled){
			return;
		}
		// A null argument keeps the current message or progress, so a task can update just one of
		// them.
		if(description != null){
			progressDialog.setMessage(description);
		}
		if(progressInPercent != null){
			progressDialog.setProgress(progressInPercent);
		}
		// Only show is posted to the UI thread; the setters above run on whichever thread calls
		// onProgress. After release the activity is null, so runOnUiThread throws and the catch
		// logs the failure instead of crashing.
		if(!progressDialog.isShowing()) {
			try {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setOwnerActivity(activity);
						progressDialog.show();
					}
				});
				
			} catch(Throwable t) {
				Log.e("TaskManager", "Cannot show ProgressDialog: " + t.getMessage());
			}
		}
	}

}
