package adobe.jdbc.sqlserver.tds;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The SSPI context of the Kerberos method, through the JDK's JAAS and GSS-API. With a user and a
 * password the Kerberos login module gets the user's ticket from the KDC; without a password the
 * JAAS configuration entry com.sun.security.jgss.krb5.initiate (java.security.auth.login.config)
 * names the login, for example the ticket cache. The first token is the AP-REQ for the service
 * principal name, which travels in the login record; no mutual authentication is asked for, so
 * there is no further token.
 */
final class KerberosContext {
    private static final String krb5Mechanism = "1.2.840.113554.1.2.2";

    private static final String jaasEntry = "com.sun.security.jgss.krb5.initiate";

    private final Subject subject;

    private final String servicePrincipalName;

    private GSSContext context;

    KerberosContext(final String user, final String password, String servicePrincipalName)
            throws LoginException {
        this.servicePrincipalName = servicePrincipalName;
        LoginContext login;
        if (password != null && password.length() > 0) {
            Configuration configuration = new Configuration() {
                public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                    HashMap options = new HashMap();
                    options.put("refreshKrb5Config", "true");
                    return new AppConfigurationEntry[] {new AppConfigurationEntry(
                            "com.sun.security.auth.module.Krb5LoginModule",
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
                }
            };
            login = new LoginContext(jaasEntry, new Subject(), callbacks -> {
                for (Callback c : callbacks) {
                    if (c instanceof NameCallback)
                        ((NameCallback) c).setName(user);
                    else if (c instanceof PasswordCallback)
                        ((PasswordCallback) c).setPassword(password.toCharArray());
                    else
                        throw new UnsupportedCallbackException(c);
                }
            }, configuration);
        } else {
            login = new LoginContext(jaasEntry);
        }
        login.login();
        subject = login.getSubject();
    }

    /**
     * The AP-REQ for null; after it, the context is established and there is no further token.
     */
    byte[] nextToken(final byte[] serverToken) throws GSSException {
        if (context != null && context.isEstablished())
            return null;
        try {
            return (byte[]) Subject.doAs(subject, (PrivilegedExceptionAction) () -> {
                if (context == null) {
                    Oid mechanism = new Oid(krb5Mechanism);
                    GSSManager manager = GSSManager.getInstance();
                    GSSName server = manager.createName(servicePrincipalName, GSSName.NT_USER_NAME,
                            mechanism);
                    context = manager.createContext(server, mechanism, null, GSSContext.DEFAULT_LIFETIME);
                    context.requestMutualAuth(false);
                }
                byte[] in = (serverToken == null) ? new byte[0] : serverToken;
                return context.initSecContext(in, 0, in.length);
            });
        } catch (PrivilegedActionException e) {
            throw (GSSException) e.getException();
        }
    }
}
