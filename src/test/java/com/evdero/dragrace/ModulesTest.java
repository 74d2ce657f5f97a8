/*
 * Robolectric tests that drive the app's sound, preferences, Android and local-notification
 * modules through the statically imported helpers of App. Each test starts the activity with
 * start(), then sends page calls as a method name plus an argument string that is either empty or
 * starts with a comma. It checks the JSONObject that call answers, the last JavaScript handed to
 * the page, or the Robolectric shadows of SoundPool, the activity, AlarmManager and
 * NotificationManager. Sound.pool is static state that lives from start until the activity is
 * destroyed.
 */
package com.evdero.dragrace;

import static com.evdero.dragrace.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSoundPool;

// Sound, preferences, Android's side of the page, local notifications.
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
  // The volume at which the page's play call starts the sound
  private static float play(String path) throws Exception {
    // Always asks for volume 0.5 with looping, so any other volume read back shows what the module
    // changed, such as 0 while muted.
    send("sound.play", ",'id':'beep','volume':0.5,'loop':true");
    // The shadow keeps every playback of the path in order, so the last entry is the one this call
    // just started.
    List<ShadowSoundPool.Playback> playbacks = shadowOf(Sound.pool).getPathPlaybacks(path);
    return playbacks.get(playbacks.size() - 1).leftVolume;
  }

  @Test
  public void soundPlaysAnAssetAndKeepsThePagesMuteAcrossAPause() throws Exception {
    ActivityController<MainActivity> app = start();
    // The test expects the page's 'beep.wav' to be played from this file in the cache directory,
    // not from its asset name.
    String path = new File(activity.getCacheDir(), "beep.wav").getPath();
    send("sound.preload", ",'id':'beep','url':'beep.wav'");
    // The shadow pool finishes a load only when told, and the page's callback with id 1 is
    // answered after that.
    shadowOf(Sound.pool).notifyPathLoaded(path, true);
    assertEquals("Host.callResult('json1:{\"_callback\":\"1\"}')", lastJavascript());
    assertEquals(0.5f, play(path), 0);
    // Looping is expected as SoundPool's loop count -1, which repeats forever.
    assertEquals(-1, shadowOf(Sound.pool).getPathPlaybacks(path).get(0).loop);

    send("sound.muteall", "");
    assertEquals(0f, play(path), 0);
    // A pause and resume must not undo the page's own mute.
    app.pause().resume();
    assertEquals(0f, play(path), 0);
    send("sound.unmuteall", "");
    // Pausing silences sound even after unmuteall, and resume brings back volume 0.5 only because
    // the page has unmuted.
    app.pause();
    assertEquals(0f, play(path), 0);
    app.resume();
    assertEquals(0.5f, play(path), 0);

    send("sound.stop", ",'id':'beep'");
    // The second stop finds nothing playing and is only logged.
    send("sound.stop", ",'id':'beep'");
    assertTrue(logged("Sound not playing: beep"));
    assertEquals("Could not load missing.wav", call("sound.preload", ",'id':'x','url':'missing.wav'").getString("error"));
    app.pause().stop().destroy();
    // Destroying the activity releases the pool and clears the static field.
    assertNull(Sound.pool);
  }

  @Test
  public void preferencesAreKeptAcrossStarts() throws Exception {
    start();
    send("preferences.setint", ",'key':'laps','value':3");
    send("preferences.setbool", ",'key':'nitro','value':true");
    send("preferences.setfloat", ",'key':'best','value':9.5");
    send("preferences.setstring", ",'key':'car','value':'red'");
    // A second start builds a new activity, so the values below must come from stored preferences.
    start();
    assertEquals(3, call("preferences.getint", ",'key':'laps'").getInt("value"));
    assertTrue(call("preferences.getbool", ",'key':'nitro'").getBoolean("value"));
    assertEquals(9.5, call("preferences.getfloat", ",'key':'best'").getDouble("value"), 0);
    assertEquals("red", call("preferences.getstring", ",'key':'car'").getString("value"));
    send("preferences.remove", ",'key':'laps'");
    // With the key removed, getint answers the 'default' given in the call, here 7.
    assertEquals(7, call("preferences.getint", ",'key':'laps','default':7").getInt("value"));
  }

  @Test
  public void androidOpensLinksSharesAndTellsTheCountry() throws Exception {
    start();
    send("android.openurl", ",'url':'https://studio.example/'");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://studio.example/", view.getDataString());
    send("android.sharelink", ",'url':'https://studio.example/','text':'Race me'");
    // Sharing starts a chooser, and the send intent is inside it as EXTRA_INTENT. Its text is the
    // page's text, a space, and the url.
    Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Race me https://studio.example/", send.getStringExtra(Intent.EXTRA_TEXT));
    // US is the country of Robolectric's default locale.
    assertEquals("US", call("android.getcountry", "").getString("country"));
  }

  @Test
  public void eventsAnswerEveryListenerEachTimeTheyFire() throws Exception {
    MainActivity first = start().get();
    send("android.listenforevent", ",'event':'onPause'");
    ActivityController<MainActivity> app = start();
    send("android.listenforevent", ",'event':'onPause'");
    app.pause().resume();
    // Clears the first browser's last script, so the check below proves that the second pause
    // reached it again.
    browser(first).evaluateJavascript("", null);
    app.pause();
    assertTrue(shadowOf(browser(first)).getLastEvaluatedJavascript().contains("\"event\":\"onPause\""));
    assertTrue(lastJavascript().contains("\"event\":\"onPause\""));
  }

  @Test
  public void notificationIsPostedWhenItsAlarmGoesOffAndAllAreCancelled() throws Exception {
    start();
    String schedule = "androidnotifications.schedulelocalnotification";
    send(schedule, ",'id':1,'title':'Race','message':'Ready','seconds':60");
    // Same id 1 again: the alarm is replaced, not added, and the later message "Go" is the one
    // posted.
    send(schedule, ",'id':1,'title':'Race','message':'Go','seconds':60");
    ShadowAlarmManager alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
    assertEquals(1, alarms.getScheduledAlarms().size());
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    // Lets the work queued by the fired alarm run before the notification is looked up.
    idle();
    ShadowNotificationManager notifications = shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE));
    assertEquals("Go", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));

    send(schedule, ",'id':2,'title':'Race','message':'Later','seconds':600");
    // The shadows taken earlier are still checked after this new start. Cancelling must reach
    // alarms and notifications made before it.
    start();
    send("androidnotifications.cancelalllocalnotifications", "");
    assertEquals(0, alarms.getScheduledAlarms().size());
    assertEquals(0, notifications.size());
  }
}
