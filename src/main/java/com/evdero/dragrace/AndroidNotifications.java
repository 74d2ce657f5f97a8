/*
 * Schedules local notifications as wall-clock alarms that broadcast to Receiver, which builds and
 * posts the notification when its alarm goes off. Each alarm's PendingIntent is keyed by the
 * page's id, so scheduling again with an id replaces that id's alarm and extras. The ids go into a
 * static set so that cancelAllLocalNotifications can rebuild matching PendingIntents, cancel them
 * and then clear any posted notifications.
 */
package com.evdero.dragrace;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashSet;

// Local notifications: an alarm for each, and a receiver that posts it when the alarm goes off.
public class AndroidNotifications {
  private static final String CHANNEL = "local";
  /**
   * Ids scheduled since the last cancel-all, kept in memory; as a set, a repeated id is held once.
   */
  private static final HashSet<Integer> scheduled = new HashSet<Integer>();

  private static PendingIntent alarm(Context context, int id, Intent intent) {
    // The request code is the notification id, and Intent matching ignores extras, so cancel can
    // rebuild the same PendingIntent from a bare Intent; FLAG_UPDATE_CURRENT swaps the extras of
    // an existing one.
    return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static void scheduleLocalNotification(JSCall args, Activity activity) {
    int id = args.getInt("id", 0);
    Intent intent = new Intent(activity, Receiver.class);
    intent.putExtra("id", id);
    intent.putExtra("title", args.getString("title", ""));
    intent.putExtra("message", args.getString("message", ""));
    AlarmManager alarms = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
    // Seconds are widened to long before multiplying; e.g. seconds 90 sets the alarm 90000 ms from
    // now, and a missing value gives 0, an alarm due at once.
    alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + args.getInt("seconds", 0) * 1000L, alarm(activity, id, intent));
    scheduled.add(id);
  }

  public static void cancelAllLocalNotifications(JSCall args, Activity activity) {
    AlarmManager alarms = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
    // A fresh Intent to Receiver is enough to match each scheduled PendingIntent, because only the
    // id and the component count in the match.
    for(int id : scheduled) {
      alarms.cancel(alarm(activity, id, new Intent(activity, Receiver.class)));
    }
    scheduled.clear();
    ((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
  }

  public static class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification.Builder builder;
      // Channels exist only from Android O; creating an existing channel again does not add a
      // second one.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        builder = new Notification.Builder(context, CHANNEL);
      } else {
        builder = new Notification.Builder(context);
      }
      // Tapping the notification opens MainActivity, and auto-cancel removes the notification on
      // that tap.
      PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
      builder.setSmallIcon(R.drawable.notification_icon)
              .setContentTitle(intent.getStringExtra("title"))
              .setContentText(intent.getStringExtra("message"))
              .setContentIntent(open)
              .setAutoCancel(true);
      // Posted under the page's id, so a later notification with the same id replaces this one.
      manager.notify(intent.getIntExtra("id", 0), builder.build());
    }
  }
}
