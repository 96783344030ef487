/*
 * Cuts an encrypted column key blob into its signed bytes, signature and cipher text for the
 * decryptors. The layout read is one version byte, a little-endian key path length, a
 * little-endian cipher text length, the key path, the cipher text, and then a signature that fills
 * the rest. Malformed blobs end as numbered SQLExceptions from the channel's exception factory.
 */
package adobe.jdbc.sqlserver.cellencryption;

import adobe.jdbc.sqlserver.ce.azure.json.DecryptData;
import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.sql.SQLException;

public abstract class AbstractKeyDecryptor implements KeyDecryptor {

  public DecryptData parseEncryptedData(String keyName, String keyPath, byte[] encryptedKey, TdsChannel channel, boolean isAzureKeyVaultProvider, int expectedKekLength)
      throws SQLException {

    if (null == encryptedKey || 0 == encryptedKey.length) {
      String [] args = new String[] {keyName};
      throw channel.connection.getExceptionFactory().createException(7066, args);
    }

    int i = 0;

    i++; // keystore version

    // Key path length
    short keyPathLength = readShort(keyName, encryptedKey, i, channel);
    i += 2;

    // cipher text length
    short cipherTextLength = readShort(keyName, encryptedKey, i, channel);
    i += 2;

    // Skip the key path
    i = i + keyPathLength;

    // Signature length.
    int signatureLength = encryptedKey.length - i - cipherTextLength;

    // On the key vault path both parts must equal the key's size exactly; a mismatch gives 7089
    // for the cipher text and 7090 for the signature.
    if (isAzureKeyVaultProvider) {
      String [] args = new String[] {keyName};
      if (cipherTextLength != expectedKekLength) {
        throw channel.connection.getExceptionFactory().createException(7089, args);
      }
      if (signatureLength != expectedKekLength) {
        throw channel.connection.getExceptionFactory().createException(7090, args);
      }
    }

    byte[] cipherText = null;
    byte[] signature = null;
    byte[] dataToBeVerified = null;
    // Lengths that run past the blob or come out negative make the allocation or arraycopy throw,
    // and every such failure becomes error 7070.
    try {
      // Copy out the cipherText into its own array
      cipherText = new byte[cipherTextLength];
      System.arraycopy(encryptedKey, i, cipherText, 0, cipherTextLength);

      i = i + cipherTextLength;

      // Copy out the signature into its own array.
      signature = new byte[signatureLength];
      System.arraycopy(encryptedKey, i, signature, 0, signatureLength);
      // Everything before the signature is the data that was signed

      dataToBeVerified = new byte[encryptedKey.length - signature.length];
      // Continuing the example, the first 557 − 256 = 301 bytes are the signed data.
      System.arraycopy(encryptedKey, 0, dataToBeVerified, 0, encryptedKey.length - signature.length);
    } catch (Exception e) {
      String paddingType = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
      String [] objs = new String[] {paddingType, keyName};
      throw channel.connection.getExceptionFactory().createException(7070, objs);

    }

    return new DecryptData(dataToBeVerified, signature, cipherText);

  }

  protected short readShort(String keyName, byte[] keyData, int i, TdsChannel channel) throws SQLException {

    if (i + 1 >= keyData.length) {
      String paddingType = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
      String [] objs = new String[] {paddingType, keyName};
      throw channel.connection.getExceptionFactory().createException(7070, objs);
    }

    // Little-endian 16-bit value
    return (short) (keyData[i] & 0xff | keyData[i + 1] << 8);
  }
}
