/*
 * Stand-in for a TDS database server, used by the tests and named in the README. It is no real
 * server: it speaks enough of the TDS protocol for the driver and hands every statement to H2.
 */
package standin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * EXECUTE AS LOGIN = 'name' and REVERT of one session. The logins the session switched from stand
 * on a stack; the session's user, which SUSER_SNAME() reports, is the login it runs as. The
 * stand-in keeps no catalog of logins: the login it was started with may act as any login name.
 * REVERT with no switch in effect does nothing, as on a server.
 */
final class Impersonation {
    private final TdsSession session;
    private final Deque<String> previous = new ArrayDeque<>();

    Impersonation(TdsSession session) {
        this.session = session;
    }

    /** The index after EXECUTE AS LOGIN = 'name' or REVERT at i, or -1 for any other statement. */
    static int end(List<BatchRunner.Tok> toks, int i) {
        if (toks.get(i).isWord("REVERT")) {
            return i + 1;
        }
        if (toks.get(i).isWord("EXEC", "EXECUTE") && i + 4 < toks.size() && toks.get(i + 1).isWord("AS")
                && toks.get(i + 2).isWord("LOGIN") && toks.get(i + 3).is("=")
                && toks.get(i + 4).kind == BatchRunner.Tok.STRING) {
            return i + 5;
        }
        return -1;
    }

    /** Runs the statement at i, one that {@link #end} accepts. */
    void run(List<BatchRunner.Tok> toks, int i) {
        if (toks.get(i).isWord("REVERT")) {
            if (!previous.isEmpty()) {
                session.userName = previous.pop();
            }
            return;
        }
        previous.push(session.userName);
        session.userName = BatchRunner.unquote(toks.get(i + 4).text);
    }
}
