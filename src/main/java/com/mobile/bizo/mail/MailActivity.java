/*
 * Activity base that asks for an email address in a dialog and, when the entry passes a basic
 * check, sends it with its MD5 hash, the package name and the language to a newsletter endpoint on
 * a background thread. showMailDialog stores the texts in fields and calls showDialog, which runs
 * onCreateDialog once and onPrepareDialog on every show to apply them. It then replaces the
 * positive button's click handler, so the dialog stays open on offline or invalid input. A
 * SharedPreferences flag, set by the negative button or a successful send, makes
 * showMailDialogIfNotHidden skip the dialog.
 */
package com.mobile.bizo.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.common.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class MailActivity extends AdsWindowActivity {
	private static final String MAIL_PREFERENCES = "mail_preferences";
	private static final String MAIL_HIDE_KEY = "mail_dialog_hide";

	/**
	 * Passed to showDialog and matched in onCreateDialog and onPrepareDialog, so it must not clash
	 * with other dialog ids a subclass uses.
	 */
	public static final int MAIL_DIALOG_ID = 1723948105;
	public static final String MAIL_DIALOG_DEFAULT_TITLE = "Newsletter";
	public static final String MAIL_DIALOG_DEFAULT_MESSAGE = "If you want to receive information about our applications, please provide your email address.";
	public static final String MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON = "Subscribe";
	public static final String MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON = "Later";
	public static final String MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON = "No, thanks";
	public static final String MAIL_DIALOG_INVALID_ADDRESS = "Email address seems to be invalid.";
	public static final String MAIL_DIALOG_NETWORK_ERROR = "Network error while subscribing to newsletter. Check your Internet connection and try again.";
	public static final String MAIL_DIALOG_SUCCESS = "Subscription has been successfully completed.";

	/**
	 * Defaults that showMailDialog overwrites and onPrepareDialog reads on each show.
	 */
	private String title = MAIL_DIALOG_DEFAULT_TITLE;
	private String message = MAIL_DIALOG_DEFAULT_MESSAGE;
	private String positiveButtonText = MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON;
	private String neutralButtonText = MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON;
	private String negativeButtonText = MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON;
	private String invalidAddressText = MAIL_DIALOG_INVALID_ADDRESS;
	private String networkErrorText = MAIL_DIALOG_NETWORK_ERROR;
	private String successText = MAIL_DIALOG_SUCCESS;

	/**
	 * Built once by onCreateDialog and reused. showMailDialog reads it right after showDialog,
	 * which creates and shows the dialog synchronously.
	 */
	private AlertDialog mailDialog;
	private EditText mailEditText;

	private String getAppName() {
		return getPackageName();
	}

	protected boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// No active network gives null, and a connecting network already counts as online.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	protected String getLanguageForNewsletter() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The address is wrapped in fixed prefix and suffix strings before hashing. Returns null only
	 * when MD5 is unavailable.
	 */
	private String getHash(String address) {
		String md5;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(("<HASH_SALT_PREFIX>" + address + "<HASH_SALT_SUFFIX>").getBytes());
			byte[] messageDigest = digest.digest();
			BigInteger number = new BigInteger(1, messageDigest);
			// BigInteger drops leading zero bytes, so the width restores them: 16 digest bytes
			// shifted left once give the format "%032x", always 32 hex characters.
			md5 = String.format("%0" + (messageDigest.length << 1) + "x", number);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		return md5;
	}

	/**
	 * The check is loose: after trimming, the text must contain '@' and no whitespace. " a@b "
	 * passes, "a b@c" fails, and a lone "@" passes.
	 */
	private boolean isMailAddressCorrect(Editable editable) {
		if (editable == null)
			return false;
		String addr = editable.toString().trim();
		return addr.contains("@") && !Pattern.compile("\\s").matcher(addr).find();

	}

	private void onNetworkError() {
		showToast(networkErrorText);
	}

	private boolean sendMailAddress(String address) {
		try {
			String hash = getHash(address);
			if (hash != null) {
				final String baseUrl = "https://newsletter.example/games/emails/index.php";
				// Only the address is URL-encoded; the package name, hex hash and language code
				// are inserted as they are.
				String urlString = String.format(baseUrl + "?n=%s&k=%s&h=%s&j=%s", getAppName(), URLEncoder.encode(address, "UTF-8"), hash, getLanguageForNewsletter());
				// The URL holds the address, so only its base is logged.
				Log.d("test", "baseUrl=" + baseUrl);
				URL url = new URL(urlString);
				URLConnection urlConnection = url.openConnection();
				// 9000 ms each for connecting and reading; a timeout throws into the catch below,
				// which shows the network error toast.
				urlConnection.setConnectTimeout(9000);
				urlConnection.setReadTimeout(9000);
				urlConnection.connect();
				// The response is read to its end and discarded, so success means only that no
				// exception was thrown. For HTTP connections, an error status makes getInputStream
				// throw.
				try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
					String line;
					StringBuilder builder = new StringBuilder();
					while ((line = bufferedReader.readLine()) != null) {
						builder.append(line + "\n");
					}
					builder.toString();
				}
				return true;
			}
			return true;
		} catch (Exception e) {
			// An HTTP error's message holds the URL, and with it the address, so only the type is logged.
			Log.e("MailActivity", "Exception while sending email address: " + e.getClass().getName());
			onNetworkError();
		}
		return false;
	}

	private void setMailDialogHideFlag() {
		// commit writes synchronously and can run on the sender thread.
		SharedPreferences preferences = getSharedPreferences(MAIL_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(MAIL_HIDE_KEY, true);
		edit.commit();
	}

	public boolean isMailDialogHideFlagSet() {
		SharedPreferences preferences = getSharedPreferences(MAIL_PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean(MAIL_HIDE_KEY, false);
	}

	/**
	 * Posted through runOnUiThread because the sender thread calls this on both success and
	 * failure.
	 */
	private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// The positive listener does nothing, because showMailDialog installs the real handler on
		// the button. The neutral button only closes the dialog without setting the hide flag, so
		// it can be offered again.
		if (id == MAIL_DIALOG_ID) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			mailEditText = new EditText(this);
			alertDialogBuilder.setView(mailEditText);
			mailDialog = alertDialogBuilder.setTitle(title).setMessage(message).setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setMailDialogHideFlag();
				}
			}).setNeutralButton(neutralButtonText, null).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).create();
			return mailDialog;
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// onCreateDialog runs only once per managed id, so texts passed to later showMailDialog
		// calls are applied here before each show.
		if (id == MAIL_DIALOG_ID) {
			mailDialog.setTitle(title);
			mailDialog.setMessage(message);
			mailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(positiveButtonText);
			mailDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(neutralButtonText);
			mailDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(negativeButtonText);
		}
		super.onPrepareDialog(id, dialog, args);
	}

	public void showMailDialog(String title, String message, String positiveButtonText, String neutralButtonText, final String negativeButtonText, String invalidAddressText,
			String networkErrorText, String successText) {
		this.title = title;
		this.message = message;
		this.positiveButtonText = positiveButtonText;
		this.neutralButtonText = neutralButtonText;
		this.negativeButtonText = negativeButtonText;
		this.invalidAddressText = invalidAddressText;
		this.networkErrorText = networkErrorText;
		this.successText = successText;

		// Setting a View click listener on the button bypasses the dialog's own auto-dismiss, so
		// the dialog closes only through the explicit dismiss below.
		showDialog(MAIL_DIALOG_ID);
		mailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline or invalid input shows a toast and leaves the dialog open for another
				// try.
				if (!isOnline()) {
					onNetworkError();
				} else {
					final Editable text = mailEditText.getText();
					if (isMailAddressCorrect(text)) {
						// The send runs off the UI thread, and the dialog is dismissed at once
						// without waiting for it. On failure the hide flag stays unset, so the
						// dialog can be shown again later.
						Thread sendMailThread = new Thread(new Runnable() {

							@Override
							public void run() {
								String address = text.toString().trim();
								if (sendMailAddress(address)) {
									setMailDialogHideFlag();
									showToast(MailActivity.this.successText);
								}
							}
						});
						sendMailThread.start();
						mailDialog.dismiss();
					} else {
						showToast(MailActivity.this.invalidAddressText);
					}
				}
			}
		});

	}

	/**
	 * Returns whether the dialog was shown; it is skipped once the negative button or a successful
	 * send has set the flag.
	 */
	public boolean showMailDialogIfNotHidden(String title, String message, String positiveButtonText, String neutralButtonText, final String negativeButtonText, String invalidAddressText,
			String networkErrorText, String successText) {
		if (!isMailDialogHideFlagSet()) {
			showMailDialog(title, message, positiveButtonText, neutralButtonText, negativeButtonText, invalidAddressText, networkErrorText, successText);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same as above with every default text.
	 */
	public boolean showMailDialogIfNotHidden() {
		return showMailDialogIfNotHidden(MAIL_DIALOG_DEFAULT_TITLE, MAIL_DIALOG_DEFAULT_MESSAGE, MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON, MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON,
				MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON, MAIL_DIALOG_INVALID_ADDRESS, MAIL_DIALOG_NETWORK_ERROR, MAIL_DIALOG_SUCCESS);
	}

	public void showMailDialog() {
		showMailDialog(MAIL_DIALOG_DEFAULT_TITLE, MAIL_DIALOG_DEFAULT_MESSAGE, MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON, MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON, MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON,
				MAIL_DIALOG_INVALID_ADDRESS, MAIL_DIALOG_NETWORK_ERROR, MAIL_DIALOG_SUCCESS);
	}
}
