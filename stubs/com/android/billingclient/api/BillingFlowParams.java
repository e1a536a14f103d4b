// Stand-in for Play Billing (a billing service, not rebuilt): what a purchase flow is to buy. The
// stand-in store answers every flow unpaid, so it keeps none of it.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    public static Builder newBuilder() { return new Builder(); }

    /**
     * Each setter ignores its argument and build gives an empty object, unlike Play Billing, whose
     * params carry the product, offer and old purchase token.
     */
    public static class Builder {
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) { return this; }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) { return this; }

        public BillingFlowParams build() { return new BillingFlowParams(); }
    }

    public static class ProductDetailsParams {
        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            public Builder setProductDetails(ProductDetails productDetails) { return this; }

            public Builder setOfferToken(String offerToken) { return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(); }
        }
    }

    public static class SubscriptionUpdateParams {
        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            public Builder setOldPurchaseToken(String oldPurchaseToken) { return this; }

            public Builder setSubscriptionReplacementMode(int subscriptionReplacementMode) { return this; }

            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(); }
        }

        public static final class ReplacementMode {
            public static final int WITH_TIME_PRORATION = 1;
        }
    }
}
