/*
 * An unchecked exception, so callers need not declare it.
 */
package com.mobile.bizo.common;

/**
 * The thing asked for is not available now.
 */
public class NotAvailableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotAvailableException(String message) {
		super(message);
	}
}
