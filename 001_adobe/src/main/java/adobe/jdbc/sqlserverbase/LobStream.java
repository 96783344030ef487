/*
 * Base for byte-level LOB access: subclasses must supply reading, writing, length, truncation and
 * close, while positioning, updates and seeking report unsupported or false by default. The
 * constructor requires an exception generator, which the default positionTo uses to raise its
 * error.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

public abstract class LobStream
{
    private static String footprint="$Revision: #1 $";
    protected ExceptionGenerator exceptions;
    public LobStream(ExceptionGenerator exceptions)
    {
        adobe.sqlserverutil.Assertions.check("Must supply an exception generator", exceptions != null);
        this.exceptions = exceptions;
    }
    public boolean supportsUpdates()
    {
        return false;
    }

    public long positionTo(byte[] target, long newPosition)
        throws SQLException
    {
        // Error 6003 becomes an SQLFeatureNotSupportedException in newException when driver
        // exceptions are off.
        throw exceptions.createException(6003);

    }

    public long getPosition()
    {
        return 0;
    }

    public abstract int setBytes(byte[] target, int targetOffset, long startPoint, int length)
        throws SQLException;

    public abstract int getBytes(long sourceOffset, byte[] target, int targetOffset, int length)
        throws SQLException;

    public abstract long length()
        throws SQLException;

    public abstract void truncate(long length)
        throws SQLException;

    public boolean isSeekable()
    {
        return false;
    }

    public abstract void close() throws SQLException;

}
