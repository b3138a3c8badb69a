package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps from files or assets on a background thread, caches them and notifies
 * the listener when the operation is complete
 */
public class BitmapLoader {
	/**
	 * A single thread, so requests decode one at a time in submit order.
	 */
	private ExecutorService executor;
	private Context context;
	private BitmapCache cache;
	private SampleSizeProvider sampleSizeProvider;

	public BitmapLoader(Context context, int cacheSizeBytes) {
		this.context = context;
		cache = new BitmapCache(cacheSizeBytes);
		executor = Executors.newSingleThreadExecutor();
		// Sample size 1 decodes at full resolution.
		setSampleSize(1);
	}

	public void setSampleSize(int sampleSize) {
		this.sampleSizeProvider = new FixedSampleSize(sampleSize);
	}

	public void setSampleSizeProvider(SampleSizeProvider sampleSizeProvider) {
		this.sampleSizeProvider = sampleSizeProvider;
	}

	public void loadFile(final File file, final LoadListener listener) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// Checked on the worker thread just before decoding, so a listener can drop
				// requests that went stale while queued.
				if(!listener.shouldLoad(file)) {
					return;
				}
				Bitmap result = decodeFile(file);
				if(result != null) {
					// Listener callbacks run on the worker thread, not the UI thread.
					listener.onLoaded(file, result);
				} else {
					// A file or asset that fails to decode reports a null exception. An asset
					// that cannot be read passes the IOException.
					listener.onFailed(file, null);
				}
			}
		});
	}

	public void loadAsset(final String assetPath, final LoadListener listener) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				if(!listener.shouldLoad(assetPath)) {
					return;
				}
				try {
					Bitmap result = decodeAsset(assetPath);
					if(result != null) {
						listener.onLoaded(assetPath, result);
					} else {
						listener.onFailed(assetPath, null);
					}
				} catch(IOException ioe) {
					listener.onFailed(assetPath, ioe);
				}
			}
		});
	}

	public Bitmap getCached(Object key) {
		return cache.get(key);
	}

	private Bitmap decodeFile(File file) {
		// Files are cached under their File object and assets under their path string. The same
		// image loaded both ways is cached twice.
		Bitmap result = getCached(file);
		if(result == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds-only pass reads dimensions without allocating pixels, so the provider can
			// choose a sample size first.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			// Example: a 4000x3000 image with sample size 4 decodes to 1000x750.
			options.inSampleSize = sampleSizeProvider.getSampleSize(options.outWidth, options.outHeight);
			options.inJustDecodeBounds = false;
			result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			if(result != null)
				cache.put(file, result);
		}
		return result;
	}
	private Bitmap decodeAsset(String assetPath) throws IOException {
		Bitmap result = getCached(assetPath);
		if(result == null) {
			InputStream is = context.getAssets().open(assetPath);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			options.inSampleSize = sampleSizeProvider.getSampleSize(options.outWidth, options.outHeight);
			options.inJustDecodeBounds = false;
			// The bounds pass has read the stream to its end, so the asset is opened again.
			is = context.getAssets().open(assetPath);
			result = BitmapFactory.decodeStream(is, null, options);
			is.close();
			if(result != null)
				cache.put(assetPath, result);
		}
		return result;
	}

	private static class FixedSampleSize implements SampleSizeProvider {

		public final int sampleSize;

		public FixedSampleSize(int sampleSize) {
			this.sampleSize = sampleSize;
		}

		@Override
		public int getSampleSize(int w, int h) {
			return sampleSize;
		}
	}

	public interface SampleSizeProvider {
		/**
		 * Returns sample size based on base image width and height
		 *
		 * @param width  base bitmap width
		 * @param height base bitmap height
		 * @return recommended sample size for decoding.
		 */
		int getSampleSize(int width, int height);
	}

	public interface LoadListener {
		boolean shouldLoad(Object key);

		void onLoaded(Object key, Bitmap b);

		void onFailed(Object key, Exception ex);
	}
}
