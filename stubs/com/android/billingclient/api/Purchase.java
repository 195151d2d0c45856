// Stand-in: Play Billing's Purchase (the fields a subscription purchase carries).
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;

    public final List<String> products;
    public final int purchaseState;
    /** The account token the app passed to the purchase flow (Play's obfuscated account id). */
    public final String obfuscatedAccountId;

    /**
     * Built from fields; Play Billing parses a Purchase from purchase JSON and signature.
     */
    public Purchase(List<String> products, int purchaseState, String obfuscatedAccountId) {
        this.products = products;
        this.purchaseState = purchaseState;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    @Override
    public String toString() {
        return "Purchase(products=" + products + ", purchaseState=" + purchaseState + ')';
    }
}
