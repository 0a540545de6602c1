package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's client, which is not to be had here. It answers unpaid: a purchase
 * fails with BILLING_UNAVAILABLE (3) and queryPurchases finds nothing. Only a test may set paid
 * (from a test class in this package); then a purchase succeeds (0) and queryPurchases finds it.
 */
public final class BillingClient {
    static boolean paid;
    final ArrayList<String> owned = new ArrayList<>();
    public boolean ready;

    public boolean startConnection() {
        ready = true;
        return true;
    }

    /** The response code: 0 bought, 3 billing unavailable, -1 not connected. */
    public int launchBillingFlow(String sku) {
        if (!ready) return -1;
        if (!paid) return 3;
        owned.add(sku);
        return 0;
    }

    public List<String> queryPurchases() {
        return paid ? new ArrayList<>(owned) : new ArrayList<>();
    }
}
