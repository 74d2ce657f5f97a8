/*
 * Submits scores and opens leaderboards only while Games reports a connection; otherwise the call
 * is answered with an error and nothing reaches the games service.
 */
package com.evdero.dragrace;

import android.app.Activity;

import com.google.android.gms.games.Games;

// Leaderboards of Google Play Games, for a signed-in player.
public class GooglePlayGameServices {
  private static boolean signedIn(JSCall args) {
    if(!Games.isConnected()) {
      args.done("error", "Not signed in to Google Play Games");
    }
    return Games.isConnected();
  }

  public static void submitScore(JSCall args) {
    if(signedIn(args)) {
      // The score arrives as a double and is truncated toward zero, e.g. 12.9 submits 12.
      Games.submitScore(args.getString("leaderboardId", ""), (long)args.getDouble("score", 0));
      args.done();
    }
  }

  public static void showLeaderboard(JSCall args, Activity activity) {
    if(signedIn(args)) {
      Games.showLeaderboard(activity, args.getString("leaderboardId", ""));
      args.done();
    }
  }
}
