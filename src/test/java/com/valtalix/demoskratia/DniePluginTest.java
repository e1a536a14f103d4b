/*
 * Runs the Dnie plugin through the Capacitor bridge of a Robolectric MainActivity, with ShadowChip
 * sending each IsoDep exchange to the DnieCard held in ShadowChip.card. Each test first sets,
 * through nfc, whether NFC hardware exists and is on, then sends Dnie calls. leer hands over a tag
 * only once the plugin has put the adapter into reader mode. Answers arrive in a list: a JSObject
 * when the call resolves, and the message text when it rejects.
 */
package com.valtalix.demoskratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import com.getcapacitor.JSObject;
import dnie.DnieCard;
import java.util.Base64;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChip.class)
public class DniePluginTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private NfcAdapter nfc;

    /**
     * Marks the NFC feature as present, then lets the hardware flag decide whether an adapter
     * exists. When there is none, nfc stays null, so the later reader-mode checks are skipped.
     */
    private void nfc(boolean hardware, boolean on) {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(hardware);
        nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null) shadowOf(nfc).setEnabled(on);
    }

    /**
     * Sends Dnie.leer with this CAN and delivers the tag at once, but only if the plugin turned on
     * reader mode, so a call rejected before reading gets no tag. Returns the first answer, which
     * must already be there or get(0) throws.
     */
    private Object leer(String can, Tag tag) throws Exception {
        List<Object> answers = Start.send(activity.getBridge(), "Dnie.leer", "{\"can\":\"" + can + "\"}");
        if (nfc != null && shadowOf(nfc).isInReaderMode()) shadowOf(nfc).dispatchTagDiscovered(tag);
        return answers.get(0);
    }

    @Test
    public void leerReadsTheFilesAfterPaceWithTheCan() throws Exception {
        nfc(true, true);
        ShadowChip.card = new DnieCard(Start.CAN, Start.DG1, Start.SOD, Start.DG11);
        JSObject files = (JSObject) leer(Start.CAN, Start.isoDepTag());
        assertEquals(Base64.getEncoder().encodeToString(Start.DG1), files.getString("dg1"));
        assertEquals(Base64.getEncoder().encodeToString(Start.SOD), files.getString("sod"));
        assertEquals(Base64.getEncoder().encodeToString(Start.DG11), files.getString("dg11"));
        // Reading ends reader mode once the files are returned.
        assertFalse(shadowOf(nfc).isInReaderMode());

        // A card without DG11 leaves the key out of the answer rather than giving an empty value.
        ShadowChip.card = new DnieCard(Start.CAN, Start.DG1, Start.SOD, null);
        files = (JSObject) leer(Start.CAN, Start.isoDepTag());
        assertEquals(Base64.getEncoder().encodeToString(Start.SOD), files.getString("sod"));
        assertFalse(files.has("dg11"));
    }

    @Test
    public void leerRejectsAWrongCanAndACardWithoutIsoDep() throws Exception {
        nfc(true, true);
        ShadowChip.card = new DnieCard(Start.CAN, Start.DG1, Start.SOD, Start.DG11);
        assertEquals("El CAN no es correcto o el DNI no es compatible.", leer("654321", Start.isoDepTag()));
        // A tag whose only technology code is 1 (NfcA) has no IsoDep, so the read fails with the
        // chip message instead of the CAN one.
        Tag nfcA = Tag.createMockTag(new byte[] { 1 }, new int[] { 1 }, new Bundle[] { new Bundle() }, 0);
        assertEquals("No se pudo leer el chip. Mantén el DNI pegado a la parte trasera del móvil sin moverlo (Exception).",
            leer(Start.CAN, nfcA));
    }

    @Test
    public void leerRejectsBeforeReadingWhenCanOrNfcIsMissing() throws Exception {
        nfc(true, true);
        // A CAN containing a letter is rejected before reader mode starts.
        assertTrue(((String) leer("12a456", Start.isoDepTag())).startsWith("El CAN son 6 números"));
        assertFalse(shadowOf(nfc).isInReaderMode());
        nfc(true, false);
        assertEquals("Activa el NFC en los ajustes del móvil y vuelve a intentarlo.", leer(Start.CAN, Start.isoDepTag()));
        nfc(false, false);
        assertEquals("Este móvil no tiene NFC.", leer(Start.CAN, Start.isoDepTag()));
    }

    @Test
    public void disponibleTellsHardwareAndWhetherItIsOn() throws Exception {
        nfc(true, true);
        assertEquals("{\"hardware\":true,\"activo\":true}", Start.send(activity.getBridge(), "Dnie.disponible", "{}").get(0).toString());
        nfc(true, false);
        assertEquals("{\"hardware\":true,\"activo\":false}", Start.send(activity.getBridge(), "Dnie.disponible", "{}").get(0).toString());
        nfc(false, false);
        assertEquals("{\"hardware\":false,\"activo\":false}", Start.send(activity.getBridge(), "Dnie.disponible", "{}").get(0).toString());
    }

    @Test
    public void cancelarRejectsTheWaitingReadAndIgnoresALaterCard() throws Exception {
        nfc(true, true);
        ShadowChip.card = new DnieCard(Start.CAN, Start.DG1, Start.SOD, Start.DG11);
        // Sent directly rather than through leer, so no tag arrives and the read stays waiting.
        List<Object> leer = Start.send(activity.getBridge(), "Dnie.leer", "{\"can\":\"" + Start.CAN + "\"}");
        assertTrue(shadowOf(nfc).isInReaderMode());
        assertEquals(1, Start.send(activity.getBridge(), "Dnie.cancelar", "{}").size());
        assertFalse(shadowOf(nfc).isInReaderMode());
        // A tag that arrives after cancelling must not produce a second answer. The List.of
        // equality also checks that leer holds exactly one.
        shadowOf(nfc).dispatchTagDiscovered(Start.isoDepTag());
        assertEquals(List.of("Lectura cancelada."), leer);
    }
}
