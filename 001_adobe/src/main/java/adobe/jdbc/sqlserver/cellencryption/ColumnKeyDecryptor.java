package adobe.jdbc.sqlserver.cellencryption;

import adobe.jdbc.sqlserver.ce.azure.json.AccessTokenObject;
import adobe.jdbc.sqlserver.ce.azure.json.BearerAuthInfo;
import adobe.jdbc.sqlserver.ce.azure.util.KeyVaultClient;
import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Decrypts column encryption keys with the column master keys of one key store
 * (KeyStoreProviderFactory makes one per store name). The key vault store (AZURE_KEY_VAULT) asks
 * the vault named by the key path, with a token got for AEKEYSTOREPRINCIPALID and
 * AEKEYSTORECLIENTSECRET; any other store is the Java key store file AEKEYSTORELOCATION, opened
 * with AEKEYSTORESECRET, where the key path is the alias of the master key.
 */
public class ColumnKeyDecryptor {
  private final Properties properties;
  private final String keyStoreName;
  private KeyStore keyStore;
  private AccessTokenObject accessToken;

  ColumnKeyDecryptor(Properties properties, String keyStoreName) {
    this.properties = properties;
    this.keyStoreName = keyStoreName;
  }

  public String getKeyStoreName() {
    return keyStoreName;
  }

  public byte[] decryptColumnEncryptionKey(String keyName, String keyPath, String algorithm,
      byte[] encryptedKey, TdsChannel channel) throws SQLException {
    KeyDecryptor decryptor = KeyDecryptorFactory.getDecryptor(algorithm);
    if (decryptor == null) {
      throw channel.connection.getExceptionFactory().createException(7072,
          new String[] {String.valueOf(algorithm), String.valueOf(keyName)});
    }
    if ("AZURE_KEY_VAULT".equalsIgnoreCase(keyStoreName)) {
      return decryptor.decryptColumnKeyWithAccessToken(keyName, keyPath, encryptedKey, channel,
          getAccessToken(keyName, keyPath, channel));
    }
    return decryptor.decryptColumnKey(keyName, keyPath, encryptedKey, getKeyPair(keyName, keyPath, channel),
        channel);
  }

  /**
   * The token is asked for once, from the authority that the vault names in its challenge.
   */
  private synchronized AccessTokenObject getAccessToken(String keyName, String keyPath, TdsChannel channel)
      throws SQLException {
    if (accessToken == null || accessToken.getAccessToken() == null) {
      try {
        BearerAuthInfo info = KeyVaultClient.getBearerAuthInfo(keyPath, keyName, channel);
        accessToken = KeyVaultClient.getAccessToken(info, getProperty("AEKEYSTOREPRINCIPALID"),
            getProperty("AEKEYSTORECLIENTSECRET"), keyPath, channel);
      } catch (IOException e) {
        throw channel.connection.getExceptionFactory().createException(7082, new String[] {keyName});
      }
    }
    return accessToken;
  }

  private synchronized CertificateKeyPair getKeyPair(String keyName, String keyPath, TdsChannel channel)
      throws SQLException {
    String secret = getProperty("AEKEYSTORESECRET");
    char[] password = secret == null ? new char[0] : secret.toCharArray();
    try {
      if (keyStore == null) {
        String location = getProperty("AEKEYSTORELOCATION");
        if (location == null) {
          throw new IOException("AEKEYSTORELOCATION is not set");
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(location);
        try {
          store.load(in, password);
        } finally {
          in.close();
        }
        keyStore = store;
      }
      Key key = keyStore.getKey(keyPath, password);
      Certificate certificate = keyStore.getCertificate(keyPath);
      if (!(key instanceof PrivateKey) || !(certificate instanceof X509Certificate)) {
        throw new IOException("no private key and certificate under the alias " + keyPath);
      }
      return new CertificateKeyPair((X509Certificate) certificate, (PrivateKey) key);
    } catch (Exception e) {
      throw channel.connection.getExceptionFactory().createException(7073,
          new String[] {keyName, keyPath, e.getMessage()});
    }
  }

  /**
   * The connection properties keep the spelling they were given in, so the name is matched
   * without regard to case.
   */
  private String getProperty(String name) {
    for (String key : properties.stringPropertyNames()) {
      if (key.equalsIgnoreCase(name)) {
        return properties.getProperty(key);
      }
    }
    return null;
  }
}
