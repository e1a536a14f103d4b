/*
 * Runs a single one-time Play Billing purchase for a JavaScript caller. comprar keeps the call in
 * pendiente, builds a fresh billing client, connects, looks up the in-app product and opens Play's
 * purchase screen on the UI thread. The outcome arrives separately in onPurchasesUpdated, which
 * resolves the kept call with the purchase data or rejects it through fallar. pendiente is cleared
 * before each call is settled, so a second attempt is refused while one is running.
 */
package com.valtalix.demoskratia;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.List;

/**
 * Pago único con Play Billing.
 */
@CapacitorPlugin(name = "CandidaturaPago")
public class CandidaturaPagoPlugin extends Plugin implements PurchasesUpdatedListener {

    /**
     * Billing client for the current attempt; comprar builds a new one on every attempt, and
     * onPurchasesUpdated uses it to acknowledge.
     */
    private BillingClient cliente;
    /**
     * Call awaiting a purchase result; non-null means an attempt is in progress.
     */
    private PluginCall pendiente;

    @PluginMethod
    public void comprar(final PluginCall call) {
        // The id falls back to the default both when the key is absent and, on the next line, when
        // it is present but empty.
        String producto = call.getString("producto", "demoskratia.candidatura");
        if (producto == null || producto.isEmpty()) producto = "demoskratia.candidatura";
        final String productId = producto;
        final Activity activity = getActivity();
        if (activity == null) { call.reject("No hay actividad."); return; }
        // Checked before pendiente is set, so a second comprar is rejected without touching the
        // attempt already running.
        if (pendiente != null) { call.reject("Ya hay un pago en curso."); return; }
        pendiente = call;
        cliente = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts().build())
            .build();
        cliente.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                // A failed connection rejects the kept call through fallar, which also frees
                // pendiente for a new attempt.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    fallar("No se ha podido conectar con Play Store.");
                    return;
                }
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()))
                    .build();
                cliente.queryProductDetailsAsync(params, (billingResult, detailsResult) -> {
                    List<ProductDetails> detalles = detailsResult == null
                        ? null : detailsResult.getProductDetailsList();
                    // A failed query and a query that returns no product both end with the message
                    // asking for the product to be created in Play Console.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                            || detalles == null || detalles.isEmpty()) {
                        fallar("Crea en Play Console el producto de un solo pago «" + productId + "».");
                        return;
                    }
                    // Only the first returned product is bought; the query asked for exactly one
                    // id.
                    BillingFlowParams flow = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(detalles.get(0)).build()))
                        .build();
                    // The purchase screen is opened on the activity's UI thread; a refusal to open
                    // rejects at once, otherwise the result comes later in onPurchasesUpdated.
                    activity.runOnUiThread(() -> {
                        BillingResult abierto = cliente.launchBillingFlow(activity, flow);
                        if (abierto.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            fallar("Play Store no ha abierto el pago.");
                        }
                    });
                });
            }
            @Override public void onBillingServiceDisconnected() { }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> compras) {
        // Updates arriving while no call is waiting are ignored.
        if (pendiente == null) return;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            fallar("Pago cancelado.");
            return;
        }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                || compras == null || compras.isEmpty()) {
            fallar("El pago no se ha completado.");
            return;
        }
        // Only the first purchase in the update is examined; a pending payment rejects the call
        // instead of waiting for it to complete.
        Purchase compra = compras.get(0);
        if (compra.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            fallar("El pago está pendiente de confirmación.");
            return;
        }
        // The acknowledgement is started without waiting for it; its result is ignored and the
        // call resolves right after.
        if (!compra.isAcknowledged() && cliente != null) {
            cliente.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(compra.getPurchaseToken()).build(), ack -> { });
        }
        JSObject salida = new JSObject();
        // A purchase with no product list yields an empty productId.
        salida.put("productId", compra.getProducts().isEmpty() ? "" : compra.getProducts().get(0));
        salida.put("purchaseToken", compra.getPurchaseToken());
        salida.put("originalJson", compra.getOriginalJson());
        salida.put("signature", compra.getSignature());
        // pendiente is cleared before resolving, so a new attempt can start.
        PluginCall current = pendiente;
        pendiente = null;
        current.resolve(salida);
    }

    /**
     * Rejects and clears the waiting call; with none waiting it does nothing, so a call is settled
     * only once.
     */
    private void fallar(String mensaje) {
        PluginCall current = pendiente;
        pendiente = null;
        if (current != null) current.reject(mensaje);
    }
}
