/*
 * Wraps an existing Socket and forwards each overridden socket call to it, while putting TDS
 * packet stream classes around its input and output streams. The streams are created on first
 * request and cached, and two flags, one per direction, are passed on to them. The flags may be
 * set before or after the streams are fetched: a stored flag is applied when a stream is created,
 * and a flag set later is applied to a stream that already exists.
 */
package adobe.jdbc.sqlserver.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

public class TdsSocket extends Socket {
    private static String footprint = "$Revision: #3 $";

    /**
     * The delegate that carries the connection. It is set once in the constructor and must be
     * non-null for any call to work.
     */
    Socket socket = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;

    /**
     * Remembered so that a stream created later still receives the setting.
     */
    boolean outputFlag = false;
    boolean inputFlag = false;

    public static boolean defaultEnabled = true;

    public TdsSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Wraps the delegate's stream on the first call and returns the same instance after that.
     * Chunked mode is switched on at creation only if inputFlag is already true.
     */
    public InputStream getInputStream() throws IOException {
        if (this.inputStream == null) {
            this.inputStream = new TdsPacketInputStream(this.socket.getInputStream());
            if (this.inputFlag)
                ((TdsPacketInputStream) this.inputStream).setChunked(true);
        }
        return this.inputStream;
    }

    /**
     * Created on the first call and cached. Transmitting mode is switched on at creation only if
     * outputFlag is already true.
     */
    public OutputStream getOutputStream() throws IOException {
        if (this.outputStream == null) {
            this.outputStream = new TdsPacketOutputStream(this.socket.getOutputStream());
            if (this.outputFlag)
                ((TdsPacketOutputStream) this.outputStream).setTransmitting(true);
        }
        return this.outputStream;
    }

    /**
     * Stores the flag and, if the output stream already exists, passes it on at once.
     */
    public void setOutputFlag(boolean flag) {
        this.outputFlag = flag;
        if (this.outputStream != null)
            ((TdsPacketOutputStream) this.outputStream).setTransmitting(flag);
    }

    /**
     * Stores the flag and, if the input stream already exists, passes it on at once.
     */
    public void setInputFlag(boolean flag) {
        this.inputFlag = flag;
        if (this.inputStream != null)
            ((TdsPacketInputStream) this.inputStream).setChunked(flag);
    }

    public void bind(SocketAddress bindpoint) throws IOException {
        this.socket.bind(bindpoint);
    }

    /**
     * Closes only the delegate. The cached wrapper streams are not closed separately here.
     */
    public synchronized void close() throws IOException {
        this.socket.close();
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        this.socket.connect(endpoint, timeout);
    }

    public void connect(SocketAddress endpoint) throws IOException {
        this.socket.connect(endpoint);
    }

    public SocketChannel getChannel() {
        return this.socket.getChannel();
    }

    public InetAddress getInetAddress() {
        return this.socket.getInetAddress();
    }

    public boolean getKeepAlive() throws SocketException {
        return this.socket.getKeepAlive();
    }

    public InetAddress getLocalAddress() {
        return this.socket.getLocalAddress();
    }

    public int getLocalPort() {
        return this.socket.getLocalPort();
    }

    public SocketAddress getLocalSocketAddress() {
        return this.socket.getLocalSocketAddress();
    }

    public boolean getOOBInline() throws SocketException {
        return this.socket.getOOBInline();
    }

    public int getPort() {
        return this.socket.getPort();
    }

    public synchronized int getReceiveBufferSize() throws SocketException {
        return this.socket.getReceiveBufferSize();
    }

    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        this.socket.setReceiveBufferSize(size);
    }

    public SocketAddress getRemoteSocketAddress() {
        return this.socket.getRemoteSocketAddress();
    }

    public boolean getReuseAddress() throws SocketException {
        return this.socket.getReuseAddress();
    }

    public synchronized int getSendBufferSize() throws SocketException {
        return this.socket.getSendBufferSize();
    }

    public synchronized void setSendBufferSize(int size) throws SocketException {
        this.socket.setSendBufferSize(size);
    }

    public int getSoLinger() throws SocketException {
        return this.socket.getSoLinger();
    }

    public synchronized int getSoTimeout() throws SocketException {
        return this.socket.getSoTimeout();
    }

    public boolean getTcpNoDelay() throws SocketException {
        return this.socket.getTcpNoDelay();
    }

    public int getTrafficClass() throws SocketException {
        return this.socket.getTrafficClass();
    }

    public boolean isBound() {
        return this.socket.isBound();
    }

    public boolean isClosed() {
        return this.socket.isClosed();
    }

    public boolean isConnected() {
        return this.socket.isConnected();
    }

    public boolean isInputShutdown() {
        return this.socket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return this.socket.isOutputShutdown();
    }

    public void sendUrgentData(int value) throws IOException {
        this.socket.sendUrgentData(value);
    }

    public void setKeepAlive(boolean on) throws SocketException {
        this.socket.setKeepAlive(on);
    }

    public void setOOBInline(boolean on) throws SocketException {
        this.socket.setOOBInline(on);
    }

    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        this.socket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    public void setReuseAddress(boolean on) throws SocketException {
        this.socket.setReuseAddress(on);
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        this.socket.setSoLinger(on, linger);
    }

    public synchronized void setSoTimeout(int timeout) throws SocketException {
        this.socket.setSoTimeout(timeout);
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        this.socket.setTcpNoDelay(on);
    }

    public void setTrafficClass(int tc) throws SocketException {
        this.socket.setTrafficClass(tc);
    }

    public void shutdownInput() throws IOException {
        this.socket.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        this.socket.shutdownOutput();
    }

    /**
     * Returns the delegate's description rather than that of the unconnected superclass.
     */
    public String toString() {
        return this.socket.toString();
    }
}
