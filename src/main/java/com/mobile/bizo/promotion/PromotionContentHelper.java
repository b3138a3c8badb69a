/*
 * Downloads promotion entries, turns them into PromotionData, and drives the notification that
 * advertises them. After each download, the wrapped listener starts TrueTime in transformEntries.
 * In onEntriesPersisted it stores a trusted timestamp and sets an alarm that later fires
 * PromotionNotificationPublisher, which calls showNotification and marks the promotion as shown.
 * The last true time and the per-promotion "shown" flags live in one private SharedPreferences
 * file keyed by helperId. The helper is Parcelable so the background worker can rebuild it from
 * its creator.
 */
package com.mobile.bizo.promotion;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;

import com.instacart.library.truetime.TrueTime;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentDataListener;
import com.mobile.bizo.content.ContentHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionContentHelper extends ContentHelper implements Parcelable {
  private static final String CHANNEL_ID = "Promotion";
  
  /**
   * Supplies the app-specific pieces of the notification: the launch intent, the icons, the
   * fallback title resource and the id used both for the notification and for its PendingIntent
   * request code.
   */
  public static class PromotionNotificationData {
    public final Intent intent;
    public final int legacyIcon, icon;
    public final int titleResId;
    public final int notificationId;
    
    public PromotionNotificationData(Intent intent, int legacyIcon, int icon, int titleResId, int notificationId) {
      this.intent = intent;
      this.legacyIcon = legacyIcon;
      this.icon = icon;
      this.titleResId = titleResId;
      this.notificationId = notificationId;
    }
  }
  
  protected static final String LAST_TRUE_TIME_KEY = "LTT";
  
  public static final String START_KEY = "start";
  public static final String END_KEY = "end";
  public static final String TIMEZONE_KEY = "timezone";
  public static final String SKU_KEY = "sku";
  public static final String TITLE_KEY = "title";
  public static final String TEXT_KEY = "text";
  /**
   * The start string is appended to this prefix, so each promotion with a different start time
   * gets its own "shown" flag, while two promotions with the same start share one.
   */
  protected static final String NOTIFICATION_SHOWN_PREFIX = "notificationShowed_";
  private static final long serialVersionUID = 1L;
  
  public static final String HASH_KEY = "hash";

  public PromotionContentHelper(int contentId) {
    super(contentId, new PromotionManagerFactory());
    
    // Passing null still installs the default PromotionContentDataListener wrapper, so the
    // TrueTime and scheduling steps are active from construction on.
    setListener(null);
  }
  
  public PromotionContentHelper(Parcel in) {
    super(in);
    
    setListener(null);
  }
  
  private SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("contentPreferences_" + helperId, Context.MODE_PRIVATE);
  }

  /**
   * Each stored entry is parsed on its own; one that throws is logged and skipped, and one that
   * fails isValid is dropped. The first surviving entry in stored order wins, and null means there
   * is no usable promotion.
   */
  public PromotionData getDownloadedPromotion(Application app) {
    ConfigDataManager downloadedData = getDataManager(app);
    
    List<PromotionData> dataList = new ArrayList<PromotionData>();
    for(Map<String, String> data : downloadedData.fromSharedPreferences()) {
      try {
        String start = data.get(START_KEY);
        String end = data.get(END_KEY);
        String timezone = data.get(TIMEZONE_KEY);
        String sku = data.get(SKU_KEY);
        String hash = data.get(HASH_KEY);
        String title = data.get(TITLE_KEY);
        // filterByPrefix also matches the plain "title" key itself and stores it under the
        // empty-string key, which localize uses as its second fallback.
        Map<String, String> titles = filterByPrefix(TITLE_KEY, data);
        String text = data.get(TEXT_KEY);
        Map<String, String> texts = filterByPrefix(TEXT_KEY, data);
        
        PromotionData promo = new PromotionData(start, end, timezone, sku, title, titles, text, texts, hash);
        if(promo.isValid()) {
          dataList.add(promo);
        }
      } catch (Throwable e) {
        Log.e("PromotionContentHelper", "Failed to create downloaded promotion data", e);
      }
    }
    
    if(dataList.isEmpty()) {
      return null;
    }

    return dataList.get(0);
  }
  
  public Date getLastTrueTime(Context context) {
    long lastTrueTime = getPreferences(context).getLong(LAST_TRUE_TIME_KEY, 0);
    return new Date(lastTrueTime);
  }
  
  /**
   * Falls back to the device clock when TrueTime throws, for example when it has not been
   * initialised. The stored value is then only as reliable as the system time.
   */
  public void updateLastTrueTime(Context context) {
    long lastTrueTime = System.currentTimeMillis();
    try {
      lastTrueTime = TrueTime.now().getTime();
    } catch (RuntimeException e) {
      Log.e("PromotionContentHelper", "promotion truetime failed", e);
    }
    // commit writes synchronously, so the value is on disk before scheduleNotification runs right
    // after this in onEntriesPersisted.
    getPreferences(context).edit().putLong(LAST_TRUE_TIME_KEY, lastTrueTime).commit();
  }
  
  public boolean isNotificationShown(Context context, PromotionData data) {
    return getPreferences(context).getBoolean(NOTIFICATION_SHOWN_PREFIX + data.getStartString(), false);
  }
  
  public void setNotificationShown(Context context, PromotionData data, boolean value) {
    getPreferences(context).edit().putBoolean(NOTIFICATION_SHOWN_PREFIX + data.getStartString(), value).commit();
  }
  
  @Override
  protected Class<? extends ListenableWorker> getWorkerClass() {
    return PromotionDownloadingService.class;
  }
  
  @Override
  protected String getUniqueName() {
    return "PromotionContentHelper";
  }
  
  /**
   * Every listener is wrapped so the promotion defaults still run. Persist and failure callbacks
   * run the caller's code first and then the default. A non-null listener's transformEntries
   * result replaces the default, which skips the TrueTime initialisation in that path.
   */
  @Override
  public void setListener(final ContentDataListener dataListener) {
    super.setListener(new PromotionContentDataListener() {
      @Override
      public List<Map<String, String>> transformEntries(Context context, ConfigDataManager dataManager, List<Map<String, String>> entries) {
        if(dataListener != null) {
          return dataListener.transformEntries(context, dataManager, entries);
        }
        
        return super.transformEntries(context, dataManager, entries);
      }
      
      @Override
      public void onEntriesPersisted(Context context, ConfigDataManager dataManager, List<Map<String, String>> entries) {
        if(dataListener != null) {
          dataListener.onEntriesPersisted(context, dataManager, entries);
        }
        
        super.onEntriesPersisted(context, dataManager, entries);
      }
      
      @Override
      public void onDownloadFailed(Context context, ConfigDataManager dataManager) {
        if(dataListener != null) {
          dataListener.onDownloadFailed(context, dataManager);
        }
        
        super.onDownloadFailed(context, dataManager);
      }
    });
  }
  
  /**
   * Default callbacks for promotion downloads. The listener has no state, so writing it to a
   * Parcel writes nothing and the Parcel constructor reads nothing.
   */
  public static class PromotionContentDataListener implements ContentDataListener {
    public PromotionContentDataListener() {
      
    }
    
    public PromotionContentDataListener(Parcel in) {
      
    }
    
    @Override
    public List<Map<String, String>> transformEntries(Context context, ConfigDataManager dataManager, List<Map<String, String>> entries) {
      try {
        // initialize performs a network time request. It runs here in the download worker so that
        // TrueTime.now() can succeed later in updateLastTrueTime. An IOException is only logged,
        // and the entries pass through unchanged.
        TrueTime.build().initialize();
      } catch (IOException e) {
        Log.e("PromotionContentHelper", "TrueTime init failed", e);
      }
      return entries;
    }
    
    @Override
    public void onEntriesPersisted(Context context, ConfigDataManager dataManager, List<Map<String, String>> entries) {
      PromotionContentHelper promoHelper = ((AppLibraryApp) context.getApplicationContext()).getPromotionContentHelper();
      
      PromotionData promoData = ((AppLibraryApp) context.getApplicationContext()).getPromotionData();
      
      // Scheduling is skipped once the notification for this start time has been shown, so later
      // downloads of the same promotion do not set new alarms.
      if(promoHelper != null && promoData != null && !promoHelper.isNotificationShown(context, promoData)) {
        // Store the current true time before scheduling
        promoHelper.updateLastTrueTime(context);
        
        promoHelper.scheduleNotification(context, promoData);
      }
    }
  
    @Override
    public void onDownloadFailed(Context context, ConfigDataManager dataManager) {
      
    }
    
    @Override
    public int describeContents() {
      return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      
    }
    
    public static final Creator<PromotionContentDataListener> CREATOR = new Creator<PromotionContentDataListener>() {
      @Override
      public PromotionContentDataListener createFromParcel(Parcel source) {
        return new PromotionContentDataListener(source);
      }
    
      @Override
      public PromotionContentDataListener[] newArray(int size) {
        return new PromotionContentDataListener[size];
      }
    };
  }
  
  /**
   * Returns the entries whose key starts with prefix, re-keyed by the rest of the key. For
   * example, "titlede" becomes "de", and "title" becomes "".
   */
  private Map<String, String> filterByPrefix(String prefix, Map<String, String> data) {
    Map<String, String> filtered = new HashMap<String, String>();
    for(Map.Entry<String, String> dataEntry : data.entrySet()) {
      if(dataEntry.getKey().startsWith(prefix)) {
        filtered.put(dataEntry.getKey().substring(prefix.length()), dataEntry.getValue());
      }
    }
    return filtered;
  }

  public void showNotification(Context context, PromotionData data, PromotionNotificationData notificationData) {
    Intent notificationIntent = notificationData.intent;
    // This mutates the caller's intent object, so the action, category and flags stay on it after
    // the call.
    notificationIntent.setAction(Intent.ACTION_MAIN);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // FLAG_UPDATE_CURRENT with the notificationId as request code means a later notification with
    // the same id replaces the extras of the earlier PendingIntent.
    PendingIntent contentIntent = PendingIntent.getActivity(context,
        notificationData.notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    
    String title = data.getTitle(context);
    // An empty or missing promotion title falls back to the app-supplied string resource.
    if (TextUtils.isEmpty(title)) {
      title = context.getString(notificationData.titleResId);
    }
    
    int smallIcon = notificationData.icon;
    // Before Lollipop the legacy icon is the small icon. From Lollipop on, the regular icon is
    // small and the legacy icon's bitmap becomes the large icon.
    boolean before5 = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    if (before5) {
      smallIcon = notificationData.legacyIcon;
    }
  
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, (String) null);
    builder.setSmallIcon(smallIcon);
    builder.setContentTitle(title);
    builder.setContentText(data.getText(context));
    builder.setContentIntent(contentIntent);
    builder.setAutoCancel(true);
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    if (!before5) {
      builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), notificationData.legacyIcon));
    }
    
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    
    // Create the NotificationChannel on API 26+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
      
      builder.setChannelId(CHANNEL_ID);
  
      // Register the channel with the system
      notificationManager.createNotificationChannel(channel);
    }
    
    notificationManager.notify(notificationData.notificationId, builder.build());
  }

  public void scheduleNotification(Context context, PromotionData data) {
    // The request code is fixed and FLAG_UPDATE_CURRENT is set, so each call yields an equal
    // PendingIntent. AlarmManager.set then replaces any pending promotion alarm instead of adding
    // another.
    Intent notificationIntent = new Intent(context, PromotionNotificationPublisher.class);
    PendingIntent notificationPendingIntent = 
        PendingIntent.getBroadcast(context, 4238, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    long futureInMillis = System.currentTimeMillis();
    
    /*
     * Alarm delay:
     * at least 5 seconds,
     * otherwise 5 minutes after the promotion start
     */ 
    long delayAlarmManager = Math.max(5 * 1000, data.getStartDate().getTime() - System.currentTimeMillis() + 5 * 60 * 1000);
    // With a start one hour ahead, the delay is 3,600,000 + 300,000 = 3,900,000 ms. With a start
    // ten minutes past, it is −600,000 + 300,000 = −300,000, which is raised to 5,000 ms.
    futureInMillis += delayAlarmManager;

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP uses wall-clock time and wakes the device. The publisher then re-checks activity
    // and end time itself when the alarm fires.
    alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, notificationPendingIntent);
  }
  
  public static final Creator<PromotionContentHelper> CREATOR = new Creator<PromotionContentHelper>() {
    public PromotionContentHelper createFromParcel(Parcel in) {
      return new PromotionContentHelper(in);
    }
    
    public PromotionContentHelper[] newArray(int size) {
      return new PromotionContentHelper[size];
    }
  };
}
