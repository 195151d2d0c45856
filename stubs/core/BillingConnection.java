// Stand-in: Play Billing's BillingClient (BillingClientImpl) under the name the callers use; no billing service stands behind it: nothing is paid, nothing is owned unless a test sets a purchase.
package core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingConnection {
    /** Purchases a test has set; the only way anything is ever owned here. */
    private static final List<Purchase> testPurchases = new ArrayList<>();

    public final Object lock = new Object();
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public int connectionState;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored here, whereas Play Billing's client uses it to bind to the Play
     * billing service.
     */
    public BillingConnection(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** A test's own call: Play now reports this purchase as owned, and a flow for its product completes with it. */
    public static void setPurchase(Purchase purchase) {
        synchronized (testPurchases) {
            testPurchases.add(purchase);
        }
    }

    /** A test's own call: nothing is owned any more. */
    public static void clearPurchases() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    private static List<Purchase> ownedPurchases() {
        synchronized (testPurchases) {
            return new ArrayList<>(testPurchases);
        }
    }

    public boolean isReady() {
        synchronized (lock) {
            return connectionState == 2;
        }
    }

    /** Connects to the stand-in service; the result arrives on the main thread, as Play delivers it. */
    public void startConnection(BillingClientStateListener listener) {
        synchronized (lock) {
            if (connectionState == 3) {
                mainHandler.post(() -> listener.onBillingSetupFinished(
                        new BillingResult(BillingResult.DEVELOPER_ERROR, "Client is already closed and can't be reused.")));
                return;
            }
            if (connectionState == 2) {
                mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResult.OK, "")));
                return;
            }
            connectionState = 1;
        }
        mainHandler.post(() -> {
            synchronized (lock) {
                if (connectionState != 1) {
                    return;
                }
                connectionState = 2;
            }
            listener.onBillingSetupFinished(new BillingResult(BillingResult.OK, ""));
        });
    }

    public void endConnection() {
        synchronized (lock) {
            connectionState = 3;
        }
    }

    /**
     * Details of the requested subscription products, one per id asked for. The stand-in knows no
     * prices: each product has one base-plan offer whose token names the product, and no pricing
     * phases.
     */
    public void queryProductDetailsAsync(List<String> productIds, ProductDetailsResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onProductDetailsResponse(
                    new BillingResult(BillingResult.SERVICE_DISCONNECTED, "Billing service is not connected."), Collections.emptyList()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (String productId : productIds) {
            ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
                    "offer:" + productId, Collections.emptyList());
            details.add(new ProductDetails(productId, productId, Collections.singletonList(offer)));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResult.OK, ""), details));
    }

    /**
     * Nothing can be paid here: the flow completes only for a product a test has set a purchase
     * for; otherwise it is refused and nothing is charged.
     */
    public BillingResult launchBillingFlow(Activity activity, ProductDetails product, String offerToken, String obfuscatedAccountId) {
        if (!isReady()) {
            return new BillingResult(BillingResult.SERVICE_DISCONNECTED, "Billing service is not connected.");
        }
        boolean knownOffer = false;
        for (ProductDetails.SubscriptionOfferDetails offer : product.subscriptionOfferDetails) {
            knownOffer |= offer.offerToken.equals(offerToken);
        }
        if (!knownOffer) {
            return new BillingResult(BillingResult.DEVELOPER_ERROR, "Offer token does not belong to product " + product.productId);
        }
        List<Purchase> completed = new ArrayList<>();
        for (Purchase purchase : ownedPurchases()) {
            if (purchase.products.contains(product.productId)) {
                completed.add(purchase);
            }
        }
        if (completed.isEmpty()) {
            return new BillingResult(BillingResult.BILLING_UNAVAILABLE,
                    "No billing service stands behind this stand-in; the purchase did not complete and nothing was charged.");
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResult.OK, ""), completed));
        return new BillingResult(BillingResult.OK, "");
    }

    /** The subscriptions Play reports as owned: only those a test has set. */
    public void queryPurchasesAsync(PurchasesResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(
                    new BillingResult(BillingResult.SERVICE_DISCONNECTED, "Billing service is not connected."), Collections.emptyList()));
            return;
        }
        List<Purchase> owned = ownedPurchases();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResult.OK, ""), owned));
    }
}
