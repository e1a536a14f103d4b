// Stand-in for the DNIe chip (a device): a card that holds a CAN and its files, and answers the APDUs
// that reach it. Before PACE it serves EF.CardAccess in the clear; PACE with generic mapping
// (id-PACE-ECDH-GM-AES-CBC-CMAC-128 on brainpoolP256r1) runs on the CAN, a wrong one answering 6300;
// then files are selected and read under AES secure messaging. The crypto comes from JMRTD's helpers.
package dnie;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import net.sf.scuba.tlv.TLVUtil;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.protocol.PACEGMWithECDHAgreement;
import org.jmrtd.protocol.PACEProtocol;

public class DnieCard {
    private static final String OID = PACEInfo.ID_PACE_ECDH_GM_AES_CBC_CMAC_128;
    private static final int SW_OK = 0x9000;

    private final String can;
    private final Map<Short, byte[]> files = new HashMap<>();
    private byte[] selected;
    private byte[] nonce;
    private ECParameterSpec params;
    private KeyPair keyPair;
    private PublicKey terminalKey;
    private SecretKey encKey;
    private SecretKey macKey;
    private long ssc;

    /** dg11 may be null: the card then has no DG11. */
    public DnieCard(String can, byte[] dg1, byte[] sod, byte[] dg11) {
        this.can = can;
        files.put(PassportService.EF_CARD_ACCESS, new CardAccessFile(Collections.singleton(
            new PACEInfo(OID, 2, PACEInfo.PARAM_ID_ECP_BRAINPOOL_P256_R1))).getEncoded());
        files.put(PassportService.EF_DG1, dg1);
        files.put(PassportService.EF_SOD, sod);
        if (dg11 != null) files.put(PassportService.EF_DG11, dg11);
    }

    public byte[] transceive(byte[] apdu) throws Exception {
        // Any file, DG1 and SOD included, can be selected and read with plain APDUs without PACE,
        // unlike the real chip, which serves only EF.CardAccess outside secure messaging.
        if ((apdu[0] & 0x0C) != 0x0C) return answer(apdu[1], apdu[2], apdu[3], body(apdu), le(apdu));
        // Secure messaging: DO87 holds the encrypted data, DO97 the expected length.
        ssc++;
        byte[] data = body(apdu);
        byte[] plain = new byte[0];
        int le = 0;
        // The command's DO8E checksum is skipped rather than verified, so a command with a wrong
        // MAC still gets an answer, which a real card would refuse.
        for (int at = 0; at < data.length; ) {
            int tag = data[at] & 0xFF;
            int length = data[at + 1] & 0xFF;
            int start = at + 2;
            if (length == 0x81) length = data[start++] & 0xFF;
            byte[] value = Arrays.copyOfRange(data, start, start + length);
            if (tag == 0x87) plain = Util.unpad(cipher(Cipher.DECRYPT_MODE).doFinal(value, 1, value.length - 1));
            if (tag == 0x97) le = value[0] & 0xFF;
            at = start + length;
        }
        byte[] response = answer(apdu[1], apdu[2], apdu[3], plain, le == 0 ? 256 : le);
        byte[] sw = Arrays.copyOfRange(response, response.length - 2, response.length);
        ssc++;
        ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
        if (response.length > 2) {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(Util.pad(Arrays.copyOf(response, response.length - 2), 16));
            wrapped.write(TLVUtil.wrapDO(0x87, concat(new byte[] { 1 }, encrypted)));
        }
        wrapped.write(TLVUtil.wrapDO(0x99, sw));
        Mac mac = Mac.getInstance("AESCMAC", Util.getBouncyCastleProvider());
        mac.init(macKey);
        byte[] checksum = mac.doFinal(Util.pad(concat(counter(), wrapped.toByteArray()), 16));
        wrapped.write(TLVUtil.wrapDO(0x8E, Arrays.copyOf(checksum, 8)));
        return concat(wrapped.toByteArray(), sw);
    }

    private byte[] answer(byte ins, byte p1, byte p2, byte[] data, int le) throws Exception {
        switch (ins) {
            case (byte) 0xA4: // SELECT: the applet by name, or a file by its id
                // Any applet name is accepted, whereas a real card answers 6A82 for an applet it
                // does not hold.
                if (p1 == 4) return status(SW_OK);
                selected = files.get((short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)));
                return status(selected == null ? 0x6A82 : SW_OK);
            case (byte) 0xB0: // READ BINARY from the offset in P1-P2
                // P1's top bit is dropped rather than read as a short file id, so an SFI read is
                // taken as a plain offset.
                int offset = ((p1 & 0x7F) << 8) | (p2 & 0xFF);
                if (selected == null) return status(0x6986);
                if (offset > selected.length) return status(0x6B00);
                return concat(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + le)), status(SW_OK));
            case 0x22: // MSE:Set AT starts PACE
                // The MSE data, with its protocol and password reference, is ignored, so PACE
                // always runs on the CAN with brainpoolP256r1.
                nonce = null;
                params = (ECParameterSpec) PACEInfo.toParameterSpec(PACEInfo.PARAM_ID_ECP_BRAINPOOL_P256_R1);
                return status(SW_OK);
            case (byte) 0x86: // GENERAL AUTHENTICATE: the four steps of PACE
                byte[] reply = pace(TLVUtil.unwrapDO(0x7C, data));
                return reply == null ? status(0x6300) : concat(TLVUtil.wrapDO(0x7C, reply), status(SW_OK));
            default:
                return status(0x6D00);
        }
    }

    private byte[] pace(byte[] data) throws Exception {
        if (nonce == null) {
            nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, PACEProtocol.deriveStaticPACEKey(PACEKeySpec.createCANKey(can), OID), new IvParameterSpec(new byte[16]));
            return TLVUtil.wrapDO(0x80, cipher.doFinal(nonce));
        }
        int tag = data[0] & 0xFF;
        byte[] value = TLVUtil.unwrapDO(tag, data);
        if (tag == 0x81) { // mapping: the generator becomes nonce * G + H
            keyPair = newKeyPair();
            PACEGMWithECDHAgreement agreement = new PACEGMWithECDHAgreement();
            agreement.init(keyPair.getPrivate());
            params = PACEProtocol.mapNonceGMWithECDH(nonce, agreement.doPhase(PACEProtocol.decodePublicKeyFromSmartCard(value, params)), params);
            return TLVUtil.wrapDO(0x82, PACEProtocol.encodePublicKeyForSmartCard(keyPair.getPublic()));
        }
        if (tag == 0x83) { // key agreement on the mapped generator
            keyPair = newKeyPair();
            terminalKey = PACEProtocol.decodePublicKeyFromSmartCard(value, params);
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH", Util.getBouncyCastleProvider());
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(terminalKey, true);
            byte[] secret = agreement.generateSecret();
            encKey = Util.deriveKey(secret, "AES", 128, Util.ENC_MODE);
            macKey = Util.deriveKey(secret, "AES", 128, Util.MAC_MODE);
            return TLVUtil.wrapDO(0x84, PACEProtocol.encodePublicKeyForSmartCard(keyPair.getPublic()));
        }
        // tag 0x85: the terminal's token proves that it holds the same keys, so the same CAN
        if (!Arrays.equals(value, PACEProtocol.generateAuthenticationToken(OID, macKey, keyPair.getPublic()))) return null;
        ssc = 0;
        return TLVUtil.wrapDO(0x86, PACEProtocol.generateAuthenticationToken(OID, macKey, terminalKey));
    }

    private KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", Util.getBouncyCastleProvider());
        generator.initialize(params);
        return generator.generateKeyPair();
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher block = Cipher.getInstance("AES/ECB/NoPadding");
        block.init(Cipher.ENCRYPT_MODE, encKey);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, encKey, new IvParameterSpec(block.doFinal(counter())));
        return cipher;
    }

    private byte[] counter() { return ByteBuffer.allocate(16).putLong(8, ssc).array(); }

    private static byte[] body(byte[] apdu) {
        return apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
    }

    private static int le(byte[] apdu) {
        int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length > 5 + (apdu[4] & 0xFF) ? apdu[apdu.length - 1] & 0xFF : 0;
        return le == 0 ? 256 : le;
    }

    private static byte[] status(int sw) { return new byte[] { (byte) (sw >> 8), (byte) sw }; }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
