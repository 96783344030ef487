/*
 * Looks up driver messages by number through BaseMessages, ExceptionGenerator and
 * WarningCollector, and checks the formatted text, the SQLState and the exception class they
 * produce.
 */
package adobe.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;

import org.junit.jupiter.api.Test;

/**
 * Messages by number, with their arguments, from the driver's bundle and the shared one.
 */
class MessagesTest {
    private static final String PREFIX = "[Examplesoft][SQLServer JDBC Driver]";

    @Test
    void messageWithArgument() throws SQLException {
        BaseMessages messages = new BaseMessages("SQLServer");
        assertEquals(PREFIX + "Driver version: 2.5.1",
                messages.getMessage(6016, new String[] { "2.5.1" }, false));
        // With the last argument true the text gets [SQLServer] after the prefix; with false, as
        // for 6016 above, it does not.
        assertEquals(PREFIX + "[SQLServer]The connection property packetSize was ignored for this connection.",
                messages.getMessage(7016, new String[] { "packetSize" }, true));
        // An unknown number gives a text that says so, not an exception.
        assertTrue(messages.getMessage(9999, null, false).contains("Message 9999 not found"));
    }

    @Test
    void exceptionAndWarningByNumber() throws SQLException {
        ExceptionGenerator errors = new ExceptionGenerator("SQLServer");
        SQLException e = errors.createException(7012, new String[] { "10000-01-01" });
        assertEquals(PREFIX + "The year of the value 10000-01-01 is out of range.", e.getMessage());
        assertEquals("HY000", e.getSQLState());
        // The class of the exception depends on the number: 6003 gives the not-supported subclass.
        assertTrue(errors.createException(6003) instanceof SQLFeatureNotSupportedException);

        // The collector uses the generator's messages, so the warning has the same prefix, without
        // the [SQLServer] part.
        WarningCollector warnings = new WarningCollector(errors.getMessages());
        warnings.addWarningWithParams(7016, new String[] { "describeParameters" });
        SQLWarning w = warnings.getWarnings();
        assertEquals(PREFIX + "The connection property describeParameters was ignored for this connection.",
                w.getMessage());
    }
}
