/*
 * Implements JDBC DatabaseMetaData and the driver's ExtDatabaseMetaData for a BaseConnection,
 * answering each call in one of three ways: a constant fixed in this class, a value read from the
 * connection or its implConnection, or a value from the MetaDataContext, which getImpl requires to
 * be an ImplDatabaseMetaData. Driver version numbers come from a properties resource found through
 * the driver class, so they work without any context. Each catalog method packs its JDBC arguments
 * into an Object array and calls getCatalogResult. That method builds column descriptors from the
 * static catalogColumns table, takes the SQL and argument values from ImplDatabaseMetaData, and
 * runs them through a CatalogStatement. When the database gives no SQL for a request, a select
 * with the same columns that returns no rows is run instead, so callers still get a result of the
 * expected shape.
 */
package adobe.jdbc.sqlserverbase;

import adobe.jdbc.extensions.ExtDatabaseMetaData;
import adobe.sqlserverutil.IndexedList;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * The JDBC DatabaseMetaData of the driver (the class creator's createDatabaseMetaData). The
 * driver's version is read from the driver's properties resource (for "SQLServer":
 * adobe/jdbc/sqlserver/sqlserver.properties), so it can be read on a connection that is not
 * opened, and with no context. Everything else comes from the connection's ImplDatabaseMetaData:
 * the database's names and limits, and the SQL of the catalog requests, whose rows are described
 * here with the JDBC column names.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData, ExtDatabaseMetaData
{
    private static String footprint = "$Revision: #1 $";

    /** the connection this metadata describes */
    protected BaseConnection connection;

    /** the database's answers; null when only the driver version is read */
    protected MetaDataContext context;

    /**
     * Only stores the two references and checks neither, so a null context shows up later, when a
     * method that goes through getImpl throws.
     */
    public BaseDatabaseMetaData(BaseConnection connection, MetaDataContext context)
    {
        this.connection = connection;
        this.context = context;
    }

    /**
     * Returns the driver's version as "major.minor.build".
     */
    public String getDriverVersion() throws SQLException
    {
        // Unlike getDriverMajorVersion, a failure to read the resource reaches the caller here as
        // an SQLException instead of becoming 0. connection.driverName must be non-null, since
        // getDriverProperties lowercases it.
        Properties versions = getDriverProperties(connection.driverName);
        // Each missing key becomes "0", so properties with only driverMajorVersion=4 and
        // driverMinorVersion=1 give "4.1.0". Values are joined as stored, without trimming.
        return versions.getProperty("driverMajorVersion", "0") + "."
                + versions.getProperty("driverMinorVersion", "0") + "."
                + versions.getProperty("driverBuild", "0");
    }

    /**
     * Reads the number through getVersionNumber, which turns every failure into 0. This method
     * therefore never throws, and it returns 0 when the resource, the key or a parsable number is
     * missing.
     */
    public int getDriverMajorVersion()
    {
        return getVersionNumber(connection.driverName, "driverMajorVersion");
    }

    public int getDriverMinorVersion()
    {
        return getVersionNumber(connection.driverName, "driverMinorVersion");
    }

    /**
     * Returns one number of a driver's version.
     *
     * @param key "driverMajorVersion" or "driverMinorVersion".
     * @param driver The driver.
     * @return The number, or 0 when the driver's properties do not give it.
     */
    public static int getDriverVersionNumber(String key, BaseDriver driver)
    {
        // Static entry for callers that hold a driver but no connection. The name comes from
        // DriverUtils and then follows the same path as the instance methods.
        return getVersionNumber(DriverUtils.getDriverName(driver), key);
    }

    /**
     * Parses one property as an int after trimming surrounding blanks, so " 4 " gives 4, while
     * "4.1" or "x" throws NumberFormatException inside the try and gives 0. Any other exception on
     * the way, including an SQLException from loading the resource, also gives 0.
     */
    private static int getVersionNumber(String driverName, String key)
    {
        try
        {
            return Integer.parseInt(getDriverProperties(driverName).getProperty(key, "0").trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Loads the properties resource of the driver, e.g. sqlserver.properties beside
     * adobe.jdbc.sqlserver.SQLServerDriver. A missing resource gives empty properties.
     */
    private static Properties getDriverProperties(String driverName) throws SQLException
    {
        // The package segment and the resource name use the lowercased name, while the class name
        // keeps the original case, so the driver name must match the capitalization of the driver
        // class exactly.
        String lowerCaseDriverName = driverName.toLowerCase();
        try
        {
            // The driver class is loaded only as the anchor for ResourceProperties, which looks up
            // the resource relative to it.
            Class driverClass = Class.forName("adobe.jdbc." + lowerCaseDriverName + "."
                    + driverName + "Driver");
            return new adobe.sqlserverutil.ResourceProperties(driverClass,
                    lowerCaseDriverName + ".properties").getProperties();
        }
        catch (ClassNotFoundException e)
        {
            // A driver name with no matching class yields empty Properties, so every version key
            // then falls back to its "0" default.
            return new Properties();
        }
        catch (adobe.sqlserverutil.BufferException e)
        {
            // A BufferException from reading the resource is rewrapped, keeping only its message
            // text.
            throw new SQLException(e.getMessage());
        }
    }

    /*
     * The columns of the catalog results, by requestType: "NAME" is a VARCHAR column, a suffix
     * gives another type (":i" INTEGER, ":s" SMALLINT, ":b" BIT).
     */
    private static final String[][] catalogColumns = new String[26][];

    /**
     * Fills catalogColumns once, at class load. Each ImplDatabaseMetaData constant used as an
     * index must be below 26, or the ArrayIndexOutOfBoundsException makes class initialization
     * fail. Slots not assigned here stay null, so getCatalogResult must only be called with a
     * request type set below. The order of names is the order of the column descriptors and of the
     * select list in the query that returns no rows.
     */
    static
    {
        // Each name without a suffix, such as TABLE_CAT here, becomes a varchar(128) column of
        // JDBC type VARCHAR.
        catalogColumns[ImplDatabaseMetaData.TABLES] = new String[] {"TABLE_CAT", "TABLE_SCHEM",
                "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
                "SELF_REFERENCING_COL_NAME", "REF_GENERATION"};
        // "DATA_TYPE:i" is trimmed to DATA_TYPE and typed INTEGER/int, and "SOURCE_DATA_TYPE:s" to
        // SOURCE_DATA_TYPE as SMALLINT/smallint. A typed name must end in exactly one
        // two-character suffix for the trimming to come out right.
        catalogColumns[ImplDatabaseMetaData.COLUMNS] = new String[] {"TABLE_CAT", "TABLE_SCHEM",
                "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE:i", "TYPE_NAME", "COLUMN_SIZE:i",
                "BUFFER_LENGTH:i", "DECIMAL_DIGITS:i", "NUM_PREC_RADIX:i", "NULLABLE:i", "REMARKS",
                "COLUMN_DEF", "SQL_DATA_TYPE:i", "SQL_DATETIME_SUB:i", "CHAR_OCTET_LENGTH:i",
                "ORDINAL_POSITION:i", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE",
                "SOURCE_DATA_TYPE:s", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"};
        catalogColumns[ImplDatabaseMetaData.CATALOGS] = new String[] {"TABLE_CAT"};
        catalogColumns[ImplDatabaseMetaData.TABLE_TYPES] = new String[] {"TABLE_TYPE"};
        catalogColumns[ImplDatabaseMetaData.PROCEDURES] = new String[] {"PROCEDURE_CAT",
                "PROCEDURE_SCHEM", "PROCEDURE_NAME", "NUM_INPUT_PARAMS:i", "NUM_OUTPUT_PARAMS:i",
                "NUM_RESULT_SETS:i", "REMARKS", "PROCEDURE_TYPE:s", "SPECIFIC_NAME"};
        catalogColumns[ImplDatabaseMetaData.PROCEDURE_COLUMNS] = new String[] {"PROCEDURE_CAT",
                "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE:s", "DATA_TYPE:i",
                "TYPE_NAME", "PRECISION:i", "LENGTH:i", "SCALE:s", "RADIX:s", "NULLABLE:s",
                "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE:i", "SQL_DATETIME_SUB:i",
                "CHAR_OCTET_LENGTH:i", "ORDINAL_POSITION:i", "IS_NULLABLE", "SPECIFIC_NAME"};
        catalogColumns[ImplDatabaseMetaData.BEST_ROW_IDENTIFIER] = new String[] {"SCOPE:s",
                "COLUMN_NAME", "DATA_TYPE:i", "TYPE_NAME", "COLUMN_SIZE:i", "BUFFER_LENGTH:i",
                "DECIMAL_DIGITS:s", "PSEUDO_COLUMN:s"};
        // VERSION_COLUMNS shares the very same array object as BEST_ROW_IDENTIFIER, and
        // EXPORTED_KEYS and CROSS_REFERENCE share the IMPORTED_KEYS array below. This holds only
        // because no code changes the arrays after initialization; a change to one would show in
        // every request sharing it.
        catalogColumns[ImplDatabaseMetaData.VERSION_COLUMNS] =
                catalogColumns[ImplDatabaseMetaData.BEST_ROW_IDENTIFIER];
        // CASE_SENSITIVE, UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE and AUTO_INCREMENT carry ":b", so
        // they become BIT columns whose type name is "bit".
        catalogColumns[ImplDatabaseMetaData.TYPE_INFO] = new String[] {"TYPE_NAME", "DATA_TYPE:i",
                "PRECISION:i", "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE:s",
                "CASE_SENSITIVE:b", "SEARCHABLE:s", "UNSIGNED_ATTRIBUTE:b", "FIXED_PREC_SCALE:b",
                "AUTO_INCREMENT:b", "LOCAL_TYPE_NAME", "MINIMUM_SCALE:s", "MAXIMUM_SCALE:s",
                "SQL_DATA_TYPE:i", "SQL_DATETIME_SUB:i", "NUM_PREC_RADIX:i"};
        catalogColumns[ImplDatabaseMetaData.PRIMARY_KEYS] = new String[] {"TABLE_CAT",
                "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ:s", "PK_NAME"};
        catalogColumns[ImplDatabaseMetaData.IMPORTED_KEYS] = new String[] {"PKTABLE_CAT",
                "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM",
                "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ:s", "UPDATE_RULE:s", "DELETE_RULE:s",
                "FK_NAME", "PK_NAME", "DEFERRABILITY:s"};
        catalogColumns[ImplDatabaseMetaData.EXPORTED_KEYS] =
                catalogColumns[ImplDatabaseMetaData.IMPORTED_KEYS];
        catalogColumns[ImplDatabaseMetaData.CROSS_REFERENCE] =
                catalogColumns[ImplDatabaseMetaData.IMPORTED_KEYS];
        // NON_UNIQUE is BIT, while TYPE and ORDINAL_POSITION are SMALLINT. The same column name
        // can therefore differ in type between requests: ORDINAL_POSITION is INTEGER in COLUMNS
        // but SMALLINT here.
        catalogColumns[ImplDatabaseMetaData.INDEX_INFO] = new String[] {"TABLE_CAT", "TABLE_SCHEM",
                "TABLE_NAME", "NON_UNIQUE:b", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE:s",
                "ORDINAL_POSITION:s", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY:i", "PAGES:i",
                "FILTER_CONDITION"};
        catalogColumns[ImplDatabaseMetaData.COLUMN_PRIVILEGES] = new String[] {"TABLE_CAT",
                "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE",
                "IS_GRANTABLE"};
        catalogColumns[ImplDatabaseMetaData.TABLE_PRIVILEGES] = new String[] {"TABLE_CAT",
                "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"};
        // Two VARCHAR columns, TABLE_SCHEM then TABLE_CATALOG, in that order in both the
        // descriptors and the query that returns no rows.
        catalogColumns[ImplDatabaseMetaData.SCHEMAS] = new String[] {"TABLE_SCHEM", "TABLE_CATALOG"};
        catalogColumns[ImplDatabaseMetaData.UDTS] = new String[] {"TYPE_CAT", "TYPE_SCHEM",
                "TYPE_NAME", "CLASS_NAME", "DATA_TYPE:i", "REMARKS", "BASE_TYPE:s"};
        catalogColumns[ImplDatabaseMetaData.SUPER_TYPES] = new String[] {"TYPE_CAT", "TYPE_SCHEM",
                "TYPE_NAME", "SUPERTYPE_CAT", "SUPERTYPE_SCHEM", "SUPERTYPE_NAME"};
        catalogColumns[ImplDatabaseMetaData.SUPER_TABLES] = new String[] {"TABLE_CAT",
                "TABLE_SCHEM", "TABLE_NAME", "SUPERTABLE_NAME"};
        catalogColumns[ImplDatabaseMetaData.ATTRIBUTES] = new String[] {"TYPE_CAT", "TYPE_SCHEM",
                "TYPE_NAME", "ATTR_NAME", "DATA_TYPE:i", "ATTR_TYPE_NAME", "ATTR_SIZE:i",
                "DECIMAL_DIGITS:i", "NUM_PREC_RADIX:i", "NULLABLE:i", "REMARKS", "ATTR_DEF",
                "SQL_DATA_TYPE:i", "SQL_DATETIME_SUB:i", "CHAR_OCTET_LENGTH:i",
                "ORDINAL_POSITION:i", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE",
                "SOURCE_DATA_TYPE:s"};
        // Here "NAME" is a real column name and stays VARCHAR, next to the INTEGER MAX_LEN.
        catalogColumns[ImplDatabaseMetaData.CLIENT_INFO_PROPERTIES] = new String[] {"NAME",
                "MAX_LEN:i", "DEFAULT_VALUE", "DESCRIPTION"};
        catalogColumns[ImplDatabaseMetaData.FUNCTIONS] = new String[] {"FUNCTION_CAT",
                "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE:s", "SPECIFIC_NAME"};
        catalogColumns[ImplDatabaseMetaData.FUNCTION_COLUMNS] = new String[] {"FUNCTION_CAT",
                "FUNCTION_SCHEM", "FUNCTION_NAME", "COLUMN_NAME", "COLUMN_TYPE:s", "DATA_TYPE:i",
                "TYPE_NAME", "PRECISION:i", "LENGTH:i", "SCALE:s", "RADIX:s", "NULLABLE:s",
                "REMARKS", "CHAR_OCTET_LENGTH:i", "ORDINAL_POSITION:i", "IS_NULLABLE",
                "SPECIFIC_NAME"};
        catalogColumns[ImplDatabaseMetaData.PSEUDO_COLUMNS] = new String[] {"TABLE_CAT",
                "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE:i", "COLUMN_SIZE:i",
                "DECIMAL_DIGITS:i", "NUM_PREC_RADIX:i", "COLUMN_USAGE", "REMARKS",
                "CHAR_OCTET_LENGTH:i", "IS_NULLABLE"};
    }

    /**
     * The prepared statement of one catalog request. Its statement half runs with executeType
     * 1, so that the rows come back through the catalog result set, which adjusts them by
     * requestType; generatedKeyInfo holds the request's arguments.
     */
    private static class CatalogStatement extends ResultSetV4
    {
        /**
         * The ImplDatabaseMetaData request code, copied onto implStatement at every bind.
         */
        private final int requestType;

        /**
         * The values from getCatalogArguments, or an empty array for the query that returns no
         * rows. Only a prefix of them may be bound to markers, but all of them are kept.
         */
        private final Object[] arguments;

        /**
         * Builds a statement for sql and binds the arguments to its markers in order: argument i
         * goes to marker i + 1.
         */
        CatalogStatement(BaseConnection connection, String sql, int requestType,
                Object[] arguments) throws SQLException
        {
            // The three ResultSet constants make the result forward-only and read-only, with
            // cursors closed at commit, whatever the connection's defaults are.
            super(connection, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                    ResultSet.CLOSE_CURSORS_AT_COMMIT, false, null, null);
            this.requestType = requestType;
            this.arguments = arguments;
            // values past the markers are only kept for the rows (generatedKeyInfo)
            for (int i = 0; i < arguments.length && i < parameters.getParameterCount(); i++)
            {
                // Binds by runtime type: null is sent as a VARCHAR null, an Integer as an int, and
                // any other object by its toString, so Boolean.TRUE is bound as "true". The loop
                // stops at the smaller of the argument and marker counts: three values and two
                // markers leave the third value only kept, and extra markers are not bound here.
                if (arguments[i] == null)
                    setNull(i + 1, Types.VARCHAR);
                else if (arguments[i] instanceof Integer)
                    setInt(i + 1, ((Integer) arguments[i]).intValue());
                else
                    setString(i + 1, arguments[i].toString());
            }
            // Ties the statement's closing to its result set, so a caller who gets the result from
            // run only has to close that result.
            closeOnCompletion();
        }

        /**
         * Extends the superclass's binding so that, besides the marker values, implStatement
         * receives the request code, the full argument list and executeType 1.
         */
        @Override
        protected void bindParameters() throws SQLException
        {
            super.bindParameters();
            // A fresh IndexedList is built on each bind, holding every argument in order,
            // including those past the marker count.
            IndexedList info = new IndexedList();
            for (int i = 0; i < arguments.length; i++)
                info.append(arguments[i]);
            // These three fields are written after super.bindParameters() has returned, so nothing
            // in the superclass's binding can overwrite them.
            implStatement.generatedKeyInfo = info;
            implStatement.requestType = requestType;
            implStatement.executeType = 1;
        }

        /**
         * Runs the request; its rows are described by columns, which take the data types the
         * server gives.
         */
        ResultSet run(ColumnDescriptors columns) throws SQLException
        {
            // executeQuery runs the bound SQL, and the cast requires its result for a catalog
            // statement to be a RowReader.
            RowReader rows = (RowReader) executeQuery();
            rows.setColumns(implStatement.getResultMetadata(columns));
            return rows;
        }
    }

    /**
     * Runs a catalog request of the connection's ImplDatabaseMetaData.
     *
     * @param requestType The request, e.g. ImplDatabaseMetaData.TABLES.
     * @param arguments The arguments of the JDBC method, in their order there.
     */
    protected ResultSet getCatalogResult(int requestType, Object[] arguments) throws SQLException
    {
        // Done first, so a metadata object with no ImplDatabaseMetaData context fails with an
        // SQLException before any statement is created.
        ImplDatabaseMetaData impl = getImpl();
        // requestType must index a slot filled by the static initializer. An unfilled slot is
        // null, and names.length then throws NullPointerException.
        String[] names = catalogColumns[requestType];
        ColumnDescriptors columns = new ColumnDescriptors();
        // The fallback query is built in the same loop as the descriptors, so its select list
        // matches them column for column, even though it is used only when the database gives no
        // SQL.
        StringBuilder empty = new StringBuilder("select ");
        for (int i = 0; i < names.length; i++)
        {
            String name = names[i];
            int type = Types.VARCHAR;
            String sqlType = "varchar(128)";
            // Decoding the suffix: for "KEY_SEQ:s" the checks give SMALLINT and "smallint", and
            // the name becomes KEY_SEQ. A name with no known suffix keeps the VARCHAR defaults and
            // is not trimmed.
            if (name.endsWith(":i"))
            {
                type = Types.INTEGER;
                sqlType = "int";
            }
            else if (name.endsWith(":s"))
            {
                type = Types.SMALLINT;
                sqlType = "smallint";
            }
            else if (name.endsWith(":b"))
            {
                type = Types.BIT;
                sqlType = "bit";
            }
            // Only typed names carry a suffix, so only they lose their last two characters.
            // "NUM_PREC_RADIX:i" has length 16, and substring(0, 14) gives NUM_PREC_RADIX.
            if (type != Types.VARCHAR)
                name = name.substring(0, name.length() - 2);
            ColumnDescriptor column = new ColumnDescriptor();
            column.columnName = name;
            column.columnLabel = name;
            column.typeName = sqlType;
            column.setJdbcType(type);
            // Every catalog column is described as nullable and read-only, whatever it holds.
            column.nullable = DatabaseMetaData.columnNullable;
            column.readOnly = true;
            // Only text columns get a precision and display size, both 128 to match varchar(128).
            // Numeric and bit columns keep the ColumnDescriptor defaults.
            if (type == Types.VARCHAR)
            {
                column.precision = 128;
                column.displaySize = 128;
            }
            columns.add(column);
            // The separator goes before every column but the first, so for SCHEMAS the list reads
            // "cast(null as varchar(128)) TABLE_SCHEM, cast(null as varchar(128)) TABLE_CATALOG".
            // Each null is cast to the declared type so that the result with no rows has the same
            // column types.
            empty.append(i > 0 ? ", " : "").append("cast(null as ").append(sqlType).append(") ")
                    .append(name);
        }
        // Both the SQL and its argument values come from the ImplDatabaseMetaData, which may
        // reshape the JDBC arguments. getCatalogArguments is called only when there is SQL to run.
        String sql = impl.getCatalogSql(requestType);
        // Starts empty so that the fallback query, which has no markers, binds nothing and records
        // an empty argument list.
        Object[] values = new Object[0];
        // Appending "where 1 = 0" makes the select return no rows. For TABLE_TYPES the result is
        // "select cast(null as varchar(128)) TABLE_TYPE where 1 = 0".
        if (sql == null)
        {
            // the database has no such rows: an empty result of the same columns
            empty.append(" where 1 = 0");
            sql = empty.toString();
        }
        else
            values = impl.getCatalogArguments(requestType, arguments);
        // The JDBC arguments themselves never reach the statement; only the values from
        // getCatalogArguments, or none, are bound and recorded.
        CatalogStatement statement = new CatalogStatement(connection, sql, requestType, values);
        try
        {
            // On success the open statement stays with the returned result set, which closes it
            // through closeOnCompletion.
            return statement.run(columns);
        }
        catch (SQLException e)
        {
            // If running fails, no result set exists to close the statement, so it is closed here
            // and the same exception is rethrown.
            statement.close();
            throw e;
        }
    }

    /**
     * Used by every method that needs the context. The context must be an ImplDatabaseMetaData; a
     * null or any other MetaDataContext gets exception 6009 from the connection's exception
     * factory.
     */
    private ImplDatabaseMetaData getImpl() throws SQLException
    {
        if (!(context instanceof ImplDatabaseMetaData))
            throw connection.getExceptions().createException(6009);
        return (ImplDatabaseMetaData) context;
    }

    /*
     * DatabaseMetaData: the catalog results
     */

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
            String[] types) throws SQLException
    {
        // The types array travels as one element of the argument array; how it becomes SQL values
        // is up to getCatalogArguments.
        return getCatalogResult(ImplDatabaseMetaData.TABLES,
                new Object[] {catalog, schemaPattern, tableNamePattern, types});
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.COLUMNS,
                new Object[] {catalog, schemaPattern, tableNamePattern, columnNamePattern});
    }

    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.CATALOGS, new Object[0]);
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        // Passes null for both the catalog and the schema pattern, which in JDBC means the result
        // is not narrowed by either. How that is expressed in SQL is decided by the
        // ImplDatabaseMetaData.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.SCHEMAS, new Object[] {catalog, schemaPattern});
    }

    @Override
    public ResultSet getTableTypes() throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.TABLE_TYPES, new Object[0]);
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern,
            String procedureNamePattern) throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.PROCEDURES,
                new Object[] {catalog, schemaPattern, procedureNamePattern});
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern) throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.PROCEDURE_COLUMNS,
                new Object[] {catalog, schemaPattern, procedureNamePattern, columnNamePattern});
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern,
            String functionNamePattern) throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.FUNCTIONS,
                new Object[] {catalog, schemaPattern, functionNamePattern});
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern,
            String functionNamePattern, String columnNamePattern) throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.FUNCTION_COLUMNS,
                new Object[] {catalog, schemaPattern, functionNamePattern, columnNamePattern});
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table,
            String columnNamePattern) throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.COLUMN_PRIVILEGES,
                new Object[] {catalog, schema, table, columnNamePattern});
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern,
            String tableNamePattern) throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.TABLE_PRIVILEGES,
                new Object[] {catalog, schemaPattern, tableNamePattern});
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope,
            boolean nullable) throws SQLException
    {
        // scope and nullable are boxed to fit the Object array. If getCatalogArguments passes them
        // through, the Integer is bound with setInt and the Boolean by its text "true" or "false".
        return getCatalogResult(ImplDatabaseMetaData.BEST_ROW_IDENTIFIER, new Object[] {catalog,
                schema, table, Integer.valueOf(scope), Boolean.valueOf(nullable)});
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table)
            throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.VERSION_COLUMNS,
                new Object[] {catalog, schema, table});
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table)
            throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.PRIMARY_KEYS,
                new Object[] {catalog, schema, table});
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table)
            throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.IMPORTED_KEYS,
                new Object[] {catalog, schema, table});
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table)
            throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.EXPORTED_KEYS,
                new Object[] {catalog, schema, table});
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema,
            String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)
            throws SQLException
    {
        // All six names go in the order of the JDBC signature, parent table first, and the result
        // uses the same column array as getImportedKeys.
        return getCatalogResult(ImplDatabaseMetaData.CROSS_REFERENCE, new Object[] {parentCatalog,
                parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable});
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.TYPE_INFO, new Object[0]);
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique,
            boolean approximate) throws SQLException
    {
        // unique and approximate are boxed the same way as the arguments of getBestRowIdentifier.
        return getCatalogResult(ImplDatabaseMetaData.INDEX_INFO, new Object[] {catalog, schema,
                table, Boolean.valueOf(unique), Boolean.valueOf(approximate)});
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern,
            int[] types) throws SQLException
    {
        // The int[] of type codes travels as a single Object element.
        return getCatalogResult(ImplDatabaseMetaData.UDTS,
                new Object[] {catalog, schemaPattern, typeNamePattern, types});
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)
            throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.SUPER_TYPES,
                new Object[] {catalog, schemaPattern, typeNamePattern});
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern,
            String tableNamePattern) throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.SUPER_TABLES,
                new Object[] {catalog, schemaPattern, tableNamePattern});
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
            String attributeNamePattern) throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.ATTRIBUTES,
                new Object[] {catalog, schemaPattern, typeNamePattern, attributeNamePattern});
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.CLIENT_INFO_PROPERTIES, new Object[0]);
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern,
            String tableNamePattern, String columnNamePattern) throws SQLException
    {
        return getCatalogResult(ImplDatabaseMetaData.PSEUDO_COLUMNS,
                new Object[] {catalog, schemaPattern, tableNamePattern, columnNamePattern});
    }

    /*
     * DatabaseMetaData: the database and the connection
     */

    @Override
    public Connection getConnection() throws SQLException
    {
        // Returns the same BaseConnection object that was given to the constructor.
        return connection;
    }

    @Override
    public String getURL() throws SQLException
    {
        // Like most of the database descriptions below, fails through getImpl when the context is
        // not an ImplDatabaseMetaData.
        return getImpl().getURL();
    }

    @Override
    public String getUserName() throws SQLException
    {
        return getImpl().getUserName();
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        // Read from the connection on each call rather than from the context, so it works even
        // without an ImplDatabaseMetaData.
        return connection.isReadOnly();
    }

    @Override
    public String getDatabaseProductName() throws SQLException
    {
        return getImpl().getDatabaseProductName();
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException
    {
        return getImpl().getDatabaseProductVersion();
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException
    {
        return getImpl().getDatabaseMajorVersion();
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException
    {
        return getImpl().getDatabaseMinorVersion();
    }

    /**
     * Returns the driver's name, e.g. "SQLServer".
     */
    @Override
    public String getDriverName() throws SQLException
    {
        // The raw driverName field, which is also the name used to find the version resource; no
        // resource lookup happens here.
        return connection.driverName;
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException
    {
        // The JDBC version is fixed in code: 4 here and 2 from getJDBCMinorVersion, that is 4.2.
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException
    {
        return 2;
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException
    {
        return getImpl().getIdentifierQuoteString();
    }

    @Override
    public String getSQLKeywords() throws SQLException
    {
        return getImpl().getSQLKeywords();
    }

    @Override
    public String getNumericFunctions() throws SQLException
    {
        return getImpl().getNumericFunctions();
    }

    @Override
    public String getStringFunctions() throws SQLException
    {
        return getImpl().getStringFunctions();
    }

    @Override
    public String getSystemFunctions() throws SQLException
    {
        return getImpl().getSystemFunctions();
    }

    @Override
    public String getTimeDateFunctions() throws SQLException
    {
        return getImpl().getTimeDateFunctions();
    }

    @Override
    public String getSearchStringEscape() throws SQLException
    {
        // The Java literal is a single backslash character, which callers put before "_" or "%" in
        // catalog patterns.
        return "\\";
    }

    @Override
    public String getExtraNameCharacters() throws SQLException
    {
        // A constant, returned without a context.
        return "$#@";
    }

    @Override
    public String getSchemaTerm() throws SQLException
    {
        return getImpl().getSchemaTerm();
    }

    @Override
    public String getProcedureTerm() throws SQLException
    {
        return getImpl().getProcedureTerm();
    }

    @Override
    public String getCatalogTerm() throws SQLException
    {
        return getImpl().getCatalogTerm();
    }

    @Override
    public String getCatalogSeparator() throws SQLException
    {
        // Since isCatalogAtStart is true, a fully qualified name reads the catalog first, then
        // ".", then the rest.
        return ".";
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException
    {
        return true;
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException
    {
        return getImpl().getDefaultTransactionIsolation();
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        // Holdability comes from the connection's implementation layer, and
        // supportsOpenCursorsAcrossCommit and supportsOpenCursorsAcrossRollback depend on it.
        return connection.implConnection.getResultSetHoldability();
    }

    @Override
    public int getSQLStateType() throws SQLException
    {
        // The DatabaseMetaData constant sqlStateSQL, which declares that SQLSTATE values follow
        // the SQL standard's form.
        return sqlStateSQL;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        // Row ids are declared unsupported, so callers get no java.sql.RowId values from this
        // driver's metadata.
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    /*
     * DatabaseMetaData: limits (0: none or unknown)
     */

    @Override
    public int getMaxBinaryLiteralLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException
    {
        // Every name-length limit here, for column, cursor, schema, procedure, catalog, table and
        // user names, comes from the context's one getMaxIdentifierLength, so each needs an
        // ImplDatabaseMetaData context.
        return getImpl().getMaxIdentifierLength();
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException
    {
        // The fixed limits here and below (16, 4096, 1024, 900, 8060, 256) are constants in the
        // code, returned without asking the server and without a context.
        return 16;
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException
    {
        return 4096;
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException
    {
        return 1024;
    }

    @Override
    public int getMaxConnections() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException
    {
        return getImpl().getMaxIdentifierLength();
    }

    @Override
    public int getMaxIndexLength() throws SQLException
    {
        return 900;
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException
    {
        return getImpl().getMaxIdentifierLength();
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException
    {
        return getImpl().getMaxIdentifierLength();
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException
    {
        return getImpl().getMaxIdentifierLength();
    }

    @Override
    public int getMaxRowSize() throws SQLException
    {
        return 8060;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        return false;
    }

    @Override
    public int getMaxStatementLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxStatements() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxTableNameLength() throws SQLException
    {
        return getImpl().getMaxIdentifierLength();
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException
    {
        return 256;
    }

    @Override
    public int getMaxUserNameLength() throws SQLException
    {
        return getImpl().getMaxIdentifierLength();
    }

    /*
     * DatabaseMetaData: what the database and the driver support
     */

    @Override
    public boolean allProceduresAreCallable() throws SQLException
    {
        return true;
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException
    {
        return true;
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException
    {
        return false;
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException
    {
        // Of the four null-sorting answers, this one alone is true: nulls sort below all other
        // values.
        return true;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException
    {
        return false;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        return false;
    }

    @Override
    public boolean usesLocalFiles() throws SQLException
    {
        return false;
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        // Unquoted identifiers are reported as stored in mixed case but not treated as distinct by
        // case, and the quoted-identifier answers below follow the same pattern.
        return false;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        return false;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException
    {
        return true;
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsConvert() throws SQLException
    {
        return true;
    }

    /**
     * True for every pair of type codes; neither argument is looked at.
     */
    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsGroupBy() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        return true;
    }

    /**
     * Minimum and core grammar are claimed but extended is not, and of the ANSI-92 levels only
     * entry level is claimed.
     */
    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException
    {
        return true;
    }

    /**
     * Full, limited and plain outer joins are all reported as supported.
     */
    @Override
    public boolean supportsFullOuterJoins() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        // The five catalog-support answers share implConnection.supportsCatalogs, so they are
        // always all true or all false together.
        return connection.implConnection.supportsCatalogs();
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        return connection.implConnection.supportsCatalogs();
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        return connection.implConnection.supportsCatalogs();
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        return connection.implConnection.supportsCatalogs();
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        return connection.implConnection.supportsCatalogs();
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsUnion() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsUnionAll() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        // True only when the connection's holdability is HOLD_CURSORS_OVER_COMMIT. The same test
        // answers for rollback below, while open statements are always reported as kept across
        // both.
        return getResultSetHoldability() == ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        return getResultSetHoldability() == ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsTransactions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException
    {
        // Accepts the four standard levels and the snapshot code 4096. TRANSACTION_NONE and any
        // other value fall to the default branch and give false.
        switch (level)
        {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
        case Connection.TRANSACTION_READ_COMMITTED:
        case Connection.TRANSACTION_REPEATABLE_READ:
        case Connection.TRANSACTION_SERIALIZABLE:
            // A standard level is supported if the connection can change its isolation at all, and
            // otherwise only when it equals the default. With no change support and a default of
            // TRANSACTION_READ_COMMITTED, READ_COMMITTED gives true and SERIALIZABLE false. The
            // default is fetched only in that second case, and only then is an
            // ImplDatabaseMetaData context needed.
            return connection.implConnection.supportsIsolationLevelChange()
                    || level == getDefaultTransactionIsolation();
        case 4096: // snapshot
            // Snapshot support is a separate capability of implConnection, independent of
            // supportsIsolationLevelChange.
            return connection.implConnection.supportsSnapshotIsolation();
        default:
            return false;
        }
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        return false;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        return false;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException
    {
        // The three standard result set types are all accepted; any other int gives false.
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE
                || type == ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
    {
        // Any supported type pairs with either concurrency, so TYPE_FORWARD_ONLY with
        // CONCUR_UPDATABLE is true. An unknown type gives false whatever the concurrency.
        return supportsResultSetType(type) && (concurrency == ResultSet.CONCUR_READ_ONLY
                || concurrency == ResultSet.CONCUR_UPDATABLE);
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException
    {
        // A result set sees its own updates and deletes only when it is scrollable, insensitive or
        // sensitive; its own inserts are never visible.
        return type != ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException
    {
        return type != ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException
    {
        return false;
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException
    {
        // Other transactions' updates and deletes are visible only in TYPE_SCROLL_SENSITIVE
        // results; their inserts never are.
        return type == ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException
    {
        return type == ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException
    {
        return false;
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException
    {
        return false;
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException
    {
        // Deletes are detected only for TYPE_SCROLL_SENSITIVE. Updates and inserts are never
        // reported as detected, whatever the type.
        return type == ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSavepoints() throws SQLException
    {
        // Savepoints, named parameters and multiple open results are capabilities of the
        // connection's implementation layer, asked on each call.
        return connection.implConnection.supportsSavepoints();
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException
    {
        return connection.implConnection.supportsNamedParameters();
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException
    {
        return connection.implConnection.supportsMultipleOpenResults();
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException
    {
        // Both holdability values are accepted, although the connection reports only one as its
        // current value.
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT
                || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException
    {
        // Declares that changes made through a LOB locator act on a copy rather than directly on
        // the stored value.
        return true;
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        return true;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        return false;
    }

    /**
     * Returning false tells callers that a valid request for key columns does not guarantee a
     * generated key comes back, even though supportsGetGeneratedKeys is true.
     */
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        return false;
    }

    /*
     * ExtDatabaseMetaData: the longest client information values
     */

    @Override
    public int getClientApplicationNameLength() throws SQLException
    {
        // Five client-information lengths share getMaxClientInfoLength from the context. The
        // action, ID and module lengths below are fixed at 0 and need no context.
        return getImpl().getMaxClientInfoLength();
    }

    @Override
    public int getClientHostNameLength() throws SQLException
    {
        return getImpl().getMaxClientInfoLength();
    }

    @Override
    public int getClientUserLength() throws SQLException
    {
        return getImpl().getMaxClientInfoLength();
    }

    @Override
    public int getClientAccountingInfoLength() throws SQLException
    {
        return getImpl().getMaxClientInfoLength();
    }

    @Override
    public int getClientProgramIDLength() throws SQLException
    {
        return getImpl().getMaxClientInfoLength();
    }

    @Override
    public int getClientActionLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getClientIDLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getClientModuleLength() throws SQLException
    {
        return 0;
    }

    /*
     * Wrapper
     */

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True for any type this object implements or extends, such as DatabaseMetaData,
        // ExtDatabaseMetaData or Object. A null iface makes isInstance throw NullPointerException.
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Succeeds exactly when isWrapperFor would return true, and then returns this same object.
        if (iface.isInstance(this))
            return iface.cast(this);
        // Any other type gets exception 6003 from the connection's exception factory.
        throw connection.getExceptions().createException(6003);
    }
}
