/*
 * Key-based unlocking on top of the mail activity. A dialog collects a key, and
 * `unlockWithKeyAsync` rejects malformed keys locally. A valid key starts a `KeyModuleTask`
 * through a `TaskProgressDialog`. The listener built in `onCreate` maps the task's
 * `KeyModuleResult` to overridable hooks, which by default show toasts. The running task survives
 * configuration changes: it is returned from `onRetainCustomNonConfigurationInstance` and
 * reattached in the next `onCreate`. `keyTask` holds it until a result or cancellation clears it.
 */
package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.key.KeyModuleTask.KeyModuleResult;
import com.mobile.bizo.mail.MailActivity;

import java.util.List;
import java.util.regex.Pattern;

public abstract class KeyActivity extends MailActivity {
	/**
	 * Lets a caller adjust the builder before `create`, and the dialog after it is shown and its
	 * buttons are positioned.
	 */
	public interface DialogCustomizer {
		public void customizeBuilder(AlertDialog.Builder builder);

		public void customizeDialog(AlertDialog dialog);
	}

	public static final String MALFORMED_KEY_ERROR = "Malformed key. Make sure it's typed correctly.";

	/**
	 * Set by `showKeyUnlockDialog` and read by `onMalformedKeyError`. It stays null until such a
	 * dialog has been shown.
	 */
	private String malformedKeyText;
	private TaskProgressDialog taskManager;
	private KeyModuleTask keyTask;

	/**
	 * Invoked from the task's `doInBackground` through `onAllItemsUnlocked`, so overrides run on a
	 * worker thread and must not touch views directly.
	 */
	protected void unlockAllItems() {
		// do nothing
	}

	/**
	 * Posts to the UI thread so the hooks can call it whatever thread they run on.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Accepts only non-empty keys whose trimmed text is entirely ASCII letters and digits. For
	 * example, "ab12" and " ab12 " pass, while "ab-12" and "" are malformed.
	 */
	protected boolean isUnlockKeyMalformed(String key) {
		Pattern keyPattern = Pattern.compile("[^a-zA-Z0-9]");

		return key == null || key.length() == 0 || keyPattern.matcher(key.trim()).find();
	}

	protected void onConnectionError() {
		showToast(KeyModuleTask.CONNECTION_ERROR_TEXT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		taskManager = new TaskProgressDialog(this, new KeyTaskListener() {

			@Override
			public void onResult(TaskResult result) {
				// The value is compared with `equals`, so a successful result carrying any other
				// value triggers neither hook.
				if (result.isSuccessful()) {
					if (result.getResult().equals(KeyModuleResult.ALL_ITEMS_UNLOCKED)) {
						onUnlockAllItems();
					} else if (result.getResult().equals(KeyModuleResult.SOME_ITEMS_UNLOCKED)) {
						onUnlockSomeItems();
					}
				} else {
					// Failure results carry a `KeyModuleResult` set by the task.
					// `handleUnlockError` gets first chance, and its true return skips the default
					// hook.
					KeyModuleResult unlockResult = (KeyModuleResult) result.getResult();
					if (!handleUnlockError(unlockResult)) {
						switch (unlockResult) {
						case SERVER_ERROR:
							onServerError();
							break;
						case CONNECTION_ERROR:
							onConnectionError();
							break;
						case DEVICE_ERROR:
							onDeviceError();
							break;
						case HASH_ERROR:
							onHashError();
							break;
						case KEY_ERROR:
							onKeyError();
							break;
						}
					}
				}
				// Cleared so a later configuration change retains nothing and a new unlock starts
				// from scratch.
				keyTask = null;
			}

			@Override
			public void onProgress(String progressMsg, Integer progressCount) {
			}

			@Override
			public void onCancelled() {
				keyTask = null;
			}
		});

		// A task retained by the previous instance is reattached so its result reaches this
		// instance's listener. Any other retained object is ignored.
		if (getLastCustomNonConfigurationInstance() != null
				&& getLastCustomNonConfigurationInstance() instanceof KeyModuleTask) {
			keyTask = (KeyModuleTask) getLastCustomNonConfigurationInstance();
			taskManager.setTask(keyTask);
		}
	}

	@Override
	protected void onDestroy() {
		taskManager.release();
		super.onDestroy();
	}

	protected void onDeviceError() {
		showToast(KeyModuleTask.DEVICE_ERROR_TEXT);
	}

	protected void onHashError() {
		showToast(KeyModuleTask.HASH_ERROR_TEXT);
	}

	protected void onKeyError() {
		showToast(KeyModuleTask.KEY_ERROR_TEXT);
	}

	protected void onMalformedKeyError() {
		showToast(malformedKeyText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The old instance is detached before being replaced so it receives no result. The same
		// task is handed to the next `onCreate`.
		taskManager.detachTask();
		return keyTask;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The progress dialog is dismissed while state is saved; `onStart` asks the task manager
		// to refresh progress again if a task is still held.
		if (taskManager != null && taskManager.hasTask()) {
			taskManager.dismissDialog();
		}
	}

	protected void onServerError() {
		showToast(KeyModuleTask.SERVER_ERROR_TEXT);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (taskManager.hasTask()) {
			// Called with nulls only to refresh the progress display for a task still running
			// after a restart.
			taskManager.onProgress(null, null);
		}
	}

	protected void onUnlockAllItems() {
		showToast(KeyModuleTask.ALL_ITEMS_UNLOCKED_TEXT);
	}

	protected void onUnlockSomeItems() {
		showToast(KeyModuleTask.SOME_ITEMS_UNLOCKED_TEXT);
	}

	/**
	 * Also runs on the task's worker thread. `itemIds` holds only the ids that parsed as integers
	 * and may be empty.
	 */
	protected void unlockSomeItems(List<Integer> itemIds) {
		// do nothing
	}

	public boolean unlockWithKeyAsync(final String appName, String key,
			String malformedKeyText, String verifyingKeyText) {

		// Malformed keys never reach the network. The false return keeps the dialog open so the
		// key can be corrected.
		if (isUnlockKeyMalformed(key)) {
			onMalformedKeyError();
			return false;
		} else {
			// Trimmed, so spaces around an otherwise valid key are not sent to the server.
			keyTask = new KeyModuleTask(this, appName, key.trim(),
					verifyingKeyText) {

				@Override
				protected void onAllItemsUnlocked() {
					unlockAllItems();
				}

				@Override
				protected void onItemsUnlocked(List<Integer> itemIds) {
					unlockSomeItems(itemIds);
				}
			};
			taskManager.startTask(keyTask);
			return true;
		}
	}

	public void showKeyUnlockDialog(String appName) {
		// English defaults, no verifying text (the task then falls back to `VERIFYING_TEXT`) and
		// no customizer.
		showKeyUnlockDialog(appName, "Unlock", "Type your key:", "Ok", "Cancel",
				MALFORMED_KEY_ERROR);
	}

	public void showKeyUnlockDialog(String appName, String title, String text, String okButton,
			String cancelButton, String malformedKeyText) {
		showKeyUnlockDialog(appName, title, text, okButton, cancelButton, malformedKeyText, null);
	}
	
	public void showKeyUnlockDialog(String appName, String title, String text, String okButton,
			String cancelButton, String malformedKeyText, DialogCustomizer customizer) {
		showKeyUnlockDialog(appName, title, text, okButton, cancelButton, malformedKeyText,
				null, customizer);
	}

	public void showKeyUnlockDialog(final String appName, String title, String text,
			String okButton, String cancelButton, final String malformedKeyText, final String verifyingKeyText,
			DialogCustomizer customizer) {
		this.malformedKeyText = malformedKeyText;

		final EditText input = new EditText(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(text)
				.setView(input)
				.setPositiveButton(okButton,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int i) {
							}
						}).setNegativeButton(cancelButton, null);

		if (customizer != null) {
			customizer.customizeBuilder(builder);
		}

		final AlertDialog dialog = builder.create();
		dialog.show();

		// replaces the default listener so the dialog stays open on a malformed key
		dialog.getButton(
				DialogInterface.BUTTON_POSITIVE)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(
									View view) {
								String name = input
										.getText()
										.toString();

								// Dismisses only when a task was started; after a malformed-key
								// toast the dialog stays up for editing.
								if (unlockWithKeyAsync(
										appName,
										name,
										malformedKeyText, verifyingKeyText)) {
									dialog.dismiss();
								}
							}
						});

		Util.fixAlertDialogButtonsPosition(dialog);
		
		if (customizer != null) {
			customizer.customizeDialog(dialog);
		}
	}

	/**
	 * Override and return true to take over an error result; the default false leaves it to the
	 * switch in `onCreate`.
	 */
	protected boolean handleUnlockError(KeyModuleResult result) {
		return false;
	}
	
}
