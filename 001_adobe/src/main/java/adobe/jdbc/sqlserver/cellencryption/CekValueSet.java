/*
 * Collects, for one key ordinal, the encrypted copies of a column encryption key, one per master
 * key protecting it, in the order add is called. CekDecryptor walks getEntries in that order and
 * keeps the first entry whose key store decrypts it, so the order decides which master key is
 * tried first.
 */
package adobe.jdbc.sqlserver.cellencryption;

import java.util.ArrayList;
import java.util.List;

/**
 * The encrypted values of one column encryption key, one per column master key that protects
 * it.
 */
public class CekValueSet {
  private final int ordinal;
  private final List<KeyStoreInfo> entries = new ArrayList<KeyStoreInfo>();

  public CekValueSet(int ordinal) {
    this.ordinal = ordinal;
  }

  public int getOrdinal() {
    return ordinal;
  }

  public void add(
      byte[] encryptedKey,
      int databaseId,
      int cekId,
      int cekVersion,
      byte[] cekMdVersion,
      String keyPath,
      String keyStoreName,
      String algorithmName) {
    entries.add(new KeyStoreInfo(encryptedKey, databaseId, cekId, cekVersion, cekMdVersion,
        keyPath, keyStoreName, algorithmName));
  }

  public List<KeyStoreInfo> getEntries() {
    return entries;
  }
}
