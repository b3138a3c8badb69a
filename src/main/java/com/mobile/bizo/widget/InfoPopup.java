/*
 * Shows a short message with a confirm button in a non-focusable popup at the bottom of an
 * activity's content view, and remembers when the button was pressed. Pressing the button writes
 * true under this instance's key in a private preferences file and dismisses the popup, and
 * showIfNotHidden reads that flag before showing. The constructor sizes the popup from the display
 * metrics, inflates the layout, wires the button and finds the anchor view. Showing is posted to
 * the anchor's message queue rather than done directly. Instances built with the same key share
 * one hidden flag.
 */
package com.mobile.bizo.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.Log;

/**
 * Wrapper around {@link PopupWindow} that displays short info with 'OK' button. Additionally it
 * remembers in {@link SharedPreferences} if user pressed 'OK' button and then does not display itself
 * if needed.
 */
public class InfoPopup {
	
	/**
	 * One preferences file holds the flags of every instance; the key passed to the constructor
	 * keeps each flag apart.
	 */
	private static final String PREFERENCES_NAME = "InfoPopupPreferences";
	
	/**
	 * Used by the one-argument constructor, so every popup created that way shares a single hidden
	 * flag.
	 */
	public static final String DEFAULT_HIDDEN_KEY = "defaultPopupHidden";
	/**
	 * Used only by showPopupDelayed, as the wait before each retry and as the cap on retries.
	 */
	private static final int RETRY_DELAY_MS = 500;
	private static final int MAX_RETRIES = 3;
	
	protected SharedPreferences preferences;
	protected String preferenceKey;
	protected PopupWindow popupWindow;
	protected Point popupSize;
	/**
	 * Width or height of the navigation bar, taken from the usable and real display sizes at
	 * construction; it is an empty point when the two sizes match.
	 */
	protected Point navigationBarSize;
	protected TextFitTextView messageView;
	protected TextFitButton okButton;
	protected View popupView;
	protected View anchorView;

	/** Equivalent to calling <code>InfoPopup(activity, {@link #DEFAULT_HIDDEN_KEY})</code> */
	public InfoPopup(Activity activity) {
		this(activity, DEFAULT_HIDDEN_KEY);
	}
	
	public InfoPopup(Activity activity, String preferenceKey) {
		this.preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		this.preferenceKey = preferenceKey;
		this.navigationBarSize = computeNavigationBarSize(activity);
		
		int deviceWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int deviceHeight = activity.getResources().getDisplayMetrics().heightPixels;
		
		// Portrait screens get a popup 20% of the screen height and landscape screens 15%; for
		// example, 1080x1920 gives 0.2 and a popup of 1080x384.
		float relativePopupHeight = deviceHeight > deviceWidth ? 0.2f : 0.15f;
		
		this.popupSize = new Point(deviceWidth, (int) (deviceHeight * relativePopupHeight));
				
		// Inflated without a parent, so the root's layout params are ignored; the PopupWindow
		// constructor's width and height decide the size, and false makes the popup non-focusable.
		this.popupView = activity.getLayoutInflater().inflate(R.layout.info_popup, null);
		this.popupWindow = new PopupWindow(popupView, popupSize.x, popupSize.y, false);
		
		this.messageView = popupView.findViewById(R.id.info_popup_message);
		// LinkMovementMethod makes links in the message text clickable.
		this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
		setDefaultMessage();
		
		this.okButton = popupView.findViewById(R.id.info_popup_ok_button);
		setDefaultOkText();
		this.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is stored before dismissing, so any later showIfNotHidden call returns
				// false.
				setHiddenByPreference(true);
				dismiss();
			}
		});
		
		// The popup is anchored to the activity's content view.
		this.anchorView = activity.findViewById(android.R.id.content);
	}

	/**
	 * Updates the stored size as well as the window, since showPopupDelayed reads popupSize.y for
	 * its offset. A popup already on screen is dismissed and shown again through a posted runnable
	 * so the new size takes effect.
	 */
	public void setPopupSize(int width, int height) {
		popupSize.set(width, height);
		
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);
		
		if(popupWindow.isShowing()){
			dismiss();
			showPopup();
			anchorView.postInvalidate();
		}
	}
	
	public void setOkText(int resourceId){
		okButton.setText(resourceId);
	}
	
	public void setDefaultOkText(){
		setOkText(android.R.string.ok);
	}
	
	public void setMessage(int resourceId){
		messageView.setText(resourceId);
	}
	
	public void setDefaultMessage(){
		setMessage(R.string.info_popup_message);
	}
	
	public boolean isShowing() {
		return popupWindow.isShowing();
	}
	
	/**
	 * Posting delays showAtLocation until the anchor's queue runs it, so calling this before the
	 * view is attached does not show the popup at once. It is centered at the bottom with zero
	 * offsets.
	 */
	public void showPopup() {
		anchorView.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				Log.i("test", "anchorView post");
			}
		});
	}
	
	/**
	 * Returns true when a show was scheduled. The flag defaults to false, so a popup whose button
	 * was never pressed is shown.
	 */
	public boolean showIfNotHidden() {
		if (!isHiddenByPreference()) {
			showPopup();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * showAsDropDown puts the popup below the anchor's bottom edge, and the -popupSize.y - 1
	 * offset lifts it so its bottom sits one pixel above that edge. Whenever the window ends up
	 * above the anchor, it is dismissed and tried again after RETRY_DELAY_MS. Starting from retry
	 * 0, that allows up to four attempts (0 to 3).
	 */
	protected void showPopupDelayed(long delayMs, int retry) {
		anchorView.postDelayed(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAsDropDown(anchorView, 0, -popupSize.y - 1);

				// Retry a limited number of times while the popup ends up above its anchor
				if (popupWindow.isAboveAnchor() && retry < MAX_RETRIES) {
					dismiss();
					showPopupDelayed(RETRY_DELAY_MS, retry + 1);
				}
			}
		}, delayMs);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	protected boolean isHiddenByPreference() {
		return preferences.getBoolean(preferenceKey, false);
	}

	/**
	 * apply() writes to disk in the background but updates the in-memory value at once, so
	 * isHiddenByPreference sees the change immediately.
	 */
	protected void setHiddenByPreference(boolean hidden) {
		preferences.edit().putBoolean(preferenceKey, hidden).apply();
	}

	@SuppressLint("NewApi")
	private Point getDisplaySize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		return point;
	}

	@SuppressLint("NewApi")
	private Point getRealDisplaySize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point point = new Point();
		display.getRealSize(point);
		return point;
	}

	/**
	 * A width gap means the bar is at the side, and a height gap means it is at the bottom. For
	 * example, usable 1080x1794 against real 1080x1920 gives (1080,126); usable 1794x1080 against
	 * real 1920x1080 gives (126,1080); equal sizes give (0,0).
	 */
	protected Point computeNavigationBarSize(Context context) {
		Point point = null;
		Point displaySize = getDisplaySize(context);
		Point realDisplaySize = getRealDisplaySize(context);
		if (displaySize.x < realDisplaySize.x) {
			point = new Point(realDisplaySize.x - displaySize.x, displaySize.y);
		} else if (displaySize.y < realDisplaySize.y) {
			point = new Point(displaySize.x, realDisplaySize.y - displaySize.y);
		} else {
			point = new Point();
		}
		return point;
	}
}
