package adobe.jdbc.sqlserver.cellencryption;

import adobe.jdbc.sqlserver.EncryptionKeyCache;
import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SecureBytes;
import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.security.GeneralSecurityException;
import java.sql.SQLException;

/**
 * Decrypts the values of encrypted columns and the column encryption keys they need. A column key
 * is decrypted with the first of its master keys whose key store can do it, and kept in the
 * connection's key cache for aeKeyCacheTTL seconds.
 */
public final class CekDecryptor {
  private CekDecryptor() {
  }

  public static byte[] decrypt(byte[] value, ColumnEncryptionKeyInfo cekInfo, TdsChannel channel)
      throws SQLException {
    if (!cekInfo.hasMetadata()) {
      decryptCek(cekInfo, channel);
    }
    try {
      return cekInfo.getMetadata().decrypt(value);
    } catch (GeneralSecurityException e) {
      throw channel.connection.getExceptionFactory().createException(7071,
          new String[] {String.valueOf(cekInfo.getKeyName()), e.getMessage()});
    }
  }

  /**
   * Sets the cell cipher of cekInfo. The encryption type (1 deterministic, 2 randomized) is the
   * value the readers pass as the key length.
   */
  public static void decryptCek(ColumnEncryptionKeyInfo cekInfo, TdsChannel channel)
      throws SQLException {
    SQLServerImplConnection connection = channel.connection;
    CekValueSet valueSet = cekInfo.getEncryptionKey();
    SQLException failure = null;
    if (valueSet != null) {
      for (KeyStoreInfo info : valueSet.getEntries()) {
        try {
          byte[] columnKey = columnKey(info, cekInfo.getKeyName(), connection, channel);
          cekInfo.setMetadata(new CellCipher(columnKey, cekInfo.getKeyLength()));
          cekInfo.setKeyStore(info);
          return;
        } catch (SQLException e) {
          failure = e;
        } catch (GeneralSecurityException e) {
          failure = connection.getExceptionFactory().createException(7071,
              new String[] {String.valueOf(cekInfo.getKeyName()), e.getMessage()});
        }
      }
    }
    if (failure == null) {
      failure = connection.getExceptionFactory().createException(7066,
          new String[] {String.valueOf(cekInfo.getKeyName())});
    }
    throw failure;
  }

  private static byte[] columnKey(KeyStoreInfo info, String keyName, SQLServerImplConnection connection,
      TdsChannel channel) throws SQLException {
    EncryptionKeyCache cache = connection.getKeyCache();
    String cacheKey = info.getKeyStoreName() + ":" + info.getKeyPath() + ":"
        + java.util.Base64.getEncoder().encodeToString(info.getEncryptedKey());
    SecureBytes cached = cache.get(cacheKey);
    if (cached != null) {
      return cached.getData().clone();
    }
    ColumnKeyDecryptor decryptor = connection.getEncryptionKey(info.getKeyStoreName());
    byte[] columnKey = decryptor.decryptColumnEncryptionKey(keyName, info.getKeyPath(),
        info.getAlgorithmName(), info.getEncryptedKey(), channel);
    cache.put(cacheKey, new SecureBytes(columnKey.clone()), connection.getAeKeyCacheTtl());
    return columnKey;
  }
}
