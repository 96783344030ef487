/*
 * Builds and sends an RPC request over a TDS channel, naming either a stored procedure or a
 * prepared handle, and then decodes the ReturnValue tokens that come back. Callers pick the target
 * with setProcedure or setPreparedHandle, both of which empty the parameter list, then add
 * parameters and call execute. execute calls send and flushes the writer while holding the
 * connection lock. While tokens are read, readToken passes ReturnValue tokens to readReturnValue:
 * before a ReturnStatus token they fill the return value, and after it the readingOutputs flag
 * makes them fill output parameters, matched by name, ordinal or output position. For encrypted
 * values, describeParameterEncryption first attaches key metadata to the return and output
 * parameters, and encryptParameter and sendEncryptedValue move each value read into a new holder
 * through that metadata.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserver.ColumnMetaResult;
import adobe.jdbc.sqlserver.TdsPacketReader;
import adobe.jdbc.sqlserver.TdsPacketWriter;
import adobe.jdbc.sqlserver.cellencryption.CekValueSet;
import adobe.jdbc.sqlserver.cellencryption.ColumnEncryptionKeyInfo;
import adobe.jdbc.sqlserverbase.ParameterInfo;
import adobe.jdbc.sqlserverbase.ParameterSet;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.WarningCollector;
import adobe.sqlserverutil.Codec;
import adobe.sqlserverutil.IndexedList;
import adobe.sqlserverutil.BufferException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class RpcRequest3 extends TdsTokenReader
{
    private static String footprint = "$Revision: #7 $";

    /**
     * readReturnValue takes the first item as the ParameterSet that holds the registered output
     * and return slots.
     */
    protected IndexedList statementHandles;
    protected int dataLength;
    protected boolean executed;
    protected int paramCount;
    protected int flags;
    protected IndexedList parameters;
    /**
     * Filled by addOutputParameter. reapplyOutputs copies it back into the send list, and
     * buildParameterList and findOutputParameter read it. clear leaves it untouched.
     */
    public IndexedList outputParameters;
    /**
     * When non-null, send writes this name and then sets it back to null, so each name set goes
     * out in one request only.
     */
    public String procedureName;
    /**
     * send uses this only when procedureName is null, and resets it to 0 afterwards. execute sends
     * the body only if a name is pending or this is positive.
     */
    public int preparedHandle;
    protected int optionFlags;

    private int[] counterHolder = new int[1];

    /**
     * Counts the ReturnValue tokens read in output mode, starting from the 0 that execute sets. On
     * TDS version 2 or below it is the 1-based position passed to aggregateOpName.
     */
    private int outputIndex;

    /**
     * When set, it is declared first by buildParameterList, and it receives key metadata when an
     * encrypted value arrives outside output mode.
     */
    protected TdsParamWriter returnParam;

    /**
     * Holds the return value when the ParameterSet has no slot 1 to take it.
     */
    private BaseData lastValue;

    protected boolean enabled;

    /**
     * Stays false until a ReturnStatus token arrives. A ReturnValue status of 2 sets it back to
     * false.
     */
    private boolean readingOutputs;

    /**
     * The return status copied from returnValue in readToken. writeOptions hands it on.
     */
    private int outputOffset;

    private int requestCount;

    /**
     * Starts with no procedure, option flags 0, and empty parameter and output lists.
     */
    public RpcRequest3(TdsChannel channel, TdsPacketReader reader, TdsPacketWriter writer) {
        super(channel, reader, writer, 3);
        enabled = true;
        this.procedureName = null;
        this.optionFlags = 0;
        this.parameters = new IndexedList();
        this.outputParameters = new IndexedList();
    }

    /**
     * Makes the object ready for reuse, but outputParameters, preparedHandle and returnParam keep
     * their values. Call reapplyOutputs afterwards to put the registered outputs back into the
     * send list.
     */
    public void clear() {
        this.parameters.reset();
        this.procedureName = null;
        this.optionFlags = 0;
        this.state = 0;
    }

    @SuppressWarnings("unchecked")
    protected void reapplyOutputs() {
        for (int loopc = 0; loopc < this.outputParameters.size(); loopc++) {
            TdsParamWriter p = (TdsParamWriter) this.outputParameters.get(loopc);
            this.addParameter(p);
        }
    }

    /**
     * Marks p as registered and records index as the slot that readReturnValue later asks the
     * ParameterSet for. p is not added to the send list here.
     */
    protected void addOutputParameter(TdsParamWriter p, int index) {
        p.registeredOutput = true;
        p.outputOrdinal = index;
        this.outputParameters.addItem(p);
    }

    public IndexedList getOutputParameters() {
        return this.outputParameters;
    }

    /**
     * Writes the RPC body in this order: an optional leading byte, the target, the option flags,
     * then each parameter in list order. With is44 true the leading byte is left out. Otherwise it
     * is -1 for TDS versions above 2 and -128 for older ones. On TDS version 1 with no name set,
     * the name comes from RpcProcedures.procNames at preparedHandle - 1, so handle 1 selects entry
     * 0. On later versions the marker 0xffff is written, followed by the handle.
     */
    public void send(boolean is44) throws SQLException {
        try {
            this.conn.beginRequest(this.timeoutSeconds);

            if (!is44) {
                if (this.conn.getTdsVersion() > 2) {
                    this.tdsWriter.writeByte(-1);
                } else {
                    this.tdsWriter.writeByte(-128);
                }
            }
            if (this.procedureName != null) {
                this.tdsWriter.writeShortLE(this.procedureName.length());
                this.tdsWriter.writeCharsNoLen(this.procedureName);
                this.procedureName = null;
            } else if (this.conn.getTdsVersion() == 1) {
                this.procedureName = RpcProcedures.procNames[this.preparedHandle - 1];
                this.tdsWriter.writeShortLE(this.procedureName.length());
                this.tdsWriter.writeCharsNoLen(this.procedureName);
                this.procedureName = null;
                this.preparedHandle = 0;
            } else {
                this.tdsWriter.writeShortLE(0xffff);
                this.tdsWriter.writeShortLE(this.preparedHandle);
                this.preparedHandle = 0;
            }

            this.tdsWriter.writeShortLE(this.optionFlags);

            // A parameter that carries crypto metadata is written from its stored encrypted value
            // rather than its plain value.
            int top = this.parameters.size();
            for (int loopc = 0; loopc < top; loopc++) {
                TdsParamWriter t = (TdsParamWriter) this.parameters.itemAt(loopc);
                if (t.getCryptoMetadata() != null) {
                    t.writeEncrypted(t.getEncryptedValue(), this.tdsWriter);
                } else {
                    t.write(this.tdsWriter);
                }
            }
        } catch (BufferException x) {
            // Buffer failures reach the caller as SQLExceptions built by the connection's
            // exception factory.
            throw this.conn.exceptionFactory.translateException(x);
        }
    }

    /**
     * Empties the parameter list, so parameters have to be added after this call, not before it.
     */
    public void setProcedure(String procName, int options) {
        this.procedureName = procName;
        this.optionFlags = options;
        this.parameters.reset();
    }

    /**
     * The handle only takes effect if no procedure name is pending when send runs. The parameter
     * list is emptied as in setProcedure.
     */
    public void setPreparedHandle(int handle, int options) {
        this.preparedHandle = handle;
        this.optionFlags = options;
        this.parameters.reset();
    }

    public void addParameter(TdsParamWriter param) {
        this.parameters.addItem(param);
    }

    public void clearProcedureName() {
        this.procedureName = null;
    }

    /**
     * Returns the pos-th parameter, counting from 1, among those flagged isOutput, in send order.
     * For example, with parameters [in, out A, in, out B], pos 2 gives B. A pos of 0 or above the
     * number of outputs gives null.
     */
    public TdsParamWriter aggregateOpName(int pos) {
        int parPos = 0;
        for (int loopc = 0; loopc < this.parameters.size(); loopc++) {
            TdsParamWriter p = (TdsParamWriter) this.parameters.itemAt(loopc);
            if (!p.isOutput) {
                continue;
            }
            parPos++;
            if (parPos == pos) {
                return p;
            }
        }

        return null;
    }

    /**
     * Looks only at output-flagged parameters and compares names ignoring case. The first match in
     * list order wins, and a parameter with a null name never matches.
     */
    public TdsParamWriter getParameterByName(String name) {
        int parPos = 0;
        for (int loopc = 0; loopc < this.parameters.size(); loopc++) {
            TdsParamWriter p = (TdsParamWriter) this.parameters.itemAt(loopc);
            if (p.isOutput) {
                if (null != p.name) {
                    if (p.name.equalsIgnoreCase(name)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Decodes one ReturnValue token and stores its value in a target. On TDS versions above 2 the
     * token starts with the parameter ordinal, and the user type takes four bytes. On older
     * versions it starts with the token length, and the user type takes two bytes. After the name
     * come the status, the flags, the type code and any type-specific metadata. In output mode the
     * value goes to an output parameter, or to a holder nobody keeps. Otherwise it goes to slot 1
     * of the ParameterSet or to lastValue.
     */
    final void readReturnValue() throws SQLException {
        try {
            int paramOrdinal = 0;
            int tokenLength = 0;

            if (this.conn.getTdsVersion() > 2) {
                paramOrdinal = this.tdsReader.readShortLittleEndian();
            } else {
                tokenLength = this.tdsReader.readShortLittleEndian();
            }

            TdsParamWriter p = null;
            // The length byte counts UTF-16 characters. The shift doubles it into bytes, so a
            // 5-character name is read as 10 bytes.
            int namelen = this.tdsReader.readUnsignedByte() << 1;
            if (0 != namelen) {
                String original = this.tdsReader.readUnicodeString(namelen);
                p = this.getParameterByName(original);
                // On TDS version 2 or below, an unmatched name means the rest of the token is
                // skipped. The amount is tokenLength minus the name bytes minus the one length
                // byte, so a 30-byte token with a 10-byte name skips 19 bytes.
                if (p == null && this.conn.getTdsVersion() <= 2) {
                    this.tdsReader.skipBytes(tokenLength - namelen - 1);
                    return;
                }
            }

            short status = this.tdsReader.readByte();
            // Status 2 marks the value of a user-defined function: the return value, not an
            // output, and it stands in place of the return status.
            if (status == 2) {
                this.readingOutputs = false;
            }
            // The user type is read only to move the reader forward. Its value is never used.
            if (this.conn.getTdsVersion() > 2) {
                // Read UserType
                int userType = this.tdsReader.readIntLittleEndian();
            } else {
                // Read UserType
                int userType = this.tdsReader.readShortLittleEndian();
            }
            // Read flags
            short flags = this.tdsReader.readShortLittleEndian();
            // Read type
            byte tdsType = this.tdsReader.readByte();

            int offset = 0;
            int maxByteLen = 0;
            int precision = 0;
            int scale = 0;
            // Each listed type code consumes just the metadata bytes that follow it, and
            // precision, scale and maxByteLen stay 0 when a code has none. Any unlisted code
            // raises error 7005, carrying the type name.
            switch (tdsType) {
                case 36:
                case 38:
                case 104:
                case 109:
                case 111:
                    precision = this.tdsReader.readUnsignedByte();
                    break;
                case 41:
                case 42:
                case 43:
                    scale = this.tdsReader.readUnsignedByte();
                    break;
                case 106:
                case 108:
                    precision = this.tdsReader.readUnsignedByte();
                    maxByteLen = this.tdsReader.readUnsignedByte();
                    scale = this.tdsReader.readUnsignedByte();
                    break;
                case 40:
                case 48:
                case 50:
                case 52:
                case 56:
                case 61:
                case 62:
                case 127:
                    break;
                case -25:
                case -17:
                case -91:
                case -89:
                case -83:
                case -81:
                    // Read maxByteLen
                    maxByteLen = this.tdsReader.readUnsignedShortLittleEndian();
                    // For these codes the maximum byte length also serves as the precision that
                    // resolveSink receives.
                    precision = maxByteLen;
                    break;
                case 110:
                    // Read precision
                    precision = this.tdsReader.readUnsignedByte();
                    // The scale is fixed at 4 here. No scale byte is read from the stream.
                    scale = 4;
                    break;
                case -15:
                    // When this byte is 1, three names follow: the first two have a one-byte
                    // character count and the last a two-byte count. They are read only to move
                    // the reader forward and are not kept.
                    if (this.tdsReader.readByte() == 1) {
                        String msgclass = "";
                        String server = "";
                        String procName = "";
                        int nameLength = 0;

                        // read msgclass
                        nameLength = this.tdsReader.readUnsignedByte() << 1;
                        msgclass = this.tdsReader.readUnicodeString(nameLength);

                        // read server
                        nameLength = this.tdsReader.readUnsignedByte() << 1;
                        server = this.tdsReader.readUnicodeString(nameLength);

                        // read procName
                        nameLength = this.tdsReader.readUnsignedShortLittleEndian() << 1;
                        procName = this.tdsReader.readUnicodeString(nameLength);
                    }
                    break;
                default:
                    String[] msgParms = {getTypeName(tdsType)};
                    throw this.conn.exceptionFactory.createException(7005, msgParms);
            }

            Codec codec = null;
            // From TDS version 2 on, five collation bytes follow the metadata of four character
            // codes. For -81 and -89 the collation selects the codec. For -25 and -17 the bytes
            // are only consumed, and codec stays null. Before version 2, -81 and -89 use the
            // connection's default codec instead.
            if (this.conn.getTdsVersion() >= 2) {
                // read collation for character types
                byte[] collationData = new byte[5];
                switch (tdsType) {
                    case -81:
                    case -89:
                        this.tdsReader.read2(collationData, 0, collationData.length);
                        codec = this.conn.codecFor(this.conn.collationKey(collationData));
                        break;
                    case -25:
                    case -17:
                        this.tdsReader.read2(collationData, 0, collationData.length);
                        break;
                }
            } else {
                if (tdsType == -81 || tdsType == -89) {
                    codec = this.conn.defaultCodec;
                }
            }

            // The value counts as encrypted only when flag bit 2048 is set and column encryption
            // is enabled on the connection. For example, flags 0x0801 & 2048 gives 2048, which
            // qualifies.
            boolean isEncrypted = 2048 == (flags & 2048)
                    && ((SQLServerImplConnection) this.conn.baseConnection.implConnection).isColumnEncryptionEnabled();

            ParameterSet ps = null;
            if (this.statementHandles != null) {
                ps = (ParameterSet) this.statementHandles.get(0);
            }

            if (this.readingOutputs) {
                // outputIndex advances for every token read in output mode, including tokens that
                // match no parameter.
                this.outputIndex++;

                // With no name match, TDS versions above 2 take the parameter at paramOrdinal in
                // send order, and drop it if it is not an output. Older versions take the
                // outputIndex-th output parameter.
                if (p == null) {
                    if (this.conn.getTdsVersion() > 2) {
                        if (paramOrdinal < this.parameters.size()) {
                            p = (TdsParamWriter) this.parameters.itemAt(paramOrdinal);
                            if (!p.isOutput) {
                                p = null;
                            }
                        }
                    } else {
                        p = this.aggregateOpName(this.outputIndex);
                    }
                }
                if (p != null) {
                    if (isEncrypted) {
                        this.encryptParameter(p);
                    }
                    // Since && binds before ||, type -15 takes this readData path whatever its
                    // length. The three listed types take it only when maxByteLen is 65535.
                    if (65535 == maxByteLen
                            && (tdsType == -89 || tdsType == -25 || tdsType == -91)
                            || tdsType == -15) {
                        // A registered output with an existing slot has its value written into
                        // that ParameterInfo. Otherwise p.value is replaced by the holder that
                        // resolveSink returns for the current value.
                        if (p.registeredOutput) {
                            ParameterInfo pi = ps.getParameter(p.outputOrdinal, 2);

                            if (pi != null) {
                                this.readData(pi, tdsType, codec, maxByteLen, true, null,
                                        false);
                                if (isEncrypted) {
                                    this.sendEncryptedValue(p, pi, true, true);
                                }
                                return;
                            }
                        }

                        p.value = resolveSink(tdsType, precision, maxByteLen, p.value);
                        readData(p.value, tdsType, codec, maxByteLen, false, null, false);
                        if (isEncrypted) {
                            this.sendEncryptedValue(p, p.value, false, true);
                        }
                        return;
                    }

                    if (p.sqlTypeName != null) {
                        // On server version 10 or later with TDS version 3 or below, a value sent
                        // as -25 is read with the code that matches the parameter's declared type
                        // name. Any other name keeps -25.
                        if (10 <= this.conn.getServerVersion() && this.conn.getTdsVersion() <= 3 && tdsType == -25) {
                            // map date/time type names to their TDS type codes
                            String paramName = p.sqlTypeName.toLowerCase();
                            if (paramName.equals("date")) tdsType = 40;
                            else if (paramName.equals("time")) tdsType = 41;
                            else if (paramName.equals("datetime2")) tdsType = 42;
                            else if (paramName.equals("datetimeoffset")) tdsType = 43;
                        }
                    }

                    if (p.registeredOutput) {
                        ParameterInfo pi = ps.getParameter(p.outputOrdinal, 2);

                        if (pi != null) {
                            setColumnValue(-1, pi, tdsType, codec, maxByteLen, scale, false, 0, true,
                                    null, -1, false);
                            if (isEncrypted) {
                                this.sendEncryptedValue(p, pi, true, false);
                            }
                            return;
                        }
                    }

                    p.value = resolveSink(tdsType, precision, maxByteLen, p.value);
                    setColumnValue(-1, p.value, tdsType, codec, maxByteLen, scale, false, 0, false, null, -1,
                            false);
                    if (isEncrypted) {
                        this.sendEncryptedValue(p, p.value, false, false);
                    }
                    return;
                } else {
                    if (isEncrypted) {
                        // An encrypted value with no target still has readCekInfo called on the
                        // reader, and the result is thrown away. The value is then read into a
                        // holder that nothing keeps.
                        readCekInfo(this.tdsReader, this.conn, null);
                    }
                }

                if (65535 == maxByteLen
                        && (tdsType == -89 || tdsType == -25 || tdsType == -91)
                        || tdsType == -15) {
                    readData(resolveSink(tdsType, precision, maxByteLen, null), tdsType, codec, maxByteLen,
                            false, null, false);
                    return;
                }
                setColumnValue(-1, resolveSink(tdsType, precision, maxByteLen, null), tdsType, codec, maxByteLen,
                        scale, false, 0, false, null, -1, false);
                return;
            }

            // Outside output mode, returnParam receives key metadata only if it exists. Otherwise
            // readCekInfo is still called and its result dropped, just as for an unmatched output.
            boolean isEncryptedRetParam = (isEncrypted && this.returnParam != null) ? true : false;

            if (isEncryptedRetParam) {
                this.encryptParameter(this.returnParam);
            } else {
                if (isEncrypted) {
                    readCekInfo(this.tdsReader, this.conn, null);
                }
            }
            // Length of 65535 means large type
            if (65535 == maxByteLen && (tdsType == -89 || tdsType == -25 || tdsType == -91)
                    || tdsType == -15) {
                // Slot 1 of the ParameterSet is where the return value goes. When that slot is
                // absent, the value is kept in lastValue instead.
                ParameterInfo pi = ps.getParameter(1, 2);

                if (pi != null) {
                    readData(pi, tdsType, codec, maxByteLen, true, null, false);

                    if (isEncryptedRetParam) {
                        this.sendEncryptedValue(this.returnParam, pi, true, true);
                    }
                    return;
                }

                this.lastValue = resolveSink(tdsType, precision, maxByteLen, null);
                readData(this.lastValue, tdsType, codec, maxByteLen, false, null, false);

                if (isEncryptedRetParam) {
                    this.sendEncryptedValue(this.returnParam, this.lastValue, false, true);
                }
                return;
            }

            ParameterInfo pi = ps.getParameter(1, 2);

            if (pi == null) {
                this.lastValue = resolveSink(tdsType, precision, maxByteLen, null);
                setColumnValue(-1, this.lastValue, tdsType, codec, maxByteLen, scale, false, 0, false,
                        null, -1, false);

                if (isEncryptedRetParam) {
                    this.sendEncryptedValue(this.returnParam, this.lastValue, false, false);
                }
                return;
            }

            setColumnValue(-1, pi, tdsType, codec, maxByteLen, scale, false, 0, true, null, -1, false);

            if (isEncryptedRetParam) {
                this.sendEncryptedValue(this.returnParam, pi, true, false);
            }
            return;
        } catch (BufferException x) {
            throw this.conn.exceptionFactory.translateException(x);
        }
    } // end method

    @Override
    public void execute(SQLServerImplStatement st) throws SQLException {
        try {
            synchronized (this.conn) {
                if (st != null && st.getCommandFlag()) {
                    if (this.endOfRows && this.session.transaction.isActive()) {
                        this.drainAllResults(this.conn.warnings);
                    }
                    st.setCancelled(false);
                    st.setCommandFlag(false);
                    throw this.conn.exceptionFactory.createException(6078, "HY008");
                }
                this.acquireConnection();
                // send(true) leaves out the leading byte. When neither a name nor a handle is set,
                // only the flush runs.
                if (this.procedureName != null || this.preparedHandle > 0) {
                    this.send(true);
                }
                this.tdsWriter.flush();
                requestCount++;
                if (st != null) {
                    st.setCancelled(true);
                }
            }
            this.tdsReader.allocateBuffer();
            this.outputIndex = 0;
            this.outputOffset = 0;
            this.readingOutputs = false;
        } catch (BufferException x) {
            throw this.conn.exceptionFactory.translateException(x);
        } catch (Error error) {
            this.conn.baseConnection.close();
            throw error;
        }
    }

    @Override
    public boolean readToken(byte tokType, WarningCollector tokCollector) throws SQLException {
        switch (tokType) {
            case -84: // ReturnValue token marker
                this.readReturnValue();
                return true;
            case 121: // ReturnStatus token marker
                // The ReturnValue tokens after the return status carry the output parameters,
                // and writeOptions hands the status to the return value parameter.
                boolean readMore = super.readToken(tokType, tokCollector);
                this.readingOutputs = true;
                this.outputOffset = this.returnValue;
                return readMore;
        }
        return super.readToken(tokType, tokCollector);
    }

    /**
     * Does nothing until a ReturnStatus token has switched on output mode.
     */
    public void writeOptions(ParameterInfo pi) throws SQLException {
        // The return status is applied once it has been read.
        if (this.readingOutputs) {
            pi.setInt(this.outputOffset);
        }
    }

    /**
     * Only records size in dataLength. No buffer is allocated here.
     */
    public void getBuffer(int size) {
        this.dataLength = size;
    }

    /**
     * Joins "name type" pairs with commas, putting the return parameter first and then the outputs
     * in registration order. For example, a return parameter r declared T1 and an output o
     * declared T2 give "r T1,o T2". A parameter with no type declaration raises 7079 with its
     * name. With neither kind present, the result is empty.
     */
    public String buildParameterList() throws SQLException {
        StringBuilder ret = new StringBuilder();

        boolean added = false;
        if (null != this.returnParam) {
            String name = this.returnParam.getName();
            ret.append(name);
            ret.append(' ');
            String type = this.returnParam.getTypeDeclaration();
            if (null == type) {
                String[] msgParms = {name};
                throw this.conn.baseConnection.getExceptions().createException(7079, msgParms);
            }
            ret.append(type);
            added = true;
        }

        int loopc;
        int top = this.outputParameters.size();
        for (loopc = 0; loopc < top; loopc++) {
            if (added) {
                ret.append(',');
            }
            TdsParamWriter p = (TdsParamWriter) this.outputParameters.get(loopc);
            String name = p.getName(); 
            ret.append(name);
            ret.append(' ');
            String type = p.getTypeDeclaration();
            if (null == type) {
                String[] msgParms = {name};
                throw this.conn.baseConnection.getExceptions().createException(7079, msgParms);
            }
            ret.append(type);
            added = true;
        }
        return ret.toString();
    }

    /**
     * For the six listed codes, maxLength is set from precision. Code 110 gets scale 4, the same
     * value readReturnValue derives for it. Then, on server version 10 or later with TDS version 3
     * or below, a -25 column whose upper-cased declared name matches one of four names gets the
     * matching code.
     */
    private final void fixupColumnType(String javaType,
            ColumnEncryptionKeyInfo cekInfo) {
        ColumnMetaResult ty = cekInfo.getKeyStore();
        byte sstype = ty.jdbcType;
        switch (sstype) {
            case -91: // BIGVARBINARY
            case -89: // BIGVARCHAR
            case -83: // BIGBINARY
            case -81: // BIGCHAR
            case -25: // NVARCHAR
            case -17: // NCHAR
                ty.maxLength = ty.precision;
                break;
            case 110: // MONEYN
                ty.scale = 4;
                break;
        }

        if (javaType != null) {
            if (10 <= this.conn.getServerVersion() && this.conn.getTdsVersion() <= 3 && sstype == -25) {
                // map date/time type names to their TDS type codes
                javaType = javaType.toUpperCase();
                if (javaType.equals("DATE")) ty.jdbcType = 40;
                else if (javaType.equals("TIME")) ty.jdbcType = 41;
                else if (javaType.equals("DATETIME2")) ty.jdbcType = 42;
                else if (javaType.equals("DATETIMEOFFSET")) ty.jdbcType = 43;
            }
        }
    }

    /**
     * Keeps the key value set from p's current metadata, reads new key info from the stream, fixes
     * up its column type and carries the key set over to it. The new info then replaces p's
     * metadata. p must already carry crypto metadata, such as describeParameterEncryption
     * attaches.
     */
    private final void encryptParameter(TdsParamWriter p) throws SQLException, BufferException {
        CekValueSet cvs = p.getCryptoMetadata().getEncryptionKey();
        ColumnEncryptionKeyInfo ceki = readCekInfo(this.tdsReader, this.conn, null);
        this.fixupColumnType(p.sqlTypeName, ceki);
        ceki.setEncryptionKey(cvs);
        p.setCryptoMetadata(ceki);
    }

    /**
     * Takes the value just read, either directly from pi or through its ParameterInfo, and runs it
     * through encryptValue with p's metadata. A null value gives a null buffer. It then builds a
     * new holder of the stored column type and reads the resulting bytes into it. readData is used
     * when isAlwaysEncRetVal is true, and setColumnValue otherwise. For a plain holder, p.value is
     * replaced as well.
     */
    private final void sendEncryptedValue(TdsParamWriter p, Object pi, boolean isParamInfo,
            boolean isAlwaysEncRetVal) throws SQLException {
        p.getCryptoMetadata().setKeyName(p.getName());
        ColumnMetaResult sd = p.getCryptoMetadata().getKeyStore();
        byte[] decrypted_buf = null;
        BaseData pv = isParamInfo ? ((ParameterInfo) pi).getValue() : (BaseData) pi;
        decrypted_buf = (pv == null) ? null : this.encryptValue(pv, p.getCryptoMetadata());

        BaseData pvNew = resolveSink(sd.jdbcType, sd.precision, sd.maxLength, null);

        if (isParamInfo) {
            ((ParameterInfo) pi).setValue(pvNew);
        } else {
            p.value = pvNew;
            pi = pvNew;
        }

        if (isAlwaysEncRetVal) {
            this.readData(pi, sd.jdbcType, sd.codec, sd.maxLength, isParamInfo, decrypted_buf, true);
        } else {
            this.setColumnValue(-1, pi, sd.jdbcType, sd.codec, sd.maxLength, sd.getScale(), true, -1, isParamInfo,
                    decrypted_buf, sd.precision, true);
        }
    }

    public TdsParamWriter getReturnParameter() {
        return returnParam;
    }

    @SuppressWarnings("resource")
    protected void describeParameterEncryption(String query) throws SQLException {
        ResultSet describeResult = null;
        ResultSet rs = null;
        CallableStatement cstmt = null;
        try {
            if (0 == this.outputParameters.size() && null == this.returnParam) {
                return;
            }

            if (query.startsWith("EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION")) {
                return;
            }

            String params = this.buildParameterList();
            String sql = transformSql(query);

            cstmt = this.conn.baseConnection
                    .prepareCall("EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION ?,?");

            // sql
            cstmt.setNString(1, sql);
            // params
            cstmt.setNString(2, params);

            boolean bResults = cstmt.execute();
            Map<Integer, CekValueSet> valueSetMap = new HashMap<Integer, CekValueSet>();

            CekValueSet cvs = null;
            try {
                // first set
                if (bResults) {
                    describeResult = cstmt
                            .getResultSet();
                }

                while (describeResult.next()) {
                    int ordinal = describeResult.getInt(1);
                    // Rows that share an ordinal add entries to one set. For example, ordinals 1,
                    // 1, 2 give two sets, the first holding two entries.
                    if (!valueSetMap.containsKey(ordinal)) {
                        cvs = new CekValueSet(
                                ordinal);
                        valueSetMap.put(cvs.getOrdinal(), cvs);
                    } else {
                        cvs = valueSetMap
                                .get(ordinal);
                    }
                    cvs.add(describeResult.getBytes(6),
                            describeResult.getInt(2), describeResult.getInt(3),
                            describeResult.getInt(4), describeResult.getBytes(5),
                            describeResult.getString(8),
                            describeResult.getString(7), describeResult.getString(9));
                }
            } finally {
                if (describeResult != null) {
                    describeResult.close();
                }
            }

            // second set
            if (!cstmt.getMoreResults()) {
                throw this.conn.baseConnection.getExceptions().createException(7078);
            }

            try {
                rs = cstmt.getResultSet();

                while (rs.next()) {
                    int ordinal = rs.getInt(5);
                    cvs = valueSetMap.get(ordinal);
                    
                    if (null != cvs) {
                        if (valueSetMap.size() < ordinal) {
                            throw new SQLException("Invalid key ordinal" + ordinal);
                        }
                    }
                    String name = rs.getString(2);
                    byte encType = rs.getByte(4);
                    // A name matches the return parameter first, then the outputs, ignoring case.
                    TdsParamWriter param = this.findOutputParameter(name);

                    // Only a nonzero encryption type gives a parameter new key info and a
                    // decrypted key. Every matched parameter is marked as described either way.
                    if (0 != encType && param != null) {
                        ColumnEncryptionKeyInfo cekInfo = new ColumnEncryptionKeyInfo(
                                cvs, (short) ordinal, rs.getByte(3), null, encType,
                                rs.getByte(6));
                        param.setCryptoMetadata(cekInfo);
                        param.getCryptoMetadata().setKeyName(param.getName());
                        adobe.jdbc.sqlserver.cellencryption.CekDecryptor.decryptCek(
                                param.getCryptoMetadata(), this.conn);
                    }
                    if (null != param) {
                        param.setDescribed(true);
                    }
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        } catch (SQLException sqle) {
            String errorStr = sqle.getMessage();
            String[] msgParms = {errorStr};
            throw this.conn.baseConnection.getExceptions().createException(7077, msgParms);
        } finally {
            if (cstmt != null) {
                cstmt.close();
            }
        }
    }

    /**
     * Compares names ignoring case, checking returnParam first and then the outputs in order.
     * Outputs with a null name are skipped. returnParam, when set, must have a non-null name.
     */
    private final TdsParamWriter findOutputParameter(String paramName) {
        if (returnParam != null) {
            String name = returnParam.getName();
            if (name.equalsIgnoreCase(paramName)) {
                return returnParam;
            }
        }
        for (Object outParam : outputParameters) {
            String name = ((TdsParamWriter) outParam).getName();
            if (name != null) {
                if (name.equalsIgnoreCase(paramName)) {
                    return (TdsParamWriter) outParam;
                }
            }
        }
        return null;
    }

    /**
     * Returns sql unchanged. Subclasses can override it to change the text that
     * describeParameterEncryption sends.
     */
    protected String transformSql(String sql) {
        return sql;
    }
} // end class RpcRequest3
