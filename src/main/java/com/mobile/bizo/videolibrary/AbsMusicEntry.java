/*
 * A serializable base for a named music entry with a verified flag. toString returns the name, and
 * openStream returns null unless a subclass overrides it.
 */
package com.mobile.bizo.videolibrary;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

public abstract class AbsMusicEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private boolean verified;

	public AbsMusicEntry(String name) {
		this.name = name;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public String getName() {
		return name;
	}

	public boolean isVerified() {
		return verified;
	}

	@Override
	public String toString() {
		return name;
	}

	public FileInputStream openStream() throws IOException {
		return null;
	}
}
