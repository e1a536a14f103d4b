package com.valtalix.demoskratia;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import dnie.DnieCard;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.sf.scuba.tlv.TLVUtil;
import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: MainActivity under Robolectric, with the host's part done here. It sends each call of
 * -Dcalls ("Plugin.method {options}", one after another) through the bridge as the web part does and
 * prints its answer. NFC is on, and the sample DNIe below is laid on the reader when Dnie.leer starts;
 * the store's catalogue holds the sample plans below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChip.class)
public class Start {
    static final String CAN = "123456";
    static final byte[] DG1 = TLVUtil.wrapDO(0x61, TLVUtil.wrapDO(0x5F1F,
        "IDESPABC123456<99999999R<<<<<<8001014F3001012ESP<<<<<<<<<<<0MUESTRA<PRUEBA<<ANA<<<<<<<<<<<<<<".getBytes(StandardCharsets.US_ASCII)));
    static final byte[] SOD = TLVUtil.wrapDO(0x77, new byte[600]);
    static final byte[] DG11 = TLVUtil.wrapDO(0x6B, TLVUtil.wrapDO(0x5F10, "99999999R".getBytes(StandardCharsets.US_ASCII)));

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(nfc).setEnabled(true);
        ShadowChip.card = new DnieCard(CAN, DG1, SOD, DG11);
        BillingClient.CATALOGUE.add(new ProductDetails("demos.mensual", BillingClient.ProductType.SUBS, "Plan mensual",
            Arrays.asList(new ProductDetails.SubscriptionOfferDetails("oferta-mensual",
                Arrays.asList(new ProductDetails.PricingPhase("0,00 €"), new ProductDetails.PricingPhase("2,99 €"))))));
        BillingClient.CATALOGUE.add(new ProductDetails("demoskratia.candidatura", BillingClient.ProductType.INAPP, "Candidatura", null));
        System.out.println("Sample DNIe: CAN " + CAN + "; store: demos.mensual (subs), demoskratia.candidatura (inapp)");

        JSONTokener calls = new JSONTokener(System.getProperty("calls", "").trim());
        while (calls.more()) {
            String call = (String) calls.nextValue();
            List<Object> answers = send(activity.getBridge(), call, calls.nextValue().toString());
            if (shadowOf(nfc).isInReaderMode()) shadowOf(nfc).dispatchTagDiscovered(isoDepTag());
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(call + " -> " + (answers.isEmpty() ? "no answer yet"
                : (answers.get(0) instanceof String ? "reject: " : "resolve: ") + answers.get(0)));
        }
    }

    /** Calls plugin.method with these options as the web part does; its answers arrive in the list. */
    static List<Object> send(Bridge bridge, String call, String options) throws JSONException {
        List<Object> answers = new ArrayList<>();
        String[] name = call.split("\\.");
        bridge.callPluginMethod(name[0], name[1], new PluginCall(new JSObject(options),
            (data, error) -> answers.add(error == null ? data : error)));
        return answers;
    }

    static Tag isoDepTag() {
        return Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0);
    }
}
