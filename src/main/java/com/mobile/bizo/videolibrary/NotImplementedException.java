/*
 * Unchecked and field-free, so methods that throw it need no throws clause.
 */
package com.mobile.bizo.videolibrary;

/**
 * Thrown by a library method that the app must override before using it.
 */
public class NotImplementedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
