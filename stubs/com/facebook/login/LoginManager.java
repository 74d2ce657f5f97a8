// Stand-in for Facebook login and sharing (services that can't be had here): it signs in one local account on request,
// hands out a token made for it, forgets it on logout, and gives a link shared while signed in a post id made for it.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
  private static LoginManager instance;
  private final String account;
  private String token;
  private int posts = 0;

  private LoginManager(Context context) {
    account = "local-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static synchronized LoginManager getInstance(Context context) {
    if(instance == null) {
      instance = new LoginManager(context.getApplicationContext());
    }
    return instance;
  }

  public String logIn(Activity activity, Collection<String> permissions) {
    token = account + ":" + UUID.randomUUID();
    return token;
  }

  public String getToken() {
    return token;
  }

  public synchronized String share(String url) {
    return token == null || url.isEmpty() ? null : account + "_" + (++posts);
  }

  public void logOut() {
    token = null;
  }

  // Sign-in here needs no other activity: no result is ever for it.
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }
}
