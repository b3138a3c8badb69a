/*
 * Receives a key task's progress text, its final `TaskResult`, or notice of cancellation.
 */
package com.mobile.bizo.key;

public interface KeyTaskListener {
    public void onProgress(String progressMsg, Integer progressCount);
    public void onResult(TaskResult result);
    public void onCancelled();
}
