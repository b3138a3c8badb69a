/*
 * Relays every event a FileObserver reports for one path to each callback in turn.
 * LoggerSPEventCallback turns an event into a line of a LoggerSP. Events arrive only after the
 * inherited startWatching has been called.
 */
package com.mobile.bizo.common;

import android.os.FileObserver;

/**
 * Tells its callbacks of every event on a watched file, e.g. to log when a video being edited is
 * changed or deleted by someone else.
 */
public class FileLogObserver extends FileObserver {
	/**
	 * Leaves out ACCESS, so reading the watched file produces no events.
	 */
	public static final int MASK_ALL_EXCEPT_ACCESS = ALL_EVENTS & ~ACCESS;

	public interface EventCallback {
		/**
		 * path is the watched path; eventPath is the event's path relative to it and may be null.
		 */
		void onEvent(String path, int event, String eventPath);
	}

	/**
	 * Writes each event into a LoggerSP, under a label.
	 */
	public static class LoggerSPEventCallback implements EventCallback {
		private final LoggerSP logger;
		private final String label;

		public LoggerSPEventCallback(LoggerSP logger, String label) {
			this.logger = logger;
			this.label = label;
		}

		@Override
		public void onEvent(String path, int event, String eventPath) {
			// E.g. label "edit", event 2 on /x with a null eventPath logs "edit file event 2 on
			// /x".
			logger.log(label + " file event " + event + " on " + path + (eventPath != null ? "/" + eventPath : ""));
		}
	}

	private final String path;
	private final EventCallback[] callbacks;

	public FileLogObserver(String path, int mask, EventCallback[] callbacks) {
		super(path, mask);
		this.path = path;
		this.callbacks = callbacks;
	}

	@Override
	public void onEvent(int event, String eventPath) {
		// Callbacks run in array order, on the observer's own thread, not the main thread.
		for (EventCallback callback : callbacks) {
			callback.onEvent(path, event, eventPath);
		}
	}
}
