/*
 * Background worker that downloads promotion content. Its base class rebuilds the
 * PromotionContentHelper from work data through the creator returned here.
 */
package com.mobile.bizo.promotion;

import android.content.Context;
import android.os.Parcelable;

import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

public class PromotionDownloadingService extends ContentDownloadingService {
  public PromotionDownloadingService(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }
  
  @Override
  protected Parcelable.Creator<? extends ContentHelper> getCreator() {
    // This must match the helper's Parcelable creator, so the helper passed to the worker can be
    // restored as a PromotionContentHelper.
    return PromotionContentHelper.CREATOR;
  }
}
