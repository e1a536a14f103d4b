/*
 * Routes each IsoDep.transceive under Robolectric to the DnieCard in card, turning any failure
 * into an IOException.
 */
package com.valtalix.demoskratia;

import android.nfc.tech.IsoDep;
import dnie.DnieCard;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/** Robolectric's IsoDep, wired to the stand-in DNIe laid on the reader. */
@Implements(IsoDep.class)
public class ShadowChip extends ShadowIsoDep {
    /**
     * Static, so each test sets it before a read. While it is null, transceive fails with an
     * IOException.
     */
    static DnieCard card;

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        try {
            return card.transceive(apdu);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
