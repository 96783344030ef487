/*
 * Returns a new RsaOaepKeyDecryptor for "RSA_OAEP" in any letter case, and null otherwise,
 * including for null.
 */
package adobe.jdbc.sqlserver.cellencryption;

import java.sql.SQLException;

final class KeyDecryptorFactory {
  static KeyDecryptor getDecryptor(String id) throws SQLException {
    return "RSA_OAEP".equalsIgnoreCase(id) ? new RsaOaepKeyDecryptor() : null;
  }
}
