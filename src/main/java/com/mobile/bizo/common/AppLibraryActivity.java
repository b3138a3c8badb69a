/*
 * Base activity that keeps consent and age answers in one private preferences file and shows the
 * dialogs that collect them: cookies notice, GDPR choice, age picker and an
 * upgrade-to-full-version offer with an optional key-unlock path. The static create and is/set
 * helpers work from any Activity, while the instance show-if-necessary methods go through the
 * managed showDialog mechanism, so onCreateDialog builds each dialog once and onPrepareDialog
 * reapplies per-show settings. Runtime permission requests get rotating request codes mapped to
 * callbacks that onRequestPermissionsResult removes and invokes. The pending age choice and
 * whether the upgrade dialog was open are written in onSaveInstanceState and read back after
 * recreation.
 */
package com.mobile.bizo.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.batch.android.FailReason;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.billing.AmazonBillingActivity;
import com.mobile.bizo.key.BatchActivity;
import com.mobile.bizo.key.KeyModuleTask;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Advanced version of {@link Activity} with convenient methods to show dialogs
 */
public abstract class AppLibraryActivity extends AmazonBillingActivity {
	/**
	 * Request codes run from 0 to 1023 and then wrap, so the 1025th request reuses code 0 and
	 * replaces any callback still waiting on it.
	 */
	private static final int MAX_PERMISSION_REQUEST_CODE = 1024;
	
	/**
	 * Cookies, GDPR, personalized-ads and user-age answers all live in this one preferences file.
	 */
	private static final String COOKIES_PREFERENCES_NAME = "CookiesPreferences";
	private static final String COOKIES_ACCEPTED_KEY = "Accepted";
	private static final String GDPR_ACCEPTED_KEY = "gdprAccepted";
	private static final String PERSONALIZED_ADS_ACCEPTED_KEY = "personalizedAdsAccepted";
	private static final String USER_AGE_SAVE_KEY = "userAge";

	/**
	 * Instance-state keys; the age position lets a half-finished choice in the age dialog survive
	 * recreation.
	 */
	private static final String RESTORE_UPGRADE_DIALOG_SAVE_KEY = "restoreUpgradeDialog";
	private static final String RESTORE_SELECTED_USER_AGE_POSITION_SAVE_KEY = "restoreSelectedUserAgePosition";

	/**
	 * Bundle keys passed through showDialog to onCreateDialog and onPrepareDialog for the age
	 * dialog.
	 */
	private static final String USER_AGE_ARGS_CANCELABLE = "cancelable";
	private static final String USER_AGE_ARGS_SELECTION = "selection";

	/**
	 * Managed dialog ids handled by onCreateDialog; a subclass using its own ids must avoid these
	 * values or its dialogs will never be built.
	 */
	protected static final int COOKIES_DIALOG_ID = 48912422;
	protected static final int GDPR_DIALOG_ID = 48912423;
	protected static final int UPGRADE_TO_FULL_VERSION_DIALOG_ID = 48912421;
	protected static final int USER_AGE_DIALOG_ID = 48912424;

	/**
	 * Lowercase two-letter codes matched by isCookiesRequired against the telephony country after
	 * lowercasing; the same list also decides GDPR.
	 */
	public static final String[] EU_COUNTRIES = { "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "gb", "us", };

	/**
	 * Set by the key-fallback path of the unlock dialog so that handleUnlockError can report this
	 * first failure instead of the fallback's result.
	 */
	protected FailReason batchUnlockFailReason;
	
	/**
	 * Holds the most recently created upgrade dialog; null until one is shown, which onDestroy and
	 * onSaveInstanceState tolerate by catching the failure.
	 */
	protected AlertDialog upgradeDialog;

	private int nextPermissionRequestCode;
	
	private Map<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();

	/**
	 * Index into UserAge.values() tapped in the age dialog but not yet confirmed; -1 means nothing
	 * selected.
	 */
	protected int selectedUserAgePosition = -1;

	public static AlertDialog createCookiesInfoDialog(final Activity activity) {
		return createCookiesInfoDialog(activity, R.string.cookies_info_message, android.R.string.ok);
	}

	public static AlertDialog createCookiesInfoDialog(final Activity activity, int messageResId, int buttonTextResId) {
		// Tapping the button stores acceptance; only backing out cancels the dialog, which
		// finishes the activity, so the user cannot continue without accepting.
		AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(messageResId).setPositiveButton(buttonTextResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				AppLibraryActivity.setCookiesAccepted(activity, true);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				activity.finish();
			}
		}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The message view only exists once the dialog is shown, so the movement method
				// that makes links in the message clickable is set here.
				TextView messageTextView = dialog.findViewById(android.R.id.message);
				messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		});

		return dialog;
	}

	public static AlertDialog createGDPRDialog(final Activity activity) {
		// Throws ClassCastException unless the application object is an AppLibraryApp.
		String appPrivacyUrl = ((AppLibraryApp) activity.getApplication()).getPrivacyPolicyUrl();

		CharSequence message = TextUtils.concat(Html.fromHtml(activity.getString(R.string.gdpr_message, appPrivacyUrl)), "\n\n", Html.fromHtml(activity.getString(R.string.gdpr_additional_message)));

		// Both buttons mark GDPR as answered so the dialog is not asked again; they differ only in
		// the personalized-ads flag they store.
		AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.gdpr_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				setGDPRAccepted(activity, true);
				setPersonalizedAdsAccepted(activity, true);
				if (activity instanceof AppLibraryActivity) {
					((AppLibraryActivity) activity).onGDPRAccepted();
				}
			}
		}).setNegativeButton(R.string.gdpr_decline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				setGDPRAccepted(activity, true);
				setPersonalizedAdsAccepted(activity, false);
				if (activity instanceof AppLibraryActivity) {
					((AppLibraryActivity) activity).onGDPRAccepted();
				}
			}
		}).setCancelable(false).create();

		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				TextView messageTextView = dialog.findViewById(android.R.id.message);
				messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		});

		return dialog;
	}

	private static SharedPreferences getCookiesPreferences(Context context) {
		return context.getSharedPreferences(COOKIES_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static UserAge getUserAge(Context context) {
		try {
			// An unset age reads as the empty default and valueOf throws for it, as it does for a
			// stored name no longer in the enum; both cases return null, meaning unknown.
			return UserAge.valueOf(getCookiesPreferences(context).getString(USER_AGE_SAVE_KEY, ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static boolean isCookiesAccepted(Context context) {
		return getCookiesPreferences(context).getBoolean(COOKIES_ACCEPTED_KEY, false);
	}

	/**
	 * Lowercases the telephony country so it matches the list, for example "DE" becomes "de" and
	 * returns true; an unknown country counts as requiring consent.
	 */
	public static boolean isCookiesRequired(Context context) {
		String country = LocaleHelper.getUserCountryFromTelephony(context);
		if (country == null) {
			// if country not found we should assume cookies dialog is required
			return true;
		}
		return Arrays.asList(EU_COUNTRIES).contains(country.toLowerCase(Locale.US));
	}

	public static boolean isGDPRAccepted(Context context) {
		return getCookiesPreferences(context).getBoolean(GDPR_ACCEPTED_KEY, false);
	}

	public static boolean isGDPRRequired(Context context) {
		// atm GDPR is on the same countries list as Cookies
		return isCookiesRequired(context);
	}

	public static boolean isPersonalizedAdsAccepted(Context context) {
		return getCookiesPreferences(context).getBoolean(PERSONALIZED_ADS_ACCEPTED_KEY, false);
	}

	public static boolean isUserAdult(Context context) {
		// Unknown age counts as not adult.
		UserAge userAge = getUserAge(context);
		return userAge != null && userAge.isAdult();
	}

	public static void setCookiesAccepted(Context context, boolean value) {
		getCookiesPreferences(context).edit().putBoolean(COOKIES_ACCEPTED_KEY, value).apply();
	}

	public static void setGDPRAccepted(Context context, boolean value) {
		getCookiesPreferences(context).edit().putBoolean(GDPR_ACCEPTED_KEY, value).apply();
	}

	public static void setPersonalizedAdsAccepted(Context context, boolean value) {
		getCookiesPreferences(context).edit().putBoolean(PERSONALIZED_ADS_ACCEPTED_KEY, value).apply();
	}

	public static void setUserAge(Context context, UserAge age) {
		// Stores the constant name, which getUserAge parses back; age must not be null.
		getCookiesPreferences(context).edit().putString(USER_AGE_SAVE_KEY, age.name()).apply();
	}

	public AlertDialog createUserAgeDialog() {
		return createUserAgeDialog(this, getUserAgeDialogListElementTextColor());
	}

	public static AlertDialog createUserAgeDialog(final Activity activity) {
		return createUserAgeDialog(activity, null);
	}

	public static AlertDialog createUserAgeDialog(final Activity activity, Integer listElementTextColor) {
		return createUserAgeDialog(activity, listElementTextColor, false);
	}

	/**
	 * Builds a single-choice list of all UserAge values whose OK button only closes the dialog
	 * once a value is picked, then stores it and notifies the activity.
	 */
	public static AlertDialog createUserAgeDialog(final Activity activity, final Integer listElementTextColor, final boolean withInitialSelection) {
		ListView listView = new ListView(activity);
		listView.setScrollbarFadingEnabled(false);

		final UserAge[] userAgeValues = UserAge.values();
		// One-element array so the anonymous adapter and listeners can share and change the
		// selection; it starts from the activity's pending position, which may have been restored
		// after recreation.
		final Integer[] selectedPosition = new Integer[] { activity instanceof AppLibraryActivity ? ((AppLibraryActivity) activity).selectedUserAgePosition : -1 };
		// Replaces the pending position with the index of the saved age; when no age is saved
		// nothing matches and the earlier value stays.
		if (withInitialSelection) {
			UserAge userAge = getUserAge(activity);
			for (int i = 0; i < userAgeValues.length; i++) {
				if (userAgeValues[i] == userAge) {
					selectedPosition[0] = i;
				}
			}
		}

		final ArrayAdapter<UserAge> adapter = new ArrayAdapter<UserAge>(activity, android.R.layout.simple_list_item_single_choice, userAgeValues) {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Checked state is set from selectedPosition on every bind because recycled rows
				// would otherwise keep another row's check mark.
				CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);

				view.setText(userAgeValues[position].labelResId);
				if (listElementTextColor != null) {
					view.setTextColor(listElementTextColor);
				}
				view.setChecked(selectedPosition[0] == position);

				return view;
			}
		};

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The choice is mirrored into the activity field so onSaveInstanceState can
				// persist it.
				selectedPosition[0] = position;

				if (activity instanceof AppLibraryActivity) {
					((AppLibraryActivity) activity).selectedUserAgePosition = position;
				}

				adapter.notifyDataSetChanged();
			}
		});

		// The OK button is given a null listener here and a real one in onShow, because a builder
		// listener always dismisses the dialog, even with no age chosen.
		final AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.user_age_dialog_message).setView(listView).setPositiveButton(android.R.string.ok, null).setCancelable(false).create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface ignored) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						final UserAge selectedAge = selectedPosition[0] >= 0 ? userAgeValues[selectedPosition[0]] : null;
						if (selectedAge == null) {
							Toast.makeText(activity, R.string.user_age_not_selected, Toast.LENGTH_SHORT).show();
						} else {
							setUserAge(activity, selectedAge);
							// The pending position is cleared before the callback, so a later
							// dialog does not start with this stale selection.
							if (activity instanceof AppLibraryActivity) {
								((AppLibraryActivity) activity).selectedUserAgePosition = -1;
								((AppLibraryActivity) activity).onUserAgeAcquired(selectedAge);
							}
							dialog.dismiss();
						}
					}
				});

				// Limits the list height so message, list and buttons fit; for heightPixels 2000
				// the dialog budget is 1800, and with pxFromDp giving 160 for 80 and 80 for 40 the
				// message bound is 1800-160-80-80=1480, then max(660,1480)=1480.
				DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
				int dialogHeight = (int) (displayMetrics.heightPixels * 0.9f);
				float buttonsHeight = Util.pxFromDp(activity, 80);
				int messageViewHeight = (int) ((int) ((int) (dialogHeight - buttonsHeight) - Util.pxFromDp(activity, 40)) - Util.pxFromDp(activity, 40));
				int maxListViewHeight = Math.max((int) (displayMetrics.heightPixels * 0.33f), messageViewHeight);

				// Only shrinks the list; a list shorter than the bound keeps its own height.
				if (listView.getHeight() > maxListViewHeight) {
					ViewGroup.LayoutParams lp = listView.getLayoutParams();
					lp.height = maxListViewHeight;
					listView.setLayoutParams(lp);
				}

			}
		});

		return dialog;
	}

	/**
	 * Subclasses can override to tailor the offer text per billing item; the default ignores the
	 * id.
	 */
	protected String getUpgradeToFullVersionBuyMessage(String billingItemId) {
		return getString(R.string.upgrade_to_full_version_buy_message);
	}

	@Override
	protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult unlockResult) {
		// When the key fallback failed, the stored Batch failure is reported instead and cleared
		// so it is reported only once; true tells the caller the error was handled.
		if (batchUnlockFailReason != null) {
			handleBatchError(batchUnlockFailReason);
			batchUnlockFailReason = null;
			return true;
		}

		return super.handleUnlockError(unlockResult);
	}

	public boolean isPermissionGranted(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	protected boolean isUpgradeDialogRestoreNeeded(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			return savedInstanceState.getBoolean(RESTORE_UPGRADE_DIALOG_SAVE_KEY, false);
		} else {
			return false;
		}
	}

	public boolean isWriteExternalPermissionGranted() {
		return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the age dialog's unconfirmed choice, since the dialog itself reads it when
			// recreated.
			selectedUserAgePosition = savedInstanceState.getInt(RESTORE_SELECTED_USER_AGE_POSITION_SAVE_KEY, -1);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == COOKIES_DIALOG_ID) {
			return createCookiesInfoDialog(this);
		} else if (id == GDPR_DIALOG_ID) {
			return createGDPRDialog(this);
		} else if (id == USER_AGE_DIALOG_ID) {
			// Read only when the dialog is first built, because managed dialogs are cached per id;
			// later calls with a different selection flag reuse the existing list state.
			boolean selectCurrentAge = args != null ? args.getBoolean(USER_AGE_ARGS_SELECTION, false) : false;
			return createUserAgeDialog(this, getUserAgeDialogListElementTextColor(), selectCurrentAge);
		}

		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// The catch swallows the NullPointerException thrown when no upgrade dialog was ever
			// created.
			upgradeDialog.dismiss();
		} catch (Throwable ignored) {}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		if (id == USER_AGE_DIALOG_ID) {
			// Set here rather than at creation because onPrepareDialog runs on every show, so each
			// showUserAgeDialog call can choose cancelable anew; missing args mean not cancelable.
			dialog.setCancelable(args != null ? args.getBoolean(USER_AGE_ARGS_CANCELABLE, false) : false);
		}
		if (dialog instanceof AlertDialog) {
			Util.fixAlertDialogButtonsPosition((AlertDialog) dialog);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Removing the entry makes each callback fire at most once; requests made with a null
		// callback, or codes already replaced by wrap-around, find nothing and are ignored.
		PermissionCallback callback = permissionCallbacks.remove(requestCode);
		if (callback != null) {
			callback.onRequestPermissionResult(permissions, grantResults);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		boolean isUpgradeDialogShowing;
		try {
			// A null upgradeDialog throws here and is saved as not showing.
			isUpgradeDialogShowing = upgradeDialog.isShowing();
		} catch (Throwable e) {
			isUpgradeDialogShowing = false;
		}
		outState.putBoolean(RESTORE_UPGRADE_DIALOG_SAVE_KEY, isUpgradeDialogShowing);
		outState.putInt(RESTORE_SELECTED_USER_AGE_POSITION_SAVE_KEY, selectedUserAgePosition);
	}

	public boolean requestPermissionOrRun(final String permission, final Runnable allowCallback, final Runnable disallowCallback) {
		// Returns true only when the action ran immediately; otherwise false, and allow or
		// disallow runs later from the permission result.
		if (isPermissionGranted(permission)) {
			allowCallback.run();
			return true;
		} else {
			requestPermissions(new PermissionCallback() {
				@Override
				public void onRequestPermissionResult(String[] permissionsArray, int[] grantResultsArray) {
					// Only entries for the requested permission act; if the request was
					// interrupted and the arrays come back empty, neither callback runs.
					for (int i = 0; i < Math.min(permissionsArray.length, grantResultsArray.length); i++) {
						if (permissionsArray[i].equals(permission)) {
							if (grantResultsArray[i] == PackageManager.PERMISSION_GRANTED) {
								if (allowCallback != null) {
									allowCallback.run();
								}
							} else {
								if (disallowCallback != null) {
									disallowCallback.run();
								}
							}
						}
					}
				}
			}, permission);

			return false;
		}
	}

	public void requestPermissions(final PermissionCallback callback, String... permissions) {
		// The callback must be registered before the request is sent so the result can always find
		// it.
		final int requestCode = nextPermissionRequestCode;
		permissionCallbacks.put(requestCode, callback);
		nextPermissionRequestCode = (nextPermissionRequestCode + 1) % MAX_PERMISSION_REQUEST_CODE;

		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	public boolean requestWriteExternalPermissionOrRun(final Runnable allowCallback, final Runnable disallowCallback) {
		return requestPermissionOrRun(Manifest.permission.WRITE_EXTERNAL_STORAGE, allowCallback, disallowCallback);
	}

	/**
	 * 
	 * @return if the dialog needs to be shown
	 */
	public boolean showCookiesInfoDialogIfNecessary() {
		// Returns true only when the dialog was actually shown; not required, already accepted, or
		// the activity finishing all give false.
		if (isCookiesRequired(this) && !isCookiesAccepted(this)) {
			if (!isFinishing()) {
				showDialog(COOKIES_DIALOG_ID);
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @return if the dialog needs to be shown
	 */
	public boolean showGDPRDialogIfNecessary() {
		// Same rules as the cookies check, using the GDPR flag, so an earlier decline still counts
		// as answered.
		if (isGDPRRequired(this) && !isGDPRAccepted(this)) {
			if (!isFinishing()) {
				showDialog(GDPR_DIALOG_ID);
				return true;
			}
		}
		return false;
	}

	public boolean showPermissionNeededSnackbar(String permission, String description) {
		return showPermissionNeededSnackbar(permission, description, null);
	}

	public boolean showPermissionNeededSnackbar(final String permission, String description, View view) {
		// Returns true only when a snackbar was shown.
		if (isPermissionGranted(permission)) {
			return false; // nothing to do
		}

		// Checked when the snackbar is built: if the system will still show the permission prompt
		// the action asks again, otherwise the prompt is suppressed and the action opens this
		// app's settings page instead.
		final boolean canRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

		Snackbar snackbar = Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(description).actionLabel(R.string.permission_needed_action).actionListener(new ActionClickListener() {
			@Override
			public void onActionClicked(Snackbar snackbar) {
				if (canRequestPermission) {
					// Null callback: the result is discarded in onRequestPermissionsResult, and
					// the caller is expected to check the permission again later.
					requestPermissions(null, permission);
				} else {
					startAppSettingsActivity();
				}
			}
		}).duration(Snackbar.SnackbarDuration.LENGTH_LONG);

		// A ViewGroup parent hosts the snackbar; any other view, or null, falls back to the
		// activity's default placement.
		if (view instanceof ViewGroup) {
			SnackbarManager.show(snackbar, (ViewGroup) view);
		} else {
			SnackbarManager.show(snackbar);
		}

		return true;
	}

	protected void showUpgradeToFullVersionDialog(String billingItemId) {
		showUpgradeToFullVersionDialog(billingItemId, null);
	}

	protected void showUpgradeToFullVersionDialog(String billingItemId, String amazonSku) {
		showUpgradeToFullVersionDialog(billingItemId, amazonSku, false, false, null, null, null);
	}

	/**
	 * Shows the upgrade dialog.
	 *
	 * @param withUnlock
	 *            should dialog contain batch unlock option
	 * @param showUnlockVerifyingDialog
	 *            should show key verification dialog
	 * @param unlockListener
	 *            unlock listener
	 * @param keyFallbackAppName
	 *            if "null" then fallback disabled, else if non-null, then
	 *            fallback enabled to specified app key
	 */
	protected synchronized void showUpgradeToFullVersionDialog(String billingItemId, String amazonSku, final boolean withUnlock, final boolean showUnlockVerifyingDialog, final BatchActivity.UnlockCallback unlockListener, final String keyFallbackAppName, View messageView) {
		// Builds the offer text and, when withUnlock is set, a neutral unlock button whose result
		// is relayed to unlockListener, with an optional retry against another app's key.
		String message = getUpgradeToFullVersionBuyMessage(billingItemId);

		if (withUnlock) {
			message += "\n\n" + getString(R.string.upgrade_to_full_version_unlock_message);
		}

		String unlockButtonText = null;
		OnClickListener unlockButtonClickListener = null;
		if (withUnlock) {
			unlockButtonText = getString(R.string.upgrade_to_full_version_unlock);
			unlockButtonClickListener = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showBatchUnlockDialog(showUnlockVerifyingDialog, new BatchActivity.UnlockCallback() {
						@Override
						public void onRestoreNeeded(String unlockKey) {
							if (unlockListener != null) {
								unlockListener.onRestoreNeeded(unlockKey);
							}
						}

						@Override
						public boolean onUnlockFailed(String unlockKey, FailReason failReason) {
							// Fallback runs only when a fallback app name is given and the key is
							// well formed; it then takes over the failure, returns true and stores
							// the reason for handleUnlockError.
							boolean fallbackNeeded = keyFallbackAppName != null && !isUnlockKeyMalformed(unlockKey);
							if (fallbackNeeded) {
								batchUnlockFailReason = failReason;
								unlockWithKeyAsync(keyFallbackAppName, unlockKey, "", getBatchVeryfingMessage());
								return true;
							} else if (unlockListener != null) {
								return unlockListener.onUnlockFailed(unlockKey, failReason);
							}
							
							return false;
						}

						@Override
						public void onUnlockSuccess(String unlockKey) {
							if (unlockListener != null) {
								unlockListener.onUnlockSuccess(unlockKey);
							}
						}
					});
				}
			};
		}

		// Without unlock the button text stays null, so no neutral button is added.
		showUpgradeToFullVersionDialog(billingItemId, amazonSku, message, messageView, unlockButtonText, unlockButtonClickListener);
	}

	protected void showUpgradeToFullVersionWithUnlockDialog(String billingItemId, boolean showUnlockVerifyingDialog, BatchActivity.UnlockCallback unlockListener, String keyFallbackAppName) {
		showUpgradeToFullVersionWithUnlockDialog(billingItemId, null, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName);
	}

	protected void showUpgradeToFullVersionWithUnlockDialog(String billingItemId, String amazonSku, boolean showUnlockVerifyingDialog, BatchActivity.UnlockCallback unlockListener, String keyFallbackAppName) {
		showUpgradeToFullVersionDialog(billingItemId, amazonSku, true, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName, null);
	}

	protected void showUpgradeToFullVersionWithUnlockDialog(String billingItemId, String amazonSku, boolean showUnlockVerifyingDialog, BatchActivity.UnlockCallback unlockListener, String keyFallbackAppName, View messageView) {
		showUpgradeToFullVersionDialog(billingItemId, amazonSku, true, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName, messageView);
	}

	protected synchronized void showUpgradeToFullVersionDialog(String billingItemId, String amazonSku, String message, View messageView, String neutralButtonText, OnClickListener neutralButtonClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.upgrade_to_full_version_title).setPositiveButton(R.string.upgrade_to_full_version_buy, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Amazon billing is used only when an Amazon SKU exists, the app came from the
				// Amazon store and Amazon billing is enabled; every other case buys billingItemId.
				if (amazonSku != null && isAppFromAmazonAppStore() && isAmazonBillingEnabled()) {
					purchaseAmazonItem(amazonSku);
				} else {
					purchaseItem(billingItemId);
				}
			}
		}).setNegativeButton(R.string.upgrade_to_full_version_cancel, null);

		// A custom message view takes the place of the text message, so message is unused when
		// messageView is given.
		if (messageView != null) {
			builder.setView(messageView);
		} else {
			builder.setMessage(message);
		}

		if (!TextUtils.isEmpty(neutralButtonText)) {
			builder.setNeutralButton(neutralButtonText, neutralButtonClickListener);
		}

		// Each call replaces the stored reference, so only the latest dialog is dismissed in
		// onDestroy or reported in saved state.
		upgradeDialog = builder.create();
		upgradeDialog.show();
	}

	/**
	 * Returns false when no activity on the device handles the application-details settings
	 * intent.
	 */
	protected boolean startAppSettingsActivity() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		try {
			startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Arguments travel through showDialog so onCreateDialog and onPrepareDialog see the flags.
	 */
	public void showUserAgeDialog(boolean cancelable, boolean currentAgeSelection) {
		Bundle args = new Bundle();
		args.putBoolean(USER_AGE_ARGS_CANCELABLE, cancelable);
		args.putBoolean(USER_AGE_ARGS_SELECTION, currentAgeSelection);

		showDialog(USER_AGE_DIALOG_ID, args);
	}

	public boolean showUserAgeDialogIfNecessary() {
		// Shown not cancelable and without preselection, only when no valid age is stored and the
		// activity is not finishing.
		boolean show = getUserAge(this) == null && !isFinishing();
		if (show) {
			showUserAgeDialog(false, false);
		}
		return show;
	}

	public boolean showWriteExternalPermissionNeededSnackbar(String description) {
		return showPermissionNeededSnackbar(Manifest.permission.WRITE_EXTERNAL_STORAGE, description);
	}

	public boolean showWriteExternalPermissionNeededSnackbar(String description, View view) {
		return showPermissionNeededSnackbar(Manifest.permission.WRITE_EXTERNAL_STORAGE, description, view);
	}

	/**
	 * Declaration order sets the list order and the positions saved in selectedUserAgePosition;
	 * constant names are what preferences store, so renaming one makes a saved age read as
	 * unknown.
	 */
	public enum UserAge {
		_18_AND_MORE(R.string.user_age_18_and_more), _16_17(R.string.user_age_16_17), _12_15(R.string.user_age_12_15), _7_11(R.string.user_age_7_11), _0_6(R.string.user_age_0_6);

		public final int labelResId;

		UserAge(int labelResId) {
			this.labelResId = labelResId;
		}

		/**
		 * Only the 18-and-over band counts as adult.
		 */
		public boolean isAdult() {
			return this == _18_AND_MORE;
		}
	}

	public static interface PermissionCallback {
		public void onRequestPermissionResult(String[] permissions, int[] grantResults);
	}

	/**
	 * Null keeps the list rows' default text color; subclasses can return a color.
	 */
	protected Integer getUserAgeDialogListElementTextColor() {
		return null;
	}

	/**
	 * Called after either GDPR button, whether or not personalized ads were accepted; subclasses
	 * override to react.
	 */
	protected void onGDPRAccepted() {

	}

	/**
	 * Called after the chosen age has been saved and before the dialog is dismissed.
	 */
	protected void onUserAgeAcquired(UserAge userAge) {
	}
}
