package com.mobile.bizo.key;

public interface KeyTaskController {
	public void start();
	public void cancel2(boolean mayInterruptIfRunning);
	public void setListener(KeyTaskListener resultListener);
}
