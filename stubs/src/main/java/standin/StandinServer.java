/*
 * Stand-in for a TDS database server, used by the tests and named in the README. It is no real
 * server: it speaks enough of the TDS protocol for the driver and hands every statement to H2.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in TDS server on a loopback port. It accepts the user and password given at its start,
 * and keeps one in-memory H2 database (MSSQLServer mode) per database name, shared by all
 * sessions of this server. Start it with {@code java -jar stubs-1.0-SNAPSHOT.jar PORT USER
 * PASSWORD}, or from a test with {@link #start(int, String, String)}.
 */
public final class StandinServer implements Closeable {
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    final String user;
    final String password;
    private final int instance = INSTANCES.incrementAndGet();
    private final ServerSocket listener;
    private final Thread acceptor;
    private final AtomicInteger spids = new AtomicInteger(50);
    private final List<TdsSession> sessions = new ArrayList<>();
    /** Database name in lower case -> the name as first used. */
    private final Map<String, String> databases = new LinkedHashMap<>();
    private volatile boolean closed;
    /** The token-service stand-in that federated logins get their tokens from, or null. */
    volatile TokenService tokenService;
    /** The Kerberos service principal with its key, once StandinKdc has made it; else null. */
    volatile javax.security.auth.Subject kerberosService;

    private StandinServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "standin-accept-" + listener.getLocalPort());
        acceptor.setDaemon(true);
    }

    /** Starts a server on the loopback port (0 picks a free one); {@link #getPort()} tells which. */
    public static StandinServer start(int port, String user, String password) throws IOException {
        StandinServer server = new StandinServer(port, user, password);
        server.acceptor.start();
        return server;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = listener.accept();
                s.setTcpNoDelay(true);
                TdsSession session = new TdsSession(this, s, spids.incrementAndGet());
                synchronized (sessions) {
                    sessions.add(session);
                }
                Thread t = new Thread(session, "standin-session-" + session.spid);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("standin: accept failed: " + e);
                }
            }
        }
    }

    void sessionEnded(TdsSession session) {
        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    /** The name a database is known by: as first used, whatever the case of later uses. */
    String canonicalDatabase(String name) {
        synchronized (databases) {
            return databases.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> name);
        }
    }

    /** The names of the databases this server holds, as first used. */
    String[] databaseNames() {
        synchronized (databases) {
            return databases.values().toArray(new String[0]);
        }
    }

    /**
     * Opens a new H2 connection to the database of this name, made on first use. Its default
     * schema is dbo, as on a server.
     */
    Connection openDatabase(String name) throws SQLException {
        Connection c = DriverManager.getConnection(url(canonicalDatabase(name)));
        try (Statement st = c.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS dbo");
            st.execute("SET SCHEMA dbo");
            XmlColumns.declare(st);
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        return c;
    }

    private String url(String name) {
        StringBuilder id = new StringBuilder();
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            id.append(Character.isLetterOrDigit(c) && c < 128 ? c : '_');
        }
        return "jdbc:h2:mem:standin" + instance + "_" + id + "_" + Integer.toHexString(name.toLowerCase(Locale.ROOT).hashCode())
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE"
                + ";LOCK_TIMEOUT=10000;DB_CLOSE_DELAY=-1";
    }

    /** Stops accepting, ends the sessions and drops this server's databases. */
    @Override
    public void close() {
        closed = true;
        try {
            listener.close();
        } catch (IOException e) {
        }
        List<TdsSession> open;
        synchronized (sessions) {
            open = new ArrayList<>(sessions);
        }
        for (TdsSession s : open) {
            s.close();
        }
        List<String> names;
        synchronized (databases) {
            names = new ArrayList<>(databases.values());
            databases.clear();
        }
        for (String name : names) {
            try (Connection c = DriverManager.getConnection(url(name)); Statement st = c.createStatement()) {
                st.execute("SHUTDOWN");
            } catch (SQLException e) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java -jar stubs-1.0-SNAPSHOT.jar PORT USER PASSWORD");
            System.exit(2);
        }
        StandinServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("standin: stand-in TDS server listening on 127.0.0.1:" + server.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        server.acceptor.join();
    }
}
