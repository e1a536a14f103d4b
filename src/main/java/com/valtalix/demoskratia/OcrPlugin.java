package com.valtalix.demoskratia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/**
 * OcrPlugin — lee el texto de una foto usando el reconocimiento de texto
 * del propio dispositivo.
 */
@CapacitorPlugin(name = "Ocr")
public class OcrPlugin extends Plugin {

    /**
     * leer({ imagen }) — recibe la foto en formato base64 (con o sin el
     * prefijo "data:image/jpeg;base64,") y resuelve con:
     *   { texto: string, lineas: string[] }
     * donde "lineas" es el texto detectado, línea a línea.
     */
    @PluginMethod
    public void leer(final PluginCall call) {
        String imagen = call.getString("imagen", "");
        if (imagen == null || imagen.isEmpty()) {
            call.reject("Falta la imagen.");
            return;
        }

        // Quitamos el prefijo data URI si viene incluido.
        int coma = imagen.indexOf(',');
        // Strips only when the string starts with "data:" and has a comma. Plain Base64 has no
        // comma, so it passes through unchanged.
        if (imagen.startsWith("data:") && coma > 0) {
            imagen = imagen.substring(coma + 1);
        }

        final Bitmap bitmap;
        try {
            // Malformed Base64 throws here. Valid Base64 that is not an image yields a null bitmap
            // below. Both paths give the same message.
            byte[] bytes = Base64.decode(imagen, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            call.reject("La imagen no es válida.");
            return;
        }
        if (bitmap == null) {
            call.reject("La imagen no es válida.");
            return;
        }

        // A new client is created per call and closed in both listeners, so none outlives its
        // request.
        TextRecognizer reco = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        // Rotation 0: the photo is processed exactly as stored, so sideways shots may yield little
        // text.
        InputImage foto = InputImage.fromBitmap(bitmap, 0);

        reco.process(foto)
            .addOnSuccessListener(texto -> {
                JSObject res = new JSObject();
                JSArray lineas = new JSArray();
                // Lines from all blocks are flattened in block order into one list.
                for (Text.TextBlock bloque : texto.getTextBlocks()) {
                    for (Text.Line linea : bloque.getLines()) {
                        lineas.put(linea.getText());
                    }
                }
                res.put("texto", texto.getText());
                res.put("lineas", lineas);
                reco.close();
                call.resolve(res);
            })
            .addOnFailureListener(e -> {
                reco.close();
                call.reject("No se pudo leer el texto de la foto.");
            });
    }
}
