/*
 * Shows saved videos as a grid of thumbnails, newest first, with native ads mixed in for users
 * without the full version, and opens the matching video in a player. The thumbnail files in the
 * thumbs directory drive everything. reloadGallery lists and sorts them, wraps each one in a
 * GalleryItem and installs a fresh GalleryAdapter. A tap maps the thumbnail name to an .mp4 in the
 * search directories: the video opens if it is found, otherwise a dialog offers to delete the
 * orphaned thumbnail. A static BitmapLoader shared across instances decodes thumbnails, and each
 * cell's ViewHolder index lets late loads notice recycled views.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.mobile.bizo.ads.NativeAdsComposer;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.ads.NativeExpressAdapter;
import com.mobile.bizo.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Activity displaying saved videos and allowing to view them.
 */
public class GalleryActivity extends BaseMusicActivity {
	protected static final int PERMISSION_REQUEST = 2;
	/**
	 * Checked in onActivityResult so the grid reloads when the player returns.
	 */
	protected static final int REQUEST_VIDEO_PLAYER = 1;
	/**
	 * Read through getAdInterval, which onCreate uses to split the thumbnail cache budget into a
	 * per-image share.
	 */
	protected static final int AD_INTERVAL = 14;
	
	/**
	 * Created by the first onCreate and reused by every later instance, together with the
	 * sample-size rules set up at that time.
	 */
	protected static BitmapLoader thumbnailCache;

	protected ViewGroup rootLayout;
	protected GridView gridView;
	protected GalleryAdapter adapter;
	/**
	 * Index of the first visible grid item. It is restored from saved state, or captured before
	 * the player opens, and reapplied by reloadGallery.
	 */
	protected int scrollPosition;
	/**
	 * Holds thumbnail files, not videos. sortFilesByDate fills it.
	 */
	protected File[] videoFiles;
	protected LinearLayout placeholderLayout;
	protected AdView adView2;
	protected ThumbInfoExtractor infoExtractor;

	protected static final int DIALOG_DELETE_THUMB = 11;
	protected static final String KEY_THUMB_PATH = "thumb";
	protected static final String KEY_SCROLL_POSITION = "listScrollPosition";

	/**
	 * Returns an empty array when the directory is null or cannot be listed, so callers can use
	 * length without a null check.
	 */
	protected static File[] listThumbFiles(Context context) {
		File dir = FileLocations.getThumbsDir(context);
		File[] files = dir != null ? dir.listFiles() : null;
		return files != null ? files : new File[] {};
	}

	/**
	 * One item per thumbnail, in sorted order. sortFilesByDate must have filled videoFiles first.
	 */
	protected List<? extends GalleryItem> getGalleryItems() {
		List<GalleryItem> fileList = new ArrayList<GalleryItem>(videoFiles.length);
		for (File file : videoFiles) {
			fileList.add(new GalleryItem(file));
		}
		return fileList;
	}

	protected ThumbInfoExtractor createInfoExtractor() {
		return new ThumbInfoExtractor();
	}
	
	/**
	 * Names that start with a later yyyy-mm-dd date sort first. The infoExtractor field must
	 * already be set.
	 */
	protected void sortFilesByDate() {
		this.videoFiles = listThumbFiles(this);
		Arrays.sort(videoFiles, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Newest first: names without their prefixes compared in reverse order
				String name1 = "";
				if (f1 != null) {
					name1 = infoExtractor.stripPrefix(getVideoApp(),
							f1);
				}
				String name2 = "";
				if (f2 != null) {
					name2 = infoExtractor.stripPrefix(getVideoApp(),
							f2);
				}
				// Swapping the arguments gives descending order. A null file compares as "" and
				// therefore ends up last.
				return name2.compareTo(name1);
			}
		});
	}

	/**
	 * Returns true only when an adapter existed whose ads could be destroyed.
	 */
	protected boolean releaseAds() {
		if(adapter != null) {
			adapter.destroyAds();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns directories that should be searched for videos, given thumbnail name. Order means priority, ie. the video file
	 * is taken from the first directory on the list, and only when it's not found there from the second one etc.
	 *
	 * @return list of directories to search for video
	 */
	protected File[] getSearchDirectories() {
		return new File[] { FileLocations.getAppMoviesDir(this), FileLocations.getPublicMoviesDir() };
	}
	
	/**
	 * @return number of columns for grid
	 */
	protected int getColumnCount() {
		return isPortrait() ? 2 : 3;
	}
	
	/**
	 * Returns thumbnail size (stored in Point as x as width and y as height of thumb)
	 * depending on device screen width.
	 * @return size of thumbnail images for gallery
	 */
	protected Point getThumbSize() {
		Display display = getWindowManager().getDefaultDisplay();

		float factor = 0.85f;
		// 85% of the screen width is shared among the columns. On a portrait screen 1080 px wide
		// with 2 columns this gives 0.85 / 2 * 1080 = 459 px wide, and a height of 459 * 0.75 =
		// 344 px.
		int thumbWidth = (int) (factor / getColumnCount() * display.getWidth());
		int thumbHeight = (int) (thumbWidth * 0.75f);
		return new Point(thumbWidth, thumbHeight);
	}
	
	@SuppressLint("NewApi")
	protected boolean reloadGallery() {
		// The previous adapter's ads are destroyed before a new adapter replaces it.
		releaseAds();
		
		sortFilesByDate();

		List<? extends GalleryItem> fileList = getGalleryItems();
		final int count = fileList.size();
		// With no thumbnails left the activity shows a toast and closes. This also happens when a
		// reload after deleting the last thumbnail finds nothing.
		if (count <= 0) {
			showEmptyMessage();
			finish();
			return false;
		}
		
		this.gridView = findViewById(R.id.gallery_grid);
		this.gridView.setNumColumns(getColumnCount());
		// Vertical spacing is 10% of the thumbnail height.
		this.gridView.setVerticalSpacing((int) (0.1f * getThumbSize().y));
		
		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings({"unchecked", "rawtypes"})
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position,
				final long id) {
				// Grid positions include ad cells, so the adapter maps the clicked entry back to
				// the user's GalleryItem.
				final GalleryItem item = (GalleryItem) adapter.getUserItemFromAdapterItem(parent.getItemAtPosition(position));
				GalleryActivity.this.openVideo(item);
			}
		});
		
		// Three ads, but only when the app is not the full version and has a product id. Otherwise
		// there are none.
		int adsCount = !UsageManager.isFullVersion(this) && getVideoApp().hasProductId() ? 3 : 0;
		
		adapter = createAdapter(fileList, adsCount);

		// The saved position is applied only while it is still within range, which it may not be
		// after deletions.
		if (scrollPosition < fileList.size()) {
			gridView.setSelection(scrollPosition);
		}

		return true;
	}
	
	protected int getScrollPosition() {
		// Returns 0 before the grid exists.
		return gridView != null ? gridView.getFirstVisiblePosition() : 0;
	}

	/**
	 * Shows message informing user about empty gallery.
	 */
	protected void showEmptyMessage() {
		final String message =
			getString(R.string.gallery_empty_message, getString(R.string.gallery_empty_first_value), getString(R.string.gallery_empty_second_value));
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}
	
	protected void openVideo(GalleryItem item) {
		// The name must be longer than four characters because its last four are replaced below.
		if(item == null || item.file == null || item.file.getName().length() <= 4) {
			return;
		}
		
		File[] searchDirs = getSearchDirectories();
		
        String videoName = item.file.getName();
        String videoPath = null;
        
        // Swaps the last four characters, taken to be the extension, for ".mp4": for example
        // "clip.jpg" becomes "clip.mp4".
        videoName = videoName.substring(0, videoName.length() - 4) + ".mp4";
        
        // Directories are tried in priority order and the first one containing the file wins.
        for (File dir : searchDirs) {
			File videoFile = new File(dir, videoName);
			if (videoFile.exists()) {
				videoPath = videoFile.getAbsolutePath();
				break;
			}
        }
        
        // No video was found. The thumbnail path goes into the dialog arguments so that
        // onPrepareDialog can delete the right file.
        if (videoPath == null) {
        	Bundle args = new Bundle();
        	args.putString(KEY_THUMB_PATH, item.file.getAbsolutePath());
        	showDialog(DIALOG_DELETE_THUMB, args);
        	return;
        }
		
		// Saved before leaving so that the reload after the player returns keeps the user's place.
		scrollPosition = getScrollPosition();

		final String path = videoPath;
		final Runnable openPlayer = new Runnable() {
			@Override
			public void run() {
				Intent intent = ((VideoLibraryApp)getApplication()).createVideoPlayerIntent();
				intent.putExtra(VideoPlayer.VIDEO_PATH_KEY, path);
				startActivityForResultWithMusic(intent, REQUEST_VIDEO_PLAYER, false);
			}
		};

		// The same runnable is given for both outcomes, so the player opens whether or not the
		// permission is granted.
		requestWriteExternalPermissionOrRun(openPlayer, openPlayer);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_VIDEO_PLAYER:
				// Rebuilds the grid after playback to pick up changes. It may finish the activity
				// if no thumbnails remain.
				reloadGallery();
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_gallery);
		rootLayout = findViewById(R.id.gallery_root);

		super.onCreate(savedInstanceState);

		// Must be created before reloadGallery, whose sort and adapter both use it.
		this.infoExtractor = createInfoExtractor();

		// One eighth of the app's memory class in MB, but never less than 9 MB, converted to
		// bytes. A memory class of 128 gives 16 MB; 64 gives 8, which is raised to 9 MB.
		int maxCacheSize = Math.max(9, ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass() / 8) * 1024 * 1024;
		
		// A single bitmap loader is shared by all instances of this activity
		if(thumbnailCache == null) {
			thumbnailCache = new BitmapLoader(this, maxCacheSize);
			// The thumbnail width and the per-image budget are fixed when the loader is created.
			// Later instances, for example after rotation, keep these values.
			int thumbWidth = getThumbSize().x;
			// A 16 MB budget with AD_INTERVAL 14 gives 16,777,216 / 15 ≈ 1,118,481 bytes per
			// image.
			final float averageImageMemSize = maxCacheSize * 1.0f / (getAdInterval() + 1);
			thumbnailCache.setSampleSizeProvider(new BitmapLoader.SampleSizeProvider() {
				
				private double log2(double val) {
					return Math.log(val) / Math.log(2);
				}
				
				@Override
				public int getSampleSize(int w, int h) {
					// Power-of-two sample size that keeps the image at least thumbWidth wide
					int widthSampleSize = Math.max(1, (int)Math.pow(2, Math.ceil(log2(w / thumbWidth))));
					
					// Power-of-two sample size that keeps the decoded image within averageImageMemSize
					int memorySampleSize = Math.max(1, (int)Math.pow(2, Math.ceil(log2(Math.sqrt(w * 4 * h / averageImageMemSize)))));
					
					// For a 1920x1080 image and a budget of about 1.07 MB: 1920 * 4 * 1080 =
					// 8,294,400 bytes at 4 bytes per pixel. Divided by the budget that is ≈ 7.42;
					// its square root is ≈ 2.72, and the power of two at or above it is 4. The
					// larger of the two results, 4, wins.
					return Math.max(widthSampleSize, memorySampleSize);
				}
			});
		}
		
		if (savedInstanceState != null) {
			// Picked up by reloadGallery at the end of onCreate.
			scrollPosition = savedInstanceState.getInt(KEY_SCROLL_POSITION, 0);
		}
		
		this.placeholderLayout = findViewById(R.id.gallery_placeholder);
		this.placeholderLayout.setVisibility(View.GONE);

		reloadGallery();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
			case DIALOG_DELETE_THUMB:
				// The positive button is left without a listener here. onPrepareDialog attaches
				// one each time, because the thumbnail path changes from one showing to the next.
				return new AlertDialog.Builder(this)
					.setTitle(R.string.missing_video_dialog_title)
					.setMessage(R.string.missing_video_dialog_message)
					.setPositiveButton(android.R.string.yes, null)
					.setNegativeButton(android.R.string.no, null)
					.create();
		}
		return super.onCreateDialog(id, args);
	}
	
	@Override
	protected void onDestroy() {
		// Ads are released before the activity's own teardown in super.onDestroy.
		releaseAds();

		if (adView2 != null) {
			adView2.destroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (adView2 != null) {
			adView2.pause();
		}
	}
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
			case DIALOG_DELETE_THUMB:
				// args is the Bundle that openVideo passed to showDialog.
				final String thumbPath = args.getString(KEY_THUMB_PATH);
				AlertDialog alertDialog = (AlertDialog) dialog;
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getResources().getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							File f = new File(thumbPath);
							// The result of delete is ignored. reloadGallery rebuilds the list
							// either way and closes the activity if it is now empty.
							f.delete();
							reloadGallery();
						}
					}
				);

				break;
			default:
				super.onPrepareDialog(id, dialog, args);
				break;
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		if (adView2 != null) {
			adView2.resume();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gridView != null) {
			// The position is saved only once the grid exists; otherwise the default of 0 applies
			// on restore.
			outState.putInt(KEY_SCROLL_POSITION, getScrollPosition());
		}
	}
	
	@Override
	protected void setupContent() {
		((VideoLibraryApp)getApplication()).showBackground(rootLayout, R.drawable.gallery_background);
	}

	protected GalleryAdapter createAdapter(List<? extends GalleryItem> fileList, int adsCount) {
		// The thumbnail size is converted to dp so that ad cells match the thumbnail cells.
		Point size = getThumbSize();
		int widthDp = (int) Util.dpFromPx(getApplicationContext(), size.x);
		int heightDp = (int) Util.dpFromPx(getApplicationContext(), size.y);
		final VideoLibraryApp app = getVideoApp();

	    NativeExpressAdapter.NativeAdsConfig nativeConfig = new NativeExpressAdapter.NativeAdsConfig(2, 6, adsCount, new AdSize(widthDp, heightDp), app.getProductId());
	    NativeAdsManager nativeAdsManager = app.getNativeAdsManager();

		GalleryAdapter adapter = createNativeAdapter(size, fileList, nativeConfig, nativeAdsManager, new NativeAdsComposer());
		// The adapter is installed on the grid here, so callers only need to keep the returned
		// reference.
		gridView.setAdapter(adapter);
		return adapter;
	}

	/**
	 * Subclasses can override this to supply their own adapter subclass.
	 */
	protected GalleryAdapter createNativeAdapter(Point size, List<? extends GalleryItem> fileList,
			NativeExpressAdapter.NativeAdsConfig nativeAdsConfig, NativeAdsManager nativeAdsManager, NativeAdsComposer nativeAdsComposer) {
		return new GalleryAdapter(GalleryActivity.this, size, fileList,
				nativeAdsConfig, nativeAdsManager, nativeAdsComposer, infoExtractor);
	}

	/**
	 * @param activity context used to locate the thumbnails directory
	 * @return true when no video thumbnails were found.
	 */
	public static boolean hasNoVideos(Context activity) {
		File[] thumbs = listThumbFiles(activity);
		// True when the thumbs directory is missing, unreadable or empty.
		return thumbs.length == 0;
	}

	protected int getAdInterval() {
		return AD_INTERVAL;
	}

	protected static class ThumbInfoExtractor {
		public String extractDate(VideoLibraryApp app, File thumb) {
			Integer year = null, month = null, day = null;
			String thumbName = stripPrefix(app, thumb);
			if (thumbName.length() >= 10) { // The name HAS to start with date in format yyyy-mm-dd
				try {
					year = Integer.parseInt(thumbName.substring(0, 4));
					// Indexes 4 and 7 skip the separators between year, month and day.
					month = Integer.parseInt(thumbName.substring(5, 7));
					day = Integer.parseInt(thumbName.substring(8, 10));
				} catch (NumberFormatException e) {
					Log.e("ThumbFileInfoExtractor",
							"Failed to get creation date from file " +
									thumb.getAbsolutePath());
				}
			}
			// A date is formatted only when all three parts parse. Locale.US keeps the digits
			// ASCII, and null makes the adapter hide the date label.
			return year != null && month != null && day != null
					? String.format(Locale.US, "%04d-%02d-%02d", year, month, day)
					: null;
		}

		public String stripPrefix(VideoLibraryApp app, File thumb) {
			String name = thumb.getName();
			// Only the first matching prefix is removed.
			for (String prefix : getNamePrefixes(app)) {
				if (name.startsWith(prefix)) {
					return name.substring(prefix.length());
				}
			}
			return name;
		}

		protected String[] getNamePrefixes(VideoLibraryApp app) {
			// The two prefixes are "video_" and the app's share name followed by "_".
			return new String[] { "video_", app.getShareAppName() + "_" };
		}
	}

	/**
	 * Holds either a thumbnail file or a native ad; the constructors leave the other field null.
	 */
	protected static class GalleryItem {
		public final File file;
		public final NativeAd nativeAd;

		public GalleryItem(File file) {
			this(file, null);
		}

		public GalleryItem(NativeAd nativeAd) {
			this(null, nativeAd);
		}

		private GalleryItem(File file, NativeAd nativeAd) {
			this.file = file;
			this.nativeAd = nativeAd;
		}
	}

	protected static class GalleryAdapter<T extends GalleryItem> extends NativeExpressAdapter<T> {
		protected LayoutInflater inflater;
		protected Point thumbSize;
		protected Activity activity;
		protected ThumbInfoExtractor infoExtractor;

		public GalleryAdapter(Activity activity, Point thumbSize, List<T> galleryItems,
				NativeExpressAdapter.NativeAdsConfig nativeAdsConfig, NativeAdsManager nativeAdsManager,
				NativeAdsComposer nativeAdsComposer, ThumbInfoExtractor infoExtractor) {
			super(activity, galleryItems, nativeAdsConfig, nativeAdsManager, nativeAdsComposer);
			this.activity = activity;
			this.thumbSize = thumbSize;
			this.inflater = LayoutInflater.from(activity);
			this.infoExtractor = infoExtractor;
		}

		@Override
		public View getNonAdItemView(GalleryItem item, int position, View convertView, ViewGroup parent) {
			return bindView(position, item, item.file, convertView);
		}

		protected View bindView(final int position, GalleryItem galleryItem, final File file, View convertView) {
			final GalleryImageView iv;
			final TextView tv;
			final ViewHolder holder;
			// A view is inflated when there is nothing to recycle, or when the recycled view has
			// no ViewHolder tag.
			if (convertView == null || (convertView.getTag() == null)) {
				convertView = inflater.inflate(getLayoutId(galleryItem), null);

				iv = convertView.findViewById(R.id.gallery_item_thumb);
				tv = convertView.findViewById(R.id.gallery_item_date);

				holder = new ViewHolder(iv, tv, position);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
				iv = holder.thumbView;
				tv = holder.dateView;
			}
			
			// Every cell gets exactly the thumbnail size.
			convertView.setLayoutParams(new AbsListView.LayoutParams(thumbSize.x, thumbSize.y));
			// Updating the index makes pending loads started for the cell's previous position see
			// that they are stale.
			holder.setIndex(position);

			final String dateStr = infoExtractor.extractDate(((VideoLibraryApp) activity.getApplication()), file);
			tv.setText(dateStr);
			// INVISIBLE rather than GONE, so cells without a date keep the same layout.
			tv.setVisibility(dateStr != null ? View.VISIBLE : View.INVISIBLE);
			
			// The cache is checked first. On a miss the old bitmap is cleared so that a recycled
			// cell does not show another video's thumbnail while the new one loads.
			Bitmap loadedBitmap = thumbnailCache.getCached(file);
			if(loadedBitmap != null) {
				iv.setThumbBitmap(loadedBitmap);
			} else {
				iv.setThumbBitmap(null);
				thumbnailCache.loadFile(file, new BitmapLoader.LoadListener() {
					
					@Override
					public void onLoaded(Object obj, final Bitmap bitmap) {
						// Views are touched only on the UI thread, and only if the cell still
						// shows this position.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isStale()) {
									holder.thumbView.setThumbBitmap(bitmap);
								}
							}
						});
					}
					
					@Override
					public boolean shouldLoad(Object obj) {
						// Lets the loader skip decoding for cells that were recycled before their
						// turn.
						return !isStale();
					}
					
					@Override
					public void onFailed(Object obj, Exception exc) {
					}

					// The view was recycled for another position in the meantime
					private boolean isStale() {
						return holder.getIndex() != position;
					}
				});
			}
			
			return convertView;
		}

		protected int getLayoutId(GalleryItem item) {
			return R.layout.gallery_item;
		}

		protected static class ViewHolder {
			public final GalleryImageView thumbView;
			public final TextView dateView;
			private int index;

			public ViewHolder(GalleryImageView thumbView, TextView dateView, int index) {
				this.thumbView = thumbView;
				this.dateView = dateView;
				this.index = index;
			}

			public int getIndex() {
				return index;
			}

			public void setIndex(int index) {
				this.index = index;
			}
		}
	}
}
