package com.lightningflow.halo.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.halo.ui.SubscriptionPlanUiModel;
import core.BillingConnection;

/**
 * The app's Google Play subscription wrapper: keeps the billing connection (reconnecting with
 * back-off through androidx.activity.b kind 5), reads the plans for the deployment's products,
 * starts a purchase bound to the account token and restores owned subscriptions. It decides no
 * entitlement: a purchase only tells the listener to have the account checked again.
 * All listener calls arrive on the main thread.
 */
public final class PlaySubscriptionManager implements PurchasesUpdatedListener, BillingClientStateListener {

    public interface Listener {
        /** The plans, in the order of the product ids; empty when Play offers none of them. */
        void onPlans(List<SubscriptionPlanUiModel> plans);

        /** Purchased (or pending) subscriptions of this account, from a purchase or a restore. */
        void onPurchases(List<Purchase> purchases);

        /** Play holds a subscription bought with another account's token. */
        void onOwnedByOtherAccount();

        /** Play refused or could not do what was asked; responseCode is Play's BillingResponseCode. */
        void onBillingError(int responseCode, String debugMessage);
    }

    /** Transient codes retried with back-off: disconnected, unavailable, error, network. */
    private static final int MAX_RETRIES = 5;
    private static final long FIRST_RETRY_DELAY_MS = 1000L;

    public final BillingConnection billingClient;
    public volatile boolean destroyed;

    private final List<String> productIds;
    private final String accountToken;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private String selectedProductId;
    private int retries;
    private boolean restoreRequested;

    /**
     * @param productIds   the subscription products, as the deployment names them
     * @param accountToken the account's token, bound to each purchase (Play's obfuscated account id)
     */
    public PlaySubscriptionManager(Context context, List<String> productIds, String accountToken, Listener listener) {
        this.productIds = new ArrayList<>(productIds);
        this.accountToken = accountToken;
        this.listener = listener;
        this.billingClient = new BillingConnection(context, this);
    }

    public final void connect() {
        if (this.destroyed) {
            return;
        }
        this.billingClient.startConnection(this);
    }

    @Override
    public final void onBillingSetupFinished(BillingResult result) {
        if (result.responseCode == BillingResult.OK) {
            this.retries = 0;
            queryProducts();
            if (this.restoreRequested) {
                restorePurchases();
            }
            return;
        }
        handleResponseCode(result.responseCode, result.debugMessage);
    }

    @Override
    public final void onBillingServiceDisconnected() {
        handleResponseCode(BillingResult.SERVICE_DISCONNECTED);
    }

    /** A failed connection step: transient codes reconnect later (1 s, doubling), others are reported. */
    public final void handleResponseCode(int responseCode) {
        handleResponseCode(responseCode, "");
    }

    private void handleResponseCode(int responseCode, String debugMessage) {
        if (this.destroyed) {
            return;
        }
        boolean transientFailure = responseCode == BillingResult.SERVICE_DISCONNECTED
                || responseCode == BillingResult.SERVICE_UNAVAILABLE
                || responseCode == BillingResult.ERROR
                || responseCode == BillingResult.NETWORK_ERROR;
        if (transientFailure && this.retries < MAX_RETRIES) {
            long delay = FIRST_RETRY_DELAY_MS << this.retries;
            this.retries++;
            this.mainHandler.postDelayed(new androidx.activity.b(5, this), delay);
            return;
        }
        this.listener.onBillingError(responseCode, debugMessage);
    }

    /** Reads the plans again; without a connection it connects first (the plans follow). */
    public final void queryProducts() {
        if (this.destroyed) {
            return;
        }
        if (!this.billingClient.isReady()) {
            connect();
            return;
        }
        this.billingClient.queryProductDetailsAsync(this.productIds, (result, details) -> {
            if (this.destroyed) {
                return;
            }
            if (result.responseCode != BillingResult.OK) {
                handleResponseCode(result.responseCode, result.debugMessage);
                return;
            }
            this.products.clear();
            for (ProductDetails product : details) {
                if (product.subscriptionOfferDetails != null && !product.subscriptionOfferDetails.isEmpty()) {
                    this.products.put(product.productId, product);
                }
            }
            if (this.selectedProductId == null || !this.products.containsKey(this.selectedProductId)) {
                this.selectedProductId = this.products.isEmpty() ? null : this.products.keySet().iterator().next();
            }
            this.listener.onPlans(plans());
        });
    }

    /** Marks the plan the purchase button buys and returns the plans with it selected. */
    public final List<SubscriptionPlanUiModel> selectPlan(String productId) {
        if (this.products.containsKey(productId)) {
            this.selectedProductId = productId;
        }
        return plans();
    }

    public final List<SubscriptionPlanUiModel> plans() {
        List<SubscriptionPlanUiModel> plans = new ArrayList<>();
        for (ProductDetails product : this.products.values()) {
            plans.add(toPlan(product, product.productId.equals(this.selectedProductId)));
        }
        return plans;
    }

    /** Starts Play's purchase flow for the selected plan (or productId when given). */
    public final void launchPurchaseFlow(Activity activity, String productId) {
        if (this.destroyed) {
            return;
        }
        ProductDetails product = this.products.get(productId != null ? productId : this.selectedProductId);
        if (product == null || !this.billingClient.isReady()) {
            this.listener.onBillingError(BillingResult.ITEM_UNAVAILABLE, "The plan is not loaded yet.");
            queryProducts();
            return;
        }
        ProductDetails.SubscriptionOfferDetails offer = product.subscriptionOfferDetails.get(0);
        BillingResult result = this.billingClient.launchBillingFlow(activity, product, offer.offerToken, this.accountToken);
        if (result.responseCode != BillingResult.OK) {
            this.listener.onBillingError(result.responseCode, result.debugMessage);
        }
    }

    @Override
    public final void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (this.destroyed) {
            return;
        }
        if (result.responseCode != BillingResult.OK) {
            this.listener.onBillingError(result.responseCode, result.debugMessage);
            return;
        }
        deliver(purchases != null ? purchases : Collections.emptyList());
    }

    /** Asks Play which subscriptions this device's account owns; the answer goes to the listener. */
    public final void restorePurchases() {
        if (this.destroyed) {
            return;
        }
        if (!this.billingClient.isReady()) {
            this.restoreRequested = true;
            connect();
            return;
        }
        this.restoreRequested = false;
        this.billingClient.queryPurchasesAsync((result, purchases) -> {
            if (this.destroyed) {
                return;
            }
            if (result.responseCode != BillingResult.OK) {
                this.listener.onBillingError(result.responseCode, result.debugMessage);
                return;
            }
            deliver(purchases);
        });
    }

    private void deliver(List<Purchase> purchases) {
        List<Purchase> mine = new ArrayList<>();
        boolean otherAccount = false;
        for (Purchase purchase : purchases) {
            if (purchase.purchaseState != Purchase.PURCHASED && purchase.purchaseState != Purchase.PENDING) {
                continue;
            }
            // A purchase carries the token of the account that bought it.
            if (purchase.obfuscatedAccountId != null && !purchase.obfuscatedAccountId.equals(this.accountToken)) {
                otherAccount = true;
                continue;
            }
            mine.add(purchase);
        }
        if (mine.isEmpty() && otherAccount) {
            this.listener.onOwnedByOtherAccount();
            return;
        }
        this.listener.onPurchases(mine);
    }

    /** Ends the connection and any pending reconnect; the manager is not used again. */
    public final void close() {
        this.destroyed = true;
        this.mainHandler.removeCallbacksAndMessages(null);
        this.billingClient.endConnection();
    }

    private static SubscriptionPlanUiModel toPlan(ProductDetails product, boolean selected) {
        List<ProductDetails.PricingPhase> phases = product.subscriptionOfferDetails.get(0).pricingPhases;
        String price = "";
        String renewal = "";
        String trial = null;
        if (!phases.isEmpty()) {
            // The recurring price is the last phase; a free first phase is the trial.
            ProductDetails.PricingPhase recurring = phases.get(phases.size() - 1);
            price = recurring.formattedPrice;
            renewal = "Renews every " + periodText(recurring.billingPeriod, false);
            ProductDetails.PricingPhase first = phases.get(0);
            if (phases.size() > 1 && first.priceAmountMicros == 0L) {
                trial = periodText(first.billingPeriod, true) + " free";
            }
        }
        return new SubscriptionPlanUiModel(product.productId, product.name, price, renewal, selected, trial);
    }

    /**
     * ISO 8601 period to words: P1M gives "month" ("1 month" with one), P3M "3 months", P7D
     * "7 days".
     */
    private static String periodText(String period, boolean one) {
        if (period == null || period.length() < 3 || period.charAt(0) != 'P') {
            return String.valueOf(period);
        }
        String count = period.substring(1, period.length() - 1);
        String unit;
        switch (period.charAt(period.length() - 1)) {
            case 'D':
                unit = "day";
                break;
            case 'W':
                unit = "week";
                break;
            case 'M':
                unit = "month";
                break;
            case 'Y':
                unit = "year";
                break;
            default:
                return period;
        }
        if (count.equals("1")) {
            return one ? "1 " + unit : unit;
        }
        return count + " " + unit + "s";
    }
}
