// Stand-in for Google's advertising id: an id made for this device.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class AdvertisingIdClient {
  public static String getAdvertisingId(Context context) {
    String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    return UUID.nameUUIDFromBytes(("ads:" + device + ":" + context.getPackageName()).getBytes()).toString();
  }
}
