// Stand-in for Crosswalk's XWalkView (a browser engine that can't be had here): it hands on to android.webkit.WebView.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {
  public XWalkView(Context context, AttributeSet attrs) {
    super(context, attrs);
    getSettings().setJavaScriptEnabled(true);
    getSettings().setDomStorageEnabled(true);
  }

  public void setResourceClient(final XWalkResourceClient client) {
    setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        client.onReceivedSslError(XWalkView.this, new ValueCallback<Boolean>() {
          @Override
          public void onReceiveValue(Boolean proceed) {
            if(proceed) {
              handler.proceed();
            } else {
              handler.cancel();
            }
          }
        }, error);
      }
    });
  }

  // Console messages stay with the WebView.
  public void setUIClient(XWalkUIClient client) {
  }

  public void onHide() {
    onPause();
  }

  public void onShow() {
    onResume();
  }

  public void onDestroy() {
    destroy();
  }

  // WebView takes no activity results or intents: nothing to hand on.
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onNewIntent(Intent intent) {
  }
}
