package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserver.TdsPacketReader;
import adobe.jdbc.sqlserver.TdsPacketWriter;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.ExceptionGenerator;
import adobe.jdbc.sqlserverbase.LoginProperties;
import adobe.jdbc.sqlserverbase.WarningCollector;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.ByteOrderStringCodec;
import adobe.sqlserverutil.CharsetCodec;
import adobe.sqlserverutil.Codec;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * One TDS connection to a server: the socket (found through host, host\instance and port), the
 * pre-login exchange, TLS carried in pre-login packets, the packet reader and writer with their
 * buffers, and the session state that the replies change (TDS level, server version, catalog,
 * collation and codecs, transaction descriptor, the request that owns the connection).
 */
public final class TdsChannel {
    private static String footprint = "$Revision: #1 $";

    /**
     * The TCP socket to the server.
     */
    public Socket socket;

    /**
     * The plain socket that Login7Packet goes back to after the login when only the login is
     * encrypted.
     */
    public Socket transport;

    /**
     * 1 when TLS carries the whole session, 0 when it carries the login only or is not used.
     */
    public int transportFlags;

    /**
     * The TLS socket while the traffic goes through it, else null.
     */
    public Object transportInfo;

    /**
     * True when TLS carries the whole session; secureLogin when it carries at least the login.
     */
    public boolean secure;

    public boolean secureLogin;

    /**
     * Size of the TDS packets in bytes: 4096 until the server sets another one at login.
     */
    public int packetSize = 4096;

    /**
     * The packet size asked for in the login record; 0 leaves the choice to the server.
     */
    public int clientProgVersion;

    public boolean omitClientProgVersion = false;

    /**
     * Initial size of the buffers for long values; 0 or less uses the reader's default.
     */
    public int lobBufferSize = 0;

    /**
     * The socket timeout, in milliseconds, that stands for a query timeout.
     */
    public int queryTimeout = 0;

    public BaseConnection baseConnection;

    /**
     * The impl connection of baseConnection; the column encryption classes raise their errors
     * through it.
     */
    public SQLServerImplConnection connection;

    public WarningCollector warnings;

    public ExceptionGenerator exceptionFactory;

    /**
     * The reader and the request that currently own the connection.
     */
    public TdsPacketReader activeReader;

    public TdsTokenReader activeCommand;

    private SQLServerImplStatement activeStatement;

    /**
     * The transaction descriptor of the open transaction, 0 when none is open.
     */
    public long transactionId = 0L;

    public boolean autoCommit = true;

    public boolean drainOnSwitch = false;

    public boolean implicitTransactionsOn = false;

    /**
     * Set by a statement whose SQL commits or rolls back, so the next one completes the
     * transaction.
     */
    public boolean pendingTransactionEnd = false;

    /**
     * Codec for UTF-16LE text, and codec for the code page of the database collation.
     */
    public Codec unicodeCodec;

    public Codec defaultCodec;

    public boolean fedAuthRequested = false;

    public boolean fedAuthTokenSent = false;

    public boolean featureExtAckReceived = false;

    public boolean columnEncryptionSupported = false;

    /**
     * Integrated authentication context: an NtlmJavaContext or a KerberosContext, null for a login
     * by user and password. Login7Packet sends its tokens through nextSspiToken.
     */
    public Object sspiContext = null;

    /**
     * The server's major version from the login acknowledgement.
     */
    public int serverVersion;

    private int serverMinorVersion;

    /**
     * TDS level: 1=7.0, 2=7.1, 3=7.2, 4=7.3A, 5=7.3B, 6=7.4.
     */
    private int tdsLevel = 2;

    private String serverName;

    private String hostName;

    private String instanceName;

    private int port;

    private LoginProperties properties;

    private String catalog;

    private String codePageOverride;

    private byte[] collation;

    private HashMap codecs = new HashMap();

    private TdsPacketReader reader;

    private TdsPacketWriter writer;

    private ArrayList freeBuffers = new ArrayList();

    private byte[] scratchBuffer;

    private boolean closed = false;

    public TdsChannel(
            String serverName,
            String portNumber,
            String password,
            String authenticationMethod,
            String encryptionMethod,
            int replyBufferSize,
            int packetSize,
            int loginFlags,
            String codePageOverride,
            LoginProperties properties,
            WarningCollector warnings,
            ExceptionGenerator exceptionFactory,
            BaseConnection baseConnection) throws SQLException {
        this.serverName = serverName;
        this.properties = properties;
        this.warnings = warnings;
        this.exceptionFactory = exceptionFactory;
        this.baseConnection = baseConnection;
        this.connection = (SQLServerImplConnection) baseConnection.implConnection;
        this.clientProgVersion = packetSize;
        if (codePageOverride != null && codePageOverride.length() > 0)
            this.codePageOverride = codePageOverride;

        // host\instance: without a port the instance's port comes from the SQL Browser service
        this.hostName = serverName;
        int slash = serverName.indexOf('\\');
        if (slash != -1) {
            this.hostName = serverName.substring(0, slash);
            this.instanceName = serverName.substring(slash + 1);
        }
        int loginTimeout = 0;
        try {
            loginTimeout = Integer.parseInt(properties.getProperty("loginTimeout"));
        } catch (Exception e) {
        }
        try {
            // A port given with a named instance was refused at applyProperties unless
            // allowPortWithNamedInstance is set, so any other port here is the default one.
            if (instanceName != null
                    && !((SQLServerImplConnection) baseConnection.implConnection).allowPortWithInstance) {
                this.port = findInstancePort(loginTimeout);
            } else if (portNumber != null && portNumber.length() > 0) {
                this.port = Integer.parseInt(portNumber);
            } else {
                this.port = 1433;
            }
        } catch (NumberFormatException e) {
            throw exceptionFactory.translateException(e, "08001");
        }

        try {
            socket = new Socket();
            if (replyBufferSize > 0)
                socket.setReceiveBufferSize(replyBufferSize);
            socket.connect(new InetSocketAddress(hostName, port), loginTimeout * 1000);
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e2) {
            }
            closed = true;
            throw exceptionFactory.translateException(new BufferException(1018,
                    hostName + ":" + port + ": " + e.getMessage(), true));
        }
        transport = socket;

        ByteOrderStringCodec unicode = new ByteOrderStringCodec();
        unicode.setLittleEndian();
        unicodeCodec = unicode;
        defaultCodec = codecFor(this.codePageOverride != null ? this.codePageOverride : "Cp1252");

        reader = new TdsPacketReader(this, socket, this.packetSize, unicodeCodec);
        writer = new TdsPacketWriter(socket, unicodeCodec, false, true);

        // ENCRYPTION byte of the pre-login: 0 off (login only), 1 on, 2 not supported
        byte encryptionMode = 2;
        if ("SSL".equalsIgnoreCase(encryptionMethod)) {
            encryptionMode = 1;
        } else if ("RequestSSL".equalsIgnoreCase(encryptionMethod)
                || "LoginSSL".equalsIgnoreCase(encryptionMethod)) {
            encryptionMode = 0;
        }
        fedAuthRequested = "ActiveDirectoryPassword".equalsIgnoreCase(authenticationMethod);
        try {
            setSspiContext(authenticationMethod, password);
        } catch (SQLException e) {
            invalidate();
            throw e;
        }

        try {
            PreLoginPacket preLogin = new PreLoginPacket(this, reader, writer, encryptionMode, instanceName);
            preLogin.execute((SQLServerImplStatement) null);
            preLogin.releaseConnection();

            int serverEncryption = preLogin.serverEncryption;
            if (encryptionMode != 2) {
                if (serverEncryption == 2) {
                    // SSL and LoginSSL need encryption; RequestSSL goes on without it
                    if (!"RequestSSL".equalsIgnoreCase(encryptionMethod)) {
                        throw exceptionFactory.translateException(new BufferException(1018,
                                "the server does not support encryption", true));
                    }
                } else {
                    startTls(serverEncryption == 1 || serverEncryption == 3 || encryptionMode == 1);
                }
            }
        } catch (SQLException e) {
            invalidate();
            throw e;
        }
    }

    /**
     * Asks the SQL Browser service (UDP 1434) of the host for the TCP port of the named instance.
     */
    private int findInstancePort(int loginTimeout) throws SQLException {
        DatagramSocket udp = null;
        try {
            byte[] name = instanceName.getBytes("US-ASCII");
            byte[] request = new byte[name.length + 1];
            // CLNT_UCAST_INST
            request[0] = 4;
            System.arraycopy(name, 0, request, 1, name.length);
            udp = new DatagramSocket();
            udp.setSoTimeout(loginTimeout > 0 ? loginTimeout * 1000 : 5000);
            udp.send(new DatagramPacket(request, request.length, InetAddress.getByName(hostName), 1434));
            byte[] reply = new byte[4096];
            DatagramPacket packet = new DatagramPacket(reply, reply.length);
            udp.receive(packet);
            // SVR_RESP: 0x05, 2-byte length, then "ServerName;h;InstanceName;i;...;tcp;1433;..."
            String text = new String(reply, 3, packet.getLength() - 3, "US-ASCII");
            String[] parts = text.split(";");
            for (int i = 0; i + 1 < parts.length; i++) {
                if (parts[i].equalsIgnoreCase("tcp"))
                    return Integer.parseInt(parts[i + 1]);
            }
            throw new IOException("no TCP port for instance " + instanceName);
        } catch (IOException e) {
            throw exceptionFactory.translateException(new BufferException(1018,
                    serverName + ": " + e.getMessage(), true));
        } catch (NumberFormatException e) {
            throw exceptionFactory.translateException(e, "08001");
        } finally {
            if (udp != null)
                udp.close();
        }
    }

    /**
     * Runs the TLS handshake inside pre-login packets (TdsSocket and its packet streams), then
     * sends everything through the TLS socket. With login-only encryption Login7Packet goes back
     * to the plain socket after the login record.
     */
    private void startTls(boolean wholeSession) throws SQLException {
        try {
            TrustManager[] trustManagers = null;
            String validate = properties.getProperty("validateServerCertificate");
            boolean trustAll = validate != null && validate.equalsIgnoreCase("false");
            if (trustAll) {
                trustManagers = new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                } };
            } else {
                String trustStore = properties.getProperty("trustStore");
                if (trustStore != null && trustStore.length() > 0) {
                    String trustStorePassword = properties.getProperty("trustStorePassword");
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    InputStream in = new FileInputStream(trustStore);
                    try {
                        keyStore.load(in, (trustStorePassword == null || trustStorePassword.length() == 0)
                                ? null : trustStorePassword.toCharArray());
                    } finally {
                        in.close();
                    }
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    factory.init(keyStore);
                    trustManagers = factory.getTrustManagers();
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, null);

            String certificateHost = properties.getProperty("hostNameInCertificate");
            if (certificateHost == null || certificateHost.length() == 0)
                certificateHost = hostName;
            boolean checkHost = !trustAll;
            TdsSocket packetSocket = new TdsSocket(socket);
            packetSocket.setOutputFlag(true);
            packetSocket.setInputFlag(true);
            SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(packetSocket,
                    checkHost ? certificateHost : hostName, port, true);
            if (checkHost) {
                SSLParameters parameters = sslSocket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(parameters);
            }
            sslSocket.startHandshake();
            packetSocket.setOutputFlag(false);
            packetSocket.setInputFlag(false);

            reader.setSocket(sslSocket);
            writer.setSocket(sslSocket);
            transportInfo = sslSocket;
            transportFlags = wholeSession ? 1 : 0;
            secure = wholeSession;
            secureLogin = true;
        } catch (BufferException e) {
            throw exceptionFactory.translateException(e);
        } catch (Exception e) {
            throw exceptionFactory.translateException(new BufferException(1018,
                    "SSL handshake failed: " + e.getMessage(), true));
        }
    }

    public TdsPacketReader getReader() {
        return reader;
    }

    /**
     * A reader of its own for a statement, over the socket the session talks through, so that
     * the reply it has not read yet stays with it (detached) while another request runs.
     */
    public TdsPacketReader newReader() {
        return new TdsPacketReader(this, transportInfo != null ? (Socket) transportInfo : socket, packetSize, unicodeCodec);
    }

    public TdsPacketWriter getWriter() {
        return writer;
    }

    /**
     * Prepares the writer for a request of the given packet type. A writer that already holds
     * bytes of this request (transaction bytes, earlier RPCs of a batch) is left as it is.
     */
    public void beginRequest(int packetType) {
        if (writer.bytesInPacket == 0)
            writer.packetType = packetType;
    }

    /**
     * Called when the reply of a request has been read to its end.
     */
    public void finishRequest(SqlBatchRequest request) {
        if (request == null || activeCommand == request) {
            activeCommand = null;
            activeReader = null;
        }
    }

    public void setPacketType(int packetType) {
        writer.packetType = packetType;
    }

    /**
     * The server's packet size (ENVCHANGE 4) applies to both directions.
     */
    public void setPacketSize(int size) {
        if (size <= 0)
            return;
        packetSize = size;
        writer.setPacketSize(size, true);
    }

    /**
     * Takes a TDS version as sent on the wire (e.g. 0x74000004) and keeps its level.
     */
    public void setTdsVersion(int version) {
        int major = (version >>> 24) & 0xff;
        int minor = (version >>> 16) & 0xff;
        int level;
        if (major >= 0x74)
            level = 6;
        else if (major == 0x73)
            level = (minor >= 0x0B) ? 5 : 4;
        else if (major == 0x72)
            level = 3;
        else if (major == 0x71)
            level = 2;
        else
            level = 1;
        tdsLevel = level;
        writer.setTdsVersion(level);
    }

    public int getTdsVersion() {
        return tdsLevel;
    }

    public void setServerMajorVersion(byte major) {
        serverVersion = major & 0xff;
    }

    public void setServerMinorVersion(byte minor) {
        serverMinorVersion = minor & 0xff;
    }

    public int getServerVersion() {
        return serverVersion;
    }

    public String getServerName() {
        return serverName;
    }

    public String getWorkstationName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The login name sent in the login record.
     */
    public String getLoginData() {
        String user = properties.getProperty("user");
        return (user == null) ? "" : user;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public SQLServerImplStatement getActiveStatement() {
        return activeStatement;
    }

    public void setActiveStatement(SQLServerImplStatement statement) {
        activeStatement = statement;
    }

    /**
     * A transaction is open on the channel.
     */
    public boolean isActive() {
        return transactionId != 0L;
    }

    /**
     * Sets up the integrated authentication of the method. NTLMJava and NTLM2Java use the user,
     * password and domain options; Kerberos asks for a ticket for servicePrincipalName (with
     * servicePrincipalNameBehavior=full as given, else a service class without '/' gets
     * /host:port), or for MSSQLSvc/host:port. NTLM and type2, and auto without a user, are
     * integrated logins through the Windows SSPI library, which a Java process here has not.
     */
    private void setSspiContext(String method, String password) throws SQLException {
        String user = properties.getProperty("user");
        if ("NTLMJava".equalsIgnoreCase(method) || "NTLM2Java".equalsIgnoreCase(method)) {
            sspiContext = new NtlmJavaContext(user, password, properties.getProperty("domain"),
                    getWorkstationName(), "NTLM2Java".equalsIgnoreCase(method));
        } else if ("Kerberos".equalsIgnoreCase(method)) {
            String spn = connection.servicePrincipalName;
            if (spn == null || spn.length() == 0)
                spn = "MSSQLSvc/" + hostName + ":" + port;
            else if (!connection.servicePrincipalNameFull && spn.indexOf('/') == -1)
                spn = spn + "/" + hostName + ":" + port;
            try {
                sspiContext = new KerberosContext(user, password, spn);
            } catch (javax.security.auth.login.LoginException e) {
                throw exceptionFactory.translateException(e, "28000");
            }
        } else if ("NTLM".equalsIgnoreCase(method) || "type2".equalsIgnoreCase(method)
                || ("auto".equalsIgnoreCase(method) && (user == null || user.length() == 0))) {
            throw exceptionFactory.createException(7091, new String[] {method}, "08001");
        }
    }

    /**
     * Next token of an integrated-security exchange: the first one (serverToken null) goes in
     * the login record, the others answer the server's SSPI tokens. Null ends the exchange.
     */
    public byte[] nextSspiToken(byte[] serverToken) throws SQLException {
        try {
            if (sspiContext instanceof NtlmJavaContext)
                return ((NtlmJavaContext) sspiContext).nextToken(serverToken);
            if (sspiContext instanceof KerberosContext)
                return ((KerberosContext) sspiContext).nextToken(serverToken);
        } catch (Exception e) {
            throw exceptionFactory.translateException(e, "28000");
        }
        return null;
    }

    /**
     * The code page key of a 5-byte collation: the sort id when it is set, else the locale id.
     */
    public String collationKey(byte[] collation) {
        int lcid = (collation[0] & 0xff) | ((collation[1] & 0xff) << 8) | ((collation[2] & 0x0f) << 16);
        int sortId = collation[4] & 0xff;
        if (codePageOverride != null)
            return codePageOverride;
        return codePage(lcid, sortId);
    }

    /**
     * Returns the codec for a code page key (a Java charset name), made once per channel.
     */
    public Codec codecFor(String key) {
        Codec codec = (Codec) codecs.get(key);
        if (codec == null) {
            codec = new CharsetCodec(key);
            codecs.put(key, codec);
        }
        return codec;
    }

    /**
     * ENVCHANGE 7: the collation of the current database picks the default codec.
     */
    public void setCollation(byte[] collation) {
        this.collation = collation.clone();
        if (collation.length >= 5 && Charset.isSupported(collationKey(collation)))
            defaultCodec = codecFor(collationKey(collation));
    }

    /**
     * The collation bytes of the current database, as ENVCHANGE 7 gave them.
     */
    public byte[] getRawBytes() {
        return collation;
    }

    /**
     * Decodes bytes in the code page of the current database.
     */
    public String decode(byte[] bytes) throws SQLException {
        try {
            return defaultCodec.decode(bytes, 0, bytes.length);
        } catch (Exception e) {
            throw exceptionFactory.translateException(e);
        }
    }

    /**
     * Fails when the Java runtime has no charset for the collation's code page.
     */
    public void checkCollation(byte[] collation) throws SQLException {
        if (collation.length < 5)
            return;
        String key = collationKey(collation);
        if (!Charset.isSupported(key))
            throw exceptionFactory.translateException(new UnsupportedEncodingException(key));
    }

    /**
     * ENVCHANGE 3: the server's character set (TDS 7.0).
     */
    public void setCharset(String charsetName) throws SQLException {
        if (codePageOverride != null)
            return;
        if (!Charset.isSupported(charsetName))
            throw exceptionFactory.translateException(new UnsupportedEncodingException(charsetName));
        defaultCodec = codecFor(charsetName);
    }

    private static String codePage(int lcid, int sortId) {
        if (sortId != 0) {
            if (sortId >= 30 && sortId <= 34)
                return "Cp437";
            if (sortId >= 40 && sortId <= 49 || sortId >= 55 && sortId <= 61)
                return "Cp850";
            if (sortId >= 80 && sortId <= 96)
                return "Cp1250";
            if (sortId >= 104 && sortId <= 108)
                return "Cp1251";
            if (sortId >= 112 && sortId <= 124)
                return "Cp1253";
            if (sortId >= 128 && sortId <= 130)
                return "Cp1254";
            if (sortId >= 136 && sortId <= 138)
                return "Cp1255";
            if (sortId >= 144 && sortId <= 146)
                return "Cp1256";
            if (sortId >= 152 && sortId <= 160)
                return "Cp1257";
            return "Cp1252";
        }
        switch (lcid & 0x3ff) {
            case 0x05: // Czech
            case 0x0e: // Hungarian
            case 0x15: // Polish
            case 0x18: // Romanian
            case 0x1a: // Croatian
            case 0x1b: // Slovak
            case 0x1c: // Albanian
            case 0x24: // Slovenian
                return "Cp1250";
            case 0x02: // Bulgarian
            case 0x19: // Russian
            case 0x22: // Ukrainian
            case 0x23: // Belarusian
            case 0x2f: // Macedonian
            case 0x3f: // Kazakh
                return "Cp1251";
            case 0x08: // Greek
                return "Cp1253";
            case 0x1f: // Turkish
            case 0x2c: // Azeri
                return "Cp1254";
            case 0x0d: // Hebrew
                return "Cp1255";
            case 0x01: // Arabic
            case 0x20: // Urdu
            case 0x29: // Farsi
                return "Cp1256";
            case 0x25: // Estonian
            case 0x26: // Latvian
            case 0x27: // Lithuanian
                return "Cp1257";
            case 0x2a: // Vietnamese
                return "Cp1258";
            case 0x1e: // Thai
                return "MS874";
            case 0x11: // Japanese
                return "MS932";
            case 0x04: // Chinese
                return ((lcid & 0xffff) == 0x0804 || (lcid & 0xffff) == 0x1004) ? "MS936" : "MS950";
            case 0x12: // Korean
                return "MS949";
            default:
                return "Cp1252";
        }
    }

    /**
     * Returns a buffer of at least size bytes, reusing one that was released.
     */
    public synchronized byte[] getBuffer(int size) {
        for (int i = freeBuffers.size() - 1; i >= 0; i--) {
            byte[] buffer = (byte[]) freeBuffers.get(i);
            if (buffer.length >= size) {
                freeBuffers.remove(i);
                return buffer;
            }
        }
        return new byte[size];
    }

    public synchronized void releaseBuffer(byte[] buffer) {
        if (buffer != null && freeBuffers.size() < 4)
            freeBuffers.add(buffer);
    }

    /**
     * A work array of at least size bytes, shared by all requests of the channel.
     */
    public byte[] getScratchBuffer(int size) {
        if (scratchBuffer == null || scratchBuffer.length < size)
            scratchBuffer = new byte[size];
        return scratchBuffer;
    }

    /**
     * A work array of at least size chars, shared like getScratchBuffer.
     */
    public char[] allocateChars(int size) {
        if (scratchChars == null || scratchChars.length < size)
            scratchChars = new char[size];
        return scratchChars;
    }

    private char[] scratchChars;

    /**
     * Sends an attention for the request in progress, if there is one; its reply ends with a DONE
     * with the attention bit.
     */
    public void cancel() throws SQLException {
        if (closed || activeCommand == null)
            return;
        new TdsExecuteRequest(this, reader, writer).execute((SQLServerImplStatement) null);
    }

    /**
     * Closes the socket; the session ends with it.
     */
    public void close() throws SQLException {
        if (closed)
            return;
        closed = true;
        reader.closeReadBuffer();
        try {
            if (transportInfo != null)
                ((Socket) transportInfo).close();
            socket.close();
        } catch (IOException e) {
            throw exceptionFactory.translateException(e);
        }
    }

    /**
     * Closes the socket after a failure that leaves the stream unusable, ignoring errors.
     */
    public void invalidate() {
        try {
            close();
        } catch (SQLException e) {
        }
    }
}
