package com.valtalix.demoskratia;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import net.sf.scuba.smartcards.CardService;

import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;

/**
 * Lee el chip NFC del DNIe desde dentro de la propia app (DG1, SOD y, si
 * está, DG11) con la librería JMRTD.
 */
@CapacitorPlugin(name = "Dnie")
public class DniePlugin extends Plugin {

    /**
     * Kept so that cancelar and pararLector can turn off the reader mode that leer started.
     */
    private NfcAdapter adaptador;
    /**
     * True only while waiting for a card. It is volatile because the reader callback runs on a
     * different thread from the plugin methods.
     */
    private volatile boolean leyendo = false;
    /**
     * The read that is waiting for a card, kept so that cancelar can reject it.
     */
    private PluginCall lectura;

    @PluginMethod
    public void disponible(PluginCall call) {
        Activity actividad = getActivity();
        NfcAdapter nfc = actividad == null ? null : NfcAdapter.getDefaultAdapter(actividad);
        JSObject resultado = new JSObject();
        resultado.put("hardware", nfc != null);
        resultado.put("activo", nfc != null && nfc.isEnabled());
        call.resolve(resultado);
    }

    @PluginMethod
    public void leer(PluginCall call) {
        final String can = call.getString("can", "");
        // Exactly six digits are required. Null, shorter or non-numeric input is rejected before
        // NFC is touched.
        if (can == null || !can.matches("[0-9]{6}")) {
            call.reject("El CAN son 6 números (están impresos en la parte delantera del DNI, abajo a la derecha).");
            return;
        }

        final Activity actividad = getActivity();
        adaptador = NfcAdapter.getDefaultAdapter(actividad);
        if (adaptador == null) { call.reject("Este móvil no tiene NFC."); return; }
        if (!adaptador.isEnabled()) {
            call.reject("Activa el NFC en los ajustes del móvil y vuelve a intentarlo.");
            return;
        }

        // The call stays alive because its result comes from a later reader callback.
        call.setKeepAlive(true);
        lectura = call;
        leyendo = true;
        // Only NFC-A and NFC-B are polled, and the NDEF check is skipped so the tag is passed
        // straight to the callback.
        adaptador.enableReaderMode(
            actividad,
            new NfcAdapter.ReaderCallback() {
                @Override public void onTagDiscovered(Tag etiqueta) {
                    // Only the first card discovered is handled, and later discoveries in the same
                    // session return at once. The lock keeps cancelar from also settling the call.
                    synchronized (DniePlugin.this) {
                        if (!leyendo) return;
                        leyendo = false;
                    }
                    try {
                        JSObject datos = leerChip(etiqueta, can);
                        // Reader mode is stopped before the call is settled, on both success and
                        // failure.
                        pararLector(actividad);
                        call.resolve(datos);
                    } catch (Exception e) {
                        pararLector(actividad);
                        // Los fallos de PACE o de código de estado apuntan a un
                        // CAN incorrecto; el resto muestra el tipo de excepción.
                        String detalle = String.valueOf(e.getMessage());
                        String mensaje;
                        // The PACE match relies on the "PACE" prefix that leerChip adds to any
                        // failure during the PACE step.
                        if (detalle.contains("PACE")
                                || detalle.contains("6300") || detalle.contains("6982")) {
                            mensaje = "El CAN no es correcto o el DNI no es compatible.";
                        } else {
                            mensaje = "No se pudo leer el chip. Mantén el DNI pegado a la parte trasera del móvil sin moverlo ("
                                + e.getClass().getSimpleName() + ").";
                        }
                        call.reject(mensaje);
                    }
                }
            },
            NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null
        );
    }

    @PluginMethod
    public void cancelar(PluginCall call) {
        // Clearing the flag first makes a card found during shutdown be ignored.
        boolean esperando;
        synchronized (this) { esperando = leyendo; leyendo = false; }
        pararLector(getActivity());
        // A read still waiting for a card is rejected, so that its promise settles.
        if (esperando) lectura.reject("Lectura cancelada.");
        call.resolve();
    }

    private void pararLector(Activity actividad) {
        // Errors while disabling are swallowed, so cleanup called from the catch path cannot throw
        // again.
        try { if (adaptador != null) adaptador.disableReaderMode(actividad); }
        catch (Exception ignorar) { }
    }

    /**
     * Lee el chip y saca los archivos como texto en base64: el DG1, el SOD
     * y, si está, el DG11.
     */
    private JSObject leerChip(Tag etiqueta, String can) throws Exception {
        IsoDep iso = IsoDep.get(etiqueta);
        if (iso == null) throw new Exception("Documento no compatible");
        // This is the timeout for each exchange with the chip, in milliseconds (15 s).
        iso.setTimeout(15000);

        CardService card = CardService.getInstance(iso);
        card.open();
        PassportService servicio = new PassportService(card, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 224, false, false);
        try {
            servicio.open();

            // Autenticación PACE con los 6 dígitos (CAN) impresos en el DNI.
            // Recorremos el fichero EF.CardAccess buscando el primer PACEInfo y
            // usamos la clave de CAN.
            boolean pace = false;
            try {
                CardAccessFile fichero = new CardAccessFile(
                    servicio.getInputStream(PassportService.EF_CARD_ACCESS));
                for (SecurityInfo info : fichero.getSecurityInfos()) {
                    if (info instanceof PACEInfo) {
                        PACEInfo pi = (PACEInfo) info;
                        PACEKeySpec clave = PACEKeySpec.createCANKey(can);
                        servicio.doPACE(
                            clave,
                            pi.getObjectIdentifier(),
                            PACEInfo.toParameterSpec(pi.getParameterId()),
                            null
                        );
                        pace = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // Un CAN mal escrito suele caer aquí: dejamos el detalle visible.
                throw new Exception("PACE: " + e.getMessage());
            }
            // Reading continues only after PACE has succeeded. A card whose EF.CardAccess lists no
            // PACEInfo is rejected.
            if (!pace) throw new Exception("PACE no disponible");

            // The true argument tells JMRTD that PACE has already succeeded.
            servicio.sendSelectApplet(true);

            // DG1 and SOD are required, so any failure reading them aborts the read. DG11 is
            // optional, and any error leaves it null.
            byte[] dg1 = leerFichero(servicio, PassportService.EF_DG1);
            byte[] sod = leerFichero(servicio, PassportService.EF_SOD);
            byte[] dg11 = null;
            try { dg11 = leerFichero(servicio, PassportService.EF_DG11); } catch (Exception ignorar) { }

            JSObject salida = new JSObject();
            salida.put("dg1", Base64.encodeToString(dg1, Base64.NO_WRAP));
            salida.put("sod", Base64.encodeToString(sod, Base64.NO_WRAP));
            // dg11 is omitted when it is missing or empty.
            if (dg11 != null && dg11.length > 0) {
                salida.put("dg11", Base64.encodeToString(dg11, Base64.NO_WRAP));
            }
            return salida;
        } finally {
            // The card service and its NFC connection are closed whether the read succeeds or fails;
            // errors while closing are ignored.
            try { servicio.close(); } catch (Exception ignorar) { }
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks until the stream ends, returning an empty array for
     * an empty file.
     */
    private static byte[] leerFichero(PassportService servicio, short fileId) throws Exception {
        InputStream in = servicio.getInputStream(fileId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bloque = new byte[1024];
        int leido;
        while ((leido = in.read(bloque)) != -1) out.write(bloque, 0, leido);
        return out.toByteArray();
    }
}
