/*
 * Holds one page call: its method name, its parsed argument map and the callback that carries
 * answers back. The typed getters read the map loosely, falling back to the caller's default when
 * a key is missing or holds the wrong type. done packs alternating key/value arguments into a
 * fresh map for the callback.
 */
package com.evdero.dragrace;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

// One call from the page: its method, its arguments and the way back to its _callback.
public class JSCall {
  public interface Callback {
    void Callback(HashMap<String, Object> result);
  }

  public final String method;
  private final HashMap<String, Object> args;
  private final Callback callback;

  public JSCall(String method, HashMap<String, Object> args, Callback callback) {
    this.method = method;
    this.args = args;
    this.callback = callback;
  }

  public ArrayList<String> getStrings(String key) {
    ArrayList<String> strings = new ArrayList<String>();
    Object value = args.get(key);
    // Any value that is not a JSON array gives an empty list, never null.
    if(value instanceof JSONArray) {
      for(int i = 0; i < ((JSONArray)value).length(); i++) {
        strings.add(((JSONArray)value).optString(i));
      }
    }
    return strings;
  }

  public String getString(String key, String defaultValue) {
    Object value = args.get(key);
    // Any non-null value is stringified, so a number 3 gives "3".
    return value == null ? defaultValue : value.toString();
  }

  public double getDouble(String key, double defaultValue) {
    Object value = args.get(key);
    // Only a Number counts: a string such as "5" gives the default.
    return value instanceof Number ? ((Number)value).doubleValue() : defaultValue;
  }

  public int getInt(String key, int defaultValue) {
    // Truncates toward zero, e.g. 2.7 gives 2 and -2.7 gives -2.
    return (int)getDouble(key, defaultValue);
  }

  public boolean getBool(String key, boolean defaultValue) {
    Object value = args.get(key);
    return value instanceof Boolean ? (Boolean)value : defaultValue;
  }

  // Answers the page with key/value pairs; may be called more than once (events).
  public void done(Object... keyValues) {
    HashMap<String, Object> result = new HashMap<String, Object>();
    // Reads pairs two at a time and drops a trailing key without a value, e.g. done("a", 1, "b")
    // answers {a: 1}; a key that is not a String throws ClassCastException.
    for(int i = 0; i + 1 < keyValues.length; i += 2) {
      result.put((String)keyValues[i], keyValues[i + 1]);
    }
    callback.Callback(result);
  }

  @Override
  public String toString() {
    return args.toString();
  }
}
