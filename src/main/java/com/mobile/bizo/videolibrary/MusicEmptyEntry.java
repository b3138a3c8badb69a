package com.mobile.bizo.videolibrary;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Music entry without any audio data to open.
 */
public class MusicEmptyEntry extends AbsMusicEntry {
	public MusicEmptyEntry(String name) {
		super(name);
	}

	@Override
	public FileInputStream openStream() throws IOException {
		throw new IOException("Cannot create FileInputStream for empty music entry");
	}
}
