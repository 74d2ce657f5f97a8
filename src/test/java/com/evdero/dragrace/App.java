package com.evdero.dragrace;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

// The start (JUnitCore runs it): MainActivity under Robolectric, the phone and its user acting from standard input
// (see README); after each line, the last javascript that the app sent to the page. The tests share its phone's part.
@RunWith(RobolectricTestRunner.class)
public class App {
  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    trapExit();
    ActivityController<MainActivity> app = start();
    layOut();
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for(String line = input.readLine(); line != null; line = input.readLine()) {
      try {
        switch(line.trim()) {
          case "back": app.get().onBackPressed(); break;
          case "pause": app.pause(); break;
          case "resume": app.resume(); break;
          case "longpress": app.get().findViewById(R.id.imageView).performLongClick(); break;
          case "ok": click(AlertDialog.BUTTON_POSITIVE); break;
          case "cancel": click(AlertDialog.BUTTON_NEGATIVE); break;
          case "start": app = start(); layOut(); break;
          default: post(line.trim());
        }
        idle();
        // The phone's SoundPool reports the sound files loaded
        for(File file : Sound.pool == null ? new File[0] : activity.getCacheDir().listFiles()) {
          shadowOf(Sound.pool).notifyPathLoaded(file.getPath(), true);
        }
      } catch(Exception e) {
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        System.out.println(cause instanceof SecurityException ? "The app exited: 'start' starts it again" : cause.toString());
      }
      System.out.println("<- " + lastJavascript());
    }
    System.setSecurityManager(null);
  }

  // The app that the page's calls reach: the one started last
  static MainActivity activity;

  // MainActivity started as a phone would, its package signed with the tests' certificate
  static ActivityController<MainActivity> start() throws Exception {
    PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.evdero.dragrace");
    info.signatures = new Signature[] { new Signature(App.class.getResourceAsStream("/cert.der").readAllBytes()) };
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    activity = app.get();
    return app;
  }

  // Robolectric's WebView never takes its frame: it gets the size a phone's renderer gives it
  static void layOut() {
    View frame = activity.findViewById(R.id.frame);
    browser(activity).setRight(frame.getWidth());
    browser(activity).setBottom(frame.getHeight());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  static WebView browser(MainActivity activity) {
    WebView web = activity.findViewById(R.id.fullscreen_content_web);
    return web != null ? web : (WebView)activity.findViewById(R.id.fullscreen_content_xwalk);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // A button of the dialog shown last
  static void click(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    idle();
  }

  // What the page posts to androidwrapper.postMessage
  static void post(String message) throws Exception {
    Object bridge = shadowOf(browser(activity)).getJavascriptInterface("androidwrapper");
    Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
    postMessage.setAccessible(true);
    postMessage.invoke(bridge, message);
  }

  // The page's call {_method, _callback: '1', args…}
  static void send(String method, String args) throws Exception {
    post("json1:{'_method':'" + method + "','_callback':'1'" + args + "}");
  }

  // The page's call, and the answer that the page got last
  static JSONObject call(String method, String args) throws Exception {
    send(method, args);
    String javascript = lastJavascript();
    return new JSONObject(javascript.substring(javascript.indexOf("json1:") + 6, javascript.length() - 2));
  }

  static String lastJavascript() {
    ShadowWebView web = shadowOf(browser(activity));
    return web.getLastEvaluatedJavascript() != null ? web.getLastEvaluatedJavascript() : web.getLastLoadedUrl();
  }

  static boolean logged(String text) {
    return ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(log -> log.msg.contains(text));
  }

  // The app exits with System.exit: here that throws, and the phone's side goes on
  static void trapExit() {
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) {
      }

      @Override
      public void checkExit(int status) {
        throw new SecurityException("The app exited");
      }
    });
  }
}
