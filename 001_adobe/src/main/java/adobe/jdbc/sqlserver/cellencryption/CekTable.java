package adobe.jdbc.sqlserver.cellencryption;

/**
 * The column encryption key table of a COLMETADATA token: one CekValueSet per ordinal.
 */
public class CekTable {
  private CekValueSet[] entries;

  public CekTable(int size) {
    entries = new CekValueSet[size];
  }

  public CekValueSet getEntry(int index) {
    return entries[index];
  }

  public void setEntry(int index, CekValueSet entry) {
    entries[index] = entry;
  }
}
