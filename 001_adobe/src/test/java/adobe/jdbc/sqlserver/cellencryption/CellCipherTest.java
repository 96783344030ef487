/*
 * Builds a deterministic cell with javax.crypto. Keys are derived by HMAC-SHA256 from a fixed
 * column key and a label, the IV comes from an HMAC of the plaintext, the plaintext is AES-CBC
 * encrypted, and an HMAC tag covers version, IV and cipher text. The tests check that CellCipher
 * decrypts this cell, rebuilds it byte for byte with type 1, round-trips with type 2, and throws
 * on a changed byte.
 */
package adobe.jdbc.sqlserver.cellencryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * A cell made here step by step with javax.crypto, as the published AEAD_AES_256_CBC_HMAC_SHA256
 * description gives it, is decrypted by the driver's CellCipher; a changed cell is refused.
 */
class CellCipherTest {

    /**
     * A fixed 32-byte key, i * 7 + 3 at each index, so derived keys and deterministic cells repeat
     * on every run.
     */
    private static final byte[] COLUMN_KEY = new byte[32];
    static {
        for (int i = 0; i < 32; i++)
            COLUMN_KEY[i] = (byte) (i * 7 + 3);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] derived(String kind) throws Exception {
        // The label is encoded as UTF-16LE and used as HMAC input under the column key; kind
        // selects the IV, encryption or MAC key.
        String label = "Microsoft SQL Server cell " + kind
                + " key with encryption algorithm:AEAD_AES_256_CBC_HMAC_SHA256 and key length:256";
        return hmac(COLUMN_KEY, label.getBytes(StandardCharsets.UTF_16LE));
    }

    /** version, tag, IV, cipher text; the IV is the deterministic one */
    private static byte[] deterministicCell(byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        // The IV is the first 16 bytes of an HMAC over the plaintext, so equal plaintexts give
        // equal cells; this is what lets encrypt be compared with this cell.
        System.arraycopy(hmac(derived("IV"), plain), 0, iv, 0, 16);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived("encryption"), "AES"), new IvParameterSpec(iv));
        byte[] cipherText = aes.doFinal(plain);
        // The tag input is the version byte, the IV, the cipher text and one further byte of 1.
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        macInput.write(1);
        macInput.write(iv);
        macInput.write(cipherText);
        macInput.write(1);
        // The cell is the version byte, the 32-byte tag, the 16-byte IV and the cipher text.
        ByteArrayOutputStream cell = new ByteArrayOutputStream();
        cell.write(1);
        cell.write(hmac(derived("MAC"), macInput.toByteArray()));
        cell.write(iv);
        cell.write(cipherText);
        return cell.toByteArray();
    }

    @Test
    void decryptsAndEncryptsTheDescribedCellFormat() throws Exception {
        byte[] plain = "Grüße, 42".getBytes(StandardCharsets.UTF_16LE);
        byte[] cell = deterministicCell(plain);
        CellCipher deterministic = new CellCipher(COLUMN_KEY, 1);
        assertArrayEquals(plain, deterministic.decrypt(cell));
        assertArrayEquals(cell, deterministic.encrypt(plain));
        CellCipher randomized = new CellCipher(COLUMN_KEY, 2);
        // With type 2 only the round trip is checked, since no expected cell is built for it.
        assertArrayEquals(plain, randomized.decrypt(randomized.encrypt(plain)));
    }

    @Test
    void refusesAChangedCell() throws Exception {
        byte[] cell = deterministicCell(new byte[] {1, 2, 3});
        // Flipping the lowest bit of the last cipher-text byte must make decrypt throw.
        cell[cell.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> new CellCipher(COLUMN_KEY, 1).decrypt(cell));
    }
}
