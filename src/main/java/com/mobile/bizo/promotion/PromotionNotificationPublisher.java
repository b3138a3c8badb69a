/*
 * Handles the alarm set by scheduleNotification and decides whether to post the promotion
 * notification. It aborts in this order: no helper, notifications disabled by the app, no data,
 * already shown, not active by device clock, or ended by the last stored true time.
 */
package com.mobile.bizo.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;

import java.util.Date;

public class PromotionNotificationPublisher extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    AppLibraryApp app = (AppLibraryApp) context.getApplicationContext();
    
    PromotionContentHelper promoHelper = app.getPromotionContentHelper();
    
    if(promoHelper == null) {
      Log.i("PromotionNotificationPublisher", "promotion helper null, aborting");
      return;
    }
    
    PromotionData promoData = app.getPromotionData();
    PromotionContentHelper.PromotionNotificationData notificationData = app.getPromotionNotificationData();
    
    // This check runs before the null checks on data, so a disabled app logs "disabled" even when
    // no promotion exists.
    if(!app.canShowPromotionNotification()) {
      Log.i("PromotionNotificationPublisher", "promotion notification disabled, aborting");
      return;
    }
    
    if(promoData == null || notificationData == null) {
      Log.i("PromotionNotificationPublisher", "promotion data not found, aborting");
      return;
    }
    
    if(promoHelper.isNotificationShown(context, promoData)) {
      Log.i("PromotionNotificationPublisher", "notification already showed, aborting");
      return;
    }
    
    // First check if data is even active
    
    if(!promoData.isActive()) {
      Log.i("PromotionNotificationPublisher", "promotion is not active, aborting");
      return;
    }
    
    // Then compare the last stored true time with the promotion end
    Date trueTime = promoHelper.getLastTrueTime(context);
    // The stored true time guards against a device clock moved back to make an ended promotion
    // look active. If TrueTime failed, the stored value is device time.
    if(trueTime.after(promoData.getEndDate())) {
      Log.i("PromotionNotificationPublisher", "promotion ended, aborting");
      return;
    }
    
    // At last show the notification and mark it to not be shown again
    promoHelper.showNotification(context, promoData, notificationData);
    // The flag is set only after posting, so a crash in showNotification leaves the promotion
    // eligible for another attempt.
    promoHelper.setNotificationShown(context, promoData, true);
  }
}
