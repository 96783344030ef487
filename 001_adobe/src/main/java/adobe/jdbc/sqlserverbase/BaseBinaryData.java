/*
 * Binary column value on top of BaseBytesData's byte storage: getObject returns the bytes
 * themselves and getString renders them as hex with toHex, keeping null as null.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * binary and varbinary values; as text they read as upper-case hex.
 */
public class BaseBinaryData extends BaseBytesData
{
    private static String footprint = "$Revision: #1 $";

    public BaseBinaryData(BaseConnection connection, int typeCode, int maxLength)
    {
        super(connection, typeCode, maxLength);
        // Overrides the superclass default of dataLength = capacity, so a new binary value holds
        // zero valid bytes until it is set or read.
        dataLength = 0;
    }

    @Override
    public Object getObject() throws SQLException
    {
        return getBytes();
    }

    @Override
    public String getString() throws SQLException
    {
        byte[] b = getBytes();
        return (b == null) ? null : toHex(b);
    }
}
