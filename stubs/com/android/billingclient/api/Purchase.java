// Stand-in for Play Billing (a billing service, not rebuilt): a purchase, kept as its JSON: productId, purchaseToken,
// purchaseState (a PurchaseState value) and acknowledged.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject json;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
        this.signature = signature;
    }

    public List<String> getProducts() {
        return json.has("productId") ? Collections.singletonList(json.optString("productId")) : Collections.emptyList();
    }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public int getPurchaseState() { return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE); }

    public boolean isAcknowledged() { return json.optBoolean("acknowledged"); }

    public String getOriginalJson() { return json.toString(); }

    public String getSignature() { return signature; }

    /**
     * Sets acknowledged in this JSON in place. Play Billing's Purchase has no such method and is
     * not changed by acknowledgePurchase.
     */
    void acknowledge() {
        try {
            json.put("acknowledged", true);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
