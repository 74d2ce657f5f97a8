package com.android.billingclient.api;

// Sets the store stand-in to paid: only the tests may.
public class PaidStore {
  public static void setPaid(boolean paid) {
    BillingClient.paid = paid;
  }
}
