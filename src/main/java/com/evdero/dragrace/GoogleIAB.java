/*
 * Wraps one BillingClient that initialize creates, answering whether it was ready right after
 * connecting. Every store call first passes connected, which answers an error and skips the work
 * when no client is ready, so each call is answered once either way. Purchase, ownership and
 * consume answers echo the productId with a boolean. onDestroy ends the connection and clears the
 * client, so a later initialize starts afresh.
 */
package com.evdero.dragrace;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import org.json.JSONArray;

// In-app billing through Google Play's store, once initialized.
public class GoogleIAB {
  private static BillingClient client = null;

  public static void initialize(JSCall args, Activity activity) {
    client = new BillingClient();
    client.startConnection();
    args.done("connected", client.isReady());
  }

  private static boolean connected(JSCall args) {
    // Covers both never initialized and destroyed, as well as a client that is not ready yet.
    if(client == null || !client.isReady()) {
      args.done("error", "Billing is not initialized");
      return false;
    }
    return true;
  }

  public static void requestProductData(JSCall args) {
    if(connected(args)) {
      // Product ids come from a JSON array; a missing key queries an empty list.
      args.done("products", new JSONArray(client.queryProducts(args.getStrings("productIds"))));
    }
  }

  public static void getPurchases(JSCall args) {
    if(connected(args)) {
      args.done("purchases", new JSONArray(client.queryPurchases()));
    }
  }

  public static void buyProduct(JSCall args) {
    if(connected(args)) {
      String productId = args.getString("productId", "");
      // Purchased is true only when the store returns BillingClient.OK.
      args.done("productId", productId, "purchased", client.purchase(productId) == BillingClient.OK);
    }
  }

  public static void hasProduct(JSCall args) {
    if(connected(args)) {
      String productId = args.getString("productId", "");
      // Owned means the id appears in the current purchase list.
      args.done("productId", productId, "owned", client.queryPurchases().contains(productId));
    }
  }

  public static void consumeProduct(JSCall args) {
    if(connected(args)) {
      String productId = args.getString("productId", "");
      args.done("productId", productId, "consumed", client.consume(productId) == BillingClient.OK);
    }
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(client != null) {
      client.handleActivityResult(requestCode, resultCode, data);
    }
  }

  public static void onDestroy() {
    if(client != null) {
      client.endConnection();
      client = null;
    }
  }
}
