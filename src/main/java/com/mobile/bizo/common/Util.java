/*
 * Stateless helpers for unit conversion, process and foreground checks, and dialog and text
 * sizing. The two adjust methods add layout listeners that recompute sizes on every layout.
 */
package com.mobile.bizo.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Util {

	public static float pxFromDp(Context context, int dp) {
		// E.g. 16 dp at density 2.0 is 32 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float dpFromPx(Context context, int px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static double log2(double value) {
		// Natural-log ratio, so log2(8) is 3 up to rounding.
		return Math.log(value) / Math.log(2);
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Whether this is the app's main process, the one named after the package.
	 */
	public static boolean isMainProcess(Context context) {
		String processName = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			processName = Application.getProcessName();
		} else {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager.getRunningAppProcesses() != null) {
				for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
					if (info.pid == Process.myPid()) {
						processName = info.processName;
					}
				}
			}
		}
		// A process whose name cannot be found counts as the main process.
		return processName == null || processName.equals(context.getPackageName());
	}

	/**
	 * Whether the user sees the app now.
	 */
	public static boolean isAppInForeground() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		// Lower importance values are more important, so this covers both foreground and
		// visible-but-not-focused states.
		return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	/**
	 * Gives the buttons of a shown dialog equal widths side by side, so that a long label does not
	 * push another button off the dialog.
	 */
	public static void fixAlertDialogButtonsPosition(AlertDialog dialog) {
		// Buttons exist only once the dialog is shown, so call this after show; missing buttons
		// are skipped.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
			Button button = dialog.getButton(which);
			if (button != null && button.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
				// Zero width with weight 1 makes the LinearLayout split the row equally among the
				// buttons.
				params.width = 0;
				params.weight = 1;
				button.setLayoutParams(params);
			}
		}
	}

	/**
	 * Keeps the text size at the given fraction of the view's height, whenever it is laid out.
	 */
	public static void adjustTextSize(final TextView view, final float heightFraction) {
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// In pixels, e.g. a height of 100 px with fraction 0.4 gives 40 px.
				float size = (bottom - top) * heightFraction;
				// Skips a zero height and an unchanged size, so the listener does not request
				// needless relayouts.
				if (size > 0 && size != view.getTextSize()) {
					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}
			}
		});
	}

	/**
	 * Keeps the compound drawables square, at the given fraction of the view's height but no wider
	 * than the given fraction of its width.
	 */
	public static void adjustCompoundDrawablesSize(final TextView view, final float heightFraction, final float widthFraction) {
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// E.g. height 100, width 50, fractions 0.5 and 0.8 give min(50, 40) = 40 px.
				int size = (int) Math.min((bottom - top) * heightFraction, (right - left) * widthFraction);
				Drawable[] drawables = view.getCompoundDrawables();
				boolean changed = false;
				for (Drawable drawable : drawables) {
					if (drawable != null && size > 0 && drawable.getBounds().width() != size) {
						drawable.setBounds(0, 0, size, size);
						changed = true;
					}
				}
				if (changed) {
					// The drawables are set again so the view takes up their new bounds.
					view.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
				}
			}
		});
	}
}
