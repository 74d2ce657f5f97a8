package com.evdero.dragrace;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

// The phone's side of the page: links, country, share sheet, and Android's events (onPause, onResume, onBackPressed).
public class Android {
  private static final HashMap<String, ArrayList<JSCall>> listeners = new HashMap<String, ArrayList<JSCall>>();

  public static void openURL(JSCall args, Activity activity) {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("url", ""))));
  }

  public static void getCountry(JSCall args, Activity activity) {
    args.done("country", activity.getResources().getConfiguration().locale.getCountry());
  }

  public static void shareLink(JSCall args, Activity activity) {
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    send.putExtra(Intent.EXTRA_TEXT, (args.getString("text", "") + " " + args.getString("url", "")).trim());
    activity.startActivity(Intent.createChooser(send, null));
  }

  // The call is kept and answered with {event, data} each time the event fires
  public static synchronized void listenForEvent(JSCall args) {
    String event = args.getString("event", "");
    if(!listeners.containsKey(event)) {
      listeners.put(event, new ArrayList<JSCall>());
    }
    listeners.get(event).add(args);
  }

  public static synchronized void fireEvent(String event, Object data) {
    ArrayList<JSCall> calls = listeners.get(event);
    if(calls != null) {
      for(JSCall call : calls) {
        call.done("event", event, "data", data);
      }
    }
  }
}
