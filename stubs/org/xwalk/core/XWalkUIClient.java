// Stand-in for Crosswalk's UI client.
package org.xwalk.core;

public class XWalkUIClient {
  public enum ConsoleMessageType { DEBUG, ERROR, LOG, INFO, WARNING }

  public XWalkUIClient(XWalkView view) {
  }

  public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
    return false;
  }
}
