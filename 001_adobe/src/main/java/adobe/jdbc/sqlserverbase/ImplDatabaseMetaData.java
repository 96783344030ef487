package adobe.jdbc.sqlserverbase;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The database-specific half of DatabaseMetaData, made by
 * ConnectionContext.createDatabaseMetaData. A driver extends it: it names the database and its
 * limits, and gives the SQL of each catalog request. BaseDatabaseMetaData runs that SQL as a
 * prepared statement whose statement half has executeType 1 and the request's requestType, so
 * the rows come back through the driver's catalog result set (ColumnTypeAccessor for SQL
 * Server), and describes them with the JDBC column names.
 */
public abstract class ImplDatabaseMetaData extends MetaDataContext
{
    private static String footprint = "$Revision: #1 $";

    /*
     * The catalog requests, as requestType numbers.
     */
    public static final int TABLES = 1;
    public static final int COLUMNS = 2;
    public static final int CATALOGS = 3;
    public static final int TABLE_TYPES = 4;
    public static final int PROCEDURES = 5;
    public static final int PROCEDURE_COLUMNS = 6;
    public static final int BEST_ROW_IDENTIFIER = 7;
    public static final int TYPE_INFO = 8;
    public static final int PRIMARY_KEYS = 9;
    public static final int IMPORTED_KEYS = 10;
    public static final int EXPORTED_KEYS = 11;
    public static final int CROSS_REFERENCE = 12;
    public static final int INDEX_INFO = 13;
    public static final int COLUMN_PRIVILEGES = 14;
    public static final int SCHEMAS = 15;
    public static final int TABLE_PRIVILEGES = 16;
    public static final int UDTS = 17;
    public static final int VERSION_COLUMNS = 18;
    public static final int SUPER_TYPES = 19;
    public static final int SUPER_TABLES = 20;
    public static final int ATTRIBUTES = 21;
    public static final int CLIENT_INFO_PROPERTIES = 22;
    public static final int FUNCTIONS = 23;
    public static final int FUNCTION_COLUMNS = 24;
    public static final int PSEUDO_COLUMNS = 25;

    /**
     * The SQL of a catalog request, with a parameter marker for each value of
     * getCatalogArguments, or null when the database has no rows of this kind (the result is
     * then empty).
     */
    public abstract String getCatalogSql(int requestType) throws SQLException;

    /**
     * The values of the markers of a catalog request, made from the arguments of the JDBC
     * method in their order there (catalog, schema pattern, name pattern, ...). A value is a
     * String, an Integer or null; values past the markers only go to the statement half's
     * generatedKeyInfo, where the catalog result set finds them. This base hands them on
     * unchanged.
     */
    public Object[] getCatalogArguments(int requestType, Object[] arguments) throws SQLException
    {
        return arguments;
    }

    public abstract String getDatabaseProductName() throws SQLException;

    public abstract String getDatabaseProductVersion() throws SQLException;

    public abstract int getDatabaseMajorVersion() throws SQLException;

    public abstract int getDatabaseMinorVersion() throws SQLException;

    /** the URL a connection to the same database would take */
    public abstract String getURL() throws SQLException;

    public abstract String getUserName() throws SQLException;

    public abstract String getIdentifierQuoteString() throws SQLException;

    /** the keywords of the database's SQL that are not SQL:2003 keywords, comma-separated */
    public abstract String getSQLKeywords() throws SQLException;

    public abstract String getNumericFunctions() throws SQLException;

    public abstract String getStringFunctions() throws SQLException;

    public abstract String getSystemFunctions() throws SQLException;

    public abstract String getTimeDateFunctions() throws SQLException;

    /** the longest identifier (table, column, schema, catalog, procedure, cursor, user name) */
    public abstract int getMaxIdentifierLength() throws SQLException;

    /** the longest client information value (application name, host name, user, ...) */
    public int getMaxClientInfoLength() throws SQLException
    {
        return 0;
    }

    public int getDefaultTransactionIsolation() throws SQLException
    {
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public String getSchemaTerm() throws SQLException
    {
        return "schema";
    }

    public String getProcedureTerm() throws SQLException
    {
        return "procedure";
    }

    public String getCatalogTerm() throws SQLException
    {
        return "catalog";
    }
}
