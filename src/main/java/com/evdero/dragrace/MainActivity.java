/*
 * Hosts an HTML5 game in a full-screen browser view and connects it to native Android services. On
 * first launch it picks either a Crosswalk view or the platform WebView and stores that choice in
 * the activity's preferences. It starts a local NanoHTTPD server that serves the game files from
 * the app assets, then loads index.html from localhost with query parameters for locale, browser
 * type, store and Chrome OS. The page sends "json1:"-prefixed JSON through the "androidwrapper"
 * bridge; gotMessage parses it, processJavascriptMessage routes it to a helper by method name, and
 * replies go back through Host.callResult. A splash image stays on top until the page calls
 * showgame and the browser view has been laid out at a new size.
 */
package com.evdero.dragrace;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkInitializer;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * Owns the shared browser and server fields, and forwards its lifecycle callbacks to the browser
 * wrapper, the ad SDK and the service helpers.
 */
public class MainActivity extends Activity {
  public static final String TAG = "Wrapper";

  /**
   * Returns true only for a wildcard name of the form "*.x" whose domain contains the URL's host;
   * a null URL, null name, a name without "*." or an unparsable host gives false.
   */
  private static boolean urlInCertDomain(String url, String certName) {
    if (url == null || certName == null || !certName.startsWith("*.")) {
      return false;
    }
    String host = Uri.parse(url).getHost();
    if (host == null) {
      return false;
    }
    host = host.toLowerCase(Locale.ROOT);
    String domain = certName.substring(1).toLowerCase(Locale.ROOT);
    // With certName "*.studio.example", domain becomes ".studio.example", so "a.studio.example"
    // matches through endsWith and the bare "studio.example" matches through the equality check.
    return host.endsWith(domain) || host.equals(domain.substring(1));
  }

  /**
   * Matches device names such as "foo_cheets" or "cheets_bar"; the long-press browser switch is
   * disabled when this matches.
   */
  private static final String ARC_DEVICE_PATTERN = ".+_cheets|cheets_.+";
  public static boolean isChromeOSDevice() {
    return Build.DEVICE != null && Build.DEVICE.matches(ARC_DEVICE_PATTERN);
  }

  /**
   * Reads the FLAG_DEBUGGABLE bit of the installed app, which gates remote debugging in both
   * browser types.
   */
  private boolean isDebuggable() {
    return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /**
   * Starting port for the local server; onCreate raises it until a free port is found, and
   * browserReady builds the page URL from the final value.
   */
  private int portNumber = 19842;

  /**
   * Probes by binding a ServerSocket and closing it at once; a bind failure such as "address in
   * use" reports the port as busy.
   */
  private boolean isLocalPortFree(int port) {
    try {
      (new ServerSocket(port)).close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Reference size of the browser view, captured in browserReady and compared by the resize timer;
   * -1 means not yet captured.
   */
  private int initialWebWidth = -1;
  private int initialWebHeight = -1;
  /**
   * Both flags must be true before showBrowser reveals the page. They are volatile because the JS
   * bridge and the timer set them from different threads.
   */
  private volatile boolean resizeHappened = false;
  private volatile boolean showGameHappened = false;

  /**
   * Polls the browser size from the main thread; showBrowser and onPause set these to null to stop
   * polling.
   */
  private Handler timerHandler = null;
  private Runnable timerRunnable = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    View v = findViewById(R.id.imageView);

    // Long-pressing the splash image offers to switch between Crosswalk and the native WebView;
    // this is not offered on Chrome OS.
    if(!isChromeOSDevice()) {
      final MainActivity activity = this;
      v.setOnLongClickListener(new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
          // 1. Instantiate an AlertDialog.Builder with its constructor
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);

          // 2. Chain together various setter methods to set the dialog characteristics
          builder.setMessage(R.string.switch_browser_dialog_message)
                  .setTitle(R.string.switch_browser_dialog_title);

          // Add the buttons
          builder.setPositiveButton(R.string.switch_browser, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              activity.switchBrowser();
            }
          });
          builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // User cancelled the dialog
            }
          });

          // 3. Get the AlertDialog from create()
          AlertDialog dialog = builder.create();

          dialog.show();

          // Returning false leaves the long press unconsumed.
          return false;
        }
      });
    }

    // Keeps the system bars visible and hides the action bar; fitsSystemWindows on the frame keeps
    // the page out from under the bars.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
    View frame = findViewById(R.id.frame);
    frame.setFitsSystemWindows(true);

    // Initialised before the server and page start, so facebook.* calls from the page find it
    // ready.
    Facebook.init(getApplicationContext());

    // Scans upward from 19842 until a bind succeeds; if 19842 and 19843 are busy, the server uses
    // 19844.
    while(!isLocalPortFree(portNumber)) {
      ++portNumber;
    }
    // Start failures are only printed; the page load still goes ahead.
    server = new WebServer(getApplicationContext(), portNumber);
    try {
      server.start();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // getPreferences(MODE_PRIVATE) is per-activity storage, so the browser choice lives only in
    // this activity's file.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);

    String browserType = preferences.getString("browserType", "");
    // An empty value means first launch. The choice is made once and then kept until switchBrowser
    // changes it.
    if("".equals(browserType)) {
      boolean isX86 = System.getProperty("os.arch").contains("x86");

      // Crosswalk is picked only for API 16 through 20 on a non-x86 arch; for example, API 19 on
      // ARM gets Crosswalk, and API 21 or any x86 device gets Native.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH && !isX86) {
        browserType = "Crosswalk";
      } else {
        browserType = "Native";
      }

      // commit() writes synchronously so the choice is stored before the browser is built.
      preferences.edit().putString("browserType", browserType).commit();
    }

    timerHandler = new Handler();
    // Runs on the main thread and reschedules itself every 100 ms until the view size differs from
    // the captured reference size.
    timerRunnable = new Runnable() {
      @Override
      public void run() {
        // browser is set by browserReady, which posts this runnable, so the first run always sees
        // a browser.
        final int wid = browser.getView().getWidth();
        final int hei = browser.getView().getHeight();
        Log.i(TAG, "Checking or browser resize...");
        if(initialWebWidth == wid && initialWebHeight == hei) {
          Log.i(TAG, "Browser not resized!");
          // Unchanged size: check again in 100 ms.
          timerHandler.postDelayed(this, 100);
        } else {
          Log.i(TAG, "Browser resized! -> (" + wid + ", " + hei + ")");
          resizeHappened = true;
          MainActivity.this.showBrowser();
        }
      }
    };

    // XWalkLoader initialises Crosswalk asynchronously and calls browserReady itself when done;
    // Native goes straight to browserReady.
    if("Crosswalk".equals(browserType)) {
      new XWalkLoader(this);
    } else {
      browserReady(false);
    }
  }

  /**
   * Builds the chosen browser wrapper, removes the other view from the frame, starts resize
   * polling and loads the game page; XWalkLoader passes false after a failed or cancelled init, so
   * the native view is used then.
   */
  public void browserReady(boolean isCrosswalk) {
    FrameLayout layout = findViewById(R.id.frame);

    View unusedBrowserView;
    if(isCrosswalk) {
      unusedBrowserView = findViewById(R.id.fullscreen_content_web);
      browser = new XWalkBrowser(this);
      Log.i(TAG, "Using Xwalk browser (API: " + Build.VERSION.SDK_INT + ")");
    } else {
      unusedBrowserView = findViewById(R.id.fullscreen_content_xwalk);
      browser = new WebViewBrowser(this);
      Log.i(TAG, "Using native browser (API: " + Build.VERSION.SDK_INT + ")");
    }

    // Both views exist in the layout; the one not chosen is removed so only one browser is on
    // screen.
    layout.removeView(unusedBrowserView);

    // Capping at 201 makes a view that is already large count as resized: a 1080x1920 view gives a
    // reference of 201x201, so the first timer check sees a change. A 0x0 view gives 0x0 and waits
    // for layout.
    initialWebWidth = Math.min(browser.getView().getWidth(), 201);
    initialWebHeight = Math.min(browser.getView().getHeight(), 201);
    Log.i(TAG, "Initial browser size: (" + initialWebWidth + ", " + initialWebHeight + ")");

    // Delay 0 runs the first check as soon as the main thread is free.
    if(timerHandler != null && timerRunnable != null) {
      timerHandler.postDelayed(timerRunnable, 0);
    }

    String locale = getString(R.string.jsLocale);
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    String browserType = preferences.getString("browserType", "");
    String url = "http://localhost:" + portNumber + "/index.html?locale=" + locale + "&browserType=" + browserType + "&androidStore=google" +
            "&isChromeOSDevice=" + isChromeOSDevice();
    browser.loadUrl(url);
    Log.i(TAG, "URL: " + url);
    Log.i(TAG, "Architecture: " + System.getProperty("os.arch"));
    Log.i(TAG, "Browser: " + browser.getClass().getCanonicalName());
    Log.i(TAG, "SHA1: " + getCertificateSHA1Fingerprint());
  }

  // -- Messaging to/from javascript
  public void processJavascriptMessage(JSCall args) {
    // Page log lines go straight to logcat and skip the dispatch log below.
    if(args.method.compareTo("log")==0) {
      Log.i(TAG, "   -> " + args.getString("message", ""));
      return;
    }

    Log.i(TAG, " => Javascript:" + args.method + " => " + args);

    // Matching on method is exact and case-sensitive. Each helper gets the JSCall and replies to
    // the page through it.
    switch(args.method) {
      case "showgame":
        showGame();
        break;
      case "sound.preload":
        Sound.preload(args, this);
        break;
      case "sound.play":
        Sound.play(args, this);
        break;
      case "sound.setvolume":
        Sound.setVolume(args);
        break;
      case "sound.stop":
        Sound.stop(args);
        break;
      case "sound.pause":
        Sound.pause(args);
        break;
      case "sound.muteall":
        Sound.muteAll();
        break;
      case "sound.pauseall":
        Sound.pauseAll(args);
        break;
      case "sound.unmuteall":
        Sound.unmuteAll();
        break;
      case "facebook.getauthtoken":
        Facebook.getAuthToken(args);
        break;
      case "facebook.login":
        Facebook.login(args, this);
        break;
      case "facebook.logout":
        Facebook.logout();
        break;
      case "facebook.sharelink":
        Facebook.shareLink(args, this);
        break;
      case "facebook.interstitialinit":
        Facebook.interstitialInit(args, this);
        break;
      case "facebook.interstitialshow":
        Facebook.interstitialShow(args);
        break;
      case "facebook.interstitialrelease":
        Facebook.interstitialRelease(args);
        break;
      case "facebook.facebookAppAvailable":
        Facebook.facebookAppAvailable(args,this);
        break;
      case "googleplay.initialize":
        GooglePlay.initialize(args, this);
        break;
      case "googleplaygames.submitscore":
        GooglePlayGameServices.submitScore(args);
        break;
      case "googleplaygames.showleaderboard":
        GooglePlayGameServices.showLeaderboard(args, this);
        break;
      case "googleads.configure":
        GoogleAds.configure(args, this);
        break;
      case "googleads.getidfa":
        GoogleAds.getIDFA(args, this);
        break;
      case "googleads.interstitialinit":
        GoogleAds.interstitialInit(args, this);
        break;
      case "googleads.interstitialshow":
        GoogleAds.interstitialShow(args);
        break;
      case "googleads.interstitialrelease":
        GoogleAds.interstitialRelease(args);
        break;
      case "googleads.rewardvideoinit":
        GoogleAds.rewardVideoInit(args, this);
        break;
      case "googleads.rewardvideoshow":
        GoogleAds.rewardVideoShow(args, this);
        break;
      case "android.openurl":
        Android.openURL(args, this);
        break;
      case "android.switchbrowser":
        switchBrowser();
        break;
      case "android.getcountry":
        Android.getCountry(args, this);
        break;
      case "android.sharelink":
        Android.shareLink(args, this);
        break;
      case "android.listenforevent":
        Android.listenForEvent(args);
        break;
      case "android.dobackpress":
        doBackPress(args);
        break;
      case "onesignal.initialize":
        FRVROneSignal.init(args, this);
        break;
      case "preferences.setbool":
        Preferences.setBool(args, this);
        break;
      case "preferences.setint":
        Preferences.setInt(args, this);
        break;
      case "preferences.setfloat":
        Preferences.setFloat(args, this);
        break;
      case "preferences.setstring":
        Preferences.setString(args, this);
        break;
      case "preferences.getbool":
        Preferences.getBool(args, this);
        break;
      case "preferences.getint":
        Preferences.getInt(args, this);
        break;
      case "preferences.getfloat":
        Preferences.getFloat(args, this);
        break;
      case "preferences.getstring":
        Preferences.getString(args, this);
        break;
      case "preferences.remove":
        Preferences.remove(args, this);
        break;
      case "googleinappbilling.initialize":
        GoogleIAB.initialize(args, this);
        break;
      case "googleinappbilling.requestproductdata":
        GoogleIAB.requestProductData(args);
        break;
      case "googleinappbilling.getpurchases":
        GoogleIAB.getPurchases(args);
        break;
      case "googleinappbilling.buyproduct":
        GoogleIAB.buyProduct(args);
        break;
      case "googleinappbilling.hasproduct":
        GoogleIAB.hasProduct(args);
        break;
      case "googleinappbilling.consumeproduct":
        GoogleIAB.consumeProduct(args);
        break;
      case "androidnotifications.schedulelocalnotification":
        AndroidNotifications.scheduleLocalNotification(args, this);
        break;
      case "androidnotifications.cancelalllocalnotifications":
        AndroidNotifications.cancelAllLocalNotifications(args, this);
        break;
      // Unknown methods get no reply, so any page-side callback waiting on them is never called.
      default:
        Log.w(TAG, "Unknown JS message method: " + args.method);
    }
  }

  /**
   * Toggles the stored browser type and ends the process, so the other browser is used on the next
   * launch; an empty stored value toggles to Crosswalk.
   */
  private void switchBrowser() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    String browserType = preferences.getString("browserType", "");
    browserType = "Native".equals(browserType)?"Crosswalk":"Native";
    preferences.edit().putString("browserType", browserType).commit();
    // The commit() above is synchronous, so the new value is on disk before the exit.
    System.exit(0);
  }

  /**
   * Called when the page sends "showgame"; the page is shown only if the resize timer has also
   * fired.
   */
  private void showGame() {
    showGameHappened = true;
    showBrowser();
  }

  /**
   * Called from the resize timer and from showGame, whichever comes second makes both flags true.
   * That call clears the timer and swaps the splash for the browser.
   */
  private void showBrowser() {
    if(showGameHappened && resizeHappened) {
      // Clearing these keeps onResume from restarting polling after the page is shown.
      timerHandler = null;
      timerRunnable = null;

      // View changes must happen on the main thread, and the showGame path arrives on the JS
      // bridge thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          browser.getView().setVisibility(View.VISIBLE);
          FrameLayout l = findViewById(R.id.frame);
          View v = findViewById(R.id.imageView);
          if(l != null && v != null) {
            l.removeView(findViewById(R.id.imageView));
          }
        }
      });
    } else {
      Log.w(TAG, "Show browser not happening - showGame: " + showGameHappened + ", resizeHappened: " + resizeHappened);
    }
  }

  /**
   * Entry point for "androidwrapper.postMessage". Text before the first colon selects the format;
   * "json1" is the only one handled, and a message with no colon is ignored.
   */
  public void gotMessage(final String message) {
    int wrapPoint = message.indexOf(":");
    if(wrapPoint != -1) {
      String messageType = message.substring(0, wrapPoint);
      String data = message.substring(wrapPoint + 1);
      switch(messageType) {
        case "json1":
          final HashMap<String, Object> args = new HashMap<String, Object>();
          JSONObject json = null;
          try {
            // Malformed JSON is logged and leaves args empty, which then fails the _method check
            // below.
            json = new JSONObject(data);
          } catch(Exception e) {
            Log.e(TAG, "Could not deserialize json:"+e.toString());
          }
          if(json!=null) {
            for (Iterator<?> iter = json.keys(); iter.hasNext(); ) {
              String key = (String)iter.next();
              try {
                Object value = json.get(key);
                args.put(key, value);
              } catch(JSONException e) {
                Log.e(TAG, "Could not deserialize json:"+e.toString());
              }
            }
          }
          // The page must send a string "_method"; all other keys, including "_callback", reach
          // the handler as arguments.
          Object method = args.get("_method");
          if(method != null && method instanceof String) {
            processJavascriptMessage(new JSCall((String) method, args, new JSCall.Callback() {
              @Override
              public void Callback(HashMap<String, Object> result) {
                // The callback id comes from the original call
                final Object callbackId = args.get("_callback");
                // Results are sent back only when the call carried a string "_callback" id, which
                // is echoed so the page can match the reply to its request.
                if(callbackId != null && callbackId instanceof String) {
                  JSONObject json = new JSONObject();
                  try {
                    json.put("_callback", callbackId);
                  } catch (JSONException e) {
                    Log.e(TAG, "Could not add _callback:" + callbackId + " to json result");
                  }
                  for (Map.Entry<String, Object> entry : result.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    try {
                      json.put(key, value);
                    } catch (JSONException e) {
                      Log.e(TAG, "Could not add " + key + ":" + value + " to json result");
                    }
                  }

                  final StringBuilder js = new StringBuilder(100);
                  // Escapes backslashes first and then single quotes, so the JSON fits inside a
                  // single-quoted JS string; {"v":"it's"} becomes
                  // Host.callResult('json1:{"v":"it\'s"}'). In the other order, the backslash
                  // added for each quote would be doubled again.
                  js.append("Host.callResult('json1:").append(json.toString().replace("\\", "\\\\").replace("'", "\\'")).append("')");
                  // Handlers may reply from any thread, but the browser must evaluate script on
                  // the main thread.
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      MainActivity.this.browser.executeJavascript(js.toString());
                    }
                  });
                }
              }
            }));
          } else {
            Log.e(TAG, "No method specified in call");
          }
          break;
        default:
          Log.e(TAG, "Unknown message type received from javascript: " + messageType);
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
  }

  /**
   * Stops resize polling, mutes audio, pauses the browser and rewarded-video ads, then tells the
   * page through an "onPause" event.
   */
  @Override
  public void onPause() {
    super.onPause();

    // Setting the handler to null is what lets onResume know polling was stopped and should
    // restart.
    if(timerHandler != null) {
      timerHandler.removeCallbacks(timerRunnable);
      timerHandler = null;
    }

    Sound.muteAudio();
    if(browser != null) {
      browser.onPause();
    }
    // The rewarded-video instance is tied to this activity, so it follows the same pause, resume
    // and destroy calls.
    RewardedVideoAd reward = MobileAds.getRewardedVideoAdInstance(this);
    reward.pause(this);
    Android.fireEvent("onPause", null);
  }

  /**
   * super is not called, so Back does not finish the activity; the page gets the event and may
   * answer with android.dobackpress.
   */
  @Override
  public void onBackPressed() {
    Android.fireEvent("onBackPressed", null);
  }

  /**
   * finish() is posted to the main thread because the dialog button and the JS bridge can call
   * from other threads.
   */
  private void closeApp() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        finish();
      }
    });
  }

  /**
   * Handles the page's reply to a Back press: "ShowModal" asks the player to confirm leaving, and
   * any other type closes the app.
   */
  private void doBackPress(final JSCall args) {
    String type = args.getString("type", "");
    switch(type)
    {
      // Texts come from the page and default to empty strings. Confirm closes the app; the cancel
      // button and dismissal each report PlayerCancel.
      case "ShowModal":
        String titleTxt = args.getString("titleTxt", "");
        String msgTxt = args.getString("msgTxt", "");
        String confirmTxt = args.getString("confirmTxt", "");
        String cancelTxt = args.getString("cancelTxt", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleTxt).setMessage(msgTxt);
        builder.setPositiveButton(confirmTxt, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Request for Close Game
            closeApp();
          }
        });
        builder.setNegativeButton(cancelTxt, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // User cancelled the dialog
            args.done("playerAction", "PlayerCancel");
          }
        });
        // Covers dismissal by Back or a tap outside, so the page gets a reply in that case too.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            args.done("playerAction", "PlayerCancel");
          }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
        break;
      // An empty "default" label before "Exit" falls through, so an unknown or missing type also
      // closes the app.
      default:
      case "Exit":
        closeApp();
        break;
    }
  }

  /**
   * Mirrors onPause: restarts resize polling if the page has not yet been shown, unmutes audio,
   * resumes the browser and ads, and sends "onResume" to the page.
   */
  @Override
  public void onResume() {
    super.onResume();
    // A null handler with a non-null runnable means onPause stopped polling before any resize.
    // Polling is only posted once browserReady has set the browser.
    if(!resizeHappened && timerRunnable != null && timerHandler == null) {
      timerHandler = new Handler();
      if(browser != null) {
        timerHandler.postDelayed(timerRunnable, 0);
      }
    }

    Sound.unmuteAudio();
    if(browser != null) {
      browser.onResume();
    }
    RewardedVideoAd reward = MobileAds.getRewardedVideoAdInstance(this);
    reward.resume(this);
    Android.fireEvent("onResume", null);
  }

  @Override
  public void onStart() {
    super.onStart();
    GooglePlay.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    GooglePlay.onStop();
  }

  /**
   * Stops the local server and releases sound, billing, browser and ad resources.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    server.stop();
    Sound.release();
    GoogleIAB.onDestroy();
    if(browser != null) {
      browser.onDestroy();
    }
    RewardedVideoAd reward = MobileAds.getRewardedVideoAdInstance(this);
    reward.destroy(this);
  }

  /**
   * Each helper gets every result and checks the request codes it issued.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Facebook.onActivityResult(requestCode, resultCode, data);
    GooglePlay.onActivityResult(requestCode, resultCode, data);
    GoogleIAB.onActivityResult(requestCode, resultCode, data);
    if(browser != null) {
      browser.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Only the browser wrapper gets the new intent.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if(browser != null) {
      browser.onNewIntent(intent);
    }
  }

  /**
   * The local NanoHTTPD instance, created in onCreate and stopped in onDestroy. It serves each
   * requested path from the app's asset folder.
   */
  private WebServer server;
  // ---------- Simple local server to provide index.html ----------

  private class WebServer extends NanoHTTPD {
    /**
     * Maps an extension, including its dot, to a Content-Type; serve falls back to "text/text" for
     * anything not listed.
     */
    private HashMap<String, String> mimeTypes = new HashMap<String, String>();
    public Context context = null;

    public WebServer(Context context, int port) {
      super(port);
      this.context = context;
      mimeTypes.put(".html", "text/html");
      mimeTypes.put(".htm", "text/html");
      mimeTypes.put(".svg", "image/svg+xml");
      mimeTypes.put(".js", "text/javascript");
      mimeTypes.put(".png", "image/png");
      mimeTypes.put(".gif", "image/gif");
      mimeTypes.put(".jpg", "image/jpg");
      mimeTypes.put(".jpeg", "image/jpeg");
      mimeTypes.put(".mp3", "audio/mpeg3");
    }

    /**
     * Maps the request path to an asset path and returns the whole file in a fixed-length
     * response.
     */
    @Override
    public Response serve(IHTTPSession session) {
      String uri = session.getUri();
      // A directory request gets its index page, so "/" serves "index.html".
      if(uri.endsWith("/")) {
        uri += "index.html";
      }

      // Drops the leading slash because asset paths are relative: "/img/car.png" becomes
      // "img/car.png", extension ".png", type image/png.
      String realUri = uri.substring(1);
      String extension = "";
      int dotIndex = realUri.lastIndexOf(".");
      if(dotIndex != -1) {
        extension = realUri.substring(dotIndex);
      }

      // The extension is taken from the last dot anywhere in the path, so "a.b/file" gives
      // ".b/file" and the fallback type.
      String mimeType = mimeTypes.get(extension);
      if(mimeType == null) {
        mimeType = "text/text";
      }
      Log.d("MainActivity", "Request " + realUri + " (extension: " + extension + "), mimetype:" + mimeType);

      byte[] bytes = new byte[0];
      try {
        // Open file from the app assets
        InputStream inputStream = context.getAssets().open(realUri);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads in 16 KB chunks into memory, since the response needs the total length up front.
        byte[] buffer = new byte[16 * 1024];
        int read;
        while((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
          output.write(buffer, 0, read);
        }
        inputStream.close();
        output.flush();
        bytes = output.toByteArray();
      } catch(FileNotFoundException e) {
        // A missing asset gives a 404 with an empty body; other read errors fall through to a 200
        // with whatever bytes were set, which is empty.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, mimeType, new ByteArrayInputStream(bytes), bytes.length);
      } catch(IOException e) {
        e.printStackTrace();
      }
      return newFixedLengthResponse(Response.Status.OK, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }
  }

  // ---------- Xwalk / Native browser switch ----------

  private BaseBrowser browser;

  /**
   * Common face of the Crosswalk and WebView wrappers, so the activity handles both types through
   * one field.
   */
  private abstract class BaseBrowser {
    public abstract void loadUrl(String url);

    public abstract void executeJavascript(String javaScript);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroy();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onNewIntent(Intent intent);

    public abstract View getView();
  }

  /**
   * Lets an SSL error proceed only when the issuer URI, the wildcard subject name, an ID-mismatch
   * error and the urlInCertDomain check all match; any other error cancels the load and logs the
   * certificate fields.
   */
  private class FRVRWebViewClient extends WebViewClient {
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error ) {
      if(error.getCertificate().getIssuedBy().getUName().equals("http://certs.godaddy.com/repository/")
              && error.getCertificate().getIssuedTo().getCName().equals("*.studio.example")
              && error.getPrimaryError() == SslError.SSL_IDMISMATCH
              && urlInCertDomain(error.getUrl(), error.getCertificate().getIssuedTo().getCName())) {
        Log.i(TAG, "Acceptable SSL Error Intercepted:: " + error.toString());
        Log.i(TAG, "SSL URL: " + error.getUrl());
        handler.proceed();
      } else {
        Log.i(TAG, "Unacceptable SSL Error Intercepted:: " + error.toString());
        handler.cancel();
        Log.i(TAG, "SSL ISSUED BY CNAME: " + error.getCertificate().getIssuedBy().getCName());
        Log.i(TAG, "SSL ISSUED BY DNAME: " + error.getCertificate().getIssuedBy().getDName());
        Log.i(TAG, "SSL ISSUED BY ONAME: " + error.getCertificate().getIssuedBy().getOName());
        Log.i(TAG, "SSL ISSUED BY UNAME: " + error.getCertificate().getIssuedBy().getUName());
        Log.i(TAG, "SSL ISSUED TO CNAME: " + error.getCertificate().getIssuedTo().getCName());
        Log.i(TAG, "SSL ISSUED TO DNAME: " + error.getCertificate().getIssuedTo().getDName());
        Log.i(TAG, "SSL ISSUED TO ONAME: " + error.getCertificate().getIssuedTo().getOName());
        Log.i(TAG, "SSL ISSUED TO UNAME: " + error.getCertificate().getIssuedTo().getUName());
        Log.i(TAG, "SSL Primary Error: " + error.getPrimaryError());
        Log.i(TAG, "SSL URL: " + error.getUrl());
        Log.i(TAG, "SSL CERT: " + error.getCertificate().toString());
      }
    }
  }

  // Xwalk browser
  private class XWalkBrowser extends BaseBrowser {
    /**
     * Wraps the XWalkView from the layout, with the same SSL rule, bridge name and console logging
     * as the WebView wrapper.
     */
    private MainActivity owner;
    private XWalkView browser;

    public XWalkBrowser(MainActivity owner) {
      this.owner = owner;
      browser = owner.findViewById(R.id.fullscreen_content_xwalk);
      browser.setResourceClient(new XWalkResourceClient(browser) {
        @Override
        public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
          if (error.getCertificate().getIssuedBy().getUName().equals("http://certs.godaddy.com/repository/")
                  && error.getCertificate().getIssuedTo().getCName().equals("*.studio.example")
                  && error.getPrimaryError() == SslError.SSL_IDMISMATCH
                  && urlInCertDomain(error.getUrl(), error.getCertificate().getIssuedTo().getCName())) {
            Log.i(TAG, "Acceptable SSL Error Intercepted:: " + error.toString());
            Log.i(TAG, "SSL URL: " + error.getUrl());
            callback.onReceiveValue(true);
            } else {
            Log.i(TAG, "Unacceptable SSL Error Intercepted:: " + error.toString());
            callback.onReceiveValue(false);
            Log.i(TAG, "SSL ISSUED BY CNAME: " + error.getCertificate().getIssuedBy().getCName());
            Log.i(TAG, "SSL ISSUED BY DNAME: " + error.getCertificate().getIssuedBy().getDName());
            Log.i(TAG, "SSL ISSUED BY ONAME: " + error.getCertificate().getIssuedBy().getOName());
            Log.i(TAG, "SSL ISSUED BY UNAME: " + error.getCertificate().getIssuedBy().getUName());
            Log.i(TAG, "SSL ISSUED TO CNAME: " + error.getCertificate().getIssuedTo().getCName());
            Log.i(TAG, "SSL ISSUED TO DNAME: " + error.getCertificate().getIssuedTo().getDName());
            Log.i(TAG, "SSL ISSUED TO ONAME: " + error.getCertificate().getIssuedTo().getOName());
            Log.i(TAG, "SSL ISSUED TO UNAME: " + error.getCertificate().getIssuedTo().getUName());
            Log.i(TAG, "SSL Primary Error: " + error.getPrimaryError());
            Log.i(TAG, "SSL URL: " + error.getUrl());
            Log.i(TAG, "SSL CERT: " + error.getCertificate().toString());
          }
        }
      });
      // Remote debugging follows the debuggable flag of the installed app.
      XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, isDebuggable());
      // The page reaches gotMessage by calling androidwrapper.postMessage(text).
      browser.addJavascriptInterface(new JavaScriptInterface(owner), "androidwrapper");
      browser.setUIClient(new XWalkUIClient(browser) {
        // xwalk debug console
        @Override
        public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType consoleMessageType) {
          Log.i(TAG, "   -> " + message + " -- From line "
                  + lineNumber + " of "
                  + sourceId);
          return true;
        }
      });

      // Also sets the platform WebView debugging flag on API 19 and later, matching the native
      // path.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        android.webkit.WebView.setWebContentsDebuggingEnabled(isDebuggable());
      }
    }

    @Override
    public void loadUrl(String url) {
      // The null second argument means the page content comes from the URL itself.
      browser.loadUrl(url, null);
    }

    @Override
    public void executeJavascript(String javaScript) {
      browser.evaluateJavascript(javaScript, null);
    }

    @Override public View getView() {
      return browser;
    }

    /**
     * pauseTimers is process-wide, so it affects every XWalkView, not just this one.
     */
    @Override
    public void onPause() {
      // XwalkView's pause. Pauses all layout, parsing, and JavaScript timers for all
      // WebViews globally
      browser.pauseTimers();
      browser.onHide();
    }

    @Override
    public void onResume() {
      // XwalkView's resume. Resumes all layout, parsing, and JavaScript timers for all
      // WebViews globally
      browser.resumeTimers();
      browser.onShow();
    }

    @Override
    public void onDestroy() {
      browser.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      browser.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
      browser.onNewIntent(intent);
    }

    /**
     * Bridge object; the XWalk annotation is what exposes postMessage to script.
     */
    private class JavaScriptInterface {
      public final MainActivity owner;

      public JavaScriptInterface(MainActivity _owner) {
        this.owner = _owner;
      }

      @org.xwalk.core.JavascriptInterface
      public void postMessage(String message) {
        owner.gotMessage(message);
      }
    }
  }

  // Native WebView browser
  private class WebViewBrowser extends BaseBrowser {
    /**
     * Wraps the platform WebView from the layout. Its lifecycle hooks do nothing here.
     */
    private WebView browser;

    public WebViewBrowser(MainActivity owner) {
      browser = owner.findViewById(R.id.fullscreen_content_web);
      browser.setWebViewClient(new FRVRWebViewClient());
      browser.addJavascriptInterface(new JavaScriptInterface(owner), "androidwrapper");

      browser.setWebChromeClient(new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
          Log.i(TAG, "   -> " + consoleMessage.message() + " -- From line "
                  + consoleMessage.lineNumber() + " of "
                  + consoleMessage.sourceId());
          return true;
        }
      });

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        android.webkit.WebView.setWebContentsDebuggingEnabled(isDebuggable());
      }

      // JavaScript is needed for the game and the bridge; DOM storage and database storage let the
      // page keep local data.
      WebSettings settings = browser.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setDatabaseEnabled(true);
    }

    /**
     * Posted to the main thread because browserReady may be called from XWalkLoader's callback.
     */
    @Override
    public void loadUrl(final String url) {
      // WebView loadUrl must run on main thread
      MainActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          browser.loadUrl(url);
        }
      });
    }

    @Override
    public void executeJavascript(String javaScript) {
      // gotMessage calls this only from runOnUiThread.
      browser.evaluateJavascript(javaScript, null);
    }

    @Override public View getView() {
      return browser;
    }

    @Override public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    private class JavaScriptInterface {
      public final MainActivity owner;

      public JavaScriptInterface(MainActivity _owner) {
        this.owner = _owner;
      }

      @android.webkit.JavascriptInterface
      public void postMessage(String message) {
        owner.gotMessage(message);
      }
    }
  }

  /**
   * Runs Crosswalk's async init and hands the result to browserReady exactly once.
   */
  private class XWalkLoader implements XWalkInitializer.XWalkInitListener {
    private MainActivity owner;
    private XWalkInitializer initializer;

    public XWalkLoader(MainActivity owner) {
      this.owner = owner;
      // initAsync returns at once; one of the init callbacks below reports the outcome later.
      initializer = new XWalkInitializer(this, owner);
      initializer.initAsync();
    }

    @Override
    public void onXWalkInitStarted() {
      // Nothing to do while initialization starts
    }

    @Override public void onXWalkInitCompleted() {
      done(true, "success");
    }

    /**
     * A cancelled or failed init falls back to the native WebView by passing false.
     */
    @Override public void onXWalkInitCancelled() {
      done(false, "cancelled");
    }

    @Override public void onXWalkInitFailed() {
      done(false, "failed");
    }

    /**
     * Clearing owner before calling browserReady means a second completion callback is ignored.
     */
    private void done(boolean isCrosswalk, String message) {
      if(owner != null) {
        // Notify the owner only once
        MainActivity o = owner;
        owner = null;
        o.browserReady(isCrosswalk);
      }
    }
  }

  // ------------------------

  private String getCertificateSHA1Fingerprint() {
    // Reads the app's signing certificate, hashes its encoded form with SHA-1 and returns it as
    // colon-separated hex; used only for the startup log.
    PackageManager pm = this.getPackageManager();
    String packageName = this.getPackageName();
    int flags = PackageManager.GET_SIGNATURES;
    PackageInfo packageInfo = null;
    try {
      packageInfo = pm.getPackageInfo(packageName, flags);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    Signature[] signatures = packageInfo.signatures;
    // Only the first signature is hashed.
    byte[] cert = signatures[0].toByteArray();
    InputStream input = new ByteArrayInputStream(cert);
    CertificateFactory cf = null;
    try {
      cf = CertificateFactory.getInstance("X509");
    } catch (CertificateException e) {
      e.printStackTrace();
    }
    X509Certificate c = null;
    try {
      c = (X509Certificate) cf.generateCertificate(input);
    } catch (CertificateException e) {
      e.printStackTrace();
    }
    String hexString = null;
    try {
      // The digest is over the X.509 encoding produced by getEncoded(), and any failure leaves the
      // result null.
      MessageDigest md = MessageDigest.getInstance("SHA1");
      byte[] digest = md.digest(c.getEncoded());
      hexString = byte2HexFormatted(digest);
    } catch (NoSuchAlgorithmException e1) {
      e1.printStackTrace();
    }catch (CertificateEncodingException e) {
      e.printStackTrace();
    }
    return hexString;
  }

  /**
   * Formats bytes as two upper-case hex digits each, joined by colons; {0x0A, 0xFF} gives "0A:FF",
   * and an empty array gives "".
   */
  public static String byte2HexFormatted(byte[] arr) {
    StringBuilder str = new StringBuilder(arr.length * 2);
    for (int i = 0; i < arr.length; i++) {
      // toHexString sign-extends negative bytes: -85 gives "ffffffab", trimmed to the last two
      // digits "ab". A one-digit result such as "a" is padded to "0a".
      String h = Integer.toHexString(arr[i]);
      int l = h.length();
      if (l == 1) h = "0" + h;
      if (l > 2) h = h.substring(l - 2, l);
      str.append(h.toUpperCase());
      // A colon goes after every byte except the last.
      if (i < (arr.length - 1)) str.append(':');
    }
    return str.toString();
  }
}
