/*
 * Shows a screen of tappable app banners, each of which opens its link in whatever installed app
 * can view it. The banner data comes from one shared, lazily built ConfigDataManager that fetches
 * a remote configuration plus banner image files. The static download methods start that fetch
 * ahead of time, and onCreate later reads whatever the manager holds. When that yields nothing,
 * three built-in entries with bundled drawables are shown instead. The static helpers are package
 * or public so MoreAppsFragment can build the same list and share the same manager.
 */
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ConfigDataManager.AdditionalDataDownloadConfiguration;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MoreAppsActivity extends Activity {
	public static final String MORE_APPS_TITLE_KEY = "more_apps_title_key";
	
	protected TextFitTextView titleTextView;
	protected LinearLayout mainLayout;
	protected LinearLayout bannersLayout;
	
	/**
	 * Share of each banner row given to the banner, out of a row weight sum of 100: 50 in
	 * landscape, 80 in portrait.
	 */
	private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;
	private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;
	
	public static final String DEFAULT_MORE_APPS_TITLE = "More apps";

	private static final String MORE_APPS_BANNERS_DIRECTORY_NAME = "more_apps";
	
	public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[] {"http://"+AppLibraryApp.HOMECLOUD_IP+"/zmasowany/more_apps/config.txt", "http://"+AppLibraryApp.HOMECLOUD_IP+"/zmasowany/more_apps/config.txt"};
	
	protected static final String MORE_APPS_PREFERENCES_NAME = "more_apps_preferences_2";
	
	/**
	 * One instance for the whole process, built on first use by createMoreAppsDataManager(Context,
	 * String[]) and never replaced, so every caller sees the same download state and stored data.
	 */
	protected static ConfigDataManager moreAppsDataManager = null;
	
	/**
	 * Takes the addresses from AppLibraryApp when the application is one, otherwise the defaults.
	 * These only matter if no manager exists yet, because an existing one is returned unchanged.
	 */
	private static ConfigDataManager createMoreAppsDataManager(Application application) {
		String[] configAddresses = application instanceof AppLibraryApp ? ((AppLibraryApp)application).getMoreAppsConfigAddresses() : DEFAULT_CONFIG_ADDRESSES;
		return createMoreAppsDataManager(application.getApplicationContext(),configAddresses);
	}
		
	@Deprecated
	public static void downloadData(Context context) {
		// Asks for the default addresses, but as with every factory call, a manager that is
		// already built is reused whatever addresses it was built with.
		ConfigDataManager moreAppsDataManager = createMoreAppsDataManager(context);	
		// No result listener
		downloadMoreAppsAsync(moreAppsDataManager,null);
	}
	
	public static boolean downloadMoreAppsAsync(Application application, ConfigDataManager.ConfigDataListener resultListener) {
		ConfigDataManager moreAppsDataManager = createMoreAppsDataManager(application);
		return downloadMoreAppsAsync(moreAppsDataManager,resultListener);
	}
	
	/**
	 * Returns true when a new download was started and false when one is already running. In the
	 * false case resultListener is never handed to the manager, so it hears nothing from this
	 * call.
	 */
	private static boolean downloadMoreAppsAsync(ConfigDataManager moreAppsDataManager, ConfigDataManager.ConfigDataListener resultListener) {
		if(!moreAppsDataManager.isDownloadInProgress()) {
			moreAppsDataManager.downloadConfigurationAsync(resultListener);
			return true;
		} else {
			return false;
		}
	}

	private void showPage(String address) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));

		// The intent is only started if some activity resolves it, so a link no installed app can
		// open is silently ignored instead of throwing ActivityNotFoundException.
		List<ResolveInfo> list =
				getPackageManager().queryIntentActivities(intent, 0);
		if (list.size() > 0) {
			startActivity(intent);
		}
	}
	
	protected List<DefaultAppData> createDefaultMoreAppsData() {
		return createDefaultMoreAppsData(this);
	}
	
	protected List<AppData> createDownloadedMoreAppsData() {
		return AppData.fromConfigDataManager(createMoreAppsDataManager(getApplication()),createMoreAppsFilterPackages());
	}

	protected Set<String> createMoreAppsFilterPackages() {
		return createMoreAppsFilterPackages(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_apps);

		mainLayout = findViewById(R.id.more_apps_root_layout);

		// Set title text
		String title = null;
		
		// Extras may be absent entirely, and the key may be missing or null. Both cases fall back
		// to DEFAULT_MORE_APPS_TITLE below.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			title = extras.getString(MORE_APPS_TITLE_KEY);
		}
		
		title = (title == null) ? DEFAULT_MORE_APPS_TITLE : title;
		
		titleTextView = findViewById(R.id.more_apps_title_text_view);
		titleTextView.setText(title);

		bannersLayout = findViewById(R.id.baners);

		List<AppData> apps = createDownloadedMoreAppsData();
		
		// Uses the bundled list whenever the manager-backed list is null or empty.
		if (apps == null || apps.isEmpty()) {
			apps = (List) createDefaultMoreAppsData();
		}

		int widthPercentage = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 
				LANDSCAPE_PERCENTAGE_WIDTH : PORTRAIT_PERCENTAGE_WIDTH;
		
		for (final AppData data : apps) {
			LinearLayout holderLayout = new LinearLayout(this);
			bannersLayout.addView(holderLayout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			holderLayout.setOrientation(LinearLayout.HORIZONTAL);
			holderLayout.setGravity(Gravity.CENTER);
			holderLayout.setWeightSum(100.0f);
			
			StrechableImageView view = new StrechableImageView(this);
			// With width 0 and a weight sum of 100, the banner's weight acts as its percent of the
			// row. In portrait it gets 80 of 100, e.g. 800 px of a 1000 px row, and the CENTER
			// gravity leaves 100 px free on each side.
			holderLayout.addView(view,new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,widthPercentage));
			view.setImageDrawable(data.getBannerDrawable(getApplicationContext()));
			
			// The listener captures this iteration's data, so each banner opens its own link.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPage(data.getLink());
				}
			});
		}
	}
	
	static List<DefaultAppData> createDefaultMoreAppsData(Activity activity){
		List<DefaultAppData> list = new ArrayList<DefaultAppData>();
		
		list.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.karamba.labs.et", R.drawable.more_apps_excuse));
		list.add(new DefaultAppData(1, "", AppData.Type.MARKET, "market://details?id=bizo.eye.colorBooth", R.drawable.more_apps_eyes));
		list.add(new DefaultAppData(2, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.coloreffect", R.drawable.more_apps_color_effect));
		
		return list;
	}
	
	public static List<AppData> createDownloadedMoreAppsData(Activity activity){
		return AppData.fromConfigDataManager(createMoreAppsDataManager(activity.getApplication()), createMoreAppsFilterPackages(activity));
	}
	
	/**
	 * Builds the filter set, which holds only the current app's package name and is passed to
	 * AppData.fromConfigDataManager together with the manager.
	 */
	static Set<String> createMoreAppsFilterPackages(Activity activity) {
		Set<String> result = new HashSet<String>();
		result.add(activity.getPackageName());
		return result;
	}
	
	
	private static ConfigDataManager createMoreAppsDataManager(Context context) {
		return createMoreAppsDataManager(context,DEFAULT_CONFIG_ADDRESSES);
	}
	
	private static ConfigDataManager createMoreAppsDataManager(Context context,String[] configAddresses) {
		// The context and addresses are used only on this first call. Banner files go into a
		// more_apps folder inside the app's private files directory.
		if(moreAppsDataManager == null) {
			moreAppsDataManager = new ConfigDataManager(context, 
					configAddresses, 
					MORE_APPS_PREFERENCES_NAME);
			File imagesStorage = new File(context.getFilesDir(),MORE_APPS_BANNERS_DIRECTORY_NAME);
			// Registers an extra download for entries named banner, saved into imagesStorage, with
			// the resulting local path persisted under the label banner_filepath.
			moreAppsDataManager.getAdditionalDownloadConfigurations().add(new AdditionalDataDownloadConfiguration("banner",imagesStorage, true) {
				@Override
				public String getDownloadFilePersistanceLabel() {
					return "banner_filepath";
				}
			});
		}
		return moreAppsDataManager;
	}
}
