/*
 * Plain holder with no validation: constructor values are kept as given, and getVersion,
 * getKeyLength and getFlags return algorithmId, encryptionType and normalizationVersion
 * respectively.
 */
package adobe.jdbc.sqlserver.cellencryption;

import adobe.jdbc.sqlserver.ColumnMetaResult;

/**
 * Holds one encrypted column key entry with its index, algorithm id and name, encryption type and
 * normalization version. Name, store and cipher are filled in later by the setters.
 */
public class ColumnEncryptionKeyInfo {
  private String keyName;
  private ColumnMetaResult keyStore;
  private final String algorithm;
  private KeyStoreInfo keyStoreInfo;
  /**
   * Stays null until setMetadata is called, and hasMetadata reports whether it has been set.
   */
  private CellCipher metadata = null;
  private CekValueSet encryptionKey;
  private final int encryptionType;
  private final byte algorithmId;
  private byte normalizationVersion;
  private short index;

  public ColumnEncryptionKeyInfo(
      CekValueSet encryptionKey,
      short index,
      byte algorithmId,
      String algorithm,
      byte encryptionType,
      byte normalizationVersion) {
    this.encryptionKey = encryptionKey;
    this.index = index;
    this.algorithmId = algorithmId;
    this.algorithm = algorithm;
    // The byte is widened to int with sign extension, so a byte of 0xFF makes getKeyLength return
    // -1.
    this.encryptionType = encryptionType;
    this.normalizationVersion = normalizationVersion;

    this.keyStoreInfo = null; // source key store info
  }

  public CekValueSet getEncryptionKey() {
    return encryptionKey;
  }

  public void setEncryptionKey(CekValueSet encryptionKey) {
    this.encryptionKey = encryptionKey;
  }

  public CellCipher getMetadata() {
    return metadata;
  }

  public void setMetadata(CellCipher metadata) {
    this.metadata = metadata;
  }

  /**
   * This overload fills keyStoreInfo, while the ColumnMetaResult overload fills keyStore, which is
   * the field getKeyStore returns.
   */
  public void setKeyStore(KeyStoreInfo keyStoreInfo) {
    this.keyStoreInfo = keyStoreInfo;
  }

  public byte getVersion() {
    return algorithmId;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public int getKeyLength() {
    return encryptionType;
  }

  public ColumnMetaResult getKeyStore() {
    return keyStore;
  }

  public void setKeyStore(ColumnMetaResult keyStore) {
    this.keyStore = keyStore;
  }

  public boolean hasMetadata() {
    return null != metadata;
  }

  public String getKeyName() {
    return keyName;
  }

  public void setKeyName(String keyName) {
    this.keyName = keyName;
  }

  public byte getFlags() {
    return normalizationVersion;
  }


  public short getIndex() {
    return index;
  }
}
