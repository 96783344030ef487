/*
 * Maps each JDBC catalog request to a SQL Server statement and an argument array, and answers the
 * fixed and server-derived DatabaseMetaData values of one connection. getCatalogSql gives the text
 * with its ? markers for a request type, and getCatalogArguments reorders the caller's arguments
 * to fill them, so a change to one switch for a type needs the matching change in the other. The
 * product version is fetched once over the connection's TDS channel and cached; the minor version
 * is parsed from it, while the major version comes straight from the channel. URL and user name
 * are rebuilt from the connection's properties on each call.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.SqlBatchRequest;
import adobe.jdbc.sqlserverbase.ImplDatabaseMetaData;

import java.sql.SQLException;

/**
 * The SQL Server half of DatabaseMetaData for one connection. The catalog requests call the
 * server's catalog procedures (sp_tables, sp_columns, ...) with their arguments in the
 * procedures' order (object name, owner, qualifier, ...), which is also the order in which
 * ColumnTypeAccessor finds the qualifier (entry 2) of a request.
 */
public class SQLServerImplDatabaseMetaData extends ImplDatabaseMetaData
{
    private static String footprint = "$Revision: #1 $";

    /**
     * Supplies the TDS channel, reader and writer, the connection properties and the current login
     * used by the methods below.
     */
    SQLServerImplConnection connection;

    /** SERVERPROPERTY('ProductVersion'), read when first asked for */
    private String productVersion;

    public SQLServerImplDatabaseMetaData(SQLServerImplConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public String getCatalogSql(int requestType) throws SQLException
    {
        // Unknown request types yield null; TABLE_TYPES and SCHEMAS are plain queries rather than
        // procedure calls.
        switch (requestType)
        {
        case TABLES:
            return "exec sp_tables ?, ?, ?, ?";
        case COLUMNS:
            return "exec sp_columns ?, ?, ?, ?, ?";
        case CATALOGS:
            return "exec sp_databases";
        case TABLE_TYPES:
            // No markers here, and TABLE_TYPES and CATALOGS reach the default case of
            // getCatalogArguments, which passes the caller's array through unchanged.
            return "select 'SYSTEM TABLE' TABLE_TYPE union select 'TABLE' union select 'VIEW' order by 1";
        case PROCEDURES:
        case FUNCTIONS:
            return "exec sp_stored_procedures ?, ?, ?";
        case PROCEDURE_COLUMNS:
        case FUNCTION_COLUMNS:
            return "exec sp_sproc_columns ?, ?, ?, ?, ?";
        case BEST_ROW_IDENTIFIER:
        case VERSION_COLUMNS:
            return "exec sp_special_columns ?, ?, ?, ?, ?, ?, ?";
        case TYPE_INFO:
            return "exec sp_datatype_info ?, ?";
        case PRIMARY_KEYS:
            return "exec sp_pkeys ?, ?, ?";
        case IMPORTED_KEYS:
        case EXPORTED_KEYS:
        case CROSS_REFERENCE:
            return "exec sp_fkeys ?, ?, ?, ?, ?, ?";
        case INDEX_INFO:
            return "exec sp_statistics ?, ?, ?, ?, ?, ?";
        case COLUMN_PRIVILEGES:
            return "exec sp_column_privileges ?, ?, ?, ?";
        case TABLE_PRIVILEGES:
            return "exec sp_table_privileges ?, ?, ?";
        case SCHEMAS:
            // TABLE_SCHEM, TABLE_CATALOG; ColumnTypeAccessor puts a given catalog in column 2
            return "select SCHEMA_NAME TABLE_SCHEM, db_name() TABLE_CATALOG"
                    + " from INFORMATION_SCHEMA.SCHEMATA where SCHEMA_NAME like ? order by 1";
        default:
            return null;
        }
    }

    /**
     * Puts the JDBC arguments in the order of the catalog procedure's parameters.
     */
    @Override
    public Object[] getCatalogArguments(int requestType, Object[] a) throws SQLException
    {
        // Passed as the last argument of the column, procedure-column, special-column and
        // type-info procedures.
        Integer odbcVersion = Integer.valueOf(3);
        switch (requestType)
        {
        // Example: catalog "db", schema "dbo", table null and types {"TABLE"} become {"%", "dbo",
        // "db", "'TABLE'"}; only the table name gets the % default, and the catalog and schema
        // stay as given.
        case TABLES:
            // catalog, schemaPattern, tableNamePattern, types
            return new Object[] {pattern(a[2]), a[1], a[0], tableTypes((String[]) a[3])};
        case COLUMNS:
            // catalog, schemaPattern, tableNamePattern, columnNamePattern
            return new Object[] {pattern(a[2]), a[1], a[0], a[3], odbcVersion};
        case PROCEDURES:
        case FUNCTIONS:
            return new Object[] {pattern(a[2]), a[1], a[0]};
        case PROCEDURE_COLUMNS:
        case FUNCTION_COLUMNS:
            return new Object[] {pattern(a[2]), a[1], a[0], a[3], odbcVersion};
        // Scope 0 maps to "C" and any other scope to "T"; nullable true maps to "U", false to "O".
        // The casts require a[3] to be an Integer and a[4] a Boolean.
        case BEST_ROW_IDENTIFIER:
            // catalog, schema, table, scope, nullable: rows of the scope or wider
            return new Object[] {a[2], a[1], a[0], "R",
                    ((Integer) a[3]).intValue() == 0 ? "C" : "T",
                    ((Boolean) a[4]).booleanValue() ? "U" : "O", odbcVersion};
        // Same procedure as BEST_ROW_IDENTIFIER, but with the fixed values "V", "T" and "U" in
        // place of the caller's scope and nullable flag.
        case VERSION_COLUMNS:
            return new Object[] {a[2], a[1], a[0], "V", "T", "U", odbcVersion};
        // The type argument is null, so no single data type is requested.
        case TYPE_INFO:
            return new Object[] {null, odbcVersion};
        case PRIMARY_KEYS:
        case TABLE_PRIVILEGES:
            return new Object[] {a[2], a[1], a[0]};
        case COLUMN_PRIVILEGES:
            return new Object[] {a[2], a[1], a[0], a[3]};
        // The first triple is the referenced table and the second the referring one, each as name,
        // owner, qualifier; imported keys fill only the second triple and exported keys only the
        // first.
        case IMPORTED_KEYS:
            // the keys of table a[2] that refer to other tables
            return new Object[] {null, null, null, a[2], a[1], a[0]};
        case EXPORTED_KEYS:
            return new Object[] {a[2], a[1], a[0], null, null, null};
        // The parent table in a[0..2] fills the first triple and the foreign table in a[3..5] the
        // second, each reversed into name, owner, qualifier order.
        case CROSS_REFERENCE:
            return new Object[] {a[2], a[1], a[0], a[5], a[4], a[3]};
        // The index name is always "%"; unique true gives "Y", approximate true gives "Q",
        // otherwise "N" and "E".
        case INDEX_INFO:
            // catalog, schema, table, unique, approximate
            return new Object[] {a[2], a[1], a[0], "%",
                    ((Boolean) a[3]).booleanValue() ? "Y" : "N",
                    ((Boolean) a[4]).booleanValue() ? "Q" : "E"};
        // The query has one marker, which takes entry 0; entry 1 is null and entry 2 only carries
        // the catalog.
        case SCHEMAS:
            // catalog, schemaPattern; entry 2 is the catalog ColumnTypeAccessor reports
            return new Object[] {pattern(a[1]), null, a[0]};
        default:
            return a;
        }
    }

    /** a name pattern; null matches every name */
    private static Object pattern(Object p)
    {
        return p == null ? "%" : p;
    }

    /** the table types in sp_tables' form: 'TABLE','VIEW'; null for all */
    private static String tableTypes(String[] types)
    {
        // Each type is wrapped in single quotes with inner quotes doubled, so {"TABLE", "O'X"}
        // gives 'TABLE','O''X'; an empty array gives an empty string.
        if (types == null)
            return null;
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < types.length; i++)
        {
            if (i > 0)
                list.append(',');
            list.append('\'').append(types[i].replace("'", "''")).append('\'');
        }
        return list.toString();
    }

    @Override
    public String getDatabaseProductName() throws SQLException
    {
        return "Microsoft SQL Server";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException
    {
        // The result, including the fallback, is cached, so later calls skip the server. An
        // exception leaves the field null, and the next call queries again.
        if (productVersion == null)
        {
            SqlBatchRequest request = new SqlBatchRequest(connection.tdsChannel,
                    connection.tdsReader, connection.tdsWriter);
            // The request runs on the connection's own channel, reader and writer, and
            // releaseConnection follows the read of the single column.
            request.executeFmtOnly("select SERVERPROPERTY('ProductVersion')");
            request.execute(null);
            request.processTokenLoop(1, null);
            request.readRow(null);
            request.getColumnAt(1, 10);
            productVersion = request.getColumn(1).valueHolder.getString();
            request.releaseConnection();
            // A null column value falls back to the major version, e.g. 16 gives "16.0".
            if (productVersion == null)
                productVersion = getDatabaseMajorVersion() + ".0";
        }
        return productVersion;
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException
    {
        return connection.tdsChannel.getServerVersion();
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException
    {
        // the second part of the product version, e.g. 0 of "16.0.1000.0"
        String[] parts = getDatabaseProductVersion().split("\\.");
        try
        {
            // A version with no dot, such as "16", has one part and gives 0; a non-numeric second
            // part also gives 0 through the catch.
            return parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    @Override
    public String getURL() throws SQLException
    {
        StringBuilder url = new StringBuilder("jdbc:adobe:sqlserver://");
        url.append(connection.properties.getProperty("serverName"));
        String port = connection.properties.getProperty("portNumber");
        if (port != null && port.length() != 0)
            url.append(':').append(port);
        String database = connection.properties.getProperty("databaseName");
        if (database != null && database.length() != 0)
            url.append(";databaseName=").append(database);
        return url.toString();
    }

    @Override
    public String getUserName() throws SQLException
    {
        String user = connection.properties.getProperty("user");
        // An empty user property counts as unset, and the login the connection reports is used
        // instead.
        if (user == null || user.length() == 0)
            user = connection.getCurrentLogin();
        return user;
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException
    {
        return "\"";
    }

    @Override
    public String getSQLKeywords() throws SQLException
    {
        return "BACKUP,BREAK,BROWSE,BULK,CHECKPOINT,CLUSTERED,COMPUTE,CONTAINSTABLE,DATABASE,DBCC,"
                + "DENY,DISK,DISTRIBUTED,DUMMY,DUMP,ERRLVL,EXIT,FILE,FILLFACTOR,FREETEXT,"
                + "FREETEXTTABLE,HOLDLOCK,IDENTITY_INSERT,IDENTITYCOL,KILL,LINENO,LOAD,"
                + "NOCHECK,NONCLUSTERED,OFF,OFFSETS,OPENDATASOURCE,OPENQUERY,OPENROWSET,OPENXML,"
                + "PERCENT,PIVOT,PLAN,PRINT,PROC,RAISERROR,READTEXT,RECONFIGURE,REPLICATION,"
                + "RESTORE,REVERT,ROWCOUNT,ROWGUIDCOL,RULE,SAVE,SETUSER,SHUTDOWN,STATISTICS,"
                + "TEXTSIZE,TOP,TRAN,TRUNCATE,TSEQUAL,UNPIVOT,UPDATETEXT,USE,WAITFOR,WRITETEXT";
    }

    @Override
    public String getNumericFunctions() throws SQLException
    {
        return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,"
                + "RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
    }

    @Override
    public String getStringFunctions() throws SQLException
    {
        return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,"
                + "RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE";
    }

    @Override
    public String getSystemFunctions() throws SQLException
    {
        return "DATABASE,IFNULL,USER";
    }

    @Override
    public String getTimeDateFunctions() throws SQLException
    {
        return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,"
                + "NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
    }

    @Override
    public int getMaxIdentifierLength() throws SQLException
    {
        // Identifiers and client info values share the same 128-character limit.
        return 128;
    }

    @Override
    public int getMaxClientInfoLength() throws SQLException
    {
        return 128;
    }

    @Override
    public String getSchemaTerm() throws SQLException
    {
        return "owner";
    }

    @Override
    public String getProcedureTerm() throws SQLException
    {
        return "stored procedure";
    }

    @Override
    public String getCatalogTerm() throws SQLException
    {
        return "database";
    }
}
