/*
 * Reschedules the promotion alarm whenever this receiver fires, after the shared content boot
 * handling in the superclass. Alarms set through AlarmManager do not survive a device reboot, so
 * the notification timer is recreated from the app's current promotion helper and data.
 */
package com.mobile.bizo.promotion;

import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.content.AbstractContentBootReceiver;
import com.mobile.bizo.content.ContentHelper;

public class PromotionBootReceiver extends AbstractContentBootReceiver {
  
  @Override
  public ContentHelper getContentHelper(Context context) {
    return ((AppLibraryApp) context.getApplicationContext()).getPromotionContentHelper();
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    
    PromotionContentHelper promoHelper = ((AppLibraryApp) context.getApplicationContext()).getPromotionContentHelper();
    
    PromotionData promoData = ((AppLibraryApp) context.getApplicationContext()).getPromotionData();
    
    // Either piece can be null when no promotion helper is configured or no valid promotion has
    // been downloaded. In that case nothing is scheduled.
    if(promoHelper != null && promoData != null) {
      promoHelper.scheduleNotification(context, promoData);
    }
  }
}
