/*
 * Exposes Play Billing subscriptions to JavaScript: listing plans, buying or switching a plan,
 * listing active subscriptions, acknowledging a purchase and opening Play's subscription page.
 * Every billing method goes through conectar, which reuses a ready client or builds and connects a
 * new one; productos and comprar then go through detalles to fetch subscription product details.
 * comprar stores its call in pendiente and opens the purchase screen, and onPurchasesUpdated later
 * resolves or rejects that stored call. Purchases are not acknowledged automatically; each
 * returned purchase carries a reconocida flag, and reconocer acknowledges by token.
 */
package com.valtalix.demoskratia;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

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
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Suscripciones de Play Billing. La app consulta productos, abre el
 * pago nativo de Google y reconoce la compra.
 */
@CapacitorPlugin(name = "DemosPago")
public class DemosPagoPlugin extends Plugin implements PurchasesUpdatedListener {

    /**
     * Continuation run once the billing client is connected.
     */
    private interface Conectado { void listo(); }
    /**
     * Continuation that receives the product details returned by Play.
     */
    private interface ProductosListos { void listos(List<ProductDetails> detalles); }

    /**
     * Shared by all methods; rebuilt only when it is null or not ready.
     */
    private BillingClient cliente;
    /**
     * Call of the purchase awaiting onPurchasesUpdated; only comprar sets it.
     */
    private PluginCall pendiente;

    /**
     * Runs siguiente once a connected client exists, and rejects call when there is no activity or
     * the connection fails.
     */
    private void conectar(PluginCall call, Conectado siguiente) {
        AppCompatActivity activity = getActivity();
        if (activity == null) { call.reject("No hay actividad."); return; }
        // A ready client is reused, so consecutive calls skip reconnecting.
        if (cliente != null && cliente.isReady()) { siguiente.listo(); return; }

        cliente = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts().build())
            .build();
        cliente.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    siguiente.listo();
                } else {
                    // Rejects the caller's call directly rather than through fallar, because
                    // pendiente has not been set at this point.
                    call.reject("No se ha podido conectar con Play Store.");
                }
            }
            @Override public void onBillingServiceDisconnected() { }
        });
    }

    /**
     * Queries every id as a subscription product in one request and hands the resulting list to
     * siguiente; it needs a connected cliente, so it runs only inside a conectar continuation.
     */
    private void detalles(List<String> productos, ProductosListos siguiente, PluginCall call) {
        List<QueryProductDetailsParams.Product> query = new ArrayList<>();
        for (String id : productos) {
            query.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(query)
            .build();
        cliente.queryProductDetailsAsync(params, (result, detalles) -> {
            // Only a failed response or a null result rejects; an empty product list is passed on
            // as it is.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || detalles == null) {
                call.reject("Play Store no ha devuelto los planes.");
                return;
            }
            siguiente.listos(detalles.getProductDetailsList());
        });
    }

    @PluginMethod
    public void productos(PluginCall call) {
        List<String> ids;
        try {
            // A missing ids key reads as an empty array and is rejected below; a malformed array
            // is rejected here.
            ids = call.getArray("ids", new JSArray()).toList();
        } catch (JSONException e) {
            call.reject("Lista de productos no válida.");
            return;
        }
        if (ids.isEmpty()) { call.reject("Faltan los productos."); return; }

        // Products without subscription offers are skipped, so the result can hold fewer entries
        // than the ids requested.
        conectar(call, () -> detalles(ids, detalles -> {
            JSArray salida = new JSArray();
            for (ProductDetails detalle : detalles) {
                List<ProductDetails.SubscriptionOfferDetails> ofertas =
                    detalle.getSubscriptionOfferDetails();
                if (ofertas == null || ofertas.isEmpty()) continue;
                // Only the first offer of each product is read.
                List<ProductDetails.PricingPhase> fases = ofertas.get(0)
                    .getPricingPhases().getPricingPhaseList();
                JSObject objeto = new JSObject();
                objeto.put("productId", detalle.getProductId());
                objeto.put("titulo", detalle.getName());
                // The price shown is that offer's last pricing phase: with phases of 0,00 € then
                // 4,99 €, the plan shows 4,99 €; an offer with no phases gives an empty price.
                objeto.put("precio", fases.isEmpty() ? "" : fases.get(fases.size() - 1).getFormattedPrice());
                salida.put(objeto);
            }
            JSObject resultado = new JSObject();
            resultado.put("productos", salida);
            call.resolve(resultado);
        }, call));
    }

    @PluginMethod
    public void comprar(PluginCall call) {
        String producto = call.getString("productId", "");
        // oldToken is the purchase token of the subscription being replaced; empty means a plain
        // new purchase.
        String token = call.getString("oldToken", "");
        if (producto == null || producto.isEmpty()) { call.reject("Falta el producto."); return; }
        // Checked before connecting, while pendiente itself is set only when the purchase screen
        // is about to open.
        if (pendiente != null) { call.reject("Ya hay un pago en curso."); return; }

        conectar(call, () -> detalles(Collections.singletonList(producto), detalles -> {
            // An empty list or a plan with no offers rejects without touching pendiente.
            if (detalles.isEmpty() || detalles.get(0).getSubscriptionOfferDetails() == null
                    || detalles.get(0).getSubscriptionOfferDetails().isEmpty()) {
                call.reject("Ese plan todavía no está disponible en Play Store.");
                return;
            }
            ProductDetails detalle = detalles.get(0);
            // The first offer's token selects what is bought.
            BillingFlowParams.Builder flujo = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(detalle)
                        .setOfferToken(detalle.getSubscriptionOfferDetails()
                            .get(0).getOfferToken())
                        .build()));
            // With an old token, the purchase replaces that subscription using time proration.
            if (token != null && !token.isEmpty()) {
                flujo.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(token)
                    .setSubscriptionReplacementMode(
                        BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                    .build());
            }
            // Set just before opening the flow, so onPurchasesUpdated settles this call.
            pendiente = call;
            getActivity().runOnUiThread(() -> {
                BillingResult result = cliente.launchBillingFlow(getActivity(), flujo.build());
                // If Play refuses to open the screen, fallar rejects and clears pendiente at once.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    fallar("Play Store no ha abierto el pago.");
                }
            });
        }, call));
    }

    @PluginMethod
    public void activas(PluginCall call) {
        conectar(call, () -> {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
            cliente.queryPurchasesAsync(params, (result, compras) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject("Play Store no ha devuelto las compras.");
                    return;
                }
                JSArray salida = new JSArray();
                // Only purchases in the PURCHASED state are returned; pending ones are left out.
                for (Purchase compra : compras) {
                    if (compra.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        salida.put(aJson(compra));
                    }
                }
                JSObject resultado = new JSObject();
                resultado.put("compras", salida);
                call.resolve(resultado);
            });
        });
    }

    /**
     * Acknowledges the purchase whose token is given and resolves with no data on success.
     */
    @PluginMethod
    public void reconocer(PluginCall call) {
        String token = call.getString("purchaseToken", "");
        if (token == null || token.isEmpty()) { call.reject("Falta la compra."); return; }
        conectar(call, () -> {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token).build();
            cliente.acknowledgePurchase(params, result -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) call.resolve();
                else call.reject("Play Store no ha confirmado la compra.");
            });
        });
    }

    @PluginMethod
    public void gestionar(PluginCall call) {
        // Opens Play's subscription management page for this app's package.
        String url = "https://play.google.com/store/account/subscriptions?package="
            + getContext().getPackageName();
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // Resolves as soon as the activity is started; what the user does there is not reported
        // back.
        call.resolve();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> compras) {
        // Updates arriving while no purchase started by comprar is waiting are ignored.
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
        // Only the first purchase is examined; a pending payment rejects the call with a note that
        // the plan will activate later, and that later activation is not reported to this call.
        Purchase compra = compras.get(0);
        if (compra.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            fallar("El pago está pendiente. El plan se activará cuando Play lo confirme.");
            return;
        }
        PluginCall current = pendiente;
        pendiente = null;
        current.resolve(aJson(compra));
    }

    /**
     * Builds the purchase object returned by activas and onPurchasesUpdated; productId is empty
     * when the purchase lists no product.
     */
    private JSObject aJson(Purchase compra) {
        JSObject salida = new JSObject();
        salida.put("productId", compra.getProducts().isEmpty() ? "" : compra.getProducts().get(0));
        salida.put("purchaseToken", compra.getPurchaseToken());
        salida.put("originalJson", compra.getOriginalJson());
        salida.put("signature", compra.getSignature());
        salida.put("reconocida", compra.isAcknowledged());
        return salida;
    }

    /**
     * Rejects and clears the stored purchase call; does nothing if none is waiting.
     */
    private void fallar(String mensaje) {
        PluginCall current = pendiente;
        pendiente = null;
        if (current != null) current.reject(mensaje);
    }
}
