/*
 * Presents a ColumnInfoList as a read-only result, one row per ColumnInfo2, using the cursor
 * fields currentRow and totalRows inherited from ResultColumnBase. getColumnValue maps column
 * numbers 1 to 18 onto ColumnInfo2 fields and wraps each one in a typed value from valueFactory.
 * Row numbers start at 1, and currentRow 0 is the starting position.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

// This class provides accessor methods for a metadata row
// in the server metadata response.

public class ColumnInfoAccessor extends ResultColumnBase {
  private static String footprint = "$Revision: #1 $";

  private ColumnInfoList columns;

  /**
   * totalRows is read once here, so columns added to the list later are not counted as rows.
   */
  public ColumnInfoAccessor (ColumnInfoList columns) {
    this.columns = columns;
    this.currentRow = 0;				// current row
    this.totalRows = columns.getCount();		// row count
  }

  @Override
  public void resetCursor()
  throws SQLException {
    // No need -- our data is constant
  }

  @Override
  public int getAccessMode() {
    // Returns the constant 2, the same value SourceRowAccessor returns for its fixed data.
    return 2;
  }

  @Override
  public BaseData getColumnValue (int cnum, int dataType)
  throws SQLException {
    // Row numbers start at 1 and list positions at 0, so currentRow 1 reads position 0 and
    // currentRow 3 reads position 2.
    ColumnInfo2 colInfo = columns.getColumn (this.currentRow - 1 /* compensate for row 0 */);
    BaseData value = null;
    // The column number alone picks the value type. A cnum outside 1 to 18 matches no case and
    // returns null.
    switch (cnum) {
      case 1:
        // String columns 1, 4, 5, 6 and 13 pass the field unchanged, including when it is null.
        value = valueFactory.createStringValue();
        value.setValue (colInfo.columnName);
        break;

      case 2:
        value = valueFactory.createShortValue();
        value.setValue (colInfo.dataType);
        break;

      case 3:
        value = valueFactory.createIntValue();
        value.setValue (colInfo.precision);
        break;

      case 4:
        value = valueFactory.createStringValue();
        value.setValue (colInfo.typeName);
        break;

      case 5:
        value = valueFactory.createStringValue();
        value.setValue (colInfo.baseColumnName);
        break;

      case 6:
        value = valueFactory.createStringValue();
        value.setValue (colInfo.baseTableName);
        break;

      case 7:
        value = valueFactory.createShortValue();
        value.setValue (colInfo.scale);
        break;

      case 8:
        value = valueFactory.createBooleanValue();
        value.setValue (colInfo.nullable);
        break;

      case 9:
        value = valueFactory.createShortValue();
        value.setValue (colInfo.displaySize);
        break;

      case 10:
        value = valueFactory.createBooleanValue();
        value.setValue (colInfo.caseSensitive);
        break;

      case 11:
        value = valueFactory.createBooleanValue();
        value.setValue (colInfo.searchable);
        break;

      case 12:
        value = valueFactory.createBooleanValue();
        value.setValue (colInfo.writable);
        break;

      case 13:
        value = valueFactory.createStringValue();
        value.setValue (colInfo.collation);
        break;

      case 14:
        value = valueFactory.createShortValue();
        value.setValue (colInfo.radix);
        break;

      case 15:
        value = valueFactory.createShortValue();
        value.setValue (colInfo.octetLength);
        break;

      // These columns are always null
      case 16:
      // Columns 16 and 17 share one branch that builds an int value and marks it null, whatever
      // the row.
      case 17:
        value = valueFactory.createIntValue();
        value.setNull();
        break;

      // Column 18 carries the ordinal and comes after the two null columns.
      case 18:
        value = valueFactory.createIntValue();
        value.setValue (colInfo.ordinal);
        break;
    }
    return value;
  }
}
