/*
 * Music entry that reads its audio from a file on disk and can be serialized. Each openStream call
 * opens a new stream, which the caller has to close.
 */
package com.mobile.bizo.videolibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

public class MusicFileEntry extends AbsMusicEntry implements Serializable {

	private static final long serialVersionUID = 1;

	private File musicFile;

	public MusicFileEntry(String name, File musicFile) {
		super(name);
		this.musicFile = musicFile;
	}

	@Override
	public FileInputStream openStream() throws IOException {
		return new FileInputStream(musicFile);
	}

	public File getMusicFile() {
		return musicFile;
	}
}
