// Stand-in for Google Mobile Ads' interstitial: it loads blank, shows and closes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
  private AdListener listener;
  private boolean loaded;

  public InterstitialAd(Context context, String adUnitId) {
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd() {
    loaded = true;
    listener.onEvent("loaded");
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    loaded = false;
    listener.onEvent("opened");
    listener.onEvent("closed");
  }
}
