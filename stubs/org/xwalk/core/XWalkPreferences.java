// Stand-in for Crosswalk's preferences: the WebView's debugging is what XWalkBrowser turns on itself.
package org.xwalk.core;

public class XWalkPreferences {
  public static final String REMOTE_DEBUGGING = "remote-debugging";

  public static void setValue(String key, boolean enabled) {
  }
}
