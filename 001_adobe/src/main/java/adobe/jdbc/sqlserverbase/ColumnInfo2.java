/*
 * Keeps one column's metadata as public boxed fields, so any field can hold null instead of a zero
 * or false default. ColumnInfoList stores these objects and ColumnInfoAccessor reads their fields
 * as result columns.
 */
package adobe.jdbc.sqlserverbase;

// Holds the description of one column taken from the metadata response.
public class ColumnInfo2{
    private static String footprint = "$Revision: #1 $";

    public String columnName;
    public Short dataType;
    public Integer precision;
    public String typeName;
    public String baseColumnName;
    public String baseTableName;
    public Short scale;
    public Boolean nullable;
    public Short displaySize;
    public Boolean caseSensitive;
    public Boolean searchable;
    public Boolean writable;
    public String collation;
    public Short radix;
    public Short octetLength;
    public Integer ordinal;
    
    /**
     * Copies each of the sixteen fields by reference. The wrapper and String values can't be
     * changed, so the copy can be changed without touching c. A null c throws NullPointerException
     * on the first field read.
     */
    public static ColumnInfo2 copyOf (ColumnInfo2 c) {
      ColumnInfo2 result = new ColumnInfo2();
      result.columnName = c.columnName;
      result.dataType = c.dataType;
      result.precision = c.precision;
      result.typeName = c.typeName;
      result.baseColumnName = c.baseColumnName;
      result.baseTableName = c.baseTableName;
      result.scale = c.scale;
      result.nullable = c.nullable;
      result.displaySize = c.displaySize;
      result.caseSensitive = c.caseSensitive;
      result.searchable = c.searchable;
      result.writable = c.writable;
      result.collation = c.collation;
      result.radix = c.radix;
      result.octetLength = c.octetLength;
      result.ordinal = c.ordinal;
      return result;
    }
}
