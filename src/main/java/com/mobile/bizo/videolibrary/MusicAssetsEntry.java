/*
 * Music entry backed by a file in the app's assets. It either streams the asset through a file
 * descriptor, or copies it into a directory and hands back a MusicFileEntry that reads from the
 * copy. AssetManager.openFd, used by both stream methods, works only for assets stored
 * uncompressed.
 */
package com.mobile.bizo.videolibrary;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MusicAssetsEntry extends AbsMusicEntry {
	private AssetManager assets;
	private String pathInAssets;
	
	public MusicAssetsEntry(String name, String pathInAssets, AssetManager assets) {
		super(name);
		this.assets = assets;
		this.pathInAssets = pathInAssets;
	}

	private void copyToFile(File targetFile) throws IOException {
		byte[] buffer = new byte[10 * 1024];
		int read;
		InputStream is = null;
		FileOutputStream fos = null;
	
		try {
			is = assets.open(pathInAssets);
			fos = new FileOutputStream(targetFile);

			// Copies in 10 KB chunks until read returns -1 at the end of the asset.
			while ((read = is.read(buffer)) > 0) {
				fos.write(buffer, 0, read);
			}
		} finally {
			// Both closes run even if opening failed; closing a stream that was never opened
			// throws, and the empty catch absorbs it.
			try {
				is.close();
			} catch (Exception e) {}

			try {
				fos.close();
			} catch (Exception e) {}
		}
	}
	
	@Override
	public FileInputStream openStream() throws IOException {
		AssetFileDescriptor afd = assets.openFd(pathInAssets);
		return afd.createInputStream();
	}
	
	public AssetFileDescriptor openAssetFd() throws IOException {
		return assets.openFd(pathInAssets);
	}
	
	/**
	 * Copies the track into targetDir under its asset file name. The returned entry keeps this
	 * entry's name but reads from the copy.
	 */
	public MusicFileEntry copyToFileEntry(File targetDir) throws IOException {
		targetDir.mkdirs();
		// An existing file with the same name in targetDir is overwritten.
		File targetFile = new File(targetDir, new File(pathInAssets).getName());
		copyToFile(targetFile);
		return new MusicFileEntry(getName(), targetFile);
	}
}
