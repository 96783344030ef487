/*
 * Stand-in for a TDS database server, used by the tests and named in the README. It is no real
 * server: it speaks enough of the TDS protocol for the driver and hands every statement to H2.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * The server side of TLS on a TDS connection. The handshake travels inside PRELOGIN (0x12)
 * packets; once it is done the TLS records go straight over the socket and carry the TDS packets.
 * The key is the self-signed one in standin.p12 (made once with keytool, password "standin").
 */
final class TlsTransport {
    /** Reads the payload of the next TDS packet during the handshake. */
    interface PacketSource {
        byte[] nextPayload() throws IOException;
    }

    /** Sends handshake bytes as TDS packets of type 0x12. */
    interface PacketSink {
        void send(byte[] payload) throws IOException;
    }

    private static SSLContext context;

    private final SSLEngine engine;
    private final InputStream rawIn;
    private final OutputStream rawOut;
    private ByteBuffer netIn;
    private ByteBuffer appIn;
    private final Object writeLock = new Object();

    TlsTransport(InputStream rawIn, OutputStream rawOut) throws IOException {
        this.rawIn = rawIn;
        this.rawOut = rawOut;
        engine = context().createSSLEngine();
        engine.setUseClientMode(false);
        // The handshake must end with a flight from the server, which TLS 1.2 guarantees: the
        // client switches to the bare stream as soon as its own side of the handshake is done.
        engine.setEnabledProtocols(new String[] {"TLSv1.2"});
        netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        appIn.flip();
    }

    static synchronized SSLContext context() throws IOException {
        if (context == null) {
            try (InputStream in = TlsTransport.class.getResourceAsStream("standin.p12")) {
                char[] pass = "standin".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, pass);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, null);
                context = ctx;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("cannot load the stand-in's key", e);
            }
        }
        return context;
    }

    /** Runs the handshake; first is the payload of the packet that started it. */
    void handshake(byte[] first, PacketSource source, PacketSink sink) throws IOException {
        engine.beginHandshake();
        append(first);
        ByteBuffer pending = ByteBuffer.allocate(engine.getSession().getPacketBufferSize() * 4);
        ByteBuffer scratch = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        while (true) {
            SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
            switch (hs) {
            case NEED_TASK: {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
                break;
            }
            case NEED_WRAP: {
                ByteBuffer net = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
                SSLEngineResult r = engine.wrap(ByteBuffer.allocate(0), net);
                net.flip();
                if (pending.remaining() < net.remaining()) {
                    ByteBuffer p = ByteBuffer.allocate(pending.capacity() * 2 + net.remaining());
                    pending.flip();
                    p.put(pending);
                    pending = p;
                }
                pending.put(net);
                if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                    throw new SSLException("TLS closed during the handshake");
                }
                break;
            }
            case NEED_UNWRAP:
            case NEED_UNWRAP_AGAIN: {
                netIn.flip();
                SSLEngineResult r = engine.unwrap(netIn, scratch);
                netIn.compact();
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    flushPending(pending, sink);
                    append(source.nextPayload());
                } else if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                    throw new SSLException("TLS closed during the handshake");
                }
                break;
            }
            default:
                // FINISHED or NOT_HANDSHAKING: the last flight goes out inside a packet too
                flushPending(pending, sink);
                return;
            }
        }
    }

    private static void flushPending(ByteBuffer pending, PacketSink sink) throws IOException {
        if (pending.position() > 0) {
            pending.flip();
            byte[] b = new byte[pending.remaining()];
            pending.get(b);
            pending.clear();
            sink.send(b);
        }
    }

    private void append(byte[] b) {
        if (netIn.remaining() < b.length) {
            ByteBuffer n = ByteBuffer.allocate(netIn.position() + b.length + netIn.capacity());
            netIn.flip();
            n.put(netIn);
            netIn = n;
        }
        netIn.put(b);
    }

    /** The decrypted stream from the client. */
    InputStream input() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (!appIn.hasRemaining()) {
                    if (!unwrapSome()) {
                        return -1;
                    }
                }
                int n = Math.min(len, appIn.remaining());
                appIn.get(b, off, n);
                return n;
            }
        };
    }

    /** Unwraps buffered records into appIn, reading from the socket when a record is incomplete. */
    private boolean unwrapSome() throws IOException {
        appIn.compact();
        try {
            while (true) {
                netIn.flip();
                SSLEngineResult r = engine.unwrap(netIn, appIn);
                netIn.compact();
                switch (r.getStatus()) {
                case OK:
                    if (r.bytesProduced() > 0) {
                        return true;
                    }
                    break;
                case BUFFER_UNDERFLOW: {
                    if (!netIn.hasRemaining()) {
                        ByteBuffer n = ByteBuffer.allocate(netIn.capacity() * 2);
                        netIn.flip();
                        n.put(netIn);
                        netIn = n;
                    }
                    int got = rawIn.read(netIn.array(), netIn.arrayOffset() + netIn.position(), netIn.remaining());
                    if (got < 0) {
                        return false;
                    }
                    netIn.position(netIn.position() + got);
                    break;
                }
                case BUFFER_OVERFLOW: {
                    ByteBuffer n = ByteBuffer.allocate(appIn.capacity() * 2);
                    appIn.flip();
                    n.put(appIn);
                    appIn = n;
                    break;
                }
                default:
                    return false;
                }
            }
        } finally {
            appIn.flip();
        }
    }

    /** The stream to the client, encrypted record by record. */
    OutputStream output() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (writeLock) {
                    ByteBuffer src = ByteBuffer.wrap(b, off, len);
                    ByteBuffer net = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
                    while (src.hasRemaining()) {
                        net.clear();
                        SSLEngineResult r = engine.wrap(src, net);
                        if (r.getStatus() != SSLEngineResult.Status.OK) {
                            throw new SSLException("TLS wrap: " + r.getStatus());
                        }
                        rawOut.write(net.array(), 0, net.position());
                    }
                    rawOut.flush();
                }
            }

            @Override
            public void flush() throws IOException {
                rawOut.flush();
            }
        };
    }
}
