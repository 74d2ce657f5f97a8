/*
 * Initializes Google Mobile Ads and drives one interstitial and the rewarded video ad. An Events
 * object carries a replaceable call, so each ad's listener answers the call that loaded it until a
 * show swaps in the show call. Rewards add their type and amount to the answer. The interstitial
 * is a static instance made on init, while the rewarded ad is the SDK's instance for the activity,
 * fetched again on show.
 */
package com.evdero.dragrace;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.reward.RewardedVideoAd;

// The page's Google ads: interstitials and rewarded videos.
public class GoogleAds {
  // An ad's events answer the call that loaded it, then the one that showed it
  private static class Events implements AdListener {
    /**
     * Not final: interstitialShow and rewardVideoShow reassign it.
     */
    private JSCall call;

    Events(JSCall call) {
      this.call = call;
    }

    @Override
    public void onEvent(String event) {
      call.done("event", event);
    }

    @Override
    public void onRewarded(String type, int amount) {
      // E.g. type "coins" and amount 5 answer {event: "rewarded", type: "coins", amount: 5}.
      call.done("event", "rewarded", "type", type, "amount", amount);
    }
  }

  private static InterstitialAd interstitial = null;
  private static Events interstitialEvents = null;
  private static Events rewardEvents = null;

  public static void configure(JSCall args, Activity activity) {
    MobileAds.initialize(activity, args.getString("appId", ""));
    // The page gets an empty answer once initialization has been started.
    args.done();
  }

  public static void getIDFA(JSCall args, Activity activity) {
    args.done("idfa", AdvertisingIdClient.getAdvertisingId(activity));
  }

  public static void interstitialInit(JSCall args, Activity activity) {
    interstitialEvents = new Events(args);
    interstitial = new InterstitialAd(activity, args.getString("adUnitId", ""));
    interstitial.setAdListener(interstitialEvents);
    interstitial.loadAd();
  }

  public static void interstitialShow(JSCall args) {
    if(interstitial == null || !interstitial.isLoaded()) {
      args.done("error", "No interstitial loaded");
      return;
    }
    // A loaded interstitial can only come from interstitialInit, which set interstitialEvents with
    // it.
    interstitialEvents.call = args;
    interstitial.show();
  }

  public static void interstitialRelease(JSCall args) {
    // Only drops the reference; the page gets no answer.
    interstitial = null;
  }

  public static void rewardVideoInit(JSCall args, Activity activity) {
    rewardEvents = new Events(args);
    RewardedVideoAd reward = MobileAds.getRewardedVideoAdInstance(activity);
    reward.setRewardedVideoAdListener(rewardEvents);
    // Load and later events answer the init call through rewardEvents.
    reward.loadAd(args.getString("adUnitId", ""));
  }

  public static void rewardVideoShow(JSCall args, Activity activity) {
    RewardedVideoAd reward = MobileAds.getRewardedVideoAdInstance(activity);
    if(!reward.isLoaded()) {
      args.done("error", "No rewarded video loaded");
      return;
    }
    rewardEvents.call = args;
    reward.show();
  }
}
