/*
 * Reads typed values back in the order a DataWriter wrote them; BinaryData2.readValue and
 * DateData.readValue rebuild their fields with readInt, readBytes, readBoolean and readLong. Every
 * method can throw SQLException, so a failed read surfaces like any other driver error.
 */
package adobe.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public interface DataReader
{

    public abstract boolean readBoolean()
        throws SQLException;

    public abstract byte readByte()
        throws SQLException;

    public abstract double readDouble()
        throws SQLException;

    public abstract float readFloat()
        throws SQLException;

    public abstract int readInt()
        throws SQLException;

    public abstract long readLong()
        throws SQLException;

    public abstract short readShort()
        throws SQLException;

    public abstract String readString()
        throws SQLException;

    public abstract InputStream readStream()
        throws SQLException;

    /**
     * Fills length bytes into buffer from offset; BinaryData2 passes an array it has just sized to
     * the length it read first.
     */
    public abstract void readBytes(byte buffer[], int offset, int length)
        throws SQLException;

    public abstract void readChars(char buffer[], int offset, int length)
        throws SQLException;

    public abstract Reader readReader()
        throws SQLException;

    public abstract ClobStore readClobValue()
        throws SQLException;

    public abstract LobStream readBlobValue()
        throws SQLException;
}
