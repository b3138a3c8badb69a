/*
 * Embeddable version of the more-apps screen that builds the same banner list as MoreAppsActivity,
 * using its static helpers and therefore its shared ConfigDataManager and bundled fallback. Each
 * banner opens its link only if some installed activity can handle it. The title can be set at any
 * time: setTitleText stores it, and updateTitleText pushes it to the view once that view exists,
 * so a title given before onCreateView is applied there.
 */
package com.mobile.bizo.moreapps;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;
import java.util.Locale;

public class MoreAppsFragment extends Fragment {
	protected TextFitTextView titleTextView;
	protected LinearLayout mainLayout;
	protected LinearLayout bannersLayout;

	protected String titleText;

	private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;
	private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;

	private void showPage(String address) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));

		List<ResolveInfo> list = getActivity().getPackageManager()
				.queryIntentActivities(intent, 0);

		if (list.size() > 0) {
			startActivity(intent);
		}
	}

	/**
	 * Does nothing until onCreateView has found the text view, or while the fragment is not added,
	 * since getString needs an attached context. With no stored title it shows the default title
	 * string upper-cased in the device's default locale.
	 */
	private synchronized void updateTitleText() {
		if (titleTextView != null && isAdded()) {
			String title = (titleText != null) ? titleText : getString(
					R.string.more_apps_default_title).toUpperCase(
					Locale.getDefault());
			titleTextView.setText(title);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.more_apps, container, false);

		titleTextView = view
				.findViewById(R.id.more_apps_title_text_view);
		// Applies any title stored by an earlier setTitleText call, now that the view exists.
		updateTitleText();

		bannersLayout = view.findViewById(R.id.baners);

		List<AppData> apps = MoreAppsActivity
				.createDownloadedMoreAppsData(getActivity());

		// Falls back to the activity's bundled entries whenever the downloaded list is null or
		// empty.
		if (apps == null || apps.isEmpty()) {
			apps = (List) MoreAppsActivity.createDefaultMoreAppsData(getActivity());
		}

		// Same split as the activity: the banner takes weight 50 or 80 out of 100 across a
		// full-width row.
		int widthPercentage = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_PERCENTAGE_WIDTH
				: PORTRAIT_PERCENTAGE_WIDTH;

		for (final AppData data : apps) {
			LinearLayout holderLayout = new LinearLayout(getActivity());
			bannersLayout.addView(holderLayout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			holderLayout.setOrientation(LinearLayout.HORIZONTAL);
			holderLayout.setGravity(Gravity.CENTER);
			holderLayout.setWeightSum(100.0f);
			
			StrechableImageView bannerView = new StrechableImageView(getActivity());
			holderLayout.addView(bannerView,new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,widthPercentage));
			bannerView.setImageDrawable(data.getBannerDrawable(getActivity().getApplicationContext()));

			bannerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPage(data.getLink());
				}
			});
		}

		return view;
	}

	/**
	 * May be called before or after onCreateView. The value is kept and shown whenever
	 * updateTitleText can reach the view.
	 */
	public void setTitleText(String titleText) {
		this.titleText = titleText;
		updateTitleText();
	}
}
