/*
 * Sends Ocr.leer calls with a base64 image through the bridge of a Robolectric MainActivity. It
 * checks the recognised text of a sample PNG and the rejections for bad input.
 */
package com.valtalix.demoskratia;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcrPluginTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Object leer(String options) throws Exception {
        return Start.send(activity.getBridge(), "Ocr.leer", options).get(0);
    }

    @Test
    public void leerReadsTheLinesOfAPhotoWithOrWithoutItsDataPrefix() throws Exception {
        String photo = Base64.getEncoder().encodeToString(getClass().getResourceAsStream("/muestra.png").readAllBytes());
        // The same photo is tried as bare base64 and as a data URI, and both must give the same
        // text and lines.
        for (String imagen : new String[] { photo, "data:image/png;base64," + photo }) {
            JSObject texto = (JSObject) leer("{\"imagen\":\"" + imagen + "\"}");
            assertEquals("HOLA MUNDO\nSegunda linea", texto.getString("texto"));
            assertEquals("[\"HOLA MUNDO\",\"Segunda linea\"]", texto.getJSONArray("lineas").toString());
        }
    }

    @Test
    public void leerRejectsAMissingOrInvalidImage() throws Exception {
        assertEquals("Falta la imagen.", leer("{}"));
        assertEquals("La imagen no es válida.", leer("{\"imagen\":\"no*es*base64\"}"));
        // Valid base64 whose bytes are not an image gets the same message as text that is not
        // base64.
        assertEquals("La imagen no es válida.", leer("{\"imagen\":\"" + Base64.getEncoder().encodeToString("texto".getBytes()) + "\"}"));
    }
}
