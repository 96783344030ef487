/*
 * A command beside the stand-in TDS server, as the key tools beside a real server: it makes the
 * ENCRYPTED_VALUE of a new column encryption key for a column master key held in a key store.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * Makes a random 32-byte column encryption key and wraps it with the master key of a key store
 * entry, in the published format of an encrypted column encryption key: version 0x01, the byte
 * length of the key path, the byte length of the cipher text (both two bytes, little-endian), the
 * key path in lower case (UTF-16LE), the RSA-OAEP (SHA-1) cipher text of the key, then the
 * SHA256withRSA signature of all that by the master key. Run it as
 * {@code java -cp stubs-1.0-SNAPSHOT.jar standin.ColumnKeyCommand KEYSTORE PASSWORD ALIAS [KEY_PATH]}:
 * it prints the value as 0x... for CREATE COLUMN ENCRYPTION KEY. KEY_PATH is the column master
 * key's KEY_PATH (the alias for a key store, the key's URL for a key vault); it defaults to the
 * alias.
 */
public final class ColumnKeyCommand {
    private ColumnKeyCommand() {
    }

    /** The encrypted value, as a binary literal, of a new key under the master key at alias. */
    public static String encryptedValue(String keyStoreFile, char[] password, String alias, String keyPath)
            throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            store.load(in, password);
        }
        PrivateKey key = (PrivateKey) store.getKey(alias, password);
        Certificate certificate = store.getCertificate(alias);
        if (key == null || certificate == null) {
            throw new GeneralSecurityException("The key store holds no key and certificate under the alias " + alias + ".");
        }
        byte[] columnKey = new byte[32];
        new SecureRandom().nextBytes(columnKey);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
        byte[] cipherText = rsa.doFinal(columnKey);
        byte[] path = keyPath.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_16LE);

        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write(0x01);
        blob.write(path.length);
        blob.write(path.length >> 8);
        blob.write(cipherText.length);
        blob.write(cipherText.length >> 8);
        blob.write(path);
        blob.write(cipherText);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(blob.toByteArray());
        blob.write(signer.sign());

        StringBuilder hex = new StringBuilder("0x");
        for (byte b : blob.toByteArray()) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 && args.length != 4) {
            System.err.println("usage: java -cp stubs-1.0-SNAPSHOT.jar standin.ColumnKeyCommand KEYSTORE PASSWORD ALIAS [KEY_PATH]");
            System.exit(2);
        }
        System.out.println(encryptedValue(args[0], args[1].toCharArray(), args[2], args.length == 4 ? args[3] : args[2]));
    }
}
