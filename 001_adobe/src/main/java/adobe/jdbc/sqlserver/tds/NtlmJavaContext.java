package adobe.jdbc.sqlserver.tds;

import java.security.SecureRandom;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

/**
 * The SSPI context of the NTLMJava and NTLM2Java methods: NTLM in Java, without the Windows
 * library. The first token is the NEGOTIATE message that travels in the login record; the
 * server's CHALLENGE is answered with AUTHENTICATE, which carries LM and NTLM responses (NTLMJava)
 * or LMv2 and NTLMv2 responses (NTLM2Java) made from the user, password and domain. After that
 * there is no further token.
 */
final class NtlmJavaContext {
    private static final SecureRandom random = new SecureRandom();

    private static final int negotiateFlags = NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE
            | NtlmFlags.NTLMSSP_REQUEST_TARGET | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM
            | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN;

    private final String user;

    private final String password;

    private final String domain;

    private final String workstation;

    private final boolean version2;

    private int step = 0;

    NtlmJavaContext(String user, String password, String domain, String workstation, boolean version2) {
        this.user = (user == null) ? "" : user;
        this.password = (password == null) ? "" : password;
        this.domain = (domain == null) ? "" : domain;
        this.workstation = workstation;
        this.version2 = version2;
    }

    /**
     * NEGOTIATE for null, AUTHENTICATE for the server's CHALLENGE, then null.
     */
    byte[] nextToken(byte[] serverToken) throws java.io.IOException {
        if (step == 0) {
            step = 1;
            return new Type1Message(negotiateFlags, domain, workstation).toByteArray();
        }
        if (step != 1 || serverToken == null)
            return null;
        step = 2;
        Type2Message challenge = new Type2Message(serverToken);
        byte[] lmResponse;
        byte[] ntResponse;
        if (version2) {
            byte[] clientChallenge = new byte[8];
            random.nextBytes(clientChallenge);
            lmResponse = Type3Message.getLMv2Response(challenge, domain, user, password, clientChallenge);
            clientChallenge = new byte[8];
            random.nextBytes(clientChallenge);
            ntResponse = Type3Message.getNTLMv2Response(challenge,
                    NtlmPasswordAuthentication.nTOWFv2(domain, user, password), clientChallenge);
        } else {
            lmResponse = Type3Message.getLMResponse(challenge, password);
            ntResponse = Type3Message.getNTResponse(challenge, password);
        }
        int flags = NtlmFlags.NTLMSSP_NEGOTIATE_NTLM | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
                | (challenge.getFlags() & NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE);
        if ((flags & NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE) == 0)
            flags |= NtlmFlags.NTLMSSP_NEGOTIATE_OEM;
        return new Type3Message(flags, lmResponse, ntResponse, domain, user, workstation).toByteArray();
    }
}
