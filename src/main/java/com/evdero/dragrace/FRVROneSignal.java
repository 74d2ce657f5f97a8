package com.evdero.dragrace;

import android.app.Activity;

import com.onesignal.OneSignal;

// Push: registers the device with the app's id and answers the device's id.
public class FRVROneSignal {
  public static void init(JSCall args, Activity activity) {
    args.done("userId", OneSignal.init(activity, args.getString("appId", "")));
  }
}
