// Stand-in for Google Mobile Ads (an ad service that can't be had here): ads load blank, show and close at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
  private static RewardedVideoAd rewardedVideoAd;

  // Blank ads need no set-up.
  public static void initialize(Context context, String applicationId) {
  }

  public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
    if(rewardedVideoAd == null) {
      rewardedVideoAd = new RewardedVideoAd();
    }
    return rewardedVideoAd;
  }
}
