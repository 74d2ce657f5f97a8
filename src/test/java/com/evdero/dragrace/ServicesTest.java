/*
 * Robolectric tests of the Facebook, Play Games, Google ads, in-app billing and OneSignal modules,
 * driven like ModulesTest through App's start and call helpers. The results come from the classes
 * under stubs. They log in locally, make ads load and close at once, derive ids from the device's
 * ANDROID_ID, and keep billing unpaid unless a test calls PaidStore.setPaid(true).
 */
package com.evdero.dragrace;

import static com.evdero.dragrace.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.android.billingclient.api.PaidStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// Facebook, Google Play Games, Google ads, in-app billing, push.
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
  @Test
  public void facebookLogsInSharesShowsAdsAndLooksForItsApp() throws Exception {
    start();
    // The token from login must be the one getauthtoken answers until logout.
    String token = call("facebook.login", ",'permissions':['public_profile']").getString("token");
    assertEquals(token, call("facebook.getauthtoken", "").getString("token"));
    assertTrue(call("facebook.sharelink", ",'url':'https://studio.example/'").has("postId"));
    send("facebook.logout", "");
    assertFalse(call("facebook.getauthtoken", "").has("token"));
    // Without a token, the stub's share gives no post id, and the module answers an error.
    assertTrue(call("facebook.sharelink", ",'url':'https://studio.example/'").has("error"));

    // Showing before init errors. After init, show answers the stub's last event, "dismissed".
    assertTrue(call("facebook.interstitialshow", "").has("error"));
    assertEquals("loaded", call("facebook.interstitialinit", ",'placementId':'p'").getString("event"));
    assertEquals("dismissed", call("facebook.interstitialshow", "").getString("event"));

    assertFalse(call("facebook.facebookAppAvailable", "").getBoolean("available"));
    PackageInfo facebook = new PackageInfo();
    facebook.packageName = "com.facebook.katana";
    // The module is expected to report the app as available once the package com.facebook.katana
    // is installed in the shadow package manager.
    shadowOf(activity.getPackageManager()).installPackage(facebook);
    assertTrue(call("facebook.facebookAppAvailable", "").getBoolean("available"));
  }

  @Test
  public void playGamesKeepsTheScoresOfTheSignedInPlayerWhileStarted() throws Exception {
    ActivityController<MainActivity> app = start();
    String score = ",'leaderboardId':'drag','score':";
    // A score sent before sign-in is refused.
    assertTrue(call("googleplaygames.submitscore", score + "90").has("error"));
    assertTrue(call("googleplay.initialize", "").has("playerId"));
    call("googleplaygames.submitscore", score + "90");
    call("googleplaygames.submitscore", score + "120");
    call("googleplaygames.showleaderboard", ",'leaderboardId':'drag'");
    // The stub sorts each leaderboard's scores highest first, so 90 then 120 shows as "[120, 90]".
    assertEquals("[120, 90]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // Once the activity is stopped, scores are refused, and after start they are taken again
    // without a new sign-in.
    app.pause().stop();
    assertTrue(call("googleplaygames.submitscore", score + "1").has("error"));
    app.start();
    assertFalse(call("googleplaygames.submitscore", score + "1").has("error"));
  }

  @Test
  public void googleAdsShowLoadedAdsAndGrantTheReward() throws Exception {
    start();
    call("googleads.configure", ",'appId':'app'");
    String idfa = call("googleads.getidfa", "").getString("idfa");
    start();
    // The id must be the same across starts. The stub derives it by name-based UUID from
    // ANDROID_ID and the package name.
    assertEquals(idfa, call("googleads.getidfa", "").getString("idfa"));
    assertTrue(call("googleads.interstitialshow", "").has("error"));
    assertEquals("loaded", call("googleads.interstitialinit", ",'adUnitId':'i'").getString("event"));
    assertEquals("closed", call("googleads.interstitialshow", "").getString("event"));
    assertTrue(call("googleads.rewardvideoshow", "").has("error"));
    assertEquals("loaded", call("googleads.rewardvideoinit", ",'adUnitId':'coins'").getString("event"));
    JSONObject reward = call("googleads.rewardvideoshow", "");
    // The stub names the reward after the ad unit id and grants an amount of 1.
    assertEquals("coins", reward.getString("type"));
    assertEquals(1, reward.getInt("amount"));
  }

  @Test
  public void billingStaysUnpaidButForTheTestsAndEndsWithTheApp() throws Exception {
    ActivityController<MainActivity> app = start();
    String car = ",'productId':'car'";
    assertTrue(call("googleinappbilling.initialize", "").getBoolean("connected"));
    assertEquals("car", call("googleinappbilling.requestproductdata", ",'productIds':['car']").getJSONArray("products").get(0));
    // Unpaid, a purchase is cancelled and nothing becomes owned.
    assertFalse(call("googleinappbilling.buyproduct", car).getBoolean("purchased"));
    assertFalse(call("googleinappbilling.hasproduct", car).getBoolean("owned"));
    PaidStore.setPaid(true);
    // The finally block resets the static paid flag even if an assertion fails, so it does not
    // carry into other tests.
    try {
      assertTrue(call("googleinappbilling.buyproduct", car).getBoolean("purchased"));
      assertTrue(call("googleinappbilling.hasproduct", car).getBoolean("owned"));
      assertEquals("car", call("googleinappbilling.getpurchases", "").getJSONArray("purchases").get(0));
      assertTrue(call("googleinappbilling.consumeproduct", car).getBoolean("consumed"));
      // Consuming twice: the second finds the product no longer owned and answers false.
      assertFalse(call("googleinappbilling.consumeproduct", car).getBoolean("consumed"));
    } finally {
      PaidStore.setPaid(false);
    }
    app.pause().stop().destroy();
    // After destroy, a fresh start without initialize answers getpurchases with an error instead
    // of the old list.
    start();
    assertTrue(call("googleinappbilling.getpurchases", "").has("error"));
  }

  @Test
  public void oneSignalRegistersTheDeviceForTheApp() throws Exception {
    start();
    String id = call("onesignal.initialize", ",'appId':'a'").getString("userId");
    // Each id is derived from appId, device and package, so it repeats for 'a' and differs for
    // 'b'.
    assertEquals(id, call("onesignal.initialize", ",'appId':'a'").getString("userId"));
    assertNotEquals(id, call("onesignal.initialize", ",'appId':'b'").getString("userId"));
  }
}
