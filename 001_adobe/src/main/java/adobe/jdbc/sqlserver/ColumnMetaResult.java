/*
 * Holds the metadata and per-row value slots of one result column, and answers the JDBC metadata
 * getters. Each getter first calls hasCursor. When a ColumnEncryptionKeyInfo is linked and the
 * connection's columnEncryptionLevel is nonzero, the value comes from that info's key store
 * descriptor. Otherwise it comes from the fields inherited from ColumnDescriptor. The TdsChannel
 * is taken from the connection at construction; it is used to decode string values and to reach
 * the connection's encryption level. setWritable is the only setter that updates both sources.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.ColumnDescriptor;
import adobe.jdbc.sqlserver.cellencryption.ColumnEncryptionKeyInfo;
import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.sqlserverutil.Codec;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.BaseData;
public class ColumnMetaResult extends ColumnDescriptor
{
    private static String footprint = "$Revision: #4 $";
    /**
     * The TDS type of the column, as COLMETADATA gives it.
     */
    public byte jdbcType;
    public int typeId;
    public int length;
    public boolean isLong;
    public int flags;
    public Codec codec;
    public Codec collationCodec;
    public byte[] collation;
    public String collationName;
    private int userType;
    /**
     * When non-null, getStringValue decodes these bytes in preference to the channel's raw bytes.
     */
    public byte[] rawValue;
    public BaseData valueHolder;
    public RowValueWriter sink;
    public RowValueProvider column;
    public Codec buffer;
    public boolean ready;
    private TdsChannel tdsConn;
    /**
     * Linked encryption info; its key store descriptor overrides the inherited metadata while
     * hasCursor is true.
     */
    private ColumnEncryptionKeyInfo cursorSource;
    private int rowCount;
    
    public ColumnMetaResult(final BaseConnection connection) {
        // The cast assumes the connection's implConnection is a SQLServerImplConnection; any other
        // type throws ClassCastException here.
        this.tdsConn = ((SQLServerImplConnection)connection.implConnection).tdsChannel;
    }
    
    @Override
    public String getStringValue() {
        // Stays null when neither byte source is present or when decoding fails.
        String result = null;
        try {
            if (this.rawValue != null) {
                result = this.tdsConn.decode(this.rawValue);
            }
            else if (this.tdsConn.getRawBytes() != null) {
                result = this.tdsConn.decode(this.tdsConn.getRawBytes());
            }
        }
        catch (SQLException ex) {}
        return result;
    }
    
    @Override
    public int getJdbcType() {
        // Every getter below follows this pattern. The key store copy wins only while hasCursor
        // holds, so clearing cursorSource or turning encryption off reverts to the inherited
        // values with no other change.
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().getJdbcType();
        }
        return super.dataType;
    }
    
    @Override
    public String getColumnName() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().columnName;
        }
        return super.columnName;
    }
    
    @Override
    public int getPrecision() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().precision;
        }
        return super.precision;
    }
    
    @Override
    public int getScale() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().scale;
        }
        return super.scale;
    }
    
    @Override
    public int getDecimalScale() {
        // Returns the same scale as getScale, from whichever source is active.
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().scale;
        }
        return super.scale;
    }
    
    @Override
    public boolean isWritable() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().writable;
        }
        return super.writable;
    }
    
    @Override
    public boolean isCaseSensitive() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().caseSensitive;
        }
        return super.caseSensitive;
    }
    
    @Override
    public boolean isSigned() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().signed;
        }
        return super.signed;
    }
    
    @Override
    public int getRadix() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().radix;
        }
        return super.radix;
    }
    
    @Override
    public boolean isCurrency() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().currency;
        }
        return super.currency;
    }
    
    @Override
    public boolean isAutoIncrement() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().autoIncrement;
        }
        return super.autoIncrement;
    }
    
    @Override
    public int getNullable() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().nullable;
        }
        return super.nullable;
    }
    
    @Override
    public boolean isReadOnly() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().readOnly;
        }
        return super.readOnly;
    }
    
    /**
     * getDisplaySize and getDisplayWidth both report displaySize.
     */
    @Override
    public int getDisplaySize() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().displaySize;
        }
        return super.displaySize;
    }
    
    @Override
    public int getDisplayWidth() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().displaySize;
        }
        return super.displaySize;
    }
    
    @Override
    public int getColumnType() {
        if (this.hasCursor()) {
            return this.cursorSource.getKeyStore().columnType;
        }
        return super.columnType;
    }
    
    @Override
    public boolean isSearchable() throws SQLException {
        if (this.hasCursor()) {
            // searchable is kept as an int; any nonzero value reports true.
            return this.cursorSource.getKeyStore().searchable != 0;
        }
        return super.searchable != 0;
    }
    
    // True when a linked descriptor exists and column encryption is on
    public boolean hasCursor() {
        // The level is reread on every call through the channel's base connection, so a change on
        // the connection applies to the next getter call.
        return null != this.cursorSource && ((SQLServerImplConnection)this.tdsConn.baseConnection.implConnection).columnEncryptionLevel != 0;
    }
    
    public ColumnEncryptionKeyInfo getCursorSource() {
        return this.cursorSource;
    }
    
    public void setCursorSource(final ColumnEncryptionKeyInfo cursorSource) {
        // Passing null makes hasCursor false, so every getter returns the inherited values.
        this.cursorSource = cursorSource;
    }
    
    public int getUserType() {
        return this.userType;
    }
    
    public void setUserType(final int userType) {
        this.userType = userType;
    }
    
    public int getRowCount() {
        return this.rowCount;
    }
    
    public void setRowCount(final int rowCount) {
        this.rowCount = rowCount;
    }
    
    @Override
    public void setWritable(final boolean value) {
        // The inherited flag is always updated, so isWritable stays consistent if hasCursor later
        // turns false; the key store copy is updated only while hasCursor is true.
        super.writable = value;
        if (this.hasCursor()) {
            this.cursorSource.getKeyStore().writable = value;
        }
    }
}
