// Stand-in for Google Play Games services (a sign-in service that can't be had here): it signs in one local player
// on request and keeps the scores submitted to each leaderboard, which it shows in a dialog.
package com.google.android.gms.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Games {
  private static String player = null;
  private static boolean connected = false;
  private static final HashMap<String, ArrayList<Long>> leaderboards = new HashMap<String, ArrayList<Long>>();

  public static String signIn(Context context) {
    player = "player-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    connected = true;
    return player;
  }

  public static void connect() {
    connected = player != null;
  }

  public static void disconnect() {
    connected = false;
  }

  public static boolean isConnected() {
    return connected;
  }

  public static synchronized void submitScore(String leaderboardId, long score) {
    if(!leaderboards.containsKey(leaderboardId)) {
      leaderboards.put(leaderboardId, new ArrayList<Long>());
    }
    leaderboards.get(leaderboardId).add(score);
  }

  public static synchronized void showLeaderboard(final Activity activity, String leaderboardId) {
    final ArrayList<Long> scores = new ArrayList<Long>();
    if(leaderboards.containsKey(leaderboardId)) {
      scores.addAll(leaderboards.get(leaderboardId));
    }
    Collections.sort(scores, Collections.reverseOrder());
    final String title = leaderboardId;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(scores.toString()).show();
      }
    });
  }
}
