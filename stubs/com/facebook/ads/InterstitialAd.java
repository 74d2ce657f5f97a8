// Stand-in for Facebook's Audience Network interstitial: it loads blank, shows and is dismissed at once.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {
  // Hears the ad's events: loaded, displayed, dismissed
  public interface Listener {
    void onEvent(String event);
  }

  private Listener listener;
  private boolean loaded = false;

  public InterstitialAd(Context context, String placementId) {
  }

  public void setAdListener(Listener listener) {
    this.listener = listener;
  }

  public void loadAd() {
    loaded = true;
    listener.onEvent("loaded");
  }

  public boolean isAdLoaded() {
    return loaded;
  }

  public void show() {
    loaded = false;
    listener.onEvent("displayed");
    listener.onEvent("dismissed");
  }

  public void destroy() {
    loaded = false;
  }
}
