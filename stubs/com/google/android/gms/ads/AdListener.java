// Stand-in for Google Mobile Ads' listener: an ad's events (loaded, opened, closed), and a rewarded one's reward.
package com.google.android.gms.ads;

public interface AdListener {
  void onEvent(String event);
  void onRewarded(String type, int amount);
}
