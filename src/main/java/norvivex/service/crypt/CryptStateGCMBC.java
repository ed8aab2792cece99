/*
 * Implements ICryptState with AES-GCM and a 4-byte tag, packing each packet as one low IV byte,
 * then the tag, then the ciphertext. setKeys must run first: it builds both ciphers and stores the
 * key and the two 16-byte IV counters. encrypt advances its counter before every packet. decrypt
 * rebuilds the receive counter from the single byte carried on the wire, tolerating late, lost and
 * wrapped packets. decrypt commits the counter and the good/late/lost statistics only after the
 * tag verifies.
 */
package norvivex.service.crypt;

import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class CryptStateGCMBC implements ICryptState {
    /**
     * Scratch buffers reused on every call; encrypt needs length + 5 bytes here, so length must
     * stay at or below 2043.
     */
    private byte[] eBuffer = new byte[2048];
    private byte[] dBuffer = new byte[2048];

    private static final int KEY_SIZE = 32;
    private static final int IV_SIZE = 16;
    private static final int TAG_SIZE = 4;
    /**
     * Wire header size: byte 0 is the IV low byte, bytes 1..4 are the tag, and the ciphertext
     * starts at offset 5.
     */
    private static final int TAGIV_SIZE = 1+TAG_SIZE;

    private boolean initialized;

    private GCMBlockCipher encryptCipher;
    private GCMBlockCipher decryptCipher;

    private byte[] encryptIv;
    private byte[] decryptIv;
    private KeyParameter cryptKey;

    /**
     * Indexed by IV low byte; holds the second IV byte of the last accepted packet with that low
     * byte, used to reject replays on the out-of-order path.
     */
    private double[] decryptHistory = new double[256];

    // CryptState statistics
    private int good;
    private int late;
    private int lost;

    @Override
    public synchronized byte[] decrypt(final byte[] data, final int length) {
        byte[] saveiv = new byte[IV_SIZE];
        short ivbyte;
        boolean restore = false;
        byte[] tag = new byte[TAG_SIZE];
        // These locals shadow the fields of the same name and are added to them only after a
        // successful decrypt.
        int lost = 0;
        int late = 0;
        int offset;

        if (length < TAGIV_SIZE)
            return null;

        // first byte carries the low byte of the sender's IV
        ivbyte = (short) (data[0] & 0xFF);        

        // The snapshot lets every reject path and the late-packet path put decryptIv back
        // unchanged.
        System.arraycopy(decryptIv, 0, saveiv, 0, IV_SIZE);

        // next IV in sequence?
        if (((decryptIv[0] + 1) & 0xFF) == ivbyte) {
            // In order, as expected
            if (ivbyte > ((decryptIv[0]) & 0xFF)) {
                decryptIv[0] = (byte) ivbyte;
            }
            // In order, low byte wrapped around
            else if (ivbyte < (decryptIv[0] & 0xFF)) {
                // Example: current 0xFF, arriving 0x00; the carry moves into byte 1 and on up
                // while bytes roll over to zero.
                decryptIv[0] = (byte) ivbyte;
                for (int i = 1; i < IV_SIZE; i++) {
                    if ((++decryptIv[i]) != 0) {
                        break;
                    }
                }
            } else {
                return null;
            }
        } else {
            // this is out of order
            int diff = ivbyte - (decryptIv[0] & 0xFF);
            // Folds the gap into -128..128: current 0x02 and arriving 0xFF gives 253, then -3,
            // meaning three behind.
            if (diff > 128) {
                diff = diff - 256;
            } else if (diff < -128) {
                diff = diff + 256;
            }

            // Example: current 0x10, arriving 0x0C gives diff -4; the counter is set only for this
            // packet and restored afterwards so it never moves backwards.
            if ((ivbyte < (decryptIv[0] & 0xFF)) && (diff > -30) && (diff < 0)) {
                // Late, but acceptable.
                late = 1;
                lost = -1;
                decryptIv[0] = (byte) ivbyte;
                restore = true;
            } else if ((ivbyte > (decryptIv[0] & 0xFF)) && (diff > -30) && (diff < 0)) {
                // Last was 0x02, here comes 0xff from last round
                late = 1;
                lost = -1;
                decryptIv[0] = (byte) ivbyte;
                // Post-decrement keeps borrowing while a byte was zero, undoing the carry from the
                // previous low-byte round.
                for (int i = 1; i < IV_SIZE; i++) {
                    if ((decryptIv[i]--) != 0) {
                        break;
                    }
                }
                restore = true;
            } else if ((ivbyte > (decryptIv[0] & 0xFF)) && (diff > 0)) {
                // Missed some, but in order.
                lost = ivbyte - (decryptIv[0] & 0xFF) - 1;
                // Example: current 0x10, arriving 0x15 gives 4 lost.
                decryptIv[0] = (byte) ivbyte;
            } else if (ivbyte < (decryptIv[0] & 0xFF) && (diff > 0)) {
                // Missed some, low byte wrapped around
                lost = 256 - (decryptIv[0] & 0xFF) + ivbyte - 1;
                // Example: current 0xFA, arriving 0x03 gives 256 - 250 + 3 - 1 = 8 lost
                // (0xFB..0x02), then carries into the higher bytes.
                decryptIv[0] = (byte) ivbyte;
                for (int i = 1; i < IV_SIZE; i++) {
                    if ((++decryptIv[i]) != 0) {
                        break;
                    }
                }
            } else {
                // A repeat of the current byte or a packet 30 or more behind is dropped without
                // touching state.
                return null;
            }

            // replayed packet
            if (decryptHistory[decryptIv[0] & 0xFF] == decryptIv[1]) {
                // The second IV byte matches the stored one for this slot, so the packet counts as
                // already seen.
                System.arraycopy(saveiv, 0, decryptIv, 0, IV_SIZE);
                return null;
            }
        }

        // Decrypt
        offset = 0;
        try {
            // The MAC size argument is in bits; 32 bits matches the 4-byte TAG_SIZE. The cipher is
            // re-initialised per packet with the rebuilt IV.
            decryptCipher.init(false, new AEADParameters(cryptKey, KEY_SIZE, decryptIv));
            offset += decryptCipher.processBytes(data, TAGIV_SIZE, length - TAGIV_SIZE, dBuffer, offset);

            // feed the tag after the ciphertext so doFinal verifies it
            final byte[] encryptTestTag = new byte[TAG_SIZE];
            System.arraycopy(data, 1, encryptTestTag, 0, TAG_SIZE);
            // In decrypt mode GCM expects the tag after the ciphertext; doFinal throws if it does
            // not match.
            offset += decryptCipher.processBytes(encryptTestTag, 0, TAG_SIZE, dBuffer, offset);

            offset += decryptCipher.doFinal(dBuffer, offset);

        } catch (InvalidCipherTextException exc) {
            // tag mismatch
            System.arraycopy(saveiv, 0, decryptIv, 0, IV_SIZE);
            return null;
        }

        // History is recorded only after authentication succeeds.
        decryptHistory[decryptIv[0] & 0xFF] = decryptIv[1];

        if (restore) {
            System.arraycopy(saveiv, 0, decryptIv, 0, IV_SIZE);
        }

        good++;
        this.late += late;
        this.lost += lost;
        // Returns a copy of length - 5 plaintext bytes, since dBuffer is overwritten on the next
        // call.
        return Arrays.copyOf(dBuffer, length - TAGIV_SIZE);
    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public synchronized byte[] encrypt(final byte[] buffer, final int length) {
        // increment nonce
        for (int i = 0; i < IV_SIZE; i++) {
            if (++encryptIv[i] != 0) {
                break;
            }
        }

        // encrypt and calculate tag
        try {
            encryptCipher.init(true, new AEADParameters(cryptKey, KEY_SIZE, encryptIv));

	        // Ciphertext is written from offset 5, leaving room for the header.
	        int offset= encryptCipher.processBytes(buffer, 0, length, eBuffer, TAGIV_SIZE);
            offset += encryptCipher.doFinal(eBuffer, offset + TAGIV_SIZE);

        } catch (InvalidCipherTextException exc) {
            exc.printStackTrace();
        }

        eBuffer[0] = encryptIv[0];
        // The tag lands right after the ciphertext at length + 5 and is moved into bytes 1..4.
        System.arraycopy(eBuffer, length + TAG_SIZE + 1, eBuffer, 1, TAG_SIZE);

        byte[] dst = Arrays.copyOf(eBuffer, length + TAGIV_SIZE);
        return dst;
    }

    @Override
    public synchronized void setKeys(byte[] rkey, byte[] eiv, byte[] div) {
        // Kept false while the ciphers, key and IVs are rebuilt.
        initialized = false;

        encryptCipher = new GCMBlockCipher(new AESFastEngine());
        decryptCipher = new GCMBlockCipher(new AESFastEngine());        

        cryptKey = new KeyParameter(rkey);

        encryptIv = new byte[eiv.length];
        // Only the first 16 bytes are copied; an input shorter than 16 makes arraycopy throw.
        System.arraycopy(eiv, 0, encryptIv, 0, IV_SIZE);

        decryptIv = new byte[div.length];
        System.arraycopy(div, 0, decryptIv, 0, IV_SIZE);

        initialized = true;
    }

    @Override
    public synchronized byte[] getClientNonce() {
        // Returns the live array that encrypt increments in place.
        return encryptIv;
    }

    @Override
    public synchronized void setServerNonce(byte[] newNonce) {
        decryptIv = new byte[newNonce.length];
        System.arraycopy(newNonce, 0, decryptIv, 0, IV_SIZE);
    }

}
