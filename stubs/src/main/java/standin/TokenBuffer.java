/*
 * Stand-in for a TDS database server, used by the tests and named in the README. It is no real
 * server: it speaks enough of the TDS protocol for the driver and hands every statement to H2.
 */
package standin;

import java.nio.charset.StandardCharsets;

/**
 * A growing little-endian byte buffer that the server writes a response's tokens into. The
 * session cuts the finished buffer into packets.
 */
final class TokenBuffer {
    static final int TOKEN_ERROR = 0xAA;
    static final int TOKEN_INFO = 0xAB;
    static final int TOKEN_LOGINACK = 0xAD;
    static final int TOKEN_ENVCHANGE = 0xE3;
    static final int TOKEN_RETURNSTATUS = 0x79;
    static final int TOKEN_RETURNVALUE = 0xAC;
    static final int TOKEN_DONE = 0xFD;
    static final int TOKEN_DONEPROC = 0xFE;
    static final int TOKEN_DONEINPROC = 0xFF;

    static final int DONE_MORE = 0x01;
    static final int DONE_ERROR = 0x02;
    static final int DONE_COUNT = 0x10;
    static final int DONE_ATTN = 0x20;

    /** The collation SQL_Latin1_General_CP1_CI_AS: LCID 0x0409, flags 0xD0, sort id 52. */
    static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    static final String SERVER_NAME = "standin";

    private byte[] buf = new byte[512];
    private int pos;
    /** Position of the status of the last DONE written, or -1. */
    private int lastDoneStatus = -1;

    int size() {
        return pos;
    }

    byte[] toByteArray() {
        byte[] b = new byte[pos];
        System.arraycopy(buf, 0, b, 0, pos);
        return b;
    }

    void reset() {
        pos = 0;
        lastDoneStatus = -1;
    }

    private void room(int n) {
        if (pos + n > buf.length) {
            byte[] b = new byte[Math.max(buf.length * 2, pos + n)];
            System.arraycopy(buf, 0, b, 0, pos);
            buf = b;
        }
    }

    void u8(int v) {
        room(1);
        buf[pos++] = (byte) v;
    }

    void u16(int v) {
        room(2);
        buf[pos++] = (byte) v;
        buf[pos++] = (byte) (v >> 8);
    }

    void u16be(int v) {
        room(2);
        buf[pos++] = (byte) (v >> 8);
        buf[pos++] = (byte) v;
    }

    void u32(int v) {
        room(4);
        for (int i = 0; i < 4; i++) {
            buf[pos++] = (byte) (v >> (8 * i));
        }
    }

    void u32be(int v) {
        room(4);
        for (int i = 3; i >= 0; i--) {
            buf[pos++] = (byte) (v >> (8 * i));
        }
    }

    void u64(long v) {
        room(8);
        for (int i = 0; i < 8; i++) {
            buf[pos++] = (byte) (v >> (8 * i));
        }
    }

    /** Writes the low n bytes of v, least significant first. */
    void uN(long v, int n) {
        room(n);
        for (int i = 0; i < n; i++) {
            buf[pos++] = (byte) (v >> (8 * i));
        }
    }

    void bytes(byte[] b) {
        bytes(b, 0, b.length);
    }

    void bytes(byte[] b, int off, int len) {
        room(len);
        System.arraycopy(b, off, buf, pos, len);
        pos += len;
    }

    void utf16(String s) {
        bytes(s.getBytes(StandardCharsets.UTF_16LE));
    }

    /** B_VARCHAR: a one-byte character count, then UTF-16LE. */
    void bVarchar(String s) {
        if (s.length() > 255) {
            s = s.substring(0, 255);
        }
        u8(s.length());
        utf16(s);
    }

    /** US_VARCHAR: a two-byte character count, then UTF-16LE. */
    void usVarchar(String s) {
        if (s.length() > 65535) {
            s = s.substring(0, 65535);
        }
        u16(s.length());
        utf16(s);
    }

    /** Reserves a two-byte length and returns its position for {@link #patchLength}. */
    int beginLength() {
        int at = pos;
        u16(0);
        return at;
    }

    /** Fills the length reserved at {@code at} with the bytes written since. */
    void patchLength(int at) {
        int len = pos - at - 2;
        buf[at] = (byte) len;
        buf[at + 1] = (byte) (len >> 8);
    }

    // ---- tokens ----

    /** An ENVCHANGE whose new and old values are B_VARCHAR strings (types 1, 2, 4 and others). */
    void envChange(int type, String newValue, String oldValue) {
        u8(TOKEN_ENVCHANGE);
        int at = beginLength();
        u8(type);
        bVarchar(newValue);
        bVarchar(oldValue == null ? "" : oldValue);
        patchLength(at);
    }

    /** An ENVCHANGE whose values are B_VARBYTE (collation 7, transactions 8 to 10). */
    void envChangeBytes(int type, byte[] newValue, byte[] oldValue) {
        u8(TOKEN_ENVCHANGE);
        int at = beginLength();
        u8(type);
        u8(newValue.length);
        bytes(newValue);
        u8(oldValue.length);
        bytes(oldValue);
        patchLength(at);
    }

    /** ERROR or INFO: number, state, class, message, server name, procedure name, line. */
    void message(int token, int number, int state, int severity, String text, String proc, int line) {
        u8(token);
        int at = beginLength();
        u32(number);
        u8(state);
        u8(severity);
        usVarchar(text == null ? "" : text);
        bVarchar(SERVER_NAME);
        bVarchar(proc == null ? "" : proc);
        u32(line);
        patchLength(at);
    }

    void error(int number, int state, int severity, String text) {
        message(TOKEN_ERROR, number, state, severity, text, "", 1);
    }

    void info(int number, int state, String text) {
        message(TOKEN_INFO, number, state, 0, text, "", 1);
    }

    void loginAck(int tdsVersion, String progName, int major, int minor, int build) {
        u8(TOKEN_LOGINACK);
        int at = beginLength();
        u8(1); // SQL_TSQL
        u32be(tdsVersion);
        bVarchar(progName);
        u8(major);
        u8(minor);
        u16be(build);
        patchLength(at);
    }

    /** The return status of a procedure. */
    void returnStatus(int status) {
        u8(TOKEN_RETURNSTATUS);
        u32(status);
    }

    /**
     * Writes a DONE (or DONEPROC/DONEINPROC) token. The MORE bit of the previous DONE of this
     * buffer is set, since this one follows it, so only the last DONE of a reply goes without.
     */
    void done(int token, int status, int curCmd, long rowCount) {
        if (lastDoneStatus >= 0) {
            buf[lastDoneStatus] |= DONE_MORE;
        }
        u8(token);
        lastDoneStatus = pos;
        u16(status);
        u16(curCmd);
        u64(rowCount);
    }

    void done(int status, int curCmd, long rowCount) {
        done(TOKEN_DONE, status, curCmd, rowCount);
    }
}
