package com.mobile.bizo.key;

/**
 * Keeps result of KeyTaskController execution
 */
public class TaskResult {
	/**
	 * finished and failed are independent flags. result stays null until setResult is called.
	 */
	private boolean finished;
	private boolean failed;
	private String message;
	private Object result;

	public TaskResult(boolean finished, boolean failed, String message) {
		this.finished = finished;
		this.failed = failed;
		this.message = message;
	}
	
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public boolean isFailed() {
		return failed;
	}
	
	public String getMessage() {
		return message;
	}
	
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
