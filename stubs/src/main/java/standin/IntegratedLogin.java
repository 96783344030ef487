/*
 * Stand-in for a server's integrated login (SSPI), part of the stand-in TDS server: NTLM checked
 * against the password the server was started with, and Kerberos accepted with the keytab of the
 * service principal that StandinKdc made. No real authority is asked.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.MD4;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * The SSPI token of a LOGIN7 record: an NTLM NEGOTIATE gets a CHALLENGE in an SSPI token (0xED),
 * and the AUTHENTICATE that comes back in packet type 17 must hold the NTLM or NTLMv2 response
 * this side computes from the server's password; a Kerberos AP-REQ must be accepted by the JDK's
 * GSS-API with the service key. The client's name becomes the session's user name.
 */
final class IntegratedLogin {
    static final int PT_SSPI = 17;

    private static final byte[] NTLMSSP = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    private IntegratedLogin() {
    }

    /** True when the token (and, for NTLM, the AUTHENTICATE that follows) proves the server's user. */
    static boolean accept(TdsSession session, byte[] token) throws IOException {
        if (token.length >= NTLMSSP.length && Arrays.equals(Arrays.copyOf(token, NTLMSSP.length), NTLMSSP)) {
            return ntlm(session);
        }
        Subject service = session.server.kerberosService;
        if (service == null || token.length == 0) {
            return false;
        }
        try {
            String client = Subject.doAs(service, (PrivilegedExceptionAction<String>) () -> {
                GSSManager manager = GSSManager.getInstance();
                Oid krb5 = new Oid("1.2.840.113554.1.2.2");
                GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                        krb5, GSSCredential.ACCEPT_ONLY);
                GSSContext context = manager.createContext(credential);
                context.acceptSecContext(token, 0, token.length);
                return context.isEstablished() ? context.getSrcName().toString() : null;
            });
            if (client == null) {
                return false;
            }
            session.userName = client;
            int at = client.indexOf('@');
            return session.server.user.equalsIgnoreCase(at < 0 ? client : client.substring(0, at));
        } catch (Exception e) {
            System.err.println("standin: Kerberos login refused: " + e);
            return false;
        }
    }

    private static boolean ntlm(TdsSession session) throws IOException {
        byte[] challenge = new byte[8];
        RANDOM.nextBytes(challenge);
        Type2Message type2 = new Type2Message(NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM
                | NtlmFlags.NTLMSSP_REQUEST_TARGET | NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN, challenge, "STANDIN");
        type2.setTargetInformation(targetInfo("STANDIN"));
        byte[] b = type2.toByteArray();
        TokenBuffer reply = new TokenBuffer();
        reply.u8(0xED);
        reply.u16(b.length);
        reply.bytes(b);
        session.send(TdsSession.PT_REPLY, reply.toByteArray());

        TdsSession.Message m = session.readMessage();
        if (m.type != PT_SSPI) {
            return false;
        }
        Type3Message type3 = new Type3Message(m.payload);
        String user = type3.getUser() == null ? "" : type3.getUser();
        String domain = type3.getDomain() == null ? "" : type3.getDomain();
        session.userName = domain.isEmpty() ? user : domain + "\\" + user;
        byte[] nt = type3.getNTResponse();
        if (!session.server.user.equalsIgnoreCase(user) || nt == null || nt.length < 24) {
            return false;
        }
        try {
            byte[] ntHash = md4(session.server.password.getBytes(StandardCharsets.UTF_16LE));
            if (nt.length == 24) {
                // NTLM: DES of the challenge under three 7-byte parts of the hash
                return Arrays.equals(nt, desl(ntHash, challenge));
            }
            // NTLMv2: HMAC-MD5 of challenge and client blob under the user and domain key
            byte[] key = hmacMd5(ntHash, (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
            byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
            byte[] proof = hmacMd5(key, concat(challenge, blob));
            return Arrays.equals(proof, Arrays.copyOf(nt, 16));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** AV pairs: NetBIOS domain (2) and computer (1) names, then the end (0). */
    private static byte[] targetInfo(String name) {
        TokenBuffer b = new TokenBuffer();
        for (int id : new int[] {2, 1}) {
            b.u16(id);
            b.u16(name.length() * 2);
            b.utf16(name);
        }
        b.u16(0);
        b.u16(0);
        return b.toByteArray();
    }

    private static byte[] md4(byte[] data) {
        MessageDigest md4 = new MD4();
        return md4.digest(data);
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    private static byte[] desl(byte[] hash, byte[] data) throws GeneralSecurityException {
        byte[] k = Arrays.copyOf(hash, 21);
        byte[] out = new byte[24];
        for (int i = 0; i < 3; i++) {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey(k, i * 7), "DES"));
            System.arraycopy(des.doFinal(data), 0, out, i * 8, 8);
        }
        return out;
    }

    /** Spreads 56 key bits over 8 bytes, the low bit of each left for parity. */
    private static byte[] desKey(byte[] k, int at) {
        byte[] key = new byte[8];
        long bits = 0;
        for (int i = 0; i < 7; i++) {
            bits = bits << 8 | (k[at + i] & 0xFF);
        }
        for (int i = 0; i < 8; i++) {
            key[i] = (byte) ((bits >> (49 - 7 * i)) << 1);
        }
        return key;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
