/*
 * Receives the typed values that data objects serialize in writeValue, and a DataReader must later
 * make the same calls in the same order, which BinaryData2 and DateData rely on. Every method can
 * throw SQLException.
 */
package adobe.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public interface DataWriter
{

    public abstract void writeShort(short value)
        throws SQLException;

    public abstract void writeInt(int i)
        throws SQLException;

    public abstract void writeLong(long l)
        throws SQLException;

    public abstract void writeByte(byte value)
        throws SQLException;

    /**
     * BinaryData2 writes the length with writeInt before calling this, and its readValue uses that
     * count to size the array it reads into.
     */
    public abstract void writeBytes(byte buffer[], int offset, int length)
        throws SQLException;

    public abstract void writeBoolean(boolean flag)
        throws SQLException;

    public abstract void writeChars(char buffer[], int offset, int length)
        throws SQLException;

    public abstract void writeDouble(double d)
        throws SQLException;

    public abstract void writeFloat(float f)
        throws SQLException;

    public abstract void writeString(String s)
        throws SQLException;

    public abstract void writeStream(InputStream in, boolean optimizeForGetData)
        throws SQLException;

    public abstract void writeBlobValue(LobStream blobStream)
        throws SQLException;

    public abstract void writeReader(Reader reader)
        throws SQLException;

    public abstract void writeClobValue(ClobStore clobStore)
        throws SQLException;
}
