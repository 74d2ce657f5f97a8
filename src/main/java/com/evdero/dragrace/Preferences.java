/*
 * Keeps typed values for the page in one private SharedPreferences file, with each call's key
 * taken from its key argument, or empty when that is missing. Setters write through apply and send
 * no answer, while getters read the same file.
 */
package com.evdero.dragrace;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

// The page's preferences, kept across starts; a get answers {value}, or the default where the key is missing.
public class Preferences {
  private static SharedPreferences preferences(Activity activity) {
    return activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
  }

  private static String key(JSCall args) {
    return args.getString("key", "");
  }

  public static void setBool(JSCall args, Activity activity) {
    // apply updates memory at once and writes to disk in the background, so a get right after sees
    // the new value.
    preferences(activity).edit().putBoolean(key(args), args.getBool("value", false)).apply();
  }

  public static void setInt(JSCall args, Activity activity) {
    preferences(activity).edit().putInt(key(args), args.getInt("value", 0)).apply();
  }

  public static void setFloat(JSCall args, Activity activity) {
    // Stored single-precision, so a value such as 0.1 reads back as the nearest float.
    preferences(activity).edit().putFloat(key(args), (float)args.getDouble("value", 0)).apply();
  }

  public static void setString(JSCall args, Activity activity) {
    preferences(activity).edit().putString(key(args), args.getString("value", "")).apply();
  }

  public static void getBool(JSCall args, Activity activity) {
    // SharedPreferences throws ClassCastException when a key was stored with another type, so each
    // key must be read with the type it was set with.
    args.done("value", preferences(activity).getBoolean(key(args), args.getBool("default", false)));
  }

  public static void getInt(JSCall args, Activity activity) {
    args.done("value", preferences(activity).getInt(key(args), args.getInt("default", 0)));
  }

  public static void getFloat(JSCall args, Activity activity) {
    args.done("value", preferences(activity).getFloat(key(args), (float)args.getDouble("default", 0)));
  }

  public static void getString(JSCall args, Activity activity) {
    args.done("value", preferences(activity).getString(key(args), args.getString("default", "")));
  }

  public static void remove(JSCall args, Activity activity) {
    // Removing a missing key changes nothing; later gets answer their default.
    preferences(activity).edit().remove(key(args)).apply();
  }
}
