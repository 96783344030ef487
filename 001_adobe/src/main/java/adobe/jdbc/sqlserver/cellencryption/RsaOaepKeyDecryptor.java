/*
 * Implements both decryption paths over blobs cut by parseEncryptedData, and each path checks the
 * signature before any decryption. With a certificate key pair, the signed bytes are checked as
 * SHA256withRSA against the certificate's public key, and the cipher text is then decrypted
 * locally with RSA-OAEP using SHA-1 and MGF1. With an access token, the key's size is fetched from
 * the vault first, the signed bytes are hashed locally with SHA-256, and the vault both verifies
 * the signature and unwraps the cipher text.
 */
package adobe.jdbc.sqlserver.cellencryption;

import adobe.jdbc.sqlserver.ce.azure.json.AccessTokenObject;
import adobe.jdbc.sqlserver.ce.azure.json.DecryptData;
import adobe.jdbc.sqlserver.ce.azure.util.KeyVaultClient;
import adobe.jdbc.sqlserver.tds.TdsChannel;
import org.apache.commons.codec.binary.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

import javax.crypto.Cipher;

public class RsaOaepKeyDecryptor extends AbstractKeyDecryptor implements KeyDecryptor {

  @Override
  public byte[] decryptColumnKey(String keyName, String keyPath, byte[] encryptedKey, CertificateKeyPair keyPair, TdsChannel channel)
      throws SQLException {

    // Get encrypted blob, ciphertext and signature
    DecryptData parsedData = parseEncryptedData(keyName, keyPath, encryptedKey, channel, false, 0);

    // A false result and a verifier failure are reported differently: false throws 7067 here,
    // while exceptions inside verifySignature become 7069.
    if (!verifySignature(keyName, parsedData.getHash(), parsedData.getSignature(), keyPair.getCertificate(), keyPath,
        channel)) {
      String [] args = new String[] {keyName, keyPath};
      throw channel.connection.getExceptionFactory().createException(7067, args);
    }

    return rsaDecrypt(keyName, parsedData.getCipherText(), keyPair, keyPath, channel);
  }

  private final byte[] rsaDecrypt(String keyName, byte[] cipherText, CertificateKeyPair keyPair, String keyPath, TdsChannel channel)
      throws SQLException {

    try {
      Cipher rsa;
      rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
      rsa.init(Cipher.DECRYPT_MODE, keyPair.getKey());
      // The return value of update is not used; the key bytes handed back are those from doFinal.
      rsa.update(cipherText);
      return rsa.doFinal();

    } catch (GeneralSecurityException e) {
      String paddingType = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
      String [] objs = new String[] {paddingType, keyName, keyPath, e.getMessage()};
      throw channel.connection.getExceptionFactory().createException(7068, objs);
    }
  }

  private final boolean verifySignature(String keyName, byte[] data, byte[] signature, X509Certificate cert, String keyPath,
      TdsChannel channel) throws SQLException {
    boolean isValid = false;
    try {
      Signature sign;

      sign = Signature.getInstance("SHA256withRSA");
      sign.initVerify(cert.getPublicKey()); // throws InvalidKeyException
      sign.update(data); // throws SignatureException
      isValid = sign.verify(signature); // throws SignatureException

    } catch (GeneralSecurityException e) {
      String [] objs = new String[] {keyName, keyPath, e.getMessage()};
      throw channel.connection.getExceptionFactory().createException(7069, objs);
    }
    return isValid;
  }

  @Override
  public byte[] decryptColumnKeyWithAccessToken(String keyName, String keyPath, byte[] encryptedKey, TdsChannel channel,
      AccessTokenObject accessToken) throws SQLException {
    // Get encrypted blob, ciphertext and signature
    DecryptData parsedData = parseEncryptedData(keyName, keyPath, encryptedKey, channel, true, getModulusLength(keyName, keyPath, channel, accessToken));

    byte[] hash = null;
    try {
      // Unlike the certificate path, the digest is computed here, and only the 32-byte SHA-256
      // hash is sent to the vault's verify operation.
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(parsedData.getHash());
      hash = md.digest();
    } catch (NoSuchAlgorithmException e) {
      String [] args = new String[] {keyName};
      throw channel.connection.getExceptionFactory().createException(7084, args);
    }
    try {
      if(!KeyVaultClient.verifySignature(hash, parsedData.getSignature(), keyPath, accessToken)) {
        String [] args = new String[] {keyName};
        throw channel.connection.getExceptionFactory().createException(7081, args);
      }
    } catch (IOException e) {
      String [] args = new String[] {keyName};
      throw channel.connection.getExceptionFactory().createException(7081, args);
    }
    byte[] keyBytes = null;
    try {
      keyBytes = KeyVaultClient.unwrapKey(keyPath, parsedData.getCipherText(), accessToken);
    } catch (IOException e) {
      String [] args = new String[] {keyName, e.getMessage()};
      throw channel.connection.getExceptionFactory().createException(7085, args);
    }

    return keyBytes;
  }

  private final int getModulusLength(String keyName, String keyPath, TdsChannel channel, AccessTokenObject accessToken) throws SQLException {
    String n = null;
    try {
      n = KeyVaultClient.getKeyModulus(keyPath, accessToken, keyName, channel);
    } catch (IOException e) {
      String [] args = new String[] {keyName, e.getMessage()};
      throw channel.connection.getExceptionFactory().createException(7086, args);
    }
    // The decoded byte count of n is the length that both parts of the blob must have.
    return Base64.decodeBase64(n).length;
  }
}
