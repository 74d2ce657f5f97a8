/*
 * Robolectric tests of MainActivity driven through App's helpers: start, send and post reach the
 * page bridge, and lastJavascript reads what the activity sent last. Each test starts a fresh
 * activity and checks one area: the page URL and browser preference, the local web server's
 * content types, bridge dispatch and its logging, the splash image giving way to the browser,
 * switching browsers with an exit, back and lifecycle events with the back dialog, and the SSL
 * policy in both browsers. Tests that make the app exit install App's exit trap and remove it
 * afterwards.
 */
package com.evdero.dragrace;

import static com.evdero.dragrace.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkView;

// The start, the web server, the bridge, showing the game, the browser switch, back and lifecycle, SSL.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  // The phone's switch for debugging web pages from a computer
  @Implements(WebView.class)
  public static class DebuggableWebView extends ShadowWebView {
    /**
     * Holds the last value the activity passed, so the test can see that debugging is left off.
     */
    static boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
      debugging = enabled;
    }
  }

  @Test
  @Config(shadows = DebuggableWebView.class)
  public void startLoadsThePageFromTheLocalServerInTheNativeBrowser() throws Exception {
    start();
    assertFalse(DebuggableWebView.debugging);
    String url = shadowOf(browser(activity)).getLastLoadedUrl();
    // The port must fall between 19800 and 19899, and the query must carry the locale, the browser
    // type, the store and the ChromeOS flag.
    assertTrue(url, url.matches("http://localhost:198\\d\\d/index\\.html\\?locale=en&browserType=Native&androidStore=google&isChromeOSDevice=false"));
    // The browser choice is saved in the activity's own preferences.
    assertEquals("Native", activity.getPreferences(0).getString("browserType", ""));
    // The signing certificate's fingerprint is logged; App installs that certificate on each
    // start.
    assertTrue(logged("SHA1: 01:E4:D4:6F:9C:28:E0:BF:80:F5:5C:44:63:14:6C:87:E0:3C:40:E9"));
  }

  @Test
  public void serverServesAssetsByTheirExtension() throws Exception {
    // Strips the page path and query, leaving the server's base URL.
    String base = shadowOf(browser(start().get())).getLastLoadedUrl().replaceAll("/index.html.*", "");
    HttpURLConnection page = (HttpURLConnection)new URL(base + "/").openConnection();
    assertEquals("text/html", page.getContentType());
    assertTrue(new String(page.getInputStream().readAllBytes()).contains("androidwrapper.postMessage"));
    HttpURLConnection missing = (HttpURLConnection)new URL(base + "/missing.png").openConnection();
    // Even a missing file gets a 404 with the content type chosen from its extension.
    assertEquals(404, missing.getResponseCode());
    assertEquals("image/png", missing.getContentType());
  }

  @Test
  public void bridgeAnswersKnownMethodsAndLogsWhatItCannotRun() throws Exception {
    start();
    send("log", ",'message':'hi'");
    // The default holds a single quote, so the answer checks that it is escaped inside the
    // JavaScript string.
    send("preferences.getstring", ",'key':'none','default':\"it's\"");
    String answer = lastJavascript();
    assertEquals("Host.callResult('json1:{\"_callback\":\"1\",\"value\":\"it\\'s\"}')", answer);
    // Malformed JSON, a missing method, an unknown prefix and an unknown method must each only
    // log, leaving the last answer unchanged.
    for(String message : new String[] {"json1:{bad", "json1:{'_callback':'2'}", "json2:{'_method':'showgame','_callback':'2'}", "json1:{'_method':'no','_callback':'2'}"}) {
      post(message);
    }
    assertEquals(answer, lastJavascript());
    assertTrue(logged("   -> hi") && logged("Could not deserialize json") && logged("No method specified in call"));
    assertTrue(logged("Unknown message type received from javascript: json2") && logged("Unknown JS message method: no"));
  }

  @Test
  public void showGameShowsTheBrowserOnceItIsResized() throws Exception {
    start();
    send("showgame", "");
    // The splash image stays until layOut gives the browser its size, and then it is removed.
    assertNotNull(activity.findViewById(R.id.imageView));
    layOut();
    assertNull(activity.findViewById(R.id.imageView));
    assertEquals(View.VISIBLE, browser(activity).getVisibility());
  }

  @Test
  public void switchBrowserFlipsItForTheNextStartAndExits() throws Exception {
    // Confirming the switch calls System.exit, which the trap turns into a SecurityException.
    trapExit();
    try {
      start().get().findViewById(R.id.imageView).performLongClick();
      assertThrows(SecurityException.class, () -> click(AlertDialog.BUTTON_POSITIVE));
      start();
      // The next start uses the other browser, and the native WebView is absent.
      assertTrue(browser(activity) instanceof XWalkView);
      assertNull(activity.findViewById(R.id.fullscreen_content_web));
      // Switching back exits again; through reflection the SecurityException arrives wrapped in
      // InvocationTargetException, and the preference is already flipped back to Native.
      assertThrows(InvocationTargetException.class, () -> send("android.switchbrowser", ""));
      assertEquals("Native", activity.getPreferences(0).getString("browserType", ""));
    } finally {
      // Removes the trap even when an assertion fails, so later tests run without it.
      System.setSecurityManager(null);
    }
  }

  @Test
  public void backAndLifecycleReachThePageAndItsBackDialog() throws Exception {
    ActivityController<MainActivity> app = start();
    for(String event : new String[] {"onBackPressed", "onPause", "onResume"}) {
      // Listeners must be registered before the events fire; each fired event answers its
      // listening call.
      send("android.listenforevent", ",'event':'" + event + "'");
    }
    activity.onBackPressed();
    assertTrue(lastJavascript().contains("onBackPressed"));
    app.pause();
    assertTrue(lastJavascript().contains("onPause"));
    app.resume();
    assertTrue(lastJavascript().contains("onResume"));

    String modal = ",'type':'ShowModal','titleTxt':'Quit?','msgTxt':'Sure?','confirmTxt':'Yes','cancelTxt':'No'";
    send("android.dobackpress", modal);
    // Cancel answers the page with PlayerCancel and keeps the activity running; confirming
    // finishes it.
    click(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(lastJavascript().contains("\"playerAction\":\"PlayerCancel\""));
    assertFalse(activity.isFinishing());
    send("android.dobackpress", modal);
    click(AlertDialog.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());

    start();
    // Type Exit finishes at once, with no dialog.
    send("android.dobackpress", ",'type':'Exit'");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void sslProceedsOnlyForTheStudioWildcardCertificateInsideItsDomain() throws Exception {
    start();
    assertSslPolicy();
    // Stores Crosswalk as the browser so the next start repeats the checks in that browser.
    RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putString("browserType", "Crosswalk").commit();
    start();
    assertSslPolicy();
  }

  private static void assertSslPolicy() {
    // Only a host-name mismatch for a host inside the certificate's wildcard domain proceeds; a
    // host outside it, or any other error, cancels.
    assertEquals("proceed", ssl(SslError.SSL_IDMISMATCH, "https://game.studio.example/"));
    assertEquals("cancel", ssl(SslError.SSL_IDMISMATCH, "https://studio.example.evil/"));
    assertEquals("cancel", ssl(SslError.SSL_EXPIRED, "https://game.studio.example/"));
  }

  private static String ssl(int error, String url) {
    // An array lets the anonymous handler record the decision; it stays null if the client calls
    // neither method.
    final String[] decision = {null};
    WebView web = browser(activity);
    SslCertificate certificate = new SslCertificate("CN=*.studio.example", "OU=http://certs.godaddy.com/repository/, CN=Go Daddy", "", "");
    shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
      @Override
      public void proceed() {
        decision[0] = "proceed";
      }

      @Override
      public void cancel() {
        decision[0] = "cancel";
      }
    }, new SslError(error, certificate, url));
    return decision[0];
  }
}
