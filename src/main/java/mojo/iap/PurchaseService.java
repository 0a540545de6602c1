package mojo.iap;

import com.android.billingclient.api.BillingClient;

import mojo.EventListener;
import mojo.Listenable;

/**
 * The store's side of the game over the billing client. Events to its listeners: 1 the store is
 * unavailable, 2 connected, 5 a PurchaseResult.
 */
public class PurchaseService extends Listenable {
    public final BillingClient client = new BillingClient();

    public boolean isOpen() {
        return client.ready;
    }

    public boolean canMakePayments() {
        return client.ready;
    }

    /** Adds the listener unless it is there already. */
    public void ensureListener(EventListener listener) {
        removeListener(listener);
        addListener(listener);
    }

    public void open() {
        dispatchEvent(client.startConnection() ? 2 : 1, null);
    }

    public void requestPurchase(String sku) {
        dispatchEvent(5, new PurchaseResult(client.launchBillingFlow(sku), sku));
    }

    /** Each owned product comes back as a successful PurchaseResult. */
    public void requestRestore(boolean quiet) {
        for (String sku : client.queryPurchases()) {
            dispatchEvent(5, new PurchaseResult(0, sku));
        }
    }
}
