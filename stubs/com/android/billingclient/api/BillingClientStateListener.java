// Stand-in for Play Billing (a billing service, not rebuilt): the listener that a store request answers.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
