/*
 * Stand-in for a TDS database server, used by the tests and named in the README. It is no real
 * server: it speaks enough of the TDS protocol for the driver and hands every statement to H2.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One client connection: TDS packet framing, PRELOGIN (with TLS when asked for), LOGIN7, then
 * the requests. A reader thread takes the client's messages off the socket so that an attention
 * can cancel the request that runs; the session's own thread runs the requests in order.
 */
final class TdsSession implements Runnable {
    static final int PT_SQL_BATCH = 1;
    static final int PT_RPC = 3;
    static final int PT_REPLY = 4;
    static final int PT_ATTENTION = 6;
    static final int PT_BULK = 7;
    static final int PT_TRANSACTION = 14;
    static final int PT_LOGIN7 = 16;
    static final int PT_PRELOGIN = 18;

    static final int TDS_7_2 = 0x72090002;
    static final int TDS_7_3 = 0x730A0003;

    /** The version the PRELOGIN and LOGINACK report: major 16 makes the driver speak TDS 7.4. */
    static final int MAJOR = 16;
    static final int MINOR = 0;
    static final int BUILD = 1000;

    static final int ENCRYPT_OFF = 0;
    static final int ENCRYPT_ON = 1;
    static final int ENCRYPT_NOT_SUP = 2;
    static final int ENCRYPT_REQ = 3;

    /** A client message: the type of its first packet and all payloads joined. */
    static final class Message {
        final int type;
        final byte[] payload;

        Message(int type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    private static final Message END = new Message(-1, new byte[0]);

    final StandinServer server;
    final int spid;
    private final Socket socket;
    private InputStream in;
    private OutputStream out;
    private final Object writeLock = new Object();
    /** Size of the packets sent; the negotiated size once logged in. */
    private int packetSize = 4096;
    int tdsVersion = TDS_7_2;
    String userName = "";
    /** Whether the client asked for column encryption in LOGIN7 and got it acknowledged. */
    boolean columnEncryption;
    private BatchRunner runner;
    private BulkLoadHandler bulkLoad;

    private final BlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    private final Object runLock = new Object();
    /** Requests read and not yet answered: one that runs and those that wait their turn. */
    private int unanswered;
    private boolean attention;
    private volatile boolean closed;

    TdsSession(StandinServer server, Socket socket, int spid) throws IOException {
        this.server = server;
        this.socket = socket;
        this.spid = spid;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    @Override
    public void run() {
        try {
            if (!handshakeAndLogin()) {
                return;
            }
            Thread reader = new Thread(this::readLoop, "standin-reader-" + spid);
            reader.setDaemon(true);
            reader.start();
            while (!closed) {
                Message m = queue.take();
                if (m == END) {
                    break;
                }
                synchronized (runLock) {
                    if (!attention) {
                        runner.resetCancel();
                    }
                }
                TokenBuffer reply = new TokenBuffer();
                try {
                    handle(m, reply);
                } catch (RuntimeException e) {
                    // a fault of the stand-in itself: the client gets it as an error, and the
                    // session goes on
                    e.printStackTrace();
                    reply.reset();
                    reply.error(50000, 1, 16, "The stand-in server failed: " + e);
                    reply.done(TokenBuffer.DONE_ERROR, BatchRunner.CMD_NONE, 0);
                }
                synchronized (runLock) {
                    unanswered--;
                    if (attention) {
                        // The request was cancelled: its reply gives way to the acknowledgement.
                        attention = false;
                        reply.reset();
                        reply.done(TokenBuffer.DONE_ATTN, BatchRunner.CMD_NONE, 0);
                    }
                }
                send(PT_REPLY, reply.toByteArray());
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } catch (RuntimeException e) {
            System.err.println("standin: session " + spid + " failed: " + e);
        } finally {
            close();
        }
    }

    private void readLoop() {
        try {
            while (!closed) {
                Message m = readMessage();
                synchronized (runLock) {
                    if (m.type == PT_ATTENTION && unanswered > 0) {
                        // cancels the request that runs or waits its turn
                        attention = true;
                        runner.cancel();
                        continue;
                    }
                    unanswered++;
                }
                queue.add(m);
            }
        } catch (IOException e) {
            // end of the connection
        } finally {
            queue.add(END);
        }
    }

    /** Answers one request message after login. */
    private void handle(Message m, TokenBuffer reply) {
        if (bulkLoad == null) {
            bulkLoad = new BulkLoadHandler(runner);
        }
        switch (m.type) {
        case PT_SQL_BATCH: {
            int start = headersEnd(m.payload);
            String sql = new String(m.payload, start, m.payload.length - start, StandardCharsets.UTF_16LE);
            if (!bulkLoad.insertBulk(sql, reply)) {
                runner.runBatch(sql, reply);
            }
            break;
        }
        case PT_RPC:
            runner.rpc(m.payload, headersEnd(m.payload), reply);
            break;
        case PT_TRANSACTION:
            runner.transactionRequest(m.payload, headersEnd(m.payload), reply);
            break;
        case PT_ATTENTION:
            // an attention that came after its request had been answered
            reply.done(TokenBuffer.DONE_ATTN, BatchRunner.CMD_NONE, 0);
            break;
        case PT_BULK:
            bulkLoad.rows(m.payload, tdsVersion, reply);
            break;
        default:
            reply.error(16, 1, 16, "The stand-in server does not serve requests of packet type " + m.type + ".");
            reply.done(TokenBuffer.DONE_ERROR, BatchRunner.CMD_NONE, 0);
            break;
        }
    }

    /** Where the data of a request starts: after ALL_HEADERS, which TDS 7.2 and up send. */
    private int headersEnd(byte[] p) {
        if (tdsVersion < TDS_7_2 || p.length < 4) {
            return 0;
        }
        int total = (p[0] & 0xFF) | (p[1] & 0xFF) << 8 | (p[2] & 0xFF) << 16 | (p[3] & 0xFF) << 24;
        return total >= 4 && total <= p.length ? total : 0;
    }

    // ---- PRELOGIN, TLS, LOGIN7 ----

    private boolean handshakeAndLogin() throws IOException {
        Message m = readMessage();
        if (m.type != PT_PRELOGIN) {
            return false;
        }
        int clientEncryption = preloginEncryption(m.payload);
        boolean fullTls = clientEncryption == ENCRYPT_ON || clientEncryption == ENCRYPT_REQ;
        send(PT_REPLY, preloginReply(fullTls ? ENCRYPT_ON : ENCRYPT_NOT_SUP));

        m = readMessage();
        InputStream plainIn = in;
        OutputStream plainOut = out;
        boolean tls = false;
        if (m.type == PT_PRELOGIN) {
            // A TLS handshake inside PRELOGIN packets: for the whole connection when the client
            // asked for encryption, else for the login record only.
            TlsTransport t = new TlsTransport(plainIn, plainOut);
            t.handshake(m.payload, () -> readMessage().payload, b -> send(PT_PRELOGIN, b));
            in = t.input();
            out = t.output();
            tls = true;
            m = readMessage();
        }
        if (tls && !fullTls) {
            in = plainIn;
            out = plainOut;
        }
        if (m.type != PT_LOGIN7) {
            return false;
        }
        return login(m.payload);
    }

    /** The ENCRYPTION byte of a PRELOGIN request, or NOT_SUP when it has none. */
    private static int preloginEncryption(byte[] p) {
        int i = 0;
        while (i + 4 < p.length && (p[i] & 0xFF) != 0xFF) {
            int option = p[i] & 0xFF;
            int offset = (p[i + 1] & 0xFF) << 8 | (p[i + 2] & 0xFF);
            int length = (p[i + 3] & 0xFF) << 8 | (p[i + 4] & 0xFF);
            if (option == 1 && length >= 1 && offset < p.length) {
                return p[offset] & 0xFF;
            }
            i += 5;
        }
        return ENCRYPT_NOT_SUP;
    }

    /** VERSION, ENCRYPTION, INSTOPT, THREADID and MARS, their data in the same order. */
    private static byte[] preloginReply(int encryption) {
        int[][] options = {{0, 6}, {1, 1}, {2, 1}, {3, 0}, {4, 1}};
        TokenBuffer b = new TokenBuffer();
        int offset = options.length * 5 + 1;
        for (int[] o : options) {
            b.u8(o[0]);
            b.u16be(offset);
            b.u16be(o[1]);
            offset += o[1];
        }
        b.u8(0xFF);
        b.u8(MAJOR);
        b.u8(MINOR);
        b.u16be(BUILD);
        b.u16be(0); // sub-build
        b.u8(encryption);
        b.u8(0); // INSTOPT: the default instance
        b.u8(0); // MARS off
        return b.toByteArray();
    }

    private boolean login(byte[] p) throws IOException {
        int clientVersion = le32(p, 4);
        int requestedPacketSize = le32(p, 8);
        int optionFlags2 = p[25] & 0xFF;
        String user = loginString(p, 40, false);
        String password = loginString(p, 44, true);
        String database = loginString(p, 68, false);
        int sspiLength = le16(p, 80);
        tdsVersion = clientVersion;
        boolean federated = FederatedLogin.requested(p);
        if (federated) {
            // the user the token-service stand-in issued the client's token to, "" for none
            user = FederatedLogin.tokenUser(this, server.tokenService);
        }
        userName = user;
        columnEncryption = ColumnEncryptionCatalog.requested(p);

        TokenBuffer reply = new TokenBuffer();
        boolean integrated = (optionFlags2 & 0x80) != 0 || sspiLength > 0;
        if (federated ? user.isEmpty()
                : integrated ? !IntegratedLogin.accept(this, java.util.Arrays.copyOfRange(p, le16(p, 78), le16(p, 78) + sspiLength))
                : !server.user.equalsIgnoreCase(user) || !server.password.equals(password)) {
            reply.error(18456, 1, 14, "Login failed for user '" + userName + "'.");
            reply.done(TokenBuffer.DONE_ERROR, BatchRunner.CMD_NONE, 0);
            send(PT_REPLY, reply.toByteArray());
            return false;
        }
        if (database.isEmpty()) {
            database = "master";
        }
        database = server.canonicalDatabase(database);
        try {
            runner = new BatchRunner(this, server.openDatabase(database), database);
        } catch (SQLException e) {
            reply.error(4060, 1, 11, "Cannot open database \"" + database + "\" requested by the login. The login failed.");
            reply.done(TokenBuffer.DONE_ERROR, BatchRunner.CMD_NONE, 0);
            send(PT_REPLY, reply.toByteArray());
            return false;
        }
        int newPacketSize = requestedPacketSize == 0 ? 4096 : Math.max(512, Math.min(32767, requestedPacketSize));

        reply.envChange(1, database, "master");
        reply.info(5701, 2, "Changed database context to '" + database + "'.");
        reply.envChangeBytes(7, TokenBuffer.COLLATION, new byte[0]);
        reply.envChange(2, "us_english", "");
        reply.info(5703, 1, "Changed language setting to us_english.");
        reply.loginAck(clientVersion, "standin", MAJOR, MINOR, BUILD);
        if (federated) {
            FederatedLogin.ack(reply);
        }
        if (columnEncryption) {
            ColumnEncryptionCatalog.acknowledge(reply);
        }
        reply.envChange(4, Integer.toString(newPacketSize), Integer.toString(packetSize));
        reply.done(0, BatchRunner.CMD_NONE, 0);
        send(PT_REPLY, reply.toByteArray());
        packetSize = newPacketSize;
        return true;
    }

    /** A LOGIN7 string from the offset/length pair at {@code at}; lengths count characters. */
    private static String loginString(byte[] p, int at, boolean password) {
        int offset = le16(p, at);
        int chars = le16(p, at + 2);
        if (chars == 0 || offset + chars * 2 > p.length) {
            return "";
        }
        byte[] b = new byte[chars * 2];
        System.arraycopy(p, offset, b, 0, b.length);
        if (password) {
            // Each byte was nibble-swapped, then XORed with 0xA5.
            for (int i = 0; i < b.length; i++) {
                int x = (b[i] & 0xFF) ^ 0xA5;
                b[i] = (byte) ((x & 0x0F) << 4 | (x & 0xF0) >> 4);
            }
        }
        return new String(b, StandardCharsets.UTF_16LE);
    }

    private static int le16(byte[] p, int at) {
        return at + 1 < p.length ? (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8 : 0;
    }

    private static int le32(byte[] p, int at) {
        return le16(p, at) | le16(p, at + 2) << 16;
    }

    // ---- packets ----

    /** Reads packets up to the one with the end-of-message bit. */
    Message readMessage() throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        byte[] header = new byte[8];
        int type = -1;
        while (true) {
            readFully(header, 8);
            int status = header[1] & 0xFF;
            int length = (header[2] & 0xFF) << 8 | (header[3] & 0xFF);
            if (type < 0) {
                type = header[0] & 0xFF;
            }
            if (length < 8) {
                throw new IOException("bad packet length " + length);
            }
            byte[] data = new byte[length - 8];
            readFully(data, data.length);
            payload.write(data, 0, data.length);
            if ((status & 0x01) != 0) {
                return new Message(type, payload.toByteArray());
            }
        }
    }

    private void readFully(byte[] b, int n) throws IOException {
        int done = 0;
        while (done < n) {
            int got = in.read(b, done, n - done);
            if (got < 0) {
                throw new EOFException();
            }
            done += got;
        }
    }

    /** Sends a message as packets of at most the packet size, the last one marked end of message. */
    void send(int type, byte[] data) throws IOException {
        synchronized (writeLock) {
            int max = packetSize - 8;
            int at = 0;
            int id = 1;
            do {
                int n = Math.min(max, data.length - at);
                boolean last = at + n >= data.length;
                byte[] packet = new byte[n + 8];
                packet[0] = (byte) type;
                packet[1] = (byte) (last ? 0x01 : 0x00);
                packet[2] = (byte) ((n + 8) >> 8);
                packet[3] = (byte) (n + 8);
                packet[4] = (byte) (spid >> 8);
                packet[5] = (byte) spid;
                packet[6] = (byte) id++;
                packet[7] = 0;
                System.arraycopy(data, at, packet, 8, n);
                out.write(packet);
                at += n;
            } while (at < data.length);
            out.flush();
        }
    }

    void close() {
        if (closed) {
            return;
        }
        closed = true;
        queue.add(END);
        try {
            socket.close();
        } catch (IOException e) {
        }
        if (runner != null) {
            runner.close();
        }
        server.sessionEnded(this);
    }
}
