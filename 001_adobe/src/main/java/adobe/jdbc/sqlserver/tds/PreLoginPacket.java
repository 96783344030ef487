/*
 * Writes the pre-login request of a TDS connection and reads the server's reply. execute writes
 * the request with readColumnsAndRows, flushes it, and parses the reply with readResponse.
 * readResponse may set the connection's TDS version and stores the server's encryption byte and
 * federated-authentication byte in fields the caller reads once execute returns.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;

import java.sql.SQLException;

import adobe.sqlserverutil.BufferException;
final public class PreLoginPacket extends TdsTokenReader {
    private static String footprint = "$Revision: #3 $";

    boolean encryptionRequested;
    byte encryptionMode;
    String instanceName;
    String threadId;
    /**
     * Keeps its initial 2 when the reply has no encryption option.
     */
    public int serverEncryption = 2;
    /**
     * Stays 0 unless the reply carries option 6.
     */
    int federatedAuthRequired = 0;

    /**
     * Sent as the first four of the six version data bytes; a 2-byte zero completes them.
     */
    private static final byte[] clientVersion = {9, 0, 5, 0x77};

    public PreLoginPacket(
            TdsChannel tdsChannel,
            adobe.jdbc.sqlserver.TdsPacketReader tdsReader,
            adobe.jdbc.sqlserver.TdsPacketWriter tdsWriter,
            byte encryptionMode,
            String instanceName) throws SQLException {
        // The 18 passed up matches the packet type set when the request is written.
        super(tdsChannel, tdsReader, tdsWriter, 18);
        this.encryptionMode = encryptionMode;
        this.encryptionRequested = false;
        this.instanceName = instanceName;
        // Always written as 0 through Integer.decode.
        this.threadId = "0";
    }

    @Override
    public void execute(
            SQLServerImplStatement stmt) throws SQLException {
        try {
            // Initialize / reset internal state machine vars.
            acquireConnection();

            // Write the pre-login request
            readColumnsAndRows();

            // Flush the TDS Packet
            tdsWriter.flush();

            // Read the response
            tdsReader.allocateBuffer();
            readResponse();
        } catch (BufferException e) {
            throw this.conn.exceptionFactory.translateException(e);
        }
    } // execute

    public void readColumnsAndRows() throws SQLException {
        // The instance length counts the name's encoded bytes plus a terminating NUL; with no name
        // only the NUL is sent.
        byte[] instBytes = instanceName != null ? instanceName.getBytes() : null;
        int instLen = instBytes != null ? instBytes.length + 1 : 1;
        // Version, encryption, instance and thread id are always listed; federated authentication
        // makes five options.
        int fields = 4;
        boolean fedAuth = this.conn.fedAuthRequested;
        if (fedAuth) {
            fields = 5;
        }
        // Option table: 5 bytes per option plus the terminator
        int fieldsLen = fields * 5 + 1;
        // Data follows the option table in listing order. Example with federated authentication
        // and instance "SQL": the table is 5 * 5 + 1 = 26 bytes, so version data is at 26,
        // encryption at 32, instance at 33 (4 bytes with NUL), thread id at 37 and the federated
        // byte at 41.
        int encryptionOffset = fieldsLen + 6;
        int instanceOffset = encryptionOffset + 1;
        int threadIdOffset = instanceOffset + instLen;
        int fedAuthOffset = threadIdOffset + 4;

        try {
            synchronized (this.conn) {
                tdsWriter.packetType = 18;

                // Version
                tdsWriter.writeByte(0x00);
                // Each option entry is a token byte, a 2-byte big-endian offset and a 2-byte
                // length, which is where the 5 bytes per option come from.
                tdsWriter.writeShortBE(fieldsLen);
                tdsWriter.writeShortBE(6);

                // Encryption
                tdsWriter.writeByte(0x1);
                tdsWriter.writeShortBE(encryptionOffset);
                tdsWriter.writeShortBE(1);

                // Instance Name
                tdsWriter.writeByte(0x2);
                tdsWriter.writeShortBE(instanceOffset);
                tdsWriter.writeShortBE(instLen);

                // Thread ID
                tdsWriter.writeByte(0x3);
                tdsWriter.writeShortBE(threadIdOffset);
                tdsWriter.writeShortBE(4);

                if (fedAuth) {
                    // Federated Authentication support token
                    tdsWriter.writeByte(0x6);
                    tdsWriter.writeShortBE(fedAuthOffset);
                    tdsWriter.writeShortBE(1);
                }

                // Terminator
                tdsWriter.writeByte(-1);

                // Data Values

                // Version
                tdsWriter.writeBytes(clientVersion);
                tdsWriter.writeShortBE(0x00);

                // Encryption
                tdsWriter.writeByte((int) encryptionMode);

                // Instance
                if (instBytes != null) {
                    tdsWriter.writeBytes(instBytes);
                }
                // This NUL is the extra byte counted in instLen, and it is the only instance byte
                // when there is no name.
                tdsWriter.writeByte(0x00);

                // Thread ID
                try {
                    tdsWriter.writeIntBE((Integer.decode(this.threadId)).intValue());
                } catch (NumberFormatException e) {
                    tdsWriter.writeIntBE(0);
                } //pid

                // Federated Authentication support token
                if (fedAuth) {
                    // A single data byte of 1, matching the length 1 given in the option table.
                    tdsWriter.writeByte(0x1);
                }
            }
        } catch (BufferException e) {
            throw this.conn.exceptionFactory.translateException(e);
        }
    } // readColumnsAndRows

    public void readResponse() throws SQLException {
        short versLen = 0;
        short encLen = 0;
        short instLen = 0;
        short threadLen = 0;
        short marOptionLen = 0;
        short traceIDLen = 0;
        short fedAuthLen = 0;

        byte token;
        try {
            token = tdsReader.readByte();
            // Offsets are read and discarded, so option data is consumed in the fixed order of the
            // checks below, not by offset.
            while (token != (byte) 0xFF) {
                // each option carries an offset, which is skipped, and a length
                switch (token) {
                    case 0:
                        // VERSION
                        tdsReader.readShortBigEndian();
                        versLen = tdsReader.readShortBigEndian();
                        break;
                    case 1:
                        // ENCRYPTION
                        tdsReader.readShortBigEndian();
                        encLen = tdsReader.readShortBigEndian();
                        break;
                    case 2:
                        // INSTOPT
                        tdsReader.readShortBigEndian();
                        instLen = tdsReader.readShortBigEndian();
                        break;
                    case 3:
                        // THREADID
                        tdsReader.readShortBigEndian();
                        threadLen = tdsReader.readShortBigEndian();
                        break;
                    case 4:
                        // MARS
                        tdsReader.readShortBigEndian();
                        marOptionLen = tdsReader.readShortBigEndian();
                        break;
                    case 5:
                        tdsReader.readShortBigEndian();
                        traceIDLen = tdsReader.readShortBigEndian();
                        break;
                    case 6:
                        // Federated Authentication support
                        tdsReader.readShortBigEndian();
                        fedAuthLen = tdsReader.readShortBigEndian();
                        break;
                    default:
                        break;
                }
                token = tdsReader.readByte();
            }

            // VERSION
            if (versLen != 0) {
                // With a configured tdsVersion of 72, only a major of 9 or more sets a version.
                // Otherwise majors of 11 or more, 10 and 9 each set their own value, and any lower
                // major leaves the version unchanged.
                if (((SQLServerImplConnection)this.conn.baseConnection.implConnection).tdsVersion == 72) {
                    if (tdsReader.readByte() >= 9) {
                        this.conn.setTdsVersion(0x72090002);
                    }

                    // The rest of the version data after the major byte is skipped.
                    tdsReader.skipBytes(versLen - 1);
                } else {
                    byte major = tdsReader.readByte();
                    if (major >= 0x0b) {
                        this.conn.setTdsVersion(0x74000004);
                    } else if (major == 0x0a) {
                        this.conn.setTdsVersion(0x730B0003);
                    } else if (major == 0x9) {
                        this.conn.setTdsVersion(0x72090002);
                    }
                    tdsReader.skipBytes(versLen - 1);
                }
            }

            // ENCRYPTION
            if (encLen != 0) {
                // The server's first encryption byte replaces the default 2.
                serverEncryption = tdsReader.readByteFast();
            }

            // INSTANCE
            if (instLen != 0) {
                tdsReader.skipBytes(instLen);
            }
            if (threadLen != 0) {
                tdsReader.skipBytes(threadLen);
            }
            if (marOptionLen != 0) {
                // Only one byte is read for this option.
                tdsReader.readByteFast();
            }
            if (traceIDLen != 0) {
                tdsReader.skipBytes(traceIDLen);
            }
            if (fedAuthLen != 0) {
                // Stored for the caller as the server's first federated-authentication byte.
                federatedAuthRequired = tdsReader.readByteFast();
            }
        } catch (BufferException e) {
            throw this.conn.exceptionFactory.translateException(e);
        }
    } // readResponse
}
