// Stand-in for Google Mobile Ads' rewarded video: it loads blank, shows, closes and grants one of a reward named after its ad unit.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public class RewardedVideoAd {
  private AdListener listener;
  private String adUnitId;

  public void setRewardedVideoAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(String adUnitId) {
    this.adUnitId = adUnitId;
    listener.onEvent("loaded");
  }

  public boolean isLoaded() {
    return adUnitId != null;
  }

  public void show() {
    String unit = adUnitId;
    adUnitId = null;
    listener.onEvent("opened");
    listener.onEvent("closed");
    listener.onRewarded(unit, 1);
  }

  // A blank ad plays nothing: pause and resume have nothing to hold.
  public void pause(Context context) {
  }

  public void resume(Context context) {
  }

  public void destroy(Context context) {
    adUnitId = null;
    listener = null;
  }
}
