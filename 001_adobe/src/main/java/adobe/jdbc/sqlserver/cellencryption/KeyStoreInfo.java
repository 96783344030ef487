/*
 * Keeps the fields of one encrypted value of a column encryption key exactly as passed to its
 * constructor, with no checks, and returns each through a getter. The references are final, but
 * the two byte arrays are shared with the caller rather than copied.
 */
package adobe.jdbc.sqlserver.cellencryption;

/**
 * One encrypted value of a column encryption key, with the master key that encrypts it: key
 * store name, key path and the algorithm used.
 */
public class KeyStoreInfo {
  /**
   * The same array object that the constructor received and that getEncryptedKey returns, so a
   * caller that changes it changes what every later reader sees.
   */
  private final byte[] encryptedKey;
  private final int databaseId;
  private final int cekId;
  private final int cekVersion;
  /**
   * Stored and returned by reference, like encryptedKey, and null is kept as given.
   */
  private final byte[] cekMdVersion;
  private final String keyPath;
  private final String keyStoreName;
  private final String algorithmName;

  public KeyStoreInfo(
      byte[] encryptedKey,
      int databaseId,
      int cekId,
      int cekVersion,
      byte[] cekMdVersion,
      String keyPath,
      String keyStoreName,
      String algorithmName) {
    this.encryptedKey = encryptedKey;
    this.databaseId = databaseId;
    this.cekId = cekId;
    this.cekVersion = cekVersion;
    this.cekMdVersion = cekMdVersion;
    this.keyPath = keyPath;
    this.keyStoreName = keyStoreName;
    this.algorithmName = algorithmName;
  }

  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  public int getDatabaseId() {
    return databaseId;
  }

  public int getCekId() {
    return cekId;
  }

  public int getCekVersion() {
    return cekVersion;
  }

  public byte[] getCekMdVersion() {
    return cekMdVersion;
  }

  public String getKeyPath() {
    return keyPath;
  }

  public String getKeyStoreName() {
    return keyStoreName;
  }

  public String getAlgorithmName() {
    return algorithmName;
  }
}
