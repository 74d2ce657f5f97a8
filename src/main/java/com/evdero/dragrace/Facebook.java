/*
 * Bridges the page's Facebook calls to one shared LoginManager set by init(Context), which must
 * run before login, getAuthToken, logout or shareLink, since those use it directly. There is one
 * static interstitial. Its listener answers whichever JSCall is in interstitialCall when an event
 * arrives, so events go to the init call until a show switches them to the show call. Activity
 * results are handed to the login manager once it exists.
 */
package com.evdero.dragrace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.ads.InterstitialAd;
import com.facebook.login.LoginManager;

// The page's Facebook: login, sharing and interstitial ads.
public class Facebook {
  private static LoginManager login = null;
  private static InterstitialAd interstitial = null;
  // The call that hears the interstitial's events: its init, then its show
  private static JSCall interstitialCall = null;

  public static void init(Context context) {
    login = LoginManager.getInstance(context);
  }

  public static void login(JSCall args, Activity activity) {
    // Permissions come from the page's array; a missing or non-array value gives an empty list.
    args.done("token", login.logIn(activity, args.getStrings("permissions")));
  }

  public static void getAuthToken(JSCall args) {
    args.done("token", login.getToken());
  }

  public static void logout() {
    login.logOut();
  }

  public static void shareLink(JSCall args, Activity activity) {
    String postId = login.share(args.getString("url", ""));
    // A null post id means nothing was shared, so the page gets an error instead of a postId.
    if(postId == null) {
      args.done("error", "Not shared: log in first, with a link");
    } else {
      args.done("postId", postId);
    }
  }

  public static void interstitialInit(JSCall args, Activity activity) {
    interstitialCall = args;
    interstitial = new InterstitialAd(activity, args.getString("placementId", ""));
    interstitial.setAdListener(new InterstitialAd.Listener() {
      @Override
      public void onEvent(String event) {
        // Reads the field when the event arrives, not the init's args, so the switch made in
        // interstitialShow takes effect.
        interstitialCall.done("event", event);
      }
    });
    interstitial.loadAd();
  }

  public static void interstitialShow(JSCall args) {
    // Showing with no loaded ad answers an error and leaves events going to the earlier call.
    if(interstitial == null || !interstitial.isAdLoaded()) {
      args.done("error", "No interstitial loaded");
      return;
    }
    interstitialCall = args;
    interstitial.show();
  }

  public static void interstitialRelease(JSCall args) {
    if(interstitial != null) {
      interstitial.destroy();
      interstitial = null;
    }
  }

  public static void facebookAppAvailable(JSCall args, Activity activity) {
    boolean available = true;
    try {
      // Availability depends only on whether this package is installed; only a not-found lookup
      // makes it false.
      activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
    } catch(PackageManager.NameNotFoundException e) {
      available = false;
    }
    args.done("available", available);
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(login != null) {
      login.onActivityResult(requestCode, resultCode, data);
    }
  }
}
