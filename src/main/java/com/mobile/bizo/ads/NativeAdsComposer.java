/*
 * composeLocalAdView chooses the ad list and one entry from it, lays out a vertical column, and
 * wires one click listener to both the column and its button. openStorePage tries the store app
 * first and then the web page.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Makes the view of a native-ad slot that no network ad fills: one of the maker's apps from the
 * downloaded native-ads config, or else from the bundled defaults, taken in turn by slot. Its
 * image (else its icon), its text and a button with its label; a tap opens its store page.
 */
public class NativeAdsComposer {

	/**
	 * Returns null when there is no app to advertise.
	 */
	public View composeLocalAdView(final Activity activity, NativeAdsManager nativeAdsManager, int slot) {
		List<? extends NativeAdData> ads = nativeAdsManager.createDownloadedNativeAdData();
		// Both lists are requested on every call rather than cached here.
		if (ads.isEmpty()) {
			ads = nativeAdsManager.createDefaultNativeAdData();
		}
		if (ads.isEmpty()) {
			return null;
		}
		// Slots count from 0, so with three ads slot 4 takes the entry at 4 % 3 = 1.
		final NativeAdData ad = ads.get(slot % ads.size());

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		ImageView imageView = new ImageView(activity);
		Drawable image = ad.getImage(activity);
		imageView.setImageDrawable(image != null ? image : ad.getIcon(activity));
		// Height 0 with weight 1 makes the picture take the height left over after the text and
		// the button.
		layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		String text = ad.getText(activity);
		if (text != null) {
			TextView textView = new TextView(activity);
			textView.setText(text);
			layout.addView(textView);
		}
		Button button = new Button(activity);
		button.setText(ad.getLabel(activity));
		layout.addView(button);

		View.OnClickListener openStorePage = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStorePage(activity, ad.getPackageName());
			}
		};
		layout.setOnClickListener(openStorePage);
		// The button consumes its own clicks, so it needs the listener as well as the layout.
		button.setOnClickListener(openStorePage);
		return layout;
	}

	/**
	 * The store app's page, else the store's web page.
	 */
	protected void openStorePage(Activity activity, String packageName) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			try {
				// Reached only when no app handles the market link; if nothing handles the web
				// link either, the tap does nothing.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			} catch (ActivityNotFoundException e2) {
			}
		}
	}
}
