package adobe.jdbc.sqlserver.cellencryption;

import java.util.Properties;

/**
 * Makes the key decryptor of a key store named in the column encryption metadata, from the
 * connection properties (AEKEYSTORE*).
 */
public final class KeyStoreProviderFactory {
  private KeyStoreProviderFactory() {
  }

  public static ColumnKeyDecryptor createProvider(Properties properties, String keyStoreName) {
    return new ColumnKeyDecryptor(properties, keyStoreName);
  }
}
