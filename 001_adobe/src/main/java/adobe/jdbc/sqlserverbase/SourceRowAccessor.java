package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

// This class provides accessor methods for a source statement list in the
// server metadata response

public class SourceRowAccessor extends ResultColumnBase {
  private static String footprint = "$Revision: #1 $";

  private StringList source;

  /**
   * Each string in the list is one row. Rows are 1-based, so currentRow 0 means before the first
   * row.
   */
  public SourceRowAccessor(StringList source) {
    this.source = source;
    this.currentRow = 0;				// current row
    this.totalRows = source.size();		// row count
  }

  @Override
  public void resetCursor()
  throws SQLException {
    // No need -- our data is constant
  }

  @Override
  public int getAccessMode() {
    return 2;
  }

  @Override
  public BaseData getColumnValue (int cnum, int dataType)
  throws SQLException {
    // cnum and dataType are ignored, so every column of a row yields the whole string.
    Object text = source.get(this.currentRow - 1 /* compensate for row 0 */);
    return valueFactory.createValue (10, NullDriverFactory.INSTANCE, text);
  }
}
