// Stand-in for the Batch SDK's error for a result with no listener to take it
// (com.batch.android.core.MissingListenerException).
package com.batch.android.core;

public class MissingListenerException extends RuntimeException
{
}
