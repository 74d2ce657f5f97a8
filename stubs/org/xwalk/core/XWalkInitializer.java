// Stand-in for Crosswalk's runtime loader: the runtime (a WebView here) is always there, so it reports it ready.
package org.xwalk.core;

import android.content.Context;

public class XWalkInitializer {
  public interface XWalkInitListener {
    void onXWalkInitStarted();
    void onXWalkInitCompleted();
    void onXWalkInitCancelled();
    void onXWalkInitFailed();
  }

  private final XWalkInitListener listener;

  public XWalkInitializer(XWalkInitListener listener, Context context) {
    this.listener = listener;
  }

  public void initAsync() {
    listener.onXWalkInitStarted();
    listener.onXWalkInitCompleted();
  }
}
