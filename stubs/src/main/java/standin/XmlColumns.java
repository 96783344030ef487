/*
 * Stand-in for a TDS database server, used by the tests and named in the README. It is no real
 * server: it speaks enough of the TDS protocol for the driver and hands every statement to H2.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Columns declared xml. H2 has no xml type, so each database gets a domain named xml over
 * character data; a result column of a table column of that domain is described as the TDS xml
 * type, its values sent as UTF-16 text in PLP chunks.
 */
final class XmlColumns {
    private XmlColumns() {
    }

    /** Declares the xml domain in the current schema of a new H2 connection. */
    static void declare(Statement st) throws SQLException {
        st.execute("CREATE DOMAIN IF NOT EXISTS xml AS CHARACTER LARGE OBJECT");
    }

    /** The xml column for column i of md when its table column is of the xml domain, else c. */
    static TdsColumn describe(Connection h2, ResultSetMetaData md, int i, TdsColumn c) throws SQLException {
        String table = md.getTableName(i);
        if (md.getColumnType(i) != Types.CLOB || table == null || table.isEmpty()) {
            return c;
        }
        try (PreparedStatement ps = h2.prepareStatement("SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
            ps.setString(1, md.getSchemaName(i));
            ps.setString(2, table);
            ps.setString(3, md.getColumnName(i));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && "xml".equalsIgnoreCase(rs.getString(1))) {
                    return new TdsColumn(c.name, TdsColumn.XML, TdsColumn.MAX, 0, 0, c.flags);
                }
            }
        }
        return c;
    }
}
