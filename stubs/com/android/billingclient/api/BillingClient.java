// Stand-in for Google Play Billing (a store that can't be had here). It answers unpaid: no purchase goes through
// and nothing is owned. Only the tests, which share this package, may set it to paid.
package com.android.billingclient.api;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BillingClient {
  public static final int OK = 0;
  public static final int USER_CANCELED = 1;
  public static final int ITEM_NOT_OWNED = 8;

  static boolean paid = false;
  private static final HashSet<String> owned = new HashSet<String>();
  private boolean ready = false;

  public void startConnection() {
    ready = true;
  }

  public boolean isReady() {
    return ready;
  }

  public void endConnection() {
    ready = false;
  }

  // The store lists every product asked for, with no price it could charge
  public List<String> queryProducts(List<String> productIds) {
    return new ArrayList<String>(productIds);
  }

  public synchronized int purchase(String productId) {
    if(!paid) {
      return USER_CANCELED;
    }
    owned.add(productId);
    return OK;
  }

  public synchronized List<String> queryPurchases() {
    return new ArrayList<String>(owned);
  }

  public synchronized int consume(String productId) {
    return owned.remove(productId) ? OK : ITEM_NOT_OWNED;
  }

  // Purchases here need no other activity: no result is ever for it.
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }
}
