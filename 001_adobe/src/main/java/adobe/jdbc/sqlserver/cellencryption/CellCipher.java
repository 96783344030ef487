package adobe.jdbc.sqlserver.cellencryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cell cipher of one column encryption key, AEAD_AES_256_CBC_HMAC_SHA256. Three keys are
 * derived from the 32-byte column key by HMAC-SHA256 over UTF-16LE labels: the AES key, the MAC
 * key and the IV key. A cell is 0x01, then the 32-byte MAC tag, the 16-byte IV and the AES-256-CBC
 * (PKCS#5 padded) cipher text. The tag is HMAC-SHA256(MAC key, 0x01 + IV + cipher text + 0x01).
 * Encryption type 1 is deterministic (IV = the first 16 bytes of HMAC-SHA256(IV key, plain
 * text)), 2 is randomized (a random IV).
 */
public class CellCipher {
  private static final String ALGORITHM = "AEAD_AES_256_CBC_HMAC_SHA256";
  private static final byte VERSION = 0x01;
  private static final int TAG_LENGTH = 32;
  private static final int IV_LENGTH = 16;
  private static final SecureRandom random = new SecureRandom();

  private final byte[] encryptionKey;
  private final byte[] macKey;
  private final byte[] ivKey;
  private final int encryptionType;

  public CellCipher(byte[] columnKey, int encryptionType) throws GeneralSecurityException {
    int keyBits = columnKey.length * 8;
    this.encryptionKey = hmac(columnKey, label("encryption", keyBits));
    this.macKey = hmac(columnKey, label("MAC", keyBits));
    this.ivKey = hmac(columnKey, label("IV", keyBits));
    this.encryptionType = encryptionType;
  }

  private static byte[] label(String kind, int keyBits) {
    return ("Microsoft SQL Server cell " + kind + " key with encryption algorithm:" + ALGORITHM
        + " and key length:" + keyBits).getBytes(StandardCharsets.UTF_16LE);
  }

  private static byte[] hmac(byte[] key, byte[]... parts) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    for (byte[] part : parts) {
      mac.update(part);
    }
    return mac.doFinal();
  }

  private byte[] tag(byte[] iv, byte[] cipherText, int offset, int length) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
    mac.update(VERSION);
    mac.update(iv);
    mac.update(cipherText, offset, length);
    mac.update((byte) 1); // the length of the version byte
    return mac.doFinal();
  }

  public byte[] encrypt(byte[] plainText) throws GeneralSecurityException {
    byte[] iv = new byte[IV_LENGTH];
    if (encryptionType == 1) {
      System.arraycopy(hmac(ivKey, plainText), 0, iv, 0, IV_LENGTH);
    } else {
      random.nextBytes(iv);
    }
    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"), new IvParameterSpec(iv));
    byte[] cipherText = aes.doFinal(plainText);
    byte[] cell = new byte[1 + TAG_LENGTH + IV_LENGTH + cipherText.length];
    cell[0] = VERSION;
    System.arraycopy(tag(iv, cipherText, 0, cipherText.length), 0, cell, 1, TAG_LENGTH);
    System.arraycopy(iv, 0, cell, 1 + TAG_LENGTH, IV_LENGTH);
    System.arraycopy(cipherText, 0, cell, 1 + TAG_LENGTH + IV_LENGTH, cipherText.length);
    return cell;
  }

  /**
   * Checks the version byte and the tag before decrypting; a cell that fails either throws.
   */
  public byte[] decrypt(byte[] cell) throws GeneralSecurityException {
    int headerLength = 1 + TAG_LENGTH + IV_LENGTH;
    if (cell.length < headerLength + 16 || cell[0] != VERSION) {
      throw new GeneralSecurityException("The encrypted value is not in the " + ALGORITHM + " format.");
    }
    byte[] iv = new byte[IV_LENGTH];
    System.arraycopy(cell, 1 + TAG_LENGTH, iv, 0, IV_LENGTH);
    byte[] expected = tag(iv, cell, headerLength, cell.length - headerLength);
    byte[] actual = new byte[TAG_LENGTH];
    System.arraycopy(cell, 1, actual, 0, TAG_LENGTH);
    if (!MessageDigest.isEqual(expected, actual)) {
      throw new GeneralSecurityException("The authentication tag of the encrypted value does not match.");
    }
    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"), new IvParameterSpec(iv));
    return aes.doFinal(cell, headerLength, cell.length - headerLength);
  }
}
