package com.evdero.dragrace;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;

// Sign-in to Google Play Games, connected while the app is started.
public class GooglePlay {
  public static void initialize(JSCall args, Activity activity) {
    args.done("playerId", Games.signIn(activity));
  }

  public static void onStart() {
    Games.connect();
  }

  public static void onStop() {
    Games.disconnect();
  }

  // Sign-in here answers at once: no activity result is for it.
  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
  }
}
