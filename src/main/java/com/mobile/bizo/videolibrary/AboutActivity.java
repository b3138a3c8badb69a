/*
 * Builds the about screen: buttons for email, the privacy policy and an age dialog, a checkbox for
 * personalized-ads consent, and a list of other apps. Two intent extras switch the info section
 * and the app list on or off, and view heights are set as fractions of the screen height. The app
 * list comes from downloaded data, or from three built-in entries when that is null or empty.
 * Entries that point at the running app are skipped.
 */
package com.mobile.bizo.videolibrary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitManager;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AboutActivity extends BaseMusicActivity {
	private ViewGroup rootLayout;

	private ImageView logo;
	private ViewGroup adsConsentContainer;
	private TextFitButton emailButton;
	private TextFitButton privacyButton;
	private TextFitButton ageButton;
	private View spacerTop;
	private View spacerBottom;

	private TextView moreAppsText;

	private ViewGroup appsContainer;

	private LayoutInflater inflater;
	private TextFitManager textFitter;

	/**
	 * Both extras are read with a default of true, so a launch without extras shows the info
	 * section and the app list.
	 */
	public static final String EXTRA_SHOW_INFO = "showInfo";
	public static final String EXTRA_SHOW_MORE_APPS = "showMoreApps";
	private CheckBox personalizedAdsCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and rootLayout are set before super.onCreate because setupContent reads
		// rootLayout. Any call to it from the superclass's onCreate needs the field already
		// assigned.
		setContentView(R.layout.activity_about);
		rootLayout = findViewById(R.id.about_root);

		super.onCreate(savedInstanceState);

		logo = findViewById(R.id.about_logo);
		adsConsentContainer = findViewById(R.id.about_info_container);
		emailButton = findViewById(R.id.about_email);
		privacyButton = findViewById(R.id.about_privacy_policy);
		ageButton = findViewById(R.id.about_age);
		spacerTop = findViewById(R.id.about_buttons_spacer_top);
		spacerBottom = findViewById(R.id.about_buttons_spacer_bottom);
		personalizedAdsCheckBox = findViewById(R.id.about_personalized_ads);
		moreAppsText = findViewById(R.id.about_more_apps_text);
		appsContainer = findViewById(R.id.about_more_apps_container);
		inflater = LayoutInflater.from(this);
		// textFitter collects the text view of every app item added by addAppView and
		// addPromoView, so it must exist before the app loop below runs.
		textFitter = new TextFitManager(22.0f);

		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});

		privacyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacyPolicy();
			}
		});

		ageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAgeDialog();
			}
		});

		// The stored choice is applied before the listener is attached, so this initial setChecked
		// does not trigger savePersonalizedAdsChoice and rewrite the same value.
		personalizedAdsCheckBox.setChecked(AppLibraryActivity.isPersonalizedAdsAccepted(this));
		personalizedAdsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				savePersonalizedAdsChoice();
			}
		});
		// The visibility must be set before updateLayoutHeights runs, because that method reads it
		// to pick the consent container height.
		personalizedAdsCheckBox.setVisibility(AppLibraryActivity.isGDPRRequired(this) ? View.VISIBLE : View.GONE);

		boolean showInfo = getIntent().getBooleanExtra(EXTRA_SHOW_INFO, true);
		boolean showMoreApps = getIntent().getBooleanExtra(EXTRA_SHOW_MORE_APPS, true);
		updateLayoutHeights(showInfo, showMoreApps);
		// The three buttons get their own TextFitManager, separate from textFitter, which holds
		// only the app item texts.
		new TextFitManager().addViews(emailButton, privacyButton, ageButton);

		// A null or empty downloaded list falls back to createDefaultAppsData, so the container is
		// filled either way.
		List<AppData> appList = MoreAppsActivity.createDownloadedMoreAppsData(this);
		if (appList == null || appList.isEmpty()) {
			appList = createDefaultAppsData();
		}
		for (AppData data : appList) {
			addAppView(data);
		}
		// Items are added even when the section is hidden. It shows only when the menu banner is
		// enabled and the extra allows it.
		boolean displayApps = getVideoApp().isMenuBannerEnabled() && showMoreApps;
		moreAppsText.setVisibility(displayApps ? View.VISIBLE : View.GONE);
		appsContainer.setVisibility(displayApps ? View.VISIBLE : View.GONE);

	}

	@Override
	protected void setupContent() {
		((VideoLibraryApp) getApplication()).showBackground(rootLayout, R.drawable.about_background);
	}

	protected void openPrivacyPolicy() {
		String url = ((VideoLibraryApp) getApplication()).getPrivacyPolicyUrl();
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// resolveActivity checks for a handler first, so a device with no browser shows a toast
		// instead of throwing.
		if (browserIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(browserIntent);
		} else {
			Toast.makeText(this, R.string.about_privacy_policy_error, Toast.LENGTH_SHORT).show();
		}
	}

	protected void openAgeDialog() {
		showUserAgeDialog(true, true);
	}

	protected void savePersonalizedAdsChoice() {
		AppLibraryActivity.setPersonalizedAdsAccepted(this, personalizedAdsCheckBox.isChecked());
	}

	/**
	 * Example in portrait with a 2000 px screen: height becomes 1500, the logo gets 300, the
	 * consent container gets 1050 if the checkbox shows (840 if not), and the header gets 150.
	 * Spacer weights are 2.4 and button weights 30 (landscape: 12 and 20). With showInfo false,
	 * the logo and consent heights become 0.
	 */
	private void updateLayoutHeights(boolean showInfo, boolean showMoreApps) {
		boolean isPortrait = isPortrait();
		float infoHeightPercent = showInfo ? 0.20f : 0.0f;
		float adsConsentHeightPercent = showInfo ? (personalizedAdsCheckBox.getVisibility() == View.VISIBLE ? 0.7f : 0.56f) : 0.0f;
		float moreAppsHeadHeightPercent = showMoreApps ? 0.10f : 0.0f;
		float buttonsSpacerFactor = isPortrait ? 0.20f : 1.0f;
		float buttonsFactor = isPortrait ? 1.5f : 1.0f;

		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		// The compound assignment multiplies as float and truncates back to int.
		screenHeight *= isPortrait ? 0.75f : 1.0f;
		ViewGroup.LayoutParams params;

		params = logo.getLayoutParams();
		params.height = (int) (screenHeight * infoHeightPercent);
		logo.setLayoutParams(params);

		params = adsConsentContainer.getLayoutParams();
		params.height = (int) (screenHeight * adsConsentHeightPercent);
		adsConsentContainer.setLayoutParams(params);

		params = moreAppsText.getLayoutParams();
		params.height = (int) (screenHeight * moreAppsHeadHeightPercent);
		moreAppsText.setLayoutParams(params);

		for (View view : new View[]{spacerTop, spacerBottom}) {
			// The casts assume the spacers and buttons sit in a LinearLayout; weights are only
			// meaningful there.
			LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			viewParams.weight = buttonsSpacerFactor * 12.0f;
			view.setLayoutParams(viewParams);
		}
		for (View view : new View[]{emailButton, privacyButton, ageButton}) {
			LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			viewParams.weight = buttonsFactor * 20.0f;
			view.setLayoutParams(viewParams);
		}
	}

	protected void sendEmail() {
		Intent email = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		email.setType("message/rfc822");
		email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { ((VideoLibraryApp) getApplication()).getContactEmail() });
		// The subject is the app label in square brackets followed by a space, leaving the rest
		// for the user to type.
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, "[" + getString(getApplicationInfo().labelRes) + "] ");
		try {
			startActivity(Intent.createChooser(email, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The entries have ids 0 to 2 and empty package names. For them, addAppView can only detect
	 * the running app through the link.
	 */
	public List<AppData> createDefaultAppsData() {
		List<AppData> data = new ArrayList<AppData>();
		data.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.reverse", R.drawable.about_app_reverse, R.string.about_app_reverse_text));
		data.add(new DefaultAppData(1, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.videovoicechanger", R.drawable.about_app_voice_changer, R.string.about_app_voice_changer_text));
		data.add(new DefaultAppData(2, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.slowmotion", R.drawable.about_app_slow_motion, R.string.about_app_slow_motion_text));
		return data;
	}

	protected boolean addAppView(final AppData appData) {
		String packageName = getPackageName().toLowerCase(Locale.US);
		// A null package name from the entry passes null to equalsIgnoreCase, which returns false,
		// so the link check decides.
		boolean ownApp = packageName.equalsIgnoreCase(appData.getPackageName() != null ? appData.getPackageName().toLowerCase(Locale.US) : null);
		if (!ownApp) {
			String link = appData.getLink() != null ? appData.getLink().toLowerCase(Locale.US) : null;
			ownApp = link != null && link.contains(packageName);
		}

		if (!ownApp) {
			// Inflated without a parent; the size is given in the addView call below.
			final View view = inflater.inflate(R.layout.about_app_item, null);

			ImageView imageView = view.findViewById(R.id.about_app_image);
			TextFitTextView textView = view.findViewById(R.id.about_app_text);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl(appData.getLink());
				}
			});

			imageView.setImageDrawable(appData.getBannerDrawable(getApplicationContext()));
			textView.setText(appData.getText(getApplicationContext()));
			textFitter.addView(textView);

			// Each item is 35% of the reference height and is followed by an empty spacer of 10%.
			// In portrait the reference is 65% of the screen, so a 2000 px screen gives 1300, an
			// item 455 px and a spacer 130 px.
			float relativeHeight = isPortrait() ? 0.65f : 1.0f;
			int screenHeight = (int) (getResources().getDisplayMetrics().heightPixels * relativeHeight);
			appsContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.35f));

			View spacer = new View(this);
			appsContainer.addView(spacer, ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.10f));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Works like addAppView but builds the item from a drawable resource and a plain description.
	 * The link is a market URL made from the package name, and the running app is detected by
	 * package name alone.
	 */
	protected boolean addPromoView(int bitmapId, String description, final String packageName) {
		boolean ownApp = getPackageName().equalsIgnoreCase(packageName);
		if (!ownApp) {
			final View view = inflater.inflate(R.layout.about_app_item, null);

			ImageView imageView = view.findViewById(R.id.about_app_image);
			TextFitTextView textView = view.findViewById(R.id.about_app_text);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl("market://details?id=" + packageName);
				}
			});

			imageView.setImageResource(bitmapId);
			textView.setText(description);
			textFitter.addView(textView);

			float relativeHeight = isPortrait() ? 0.65f : 1.0f;
			int screenHeight = (int) (getResources().getDisplayMetrics().heightPixels * relativeHeight);
			appsContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.35f));

			View spacer = new View(this);
			appsContainer.addView(spacer, ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.10f));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Started through startActivityWithMusic with false. If no app handles the URI, the exception
	 * is caught and nothing is shown.
	 */
	private void openUrl(String url) {
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		try {
			startActivityWithMusic(launchBrowser, false);
		} catch (ActivityNotFoundException e) {
		}
	}
}
