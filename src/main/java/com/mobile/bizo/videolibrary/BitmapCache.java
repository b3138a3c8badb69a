/*
 * Caches bitmaps by any key, sized in bytes, and recycles each one as it leaves.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

public class BitmapCache extends android.util.LruCache<Object, Bitmap>
{
	public BitmapCache(int maxByteSize)
	{
		super(maxByteSize);
	}

	@SuppressLint("NewApi")
	@Override
	protected int sizeOf(Object key, Bitmap value)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			return value.getAllocationByteCount();
		else
			return value.getByteCount();
	}
	
	/**
	 * Runs on eviction, removal and replacement alike, so a bitmap is unusable once it leaves the
	 * cache.
	 */
	@Override
	protected void entryRemoved(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue)
	{
		// Removed bitmaps are recycled manually to free memory
		oldValue.recycle();
	}
}
