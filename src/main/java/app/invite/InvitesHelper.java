package app.invite;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.Util;

import org.acra.ACRA;

/**
 * Helper for creating and parsing invitation links and for handling
 * confirmations that a sent invitation has been used
 *
 */
public class InvitesHelper {
	
	protected static final String PREFS_NAME = "InvitesPreferences";
	protected static final String INVITATION_RECEIVED_KEY = "invitationReceived";
	protected static final String CONFIRMATION_RECEIVED_KEY = "invitationUsedConfirmationReceived";
	protected static final String SENDER_TOKEN_KEY = "invitationSenderFCMToken";
	protected static final String FCM_TOKEN_SAVE_KEY = "fcmTokenSave";
	protected static final String INVITATION_USED_KEY = "invitationUsed";
	
	protected static final String INVITED_BY_PARAM = "invitedbyfcm";
	protected static final int INVITATION_RECEIVED_VALUE = 239101417;
	protected static final int CONFIRMATION_VALUE = 539103418;
	protected static final String YES_VALUE = "yes";
	
	protected String ownToken;
	
	public InvitesHelper(Context context) {
		ownToken = getSavedFcmToken(context);
		fetchFcmToken(context);
	}
	
	/**
	 * Get server url for sending invite confirmation
	 * @return
	 */
	protected String getServerUrl() {
		return "http://" + AppLibraryApp.HOMECLOUD_IP + "/cgi/InvitesFCM/message.py";
	}
	
	/**
	 * Whether fcm token was fetched and saved
	 * @return
	 */
	public boolean hasOwnToken() {
		return ownToken != null;
	}
	
	/**
	 * Save fcm token of client that sent invitation
	 * @param context
	 * @param senderToken
	 */
	public void saveSenderToken(Context context, String senderToken) {
		getPrefs(context).edit().putString(SENDER_TOKEN_KEY, senderToken).commit();
	}
	
	/**
	 * Return app intent
	 * @param context
	 * @return
	 */
	protected Intent getLaunchIntent(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}
	
	/**
	 * Return resource id for small icon in notification
	 * @param context
	 * @return
	 */
	protected int getSmallIconRes(Context context) {
		return R.drawable.invites_notification_icon;
	}
	
	/**
	 * Return invite notification title
	 * @param context
	 * @return
	 */
	protected String getNotificationTitle(Context context) {
		return context.getString(R.string.invites_notification_title);
	}
	
	/**
	 * Return invite notification text
	 * @param context
	 * @return
	 */
	protected String getNotificationText(Context context) {
		return context.getString(R.string.invites_notification_text);
	}
	
	/**
	 * Return shared preferences that holds invite data
	 * @param context
	 * @return
	 */
	protected SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Whether invitation have been received
	 * @param context
	 * @return
	 */
	public boolean isInvitationReceived(Context context) {
		return (getPrefs(context).getInt(INVITATION_RECEIVED_KEY, 0) == INVITATION_RECEIVED_VALUE);
	}
	
	/**
	 * Whether received invitation have been confirmed as used
	 * @param context
	 * @return
	 */
	public boolean isConfirmationReceived(Context context) {
		return (getPrefs(context).getInt(CONFIRMATION_RECEIVED_KEY, 0) == CONFIRMATION_VALUE);
	}
	
	/**
	 * Notify user that invitation have been used
	 * @param context
	 */
	protected void confirmInvitationUsed(Context context) {
		if(!isConfirmationReceived(context) && isConfirmationEnabled(context)) {
			setConfirmationReceived(context, true);
			showNotification(context, getLaunchIntent(context), getSmallIconRes(context), getNotificationText(context), getNotificationTitle(context), getChannelId(context), getNotificationId(context));
		}
	}
	
	/**
	 * Whether invitation confirmation is enabled
	 * @param context
	 * @return
	 */
	protected boolean isConfirmationEnabled(Context context) {
		return true;
	}
	
	/**
	 * Start task for fetching own fcm token
	 * @param context
	 */
	public void fetchFcmToken(final Context context) {
		try {
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				@Override
				public void onComplete(Task<InstanceIdResult> task) {
		            if(task.isSuccessful()) {
                        ownToken = task.getResult().getToken();
                        saveFcmToken(context, ownToken);
		            } else {
		            	ownToken = null;
		            	Log.e("InvitesHelper", "updateFCMToken failed", task.getException());
		            }
		        }
		    });
		} catch(IllegalStateException e) {
			Log.e("InvitesHelper", "updateFCMToken failed", e);
		}
	}
	
	/**
	 * Create dynamic link with own token and request its short form
	 * @param url
	 * @param pageDomain
	 * @param androidPackage
	 * @param minVersionCode
	 * @param listener
	 */
	public void createDynamicLink(String url, String pageDomain, String androidPackage, int minVersionCode, OnCompleteListener<ShortDynamicLink> listener) {
		Uri uri = Uri.parse(url).buildUpon().appendQueryParameter(INVITED_BY_PARAM, hasOwnToken() ? ownToken : "").build();
		DynamicLink.Builder builder = FirebaseDynamicLinks.getInstance().createDynamicLink();
		builder.setLink(uri);
		builder.setDomainUriPrefix(pageDomain);
		DynamicLink.AndroidParameters.Builder androidParamsBuilder = new DynamicLink.AndroidParameters.Builder(androidPackage);
		androidParamsBuilder.setMinimumVersion(minVersionCode);
		builder.setAndroidParameters(androidParamsBuilder.build());
		DynamicLink dynamicLink = builder.buildDynamicLink();
		DynamicLink.Builder shortLinkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
		shortLinkBuilder.setLongLink(dynamicLink.getUri());
		shortLinkBuilder.buildShortDynamicLink().addOnCompleteListener(listener);
	}
	
	/**
	 * Set invitation as received by user
	 * @param context
	 * @param received
	 */
	public void setInvitationReceived(Context context, boolean received) {
		getPrefs(context).edit().putInt(INVITATION_RECEIVED_KEY, received ? INVITATION_RECEIVED_VALUE : 0).commit();
	}
	
	/**
	 * Set that invitation confirmation have been received
	 * @param context
	 * @param value
	 */
	public void setConfirmationReceived(Context context, boolean value) {
		getPrefs(context).edit().putInt(CONFIRMATION_RECEIVED_KEY, value ? CONFIRMATION_VALUE : 0).commit();
	}
	
	/**
	 * Get fcm token of client that sent invitation
	 * @param context
	 * @return
	 */
	public String getSenderToken(Context context) {
		return getPrefs(context).getString(SENDER_TOKEN_KEY, null);
	}
	
	/**
	 * Save own fcm token
	 * @param context
	 * @param newToken
	 */
	protected void saveFcmToken(Context context, String newToken) {
		getPrefs(context).edit().putString(FCM_TOKEN_SAVE_KEY, newToken).commit();
	}
	
	/**
	 * Get own fcm token
	 * @param context
	 * @return
	 */
	protected String getSavedFcmToken(Context context) {
		return getPrefs(context).getString(FCM_TOKEN_SAVE_KEY, null);
	}
	
	/**
	 * Create invitation dialog
	 * @param context
	 * @param ready
	 * @param positiveAction
	 * @param negativeAction
	 * @return
	 */
	public AlertDialog createInviteDialog(Context context, boolean ready, final Runnable positiveAction, final Runnable negativeAction) {
		StringBuilder builder = new StringBuilder();
		builder.append(context.getString(R.string.invites_dialog_message)).append(' ');
		builder.append(context.getString(ready ? R.string.invites_dialog_message_ready : R.string.invites_dialog_message_not_ready));
		String text = builder.toString();
		return new AlertDialog.Builder(context).setTitle(R.string.invites_dialog_title).setMessage(text)
				.setPositiveButton(R.string.invites_dialog_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(positiveAction != null) {
							positiveAction.run();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(negativeAction != null) {
							negativeAction.run();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(negativeAction != null) {
							negativeAction.run();
						}
					}
				}).create();
	}
	
	public Intent createShareIntent(Context context, Uri shortLink) {
		String subject = Util.getAppName(context) + " " + context.getString(R.string.invites_share_subject);
		String url = shortLink.toString();
		String message = context.getString(R.string.invites_share_text) + " \n" + url;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        return Intent.createChooser(shareIntent, context.getString(R.string.invites_share_chooser_title));
	}
	
	/**
	 * Start handling the invitation in the dynamic link of the intent
	 * @param context
	 * @param intent
	 * @return Returns false if the dynamic link could not be requested
	 */
	public boolean handleDynamicLink(final Context context, Intent intent) {
		try {
			FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
				@Override
				public void onSuccess(PendingDynamicLinkData data) {
					Uri deepLink = null;
	                if(data != null) {
	                    deepLink = data.getLink();
	                }
	                if(deepLink != null && deepLink.getBooleanQueryParameter(INVITED_BY_PARAM, false)) {
	                	String senderToken = deepLink.getQueryParameter(INVITED_BY_PARAM);
	                	if(senderToken == null || !senderToken.equals(ownToken)) {
	                		setInvitationReceived(context, true);
	        				// Save sender token for future purposes
			                saveSenderToken(context, senderToken);
			                // Try to send confirmation in background
		                    sendInviteConfirmation(context, senderToken);
	                	}
	                }
				}
			});
			return true;
		} catch(IllegalStateException e) {
			Log.e("InvitesHelper", "parseLink failed", e);
			return false;
		}
	}
	
	/**
	 * Send to server notification about received invitation
	 * @param senderToken
	 */
	protected void sendInviteConfirmation(Context context, String senderToken) {
		final String packageName = context.getApplicationInfo().packageName;
		final String token = senderToken;
		Thread t = new Thread(new Runnable() {
			public void run() {
				Uri uri = Uri.parse(getServerUrl()).buildUpon().appendQueryParameter("package", packageName).appendQueryParameter("token", token)
						.appendQueryParameter("hash", HashHelper.calculateMD5(new StringBuilder().append("<hash-salt-1>").append(packageName).append("<hash-salt-2>").append(token).append("<hash-salt-3>").toString()))
						.build();
				try {
					String result = NetHelper.connectForAnswer(uri.toString(), 15000);
					if(!result.startsWith("ok")) {
						throw new RuntimeException("FCM Invitation Error: " + result);
					}
				} catch(Exception e) {
					Log.e("InvitesHelper", "fcm send invite confirmation failed", e);
					ACRA.getErrorReporter().handleSilentException(e);
				}
			}
		});
		t.start();
	}
	
	/**
	 * Confirm the invitation as used when the message reports it
	 * @param context
	 * @param message
	 * @return Always false
	 */
	public boolean onMessageReceived(Context context, RemoteMessage message) {
		if(message.getData().size() > 0) {
			if(YES_VALUE.equalsIgnoreCase(message.getData().get(INVITATION_USED_KEY))) {
				confirmInvitationUsed(context);
			}
		}
		return false;
	}
	
	/**
	 * Show notification
	 * @param context
	 * @param launchIntent
	 * @param smallIconResId
	 * @param text
	 * @param title
	 * @param channelId
	 * @param notificationId
	 */
	public void showNotification(Context context, Intent launchIntent, int smallIconResId, String text, String title, String channelId, int notificationId) {
		launchIntent.setAction(Intent.ACTION_MAIN);
    	launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	int appIconResId = context.getApplicationInfo().icon;
    	boolean useOldNotification = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    	NotificationCompat.Builder noti = new NotificationCompat.Builder(context, (String) null);
        noti.setSmallIcon(useOldNotification ? appIconResId : smallIconResId);
        noti.setContentText(text);
        noti.setContentTitle(title);
        noti.setContentIntent(pendingIntent);
        noti.setAutoCancel(true);
        noti.setPriority(NotificationCompat.PRIORITY_HIGH);
        if(!useOldNotification) {
            noti.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appIconResId));
        }
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            noti.setChannelId(channelId);
            nm.createNotificationChannel(channel);
        }
        nm.notify(notificationId, noti.build());
	}
	
	protected String getChannelId(Context context) {
		return "INVITATIONS";
	}
	
	protected int getNotificationId(Context context) {
		return 1442;
	}
}
