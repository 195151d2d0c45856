// Stand-in: Play Billing's ProductDetails with its subscription offers and pricing phases.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    public final String productId;
    public final String name;
    public final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    public ProductDetails(String productId, String name, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.name = name;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        public final String offerToken;
        /** In order: free trial or introductory phases first, the recurring price last. */
        public final List<PricingPhase> pricingPhases;

        /**
         * Takes the phase list directly, unlike Play Billing, where getPricingPhases() returns a
         * PricingPhases wrapper holding getPricingPhaseList().
         */
        public SubscriptionOfferDetails(String offerToken, List<PricingPhase> pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }
    }

    public static final class PricingPhase {
        public final String formattedPrice;
        public final long priceAmountMicros;
        /** ISO 8601 period, e.g. P1M. */
        public final String billingPeriod;

        public PricingPhase(String formattedPrice, long priceAmountMicros, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.billingPeriod = billingPeriod;
        }
    }
}
