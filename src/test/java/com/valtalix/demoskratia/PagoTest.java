/*
 * Tests the DemosPago and CandidaturaPago plugins against the BillingClient used here. That client
 * reads its static CATALOGUE and OWNED lists and answers every purchase flow with USER_CANCELED,
 * posted to the main looper. Calls go through the bridge, and call idles the main looper so posted
 * store answers run before the first answer is read. Paid outcomes come from calling the plugin's
 * onPurchasesUpdated directly, ahead of the posted cancellation, which shows that each call is
 * answered only once.
 */
package com.valtalix.demoskratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagoTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Before
    public void catalogue() {
        BillingClient.CATALOGUE.clear();
        BillingClient.OWNED.clear();
        BillingClient.CATALOGUE.add(new ProductDetails("demos.mensual", BillingClient.ProductType.SUBS, "Mensual",
            Collections.singletonList(new ProductDetails.SubscriptionOfferDetails("oferta",
                Arrays.asList(new ProductDetails.PricingPhase("0,00 €"), new ProductDetails.PricingPhase("2,99 €"))))));
        BillingClient.CATALOGUE.add(new ProductDetails("demos.anual", BillingClient.ProductType.SUBS, "Anual",
            Collections.singletonList(new ProductDetails.SubscriptionOfferDetails("oferta", Collections.emptyList()))));
        BillingClient.CATALOGUE.add(new ProductDetails("demos.extra", BillingClient.ProductType.INAPP, "Extra", null));
    }

    /** The first answer to the call, once the main looper has run; null while it waits. */
    private Object call(String call, String options) throws Exception {
        List<Object> answers = Start.send(activity.getBridge(), call, options);
        // Runs anything the store posted, such as launchBillingFlow's cancellation, before the
        // answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        return answers.isEmpty() ? null : answers.get(0);
    }

    private static Purchase purchase(String productId, String token, int state) throws Exception {
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + "}", "firma");
    }

    @Test
    public void productosListsThePlansInTheStoreWithTheirLastPrice() throws Exception {
        // demos.nada is not in the catalogue and demos.extra is not a subscription, so only the
        // two plans come back. Each price is its offer's last phase, so 2,99 € rather than 0,00 €,
        // and an empty phase list gives an empty price.
        assertEquals("{\"productos\":[{\"productId\":\"demos.mensual\",\"titulo\":\"Mensual\",\"precio\":\"2,99 €\"},"
            + "{\"productId\":\"demos.anual\",\"titulo\":\"Anual\",\"precio\":\"\"}]}",
            call("DemosPago.productos", "{\"ids\":[\"demos.mensual\",\"demos.nada\",\"demos.anual\",\"demos.extra\"]}").toString());
        assertEquals("Faltan los productos.", call("DemosPago.productos", "{}"));
    }

    @Test
    public void comprarRejectsWhatCannotBeBoughtAndTheUnpaidAnswer() throws Exception {
        assertEquals("Falta el producto.", call("DemosPago.comprar", "{}"));
        // A one-time product is refused as a plan.
        assertEquals("Ese plan todavía no está disponible en Play Store.", call("DemosPago.comprar", "{\"productId\":\"demos.extra\"}"));
        // Sent without idling, so the store's posted cancellation has not run and this purchase is
        // still in progress when the next call comes.
        List<Object> first = Start.send(activity.getBridge(), "DemosPago.comprar", "{\"productId\":\"demos.mensual\",\"oldToken\":\"t0\"}");
        assertEquals("Ya hay un pago en curso.", call("DemosPago.comprar", "{\"productId\":\"demos.mensual\"}"));
        // The idle inside call ran the cancellation, which answered the first purchase.
        assertEquals("Pago cancelado.", first.get(0));
    }

    @Test
    public void comprarResolvesAPaidPurchaseAndRejectsAPendingOne() throws Exception {
        DemosPagoPlugin plugin = (DemosPagoPlugin) activity.getBridge().getPlugin("DemosPago").getInstance();
        List<Object> paid = Start.send(activity.getBridge(), "DemosPago.comprar", "{\"productId\":\"demos.mensual\"}");
        // Delivered before idling, so the plugin resolves the purchase ahead of the store's posted
        // USER_CANCELED.
        plugin.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
            Collections.singletonList(purchase("demos.mensual", "t1", Purchase.PurchaseState.PURCHASED)));
        shadowOf(Looper.getMainLooper()).idle();
        // The later cancellation adds nothing, because the call was already answered.
        assertEquals(1, paid.size());
        JSObject compra = (JSObject) paid.get(0);
        assertEquals("demos.mensual", compra.getString("productId"));
        assertEquals("t1", compra.getString("purchaseToken"));
        assertEquals(false, compra.getBoolean("reconocida"));

        List<Object> pending = Start.send(activity.getBridge(), "DemosPago.comprar", "{\"productId\":\"demos.mensual\"}");
        plugin.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
            Collections.singletonList(purchase("demos.mensual", "t2", Purchase.PurchaseState.PENDING)));
        // A pending purchase is rejected at once, without idling.
        assertEquals("El pago está pendiente. El plan se activará cuando Play lo confirme.", pending.get(0));
    }

    @Test
    public void activasAndReconocerWorkOnOwnedSubscriptions() throws Exception {
        BillingClient.OWNED.add(purchase("demos.mensual", "t1", Purchase.PurchaseState.PURCHASED));
        BillingClient.OWNED.add(purchase("demos.anual", "t2", Purchase.PurchaseState.PENDING));
        BillingClient.OWNED.add(purchase("demos.extra", "t3", Purchase.PurchaseState.PURCHASED));
        // Only t1 is listed, because t2 is pending and t3 belongs to a one-time product, which the
        // subscription query leaves out.
        JSObject activas = (JSObject) call("DemosPago.activas", "{}");
        assertEquals(1, activas.getJSONArray("compras").length());
        assertEquals("t1", activas.getJSONArray("compras").getJSONObject(0).getString("purchaseToken"));

        assertEquals("Falta la compra.", call("DemosPago.reconocer", "{}"));
        // An unknown token makes the store answer ITEM_NOT_OWNED.
        assertEquals("Play Store no ha confirmado la compra.", call("DemosPago.reconocer", "{\"purchaseToken\":\"otro\"}"));
        assertTrue(call("DemosPago.reconocer", "{\"purchaseToken\":\"t1\"}") instanceof JSObject);
        // acknowledgePurchase marked the owned purchase t1 in place.
        assertTrue(BillingClient.OWNED.get(0).isAcknowledged());
    }

    @Test
    public void gestionarOpensPlaySubscriptionsForThisPackage() throws Exception {
        call("DemosPago.gestionar", "{}");
        // gestionar starts an ACTION_VIEW intent to Play's subscription page, with this app's
        // package as a query parameter.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.valtalix.demoskratia", intent.getDataString());
    }

    @Test
    public void candidaturaBuysTheDefaultProductOnce() throws Exception {
        // With no producto, or an empty one, the plugin falls back to demoskratia.candidatura,
        // which this catalogue lacks.
        String missing = "Crea en Play Console el producto de un solo pago «demoskratia.candidatura».";
        assertEquals(missing, call("CandidaturaPago.comprar", "{}"));
        assertEquals(missing, call("CandidaturaPago.comprar", "{\"producto\":\"\"}"));
        // A product that exists starts the flow, and the store's posted cancellation, run by
        // call's idle, rejects it.
        assertEquals("Pago cancelado.", call("CandidaturaPago.comprar", "{\"producto\":\"demos.extra\"}"));

        Purchase paid = purchase("demos.extra", "t4", Purchase.PurchaseState.PURCHASED);
        // Added to OWNED so that the acknowledgement finds its token.
        BillingClient.OWNED.add(paid);
        List<Object> answers = Start.send(activity.getBridge(), "CandidaturaPago.comprar", "{\"producto\":\"demos.extra\"}");
        ((CandidaturaPagoPlugin) activity.getBridge().getPlugin("CandidaturaPago").getInstance())
            .onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(paid));
        // Resolved and acknowledged inside onPurchasesUpdated, before the main looper runs.
        assertEquals("t4", ((JSObject) answers.get(0)).getString("purchaseToken"));
        assertTrue(paid.isAcknowledged());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling now runs the posted cancellation, which must not add a second answer.
        assertEquals(1, answers.size());
    }
}
