/*
 * Mutable holder for the outcome of a KeyTaskController run: two flags, a message and an optional
 * payload, all settable after construction.
 */
package com.mobile.bizo.key;

/**
 * Keeps result of KeyTaskController execution
 */
public class TaskResult {
	/**
	 * finished and successful are independent flags. result stays null until setResult is called.
	 */
	private boolean finished;
	private boolean successful;
	private String message;
	private Object result;

	public TaskResult(boolean finished, boolean successful, String message) {
		this.finished = finished;
		this.successful = successful;
		this.message = message;
	}
	
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public boolean isSuccessful() {
		return successful;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * Typed as Object, so callers cast to whatever type the producing task stored.
	 */
	public Object getResult() {
		return result;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setResult(Object result) {
		this.result = result;
	}
}
