/*
 * Stand-in for a Kerberos realm, used by the tests and named in the README: Apache Kerby's
 * SimpleKdcServer on a loopback port, holding the stand-in server's user and its service
 * principal. It is no real domain controller.
 */
package standin;

import java.io.Closeable;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * A KDC for realm {@link #REALM} on a loopback port. It holds the principal USER@REALM with the
 * server's password and MSSQLSvc/localhost:PORT@REALM, whose key goes to a keytab in the work
 * directory; the server accepts Kerberos logins with that key. The work directory also gets a
 * krb5.conf naming this KDC, and the system property java.security.krb5.conf points at it, so
 * the JDK's Kerberos in this process finds the KDC. Start it with
 * {@code java -cp stubs-1.0-SNAPSHOT.jar standin.StandinKdc PORT USER PASSWORD DIR}, which also
 * starts the stand-in TDS server, or from a test with {@link #start(StandinServer, File)}.
 */
public final class StandinKdc implements Closeable {
    public static final String REALM = "STANDIN.LOCAL";

    private final SimpleKdcServer kdc;
    private final File krb5Conf;

    private StandinKdc(SimpleKdcServer kdc, File krb5Conf) {
        this.kdc = kdc;
        this.krb5Conf = krb5Conf;
    }

    /** Starts a KDC for the server's user and service principal, with its files in dir. */
    public static StandinKdc start(StandinServer server, File dir) throws Exception {
        dir.mkdirs();
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("localhost");
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        kdc.start();

        String service = "MSSQLSvc/localhost:" + server.getPort() + "@" + REALM;
        File keytab = new File(dir, "standin.keytab");
        keytab.delete();
        kdc.createPrincipal(server.user + "@" + REALM, server.password);
        kdc.createPrincipal(service);
        kdc.exportPrincipal(service, keytab);

        File krb5Conf = new File(dir, "krb5.conf");
        Files.write(krb5Conf.toPath(), ("[libdefaults]\n"
                + "  default_realm = " + REALM + "\n"
                + "  udp_preference_limit = 1\n"
                + "[realms]\n"
                + "  " + REALM + " = {\n"
                + "    kdc = localhost:" + port + "\n"
                + "  }\n").getBytes(StandardCharsets.US_ASCII));
        System.setProperty("java.security.krb5.conf", krb5Conf.getAbsolutePath());

        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab.getAbsolutePath());
        options.put("principal", service);
        options.put("storeKey", "true");
        options.put("isInitiator", "false");
        options.put("doNotPrompt", "true");
        options.put("refreshKrb5Config", "true");
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        LoginContext login = new LoginContext("standin", new Subject(), null, configuration);
        login.login();
        server.kerberosService = login.getSubject();
        return new StandinKdc(kdc, krb5Conf);
    }

    /** The krb5.conf that names this KDC. */
    public File getKrb5Conf() {
        return krb5Conf;
    }

    @Override
    public void close() {
        try {
            kdc.stop();
        } catch (Exception e) {
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: java -cp stubs-1.0-SNAPSHOT.jar standin.StandinKdc PORT USER PASSWORD DIR");
            System.exit(2);
        }
        StandinServer server = StandinServer.start(Integer.parseInt(args[0]), args[1], args[2]);
        StandinKdc kdc = start(server, new File(args[3]));
        System.out.println("standin: stand-in TDS server listening on 127.0.0.1:" + server.getPort()
                + ", KDC for " + REALM + " with " + kdc.getKrb5Conf());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            kdc.close();
            server.close();
        }));
        Thread.currentThread().join();
    }
}
