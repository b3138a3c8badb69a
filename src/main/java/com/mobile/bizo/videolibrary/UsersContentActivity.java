/*
 * Shows a grid of user videos loaded from the content database, or from the app's built-in list
 * when the database gives none, with a spinner that reorders them and native ads mixed in by the
 * grid adapter. onCreate builds the views, loads the videos and calls refreshAdapter, which sorts
 * the shared videos list, wraps each video in a ListItem and replaces the adapter. Sorting, likes
 * and reports all return through that same path. Tapping a video either prompts an unlock for a
 * locked paid item, which rewarded ad managers made at the end of onCreate can grant, or starts
 * the YouTube player, and a non-OK result from the player falls back to the web page. Scroll
 * position, sort index and last played video id survive recreation through the saved bundle.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.NativeAd;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdRewardedCallback;
import com.mobile.bizo.ads.AdmobRewardedAdManager;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.ads.NativeAdsComposer;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.ads.NativeExpressAdapter;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.common.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsersContentActivity extends BaseMusicActivity {
	
	/**
	 * Column count in portrait; columnCount adds one in landscape.
	 */
	protected static final int wideColumnCount = 2;
	
	/**
	 * Bundle key for the first visible grid position, written in onSaveInstanceState and read in
	 * onCreate.
	 */
	protected static final String listScrollPositionKey = "listScrollPosition";
	
	protected static final String sortOrderIndexKey = "sortOrderIndex";
	
	protected static final String lastYoutubeVideoIdKey = "lastYoutubeVideoId";
	
	/**
	 * Request code for the player intent; onActivityResult reacts only to results carrying it.
	 */
	protected static final int youtubeRequestCode = 4213;
	
	protected LinearLayout bannerContainer;

	protected GridView videoGrid;
	/**
	 * Decoded once in onCreate and handed to every adapter, so each cell shares this bitmap until
	 * onDestroy recycles it.
	 */
	protected Bitmap defaultThumb;
	/**
	 * Shuffled or sorted in place by sortVideos; reloadVideos swaps in a fresh list from
	 * loadVideos.
	 */
	protected List<VideoItem> videos;
	protected GridAdapter adapter;
	protected ViewGroup rootContainer;
	protected Spinner sortSpinner;
	/**
	 * Index into sortOrders; currentSortOrder maps any out-of-range value to MOST_POPULAR.
	 */
	protected int sortOrderIndex;
	protected SortOrder[] sortOrders;
	/**
	 * Read only while onCreate restores the grid position; later positions come from
	 * getScrollPosition.
	 */
	protected int scrollPosition;
	/**
	 * Kept so the web fallback still knows the video after the player returns, even when the
	 * activity was recreated in between.
	 */
	protected String lastYoutubeVideoId;
	/**
	 * Starts as an empty list so the lifecycle loops and promptUnlock work before createAdManagers
	 * replaces it at the end of onCreate.
	 */
	protected List<AbstractAdManager> adManagers = new ArrayList<>();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, RESULT_CANCELED included, opens the web page for the
		// last played video.
		if (requestCode == youtubeRequestCode && resultCode != RESULT_OK) {
			playVideoFallback(UsersContentActivity.this, lastYoutubeVideoId);
		}
	}
	
	protected void refreshAdapter() {
		// false keeps sortVideos from calling back into this method.
		sortVideos(false);
		List<ListItem> listItems = new ArrayList<ListItem>(videos.size());
		for(VideoItem video: videos) {
			listItems.add(new ListItem(video));
		}
		Point thumbSize = computeThumbSize();
		// The thumbnail size is computed in pixels and converted to dp for AdSize, so a native ad
		// fills one grid cell like a video.
		int width = (int) Util.dpFromPx(getApplicationContext(), thumbSize.x);
		int height = (int) Util.dpFromPx(getApplicationContext(), thumbSize.y);
		AdSize adSize = new AdSize(width, height);
		NativeExpressAdapter.NativeAdsConfig adsConfig = new NativeExpressAdapter.NativeAdsConfig(2, 6, getFirstAdIndex(), adSize, getVideoApp().getProductId());
		// The old adapter's thumbnails and ads are released before it is replaced.
		releaseAdapter(adapter);
		adapter = new GridAdapter(this, thumbSize, defaultThumb, getVideoApp().getPicasso(), listItems, adsConfig, getVideoApp().getNativeAdsManager(), new NativeAdsComposer());
		videoGrid.setAdapter(adapter);
	}
	
	protected int getFirstAdIndex() {
		// Passed to NativeAdsConfig as the first ad index.
		return 0;
	}
	
	@Override
	public void onBackPressed() {
		try {
			super.onBackPressed();
		} catch(IllegalArgumentException | IllegalStateException e) {
			Log.e("UsersContentActivity", "onBackPressed exception", e);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setupContent reads rootContainer, so the layout is set and the root view found before
		// super.onCreate.
		setContentView(R.layout.activity_users_content);
		
		rootContainer = findViewById(R.id.users_content_root);
		
		super.onCreate(savedInstanceState);
		// Without saved state the fields keep their defaults: position 0, sort index 0
		// (MOST_POPULAR) and no last video id.
		if(savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt(listScrollPositionKey, 0);
			sortOrderIndex = savedInstanceState.getInt(sortOrderIndexKey, 0);
			lastYoutubeVideoId = savedInstanceState.getString(lastYoutubeVideoIdKey);
		}
		
		sortOrders = SortOrder.values();
		sortSpinner = findViewById(R.id.users_content_sort_spinner);
		// The display name is stored on the shared enum constants, so toString returns the
		// localized label that the ArrayAdapter shows.
		for (SortOrder order : SortOrder.values()) {
			order.setDisplayName(getString(order.nameStringRes));
		}
		ArrayAdapter<SortOrder> sortAdapter = new ArrayAdapter<SortOrder>(this, android.R.layout.simple_spinner_item, sortOrders) {
		};
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Random order is reshuffled even when it is selected again
				if (sortOrderIndex != position || currentSortOrder() == SortOrder.RANDOM_ORDER) {
					sortOrderIndex = position;
					sortVideos(true);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		sortSpinner.setAdapter(sortAdapter);
		// The saved index is applied after setAdapter, which resets the selection. The first
		// selection callback then matches sortOrderIndex and does no work, unless the order is
		// random, which reshuffles.
		sortSpinner.setSelection(sortOrderIndex);
		
		videoGrid = findViewById(R.id.users_content_grid);
		videoGrid.setNumColumns(columnCount());
		// Spacing is one tenth of the thumbnail height; a 1080 px wide portrait screen gives width
		// 459, height 344 and spacing 34.
		videoGrid.setVerticalSpacing((int) (computeThumbSize().y * 0.1f));
		
		videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				// Grid positions may hold ads, so the position is mapped back to a ListItem; a
				// null result or an item without a video is ignored.
				ListItem info = adapter.getUserItemFromAdapterItem(parent.getItemAtPosition(position));
				if(info == null || !info.hasVideo()) {
					return;
				}
				// The lock check comes before the network check, so a locked video prompts an
				// unlock even offline.
				if(isLocked(UsersContentActivity.this, info.video)) {
					promptUnlock(info.video.getVideoId());
				} else if (!isOnline()) {
					Toast.makeText(getApplicationContext(), R.string.users_content_no_internet, Toast.LENGTH_SHORT).show();
				} else {
					// Stored before the player starts, for the fallback in onActivityResult.
					lastYoutubeVideoId = info.video.getVideoId();
					playVideo(UsersContentActivity.this, lastYoutubeVideoId);
				}
			}
		});
		
		// A long press offers to like or report the video; the download worker sends both to the
		// server on its next run.
		videoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				final ListItem info = adapter.getUserItemFromAdapterItem(parent.getItemAtPosition(position));
				if(info == null || !info.hasVideo()) {
					// Returning false leaves the long press unhandled for non-video cells.
					return false;
				}
				new AlertDialog.Builder(UsersContentActivity.this)
						.setItems(new CharSequence[] {getString(R.string.users_content_like), getString(R.string.users_content_report)}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Index 0 is the first entry, like; the other index is report.
								if(which == 0) {
									likeVideo(info.video);
								} else {
									reportVideo(info.video);
								}
							}
						}).show();
				return true;
			}
		});

		defaultThumb = BitmapFactory.decodeResource(getResources(), R.drawable.users_content_default_thumb);
		
		videos = loadVideos();
		refreshAdapter();
		
		// The restored position is applied only while it is below the adapter count, which
		// includes ad cells, as the list may have shrunk.
		if(scrollPosition < adapter.getCount()) {
			videoGrid.setSelection(scrollPosition);
		}

		bannerContainer = findViewById(R.id.users_content_ad_container);
		// When rewarded ads are enabled, the container shows the upgrade banner instead of a
		// banner ad.
		if (getVideoApp().isRewardedEnabled()) {
			showUpgradeBanner(getVideoApp().getExamplesBannerTag(), bannerContainer, true);
		} else {
			loadBannerAdWithListener(getVideoApp().getBannerAdId(), AdSize.BANNER, bannerContainer, true);
		}
		adManagers = createAdManagers();
		// Clears the downloaded-dialog flag through ExampleVideosContentHelper each time this
		// screen is created.
		ExampleVideosContentHelper.setShowDownloadedDialog(UsersContentActivity.this, false);
	}
	
	protected Point computeThumbSize() {
		Display display = getWindowManager().getDefaultDisplay();
		// 85 percent of the display width split over the columns, with height three quarters of
		// the width; a 1920 px landscape display with 3 columns gives 544 by 408.
		int width = (int) ((0.85f / columnCount()) * display.getWidth());
		int height = (int) (width * 0.75f);
		
		return new Point(width, height);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter's thumbnail views are cleared before defaultThumb is recycled, because each
		// cell was given that bitmap.
		releaseAdapter(adapter);

		if(defaultThumb != null) {
			defaultThumb.recycle();
			defaultThumb = null;
		}
		for(AbstractAdManager adManager : adManagers) {
			adManager.onDestroy();
		}
	}
	
	/**
	 * Returns whether an adapter was released; the callers here ignore the result.
	 */
	protected boolean releaseAdapter(GridAdapter adapter) {
		if(adapter != null) {
			adapter.releaseThumbs();
			adapter.destroyAds();
			return true;
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		for(AbstractAdManager adManager : adManagers) {
			adManager.onPause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		for(AbstractAdManager adManager : adManagers) {
			adManager.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(lastYoutubeVideoIdKey, lastYoutubeVideoId);
		savedInstanceState.putInt(listScrollPositionKey, getScrollPosition());
		savedInstanceState.putInt(sortOrderIndexKey, sortOrderIndex);
	}

	/**
	 * Only getNonAdItemView is supplied here, binding a video cell; ad cells are left to
	 * NativeExpressAdapter.
	 */
	protected static class GridAdapter extends NativeExpressAdapter<ListItem> {
		/**
		 * Stored as the cell's view tag so recycled cells skip the findViewById lookups.
		 */
		protected static class ViewHolder {
			public final YoutubeThumbImageView thumbnail;
			public final ImageView lockIcon;
			public final TextView titleView;
			public final TextView channelView;
			public final TextView durationView;
			public final ImageView newBadge;
			public final View divider;

			public ViewHolder(YoutubeThumbImageView thumbnail, ImageView lockIcon, TextView titleView,
					TextView channelView, TextView durationView, ImageView newBadge, View divider) {
				this.thumbnail = thumbnail;
				this.lockIcon = lockIcon;
				this.titleView = titleView;
				this.channelView = channelView;
				this.durationView = durationView;
				this.newBadge = newBadge;
				this.divider = divider;
			}
		}
		
		protected Point thumbSize;
		protected Bitmap defaultThumb;
		protected Activity context;
		protected LayoutInflater inflater;
		protected Picasso picasso;
		/**
		 * Every inflated thumbnail view is collected so releaseThumbs can clear them; the set only
		 * grows while the adapter lives.
		 */
		protected Set<YoutubeThumbImageView> thumbViews = new HashSet<YoutubeThumbImageView>();
		
		public GridAdapter(Activity context, Point thumbSize, Bitmap defaultThumb, Picasso picasso, List<ListItem> listItems, NativeAdsConfig adsConfig, NativeAdsManager manager, NativeAdsComposer adsComposer) {
			super(context, listItems, adsConfig, manager, adsComposer);
			this.context = context;
			this.thumbSize = thumbSize;
			this.defaultThumb = defaultThumb;
			this.picasso = picasso;
			this.inflater = LayoutInflater.from(context);
		}
		
		public void releaseThumbs() {
			for(YoutubeThumbImageView thumb : thumbViews) {
				thumb.setImageDrawable(null);
			}
		}
		
		protected View bindView(int position, VideoItem video, View convertView, final ViewGroup parent) {
			View view = null;
			YoutubeThumbImageView thumb;
			ImageView lockIcon;
			TextView titleView;
			TextView channelView;
			TextView durationView;
			ImageView newBadge;
			View divider;
			// A recycled view without a tag was not built here, so a new cell is inflated instead
			// of casting its tag.
			if(convertView == null || convertView.getTag() == null) {
				view = inflater.inflate(R.layout.users_content_item, null);
				thumb = view.findViewById(R.id.users_content_item_thumb);
				lockIcon = view.findViewById(R.id.users_content_item_lock);
				titleView = view.findViewById(R.id.users_content_item_title);
				channelView = view.findViewById(R.id.users_content_item_channel);
				durationView = view.findViewById(R.id.users_content_item_duration);
				newBadge = view.findViewById(R.id.users_content_item_new_badge);
				divider = view.findViewById(R.id.users_content_item_divider);
				
				view.setTag(new ViewHolder(thumb, lockIcon, titleView, channelView, durationView, newBadge, divider));
				
				thumbViews.add(thumb);
			} else {
				view = convertView;
				ViewHolder holder = (ViewHolder) view.getTag();
				thumb = holder.thumbnail;
				lockIcon = holder.lockIcon;
				titleView = holder.titleView;
				channelView = holder.channelView;
				durationView = holder.durationView;
				newBadge = holder.newBadge;
				divider = holder.divider;
			}
			
			// Every cell is forced to thumbSize, the same size used for the native ads.
			view.setLayoutParams(new AbsListView.LayoutParams(thumbSize.x, thumbSize.y));
			
			// The lock icon is recomputed on each bind, which is why invalidateViews after an
			// unlock updates the icons.
			lockIcon.setImageResource(isLocked(context, video) ? R.drawable.users_content_locked_icon : R.drawable.users_content_unlocked_icon);
			
			// Cut the app name suffix off the displayed title
			final String fullTitle = video.getTitle();
			// -1 means no suffix; the three suffixes are tried in order and the first one found
			// wins.
			int cutIndex = -1;
			if(fullTitle != null) {
				cutIndex = fullTitle.indexOf("- Reverse Movie FX");
				if(cutIndex < 0) {
					cutIndex = fullTitle.indexOf("- Magic Video");
				}
				if(cutIndex < 0) {
					cutIndex = fullTitle.indexOf("- Android App");
				}
			}
			String title = fullTitle;
			// Only a match after position 0 is cut, so a title starting with the suffix is kept
			// whole. A null title stays null.
			if (cutIndex > 0) {
				title = title.substring(0, cutIndex);
			}
			titleView.setText(title);
			// The text size is 9 percent of the thumbnail height in pixels; a height of 344 gives
			// about 31 px.
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, thumbSize.y * 0.09f);
			
			// The channel view receives the publish date, and below it the duration view receives
			// the likes count.
			channelView.setText(video.getPublishDate());
			
			durationView.setText(String.valueOf(video.getLikesCount()));
			
			// Important videos show the new badge and hide the divider, and all others do the
			// reverse.
			boolean important = video.getImportant();
			newBadge.setVisibility(important ? View.VISIBLE : View.GONE);
			divider.setVisibility(important ? View.GONE : View.VISIBLE);
			
			// The default bitmap is set on every bind, before Picasso loads the real thumbnail.
			thumb.setDefaultThumbBitmap(defaultThumb);
			String path = video.getThumbLink();
			if(path != null && path.length() > 0) {
				picasso.load(video.getThumbLink()).into(thumb);
			} else {
				// With no link, any pending Picasso load for this recycled view is cancelled, so
				// an earlier video's image cannot land in it, and the image is cleared.
				picasso.cancelRequest(thumb);
				thumb.setImageBitmap(null);
			}

			return view;
		}

		@Override
		public View getNonAdItemView(ListItem item, int position, View convertView, ViewGroup parent) {
			return bindView(position, item.video, convertView, parent);
		}
	}
	
	/**
	 * The public constructors each set exactly one of video or nativeAd; this file builds only
	 * video items.
	 */
	protected static class ListItem {
		public final VideoItem video;
		public final NativeAd nativeAd;
		
		public ListItem(VideoItem video) {
			this(video, null);
		}
		
		public ListItem(NativeAd nativeAd) {
			this(null, nativeAd);
		}
		
		private ListItem(VideoItem video, NativeAd nativeAd) {
			this.video = video;
			this.nativeAd = nativeAd;
		}
		
		public boolean hasVideo() {
			return video != null;
		}

	}
	
	/**
	 * A video is locked only if it is marked paid and none of the three unlock conditions
	 * holds.
	 */
	protected static boolean isLocked(Context context, VideoItem video) {
		// The paid flag is checked first, so the UsageManager checks run only for paid videos and
		// stop at the first unlock that holds.
		return video.getPaid() && 
				!UsageManager.isFullVersion(context) &&
				!UsageManager.areExamplesUnlocked(context) &&
				!UsageManager.isExampleUnlocked(context, video.getVideoId());
	}

	protected List<VideoItem> loadVideos() {
		VideoLibraryApp app = (VideoLibraryApp) getApplication();
		VideoDatabaseHelper dbManager = app.getUsersContentDbManager();
		List<VideoItem> videos = null;
		try {
			// A missing database manager or an SQLiteException leaves videos null, which sends it
			// to the fallback below.
			videos = dbManager != null ? dbManager.getVisibleVideos(false, false) : null;
		} catch(SQLiteException e) {
			Log.e("UsersContentActivity", "Error creating data", e);
		}
		if(videos == null || videos.isEmpty()) {
			// An empty database result also falls back to the app's built-in video list.
			videos = getVideoApp().getVideoItems();
		}

		return videos;
	}
	
	enum SortOrder {
		MOST_POPULAR(R.string.mb_example_videos_sort_order_popular),
		MOST_RECENT(R.string.mb_example_videos_sort_order_recent),
		RANDOM_ORDER(R.string.mb_example_videos_sort_order_random);
		
		public final int nameStringRes;
		
		SortOrder(int nameStringRes) {
			this.nameStringRes = nameStringRes;
		}
		
		/**
		 * Stays null until setDisplayName runs, so toString returns null before onCreate has set
		 * the names.
		 */
		private String name;

		/**
		 * Orders important items before the others. A negative result puts lhs first.
		 */
		protected int compareFlags(VideoItem lhs, VideoItem rhs) {
			// With lhs important and rhs not, the result is 0 - 1 = -1 and lhs sorts first; equal
			// flags give 0.
			int lhsFlag = lhs.getImportant() ? 1 : 0;
			return (rhs.getImportant() ? 1 : 0) - lhsFlag;
		}
		
		public void setDisplayName(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
		
		public int compareVideos(VideoItem lhs, VideoItem rhs) {
			int flagResult = compareFlags(lhs, rhs);
			
			switch (this) {
				case MOST_POPULAR: {
    					// Within the same important flag, more likes come first.
    					return flagResult == 0 ? Integer.valueOf(rhs.getLikesCount()).compareTo(Integer.valueOf(lhs.getLikesCount())) : flagResult;
				}
				case MOST_RECENT: {
	    				// Newest publish date first; the important flag is not considered here.
	    				return rhs.getPublishDatetime().compareTo(lhs.getPublishDatetime());
				}
				// sortVideos shuffles for RANDOM_ORDER and never calls this case; any pair
				// compares equal here.
				case RANDOM_ORDER: default: {
					return 0;
				}
			}

		}
	}
	
	protected SortOrder currentSortOrder() {
		// sortOrders is filled in onCreate, so this must not run before then.
		return sortOrderIndex >= 0 && sortOrderIndex < sortOrders.length ? sortOrders[sortOrderIndex] : SortOrder.MOST_POPULAR;
	}
	
	protected void sortVideos(boolean refreshAdapter) {
		final SortOrder sortOrder = currentSortOrder();
		// Both branches reorder the shared list in place. Collections.sort is stable, so ties such
		// as equal likes keep their previous order.
		if (sortOrder == SortOrder.RANDOM_ORDER) {
			Collections.shuffle(videos);
		} else {
			Collections.sort(videos, new Comparator<VideoItem>() {
				@Override
				public int compare(VideoItem lhs, VideoItem rhs) {
					return sortOrder.compareVideos(lhs, rhs);
				}
			});
		}
		// refreshAdapter calls sortVideos(false) again, so random order is shuffled twice, while a
		// sorted list stays as it is.
		if (refreshAdapter) {
			refreshAdapter();
		}
	}

	@Override
	protected void setupContent() {
		((VideoLibraryApp) getApplication()).showBackground(rootContainer, R.drawable.users_content_background);
	}
	
	protected int getScrollPosition() {
		// The first visible position counts ad cells, the same index space that setSelection uses.
		return videoGrid != null ? videoGrid.getFirstVisiblePosition() : 0;
	}
	
	protected int columnCount() {
		// Two columns in portrait, three in landscape.
		return isPortrait() ? wideColumnCount : wideColumnCount + 1;
	}
	
	@Override
	protected void resetUnlockState() {
		super.resetUnlockState();
		if(videoGrid != null) {
			// Rebinding every visible cell redraws the lock icons from the new unlock state.
			videoGrid.invalidateViews();
		}
	}
	
	// Starts the YouTube standalone player, or falls back to opening the video page
	public static void playVideo(Activity activity, final String videoId) {
		String developerKey = ((VideoLibraryApp) activity.getApplication()).getDeveloperKey();

		if (videoId == null) {
			throw new NullPointerException("The videoId cannot be null");
		}

		if (developerKey == null) {
			throw new NullPointerException("The developerKey cannot be null");
		}
		// Fails fast with NullPointerException on a null video id or developer key, before any
		// intent is built. The client library version is assembled as "1.2.2". The status bar is
		// reported as present unless FLAG_FULLSCREEN is set on the window. Started for result with
		// youtubeRequestCode so that onActivityResult can fall back to the web page.
		Intent intent = (new Intent("com.google.android.youtube.api.StandalonePlayerActivity.START")
				.putExtra("video_id", videoId)).putExtra("app_package", activity.getPackageName()).putExtra("app_version", com.google.android.youtube.player.internal.c_2.c(activity))
				.putExtra("client_library_version", (new StringBuilder(35)).append(1).append(".").append(2).append(".").append(2)
						.toString()).putExtra("developer_key", developerKey).putExtra("autoplay", true).putExtra("lightbox_mode", false)
				.putExtra("start_time_millis", 0)
				.putExtra("window_has_status_bar", (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
		// When no app handles the player action, the web page is tried instead.
		boolean success = ShareHelper.canResolveActivity(activity, intent);

		if (success) {
			activity.startActivityForResult(intent, youtubeRequestCode);
		} else {
			playVideoFallback(activity, videoId);
		}
	}

	@Override
	protected void unlockFeature(boolean restore, boolean isFullVersion) {
		super.unlockFeature(restore, isFullVersion);
		// The grid is invalidated on the UI thread, whichever thread calls this.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(videoGrid != null) {
					videoGrid.invalidateViews();
				}
			}
		});
	}
	
	protected void promptUnlock(final String videoId) {
		String message = null;
		String positiveButtonText = null;
		DialogInterface.OnClickListener positiveButtonListener = null;
		
		// The unlock offer is added only when at least one ad manager reports a ready ad.
		boolean canShowAd = false;
		for(AbstractAdManager adManager : adManagers) {
			if(adManager.isAdReady()) {
				canShowAd = true;
				break;
			}
		}
		
		if(canShowAd) {
			message = getString(R.string.users_content_unlock_message);
			positiveButtonText = getString(R.string.users_content_unlock_button);
			positiveButtonListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showAdToUnlock(videoId);
				}
			};
		}
		
		// With no ready ad, the message, button text and listener are all passed as null.
		showUpgradeDialogWithMessage(message, positiveButtonText, positiveButtonListener);
	}

	private static boolean openInYoutubeWeb(Activity context, String videoId) {
		Uri uri = Uri.parse("http://www.youtube.com/watch?v=" + videoId);
		Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
		// Returns true only when a handler exists and startActivity does not throw; a
		// SecurityException shows its own toast and returns false, so playVideoFallback then shows
		// the play-error toast as well.
		if (ShareHelper.canResolveActivity(context, webIntent)) {
			try {
				context.startActivity(webIntent);
				return true;
			} catch (SecurityException ex) {
				Toast.makeText(context, R.string.users_content_open_video_denied, Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}
	
	private static void playVideoFallback(Activity context, String videoId) {
		// A null video id skips the web attempt and goes straight to the error toast.
		boolean success = videoId != null && openInYoutubeWeb(context, videoId);
		if (!success) {
			Toast.makeText(context, R.string.users_content_play_error, Toast.LENGTH_LONG).show();
		}
	}
	
	protected void showAdToUnlock(final String videoId) {
		// Every manager is offered to AdHelper; a granted reward stores the unlock for this video
		// id.
		AdHelper.showFirstAvailableAd(new AdRewardedCallback() {
			
			@Override
			public void onRewardGranted(IAdManager adManager) {
				onVideoUnlocked(videoId);
			}
		}, adManagers.toArray(new AbstractAdManager[0]));
	}
	
	protected void onVideoUnlocked(String videoId) {
		// The unlock is stored per video id, which isLocked then reads through
		// UsageManager.isExampleUnlocked.
		UsageManager.setExampleUnlocked(this, videoId, true);
		Toast.makeText(getApplicationContext(), R.string.users_content_unlocked, Toast.LENGTH_SHORT).show();
		if(videoGrid != null) {
			videoGrid.invalidateViews();
		}
	}
	
	/**
	 * A video is liked once: its stored count grows by one at once, and the like waits in the
	 * database until the worker has sent it.
	 */
	protected void likeVideo(VideoItem video) {
		VideoDatabaseHelper dbManager = getVideoApp().getUsersContentDbManager();
		// The check reads the liked flag of the loaded item; reloadVideos then replaces the list
		// from the database, so the refreshed item carries the new flag and count.
		if(dbManager != null && !video.getLiked()) {
			dbManager.setLiked(video.getVideoId(), true);
			dbManager.incrementLikesCount(video.getVideoId());
			reloadVideos();
		}
	}

	protected void reportVideo(VideoItem video) {
		VideoDatabaseHelper dbManager = getVideoApp().getUsersContentDbManager();
		// As with likes, the reported flag is written only once, and the list is reloaded from the
		// database.
		if(dbManager != null && !video.getReported()) {
			dbManager.setReported(video.getVideoId(), true);
			reloadVideos();
			Toast.makeText(getApplicationContext(), R.string.users_content_reported, Toast.LENGTH_SHORT).show();
		}
	}

	protected void reloadVideos() {
		// The first visible position is read before the adapter is replaced, then restored on the
		// new one.
		int position = getScrollPosition();
		videos = loadVideos();
		refreshAdapter();
		videoGrid.setSelection(position);
	}

	protected List<AbstractAdManager> createAdManagers() {
		// The order in which managers are added is the order passed on to AdHelper in
		// showAdToUnlock.
		List<AbstractAdManager> adManagers = new ArrayList<>();
		// Nothing is locked in the full version, so no rewarded ad is loaded there.
		if(UsageManager.isFullVersion(this)) {
			return adManagers;
		}
		if(getVideoApp().isRewardedEnabled()) {
			// The rewarded manager for the unlock tag is added only when rewarded ads are enabled.
			adManagers.add(new AatkitRewardedAdManager(this, getVideoApp().getUnlockRewardedAdTag(), true));
		}
		VideoLibraryApp app = (VideoLibraryApp) this.getApplication();
		String rewardedAdId = app.getRewardedAdId();
		// The AdMob manager is added only when a rewarded ad id is configured, so the list may end
		// up empty.
		if(!TextUtils.isEmpty(rewardedAdId)) {
			adManagers.add(new AdmobRewardedAdManager(this, rewardedAdId));
		}
		return adManagers;
	}
}
