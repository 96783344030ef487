/*
 * Contract for turning an encrypted column key blob into key bytes, either with a local
 * certificate key pair or through a key vault using an access token.
 */
package adobe.jdbc.sqlserver.cellencryption;

import adobe.jdbc.sqlserver.ce.azure.json.AccessTokenObject;
import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.sql.SQLException;

interface KeyDecryptor {
  byte[] decryptColumnKey(String keyName, String keyPath, byte[] encryptedKey, CertificateKeyPair keyPair,
      TdsChannel channel) throws SQLException;

  byte[] decryptColumnKeyWithAccessToken(String keyName, String keyPath, byte[] encryptedKey, TdsChannel channel,
      AccessTokenObject accessToken) throws SQLException;

}
