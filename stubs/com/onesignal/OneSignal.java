// Stand-in for OneSignal push (a service that can't be had here): it registers the device for an app and answers an id made for it.
package com.onesignal;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class OneSignal {
  public static String init(Context context, String appId) {
    String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    return UUID.nameUUIDFromBytes((appId + ":" + device + ":" + context.getPackageName()).getBytes()).toString();
  }
}
