/*
 * Stands in for the app store's billing service, which can't be had here.
 *
 * It owns no purchases and answers every purchase flow as cancelled by the user, so nothing can
 * be bought through it. Only a test's own call to grantForTest gives it an owned purchase; no
 * start, setting, intent extra or class of the app can.
 */
package billing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** The few calls of a store billing client that the premium screen makes. */
public final class BillingStandIn {

    /** The purchase was completed. The stand-in never answers this. */
    public static final int OK = 0;
    /** The user left the purchase flow without paying. */
    public static final int USER_CANCELED = 1;

    /** A purchase the store reports as owned: the product and its purchase token. */
    public static final class Purchase {
        public final String productId;
        public final String token;

        Purchase(String productId, String token) {
            this.productId = productId;
            this.token = token;
        }
    }

    /** Receives the end of a purchase flow. */
    public interface PurchaseListener {
        void onPurchaseResult(String productId, int responseCode);
    }

    private static final List<Purchase> owned = new ArrayList<>();

    private BillingStandIn() {
    }

    /** The purchases the store says the user owns: none, unless a test granted some. */
    public static synchronized List<Purchase> queryOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    /**
     * Starts the purchase flow for productId. The answer comes later on the main thread, and it is
     * always USER_CANCELED: nothing is bought.
     */
    public static void launchPurchaseFlow(final String productId, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(productId, USER_CANCELED);
            }
        });
    }

    /** For tests only: the store reports productId as owned, with the given token. */
    public static synchronized void grantForTest(String productId, String token) {
        owned.add(new Purchase(productId, token));
    }

    /** For tests only: forgets what grantForTest gave. */
    public static synchronized void clearForTest() {
        owned.clear();
    }
}
