/*
 * Stand-in for a TDS database server, used by the tests and named in the README. It is no real
 * server: it speaks enough of the TDS protocol for the driver and hands every statement to H2.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Federated (Azure AD) login: the FEDAUTH feature of LOGIN7 with the ADAL library, the FEDAUTHINFO
 * token that points the client at the token-service stand-in, the access token that the client
 * then sends in a packet of type 8, checked against the tokens that service issued, and the
 * FEDAUTH acknowledgement of the login reply.
 */
final class FederatedLogin {
    static final int PT_FEDAUTH_TOKEN = 8;
    static final int TOKEN_FEATUREEXTACK = 0xAE;
    static final int TOKEN_FEDAUTHINFO = 0xEE;
    static final int FEATURE_FEDAUTH = 0x02;
    static final int LIBRARY_ADAL = 0x02;
    static final int INFO_STSURL = 0x01;
    static final int INFO_SPN = 0x02;

    private FederatedLogin() {
    }

    /** Whether the LOGIN7 record asks for federated authentication with the ADAL library. */
    static boolean requested(byte[] p) {
        // fExtension of OptionFlags3; ibExtension points at the offset of the feature list
        if (p.length < 94 || (p[27] & 0x10) == 0 || le16(p, 58) < 4) {
            return false;
        }
        int at = le32(p, le16(p, 56));
        while (at > 0 && at + 5 <= p.length && (p[at] & 0xFF) != 0xFF) {
            int length = le32(p, at + 1);
            if ((p[at] & 0xFF) == FEATURE_FEDAUTH && length >= 1 && at + 5 < p.length) {
                // bFedAuthLibrary is the upper 7 bits, fFedAuthEcho the lowest
                return (p[at + 5] & 0xFF) >> 1 == LIBRARY_ADAL;
            }
            at += 5 + length;
        }
        return false;
    }

    /**
     * Sends FEDAUTHINFO, reads the client's token packet and returns the user the token-service
     * stand-in issued that token to, or "" when it issued no such token (or there is no service).
     */
    static String tokenUser(TdsSession session, TokenService service) throws IOException {
        if (service == null) {
            return "";
        }
        session.send(TdsSession.PT_REPLY, fedAuthInfo(service.getAuthority(), TokenService.RESOURCE));
        TdsSession.Message m = session.readMessage();
        byte[] p = m.payload;
        // DataLen (what follows it), then the token as L_VARBYTE; no nonce was asked for
        if (m.type != PT_FEDAUTH_TOKEN || p.length < 8 || le32(p, 0) != p.length - 4 || le32(p, 4) != p.length - 8) {
            return "";
        }
        return service.userOf(new String(p, 8, p.length - 8, StandardCharsets.UTF_16LE), TokenService.RESOURCE);
    }

    /** FEDAUTHINFO: the token endpoint's authority (STSURL) and the resource to ask for (SPN). */
    private static byte[] fedAuthInfo(String stsUrl, String spn) {
        byte[] url = stsUrl.getBytes(StandardCharsets.UTF_16LE);
        byte[] name = spn.getBytes(StandardCharsets.UTF_16LE);
        // offsets count from CountOfInfoIDs; the data follows the two 9-byte entries
        int offset = 4 + 2 * 9;
        TokenBuffer b = new TokenBuffer();
        b.u8(TOKEN_FEDAUTHINFO);
        b.u32(offset + url.length + name.length);
        b.u32(2);
        b.u8(INFO_STSURL);
        b.u32(url.length);
        b.u32(offset);
        b.u8(INFO_SPN);
        b.u32(name.length);
        b.u32(offset + url.length);
        b.bytes(url);
        b.bytes(name);
        return b.toByteArray();
    }

    /** FEATUREEXTACK for FEDAUTH: with the ADAL library it carries no data. */
    static void ack(TokenBuffer reply) {
        reply.u8(TOKEN_FEATUREEXTACK);
        reply.u8(FEATURE_FEDAUTH);
        reply.u32(0);
        reply.u8(0xFF);
    }

    private static int le16(byte[] p, int at) {
        return at >= 0 && at + 1 < p.length ? (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8 : 0;
    }

    private static int le32(byte[] p, int at) {
        return le16(p, at) | le16(p, at + 2) << 16;
    }
}
