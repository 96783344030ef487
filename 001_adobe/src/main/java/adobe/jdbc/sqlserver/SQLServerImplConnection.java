/*
 * Implements the SQL Server side of a JDBC connection. It declares and interprets the connection
 * properties, opens a TDS channel and logs in, then runs transactions, savepoints, isolation
 * levels, catalog switches and login impersonation by sending SQL batches or transaction-manager
 * packets over that channel. applyProperties adjusts the raw properties and raises flags that
 * applySessionSettings later reports as warnings. applySessionSettings copies settings into
 * fields, builds the channel, reader and writer, follows a login redirect and queries the server
 * for precision, engine edition, version text and cursor holdability. Requests are built on the
 * shared tdsChannel, tdsReader and tdsWriter, and the class also maps native error numbers to
 * SQLSTATE values, picks value handlers for type codes and caches column key decryptors.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.extensions.DDBulkLoad;
import adobe.jdbc.extensions.ExtConstants;
import adobe.jdbc.sqlserver.cellencryption.ColumnKeyDecryptor;
import adobe.jdbc.sqlserver.cellencryption.KeyStoreProviderFactory;
import adobe.jdbc.sqlserver.tds.Login7Packet;
import adobe.jdbc.sqlserver.tds.RpcProcedures;
import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.jdbc.sqlserver.tds.TdsSession;
import adobe.jdbc.sqlserverbase.BaseBulkLoad;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.ColumnDescriptor;
import adobe.jdbc.sqlserverbase.ConnectionContext;
import adobe.jdbc.sqlserverbase.DriverFactory;
import adobe.jdbc.sqlserverbase.DriverProperties;
import adobe.jdbc.sqlserverbase.EscapeNodeRef;
import adobe.jdbc.sqlserverbase.EscapeTranslator;
import adobe.jdbc.sqlserverbase.ImplDatabaseMetaData;
import adobe.jdbc.sqlserverbase.StatementFactory;
import adobe.sqlserverutil.BufferException;

import java.net.Socket;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
import adobe.jdbc.sqlserverbase.LoginProperties;
import adobe.jdbc.sqlserver.tds.SqlBatchRequest;
public class SQLServerImplConnection extends ConnectionContext {

    private static String footprint = "$Revision: #13 $";
    /**
     * Channel to the server, created in applySessionSettings. When the login moves to a different
     * channel, this field, tdsReader and tdsWriter are all replaced, and every request in this
     * class is built from those three values, so they must stay in step.
     */
    TdsChannel tdsChannel;
    /**
     * True only when selectMethod is cursor, in any case; disableUnsupportedOptions clears it
     * again on an Azure data warehouse.
     */
    boolean cursorSelectMethod;
    /**
     * True unless transactionMode is given as something other than implicit; it decides whether
     * transactions start through SET IMPLICIT_TRANSACTIONS or through begin requests.
     */
    boolean implicitTransactions;
    /**
     * Codes from describeInputParameters: 0 for noDescribe or an unknown value, 1 for
     * describeIfString, 2 for describeIfDateTime and 5 for describeAll.
     */
    int inputDescribeMode;
    /**
     * Same scheme for describeOutputParameters, which adds 3 for describeIfXML and 4 for
     * describeIfBinary.
     */
    int outputDescribeMode;
    /**
     * 0 when columnEncryption is DISABLED or absent, 1 for ENABLED and 2 for RESULTSETONLY; only 1
     * makes isColumnEncryptionEnabled return true.
     */
    public int columnEncryptionLevel = 0;
    /**
     * Key cache time to live in seconds, read from aeKeyCacheTTL; unparsable text keeps the value
     * already held.
     */
    private long aeKeyCacheTtl = 7200;
    /**
     * Created on the first getKeyCache call; closeConnection cancels its cleanup tasks.
     */
    private EncryptionKeyCache keyCache;
    /**
     * Decryptors keyed by master key info text, filled lazily by getEncryptionKey and kept for the
     * life of the connection.
     */
    private Map<String, ColumnKeyDecryptor> columnEncryptionKeys;
    int batchSize;
    int maxRows;
    /**
     * Starting value for maxRows; Integer.MAX_VALUE serves as no row limit.
     */
    public static int unlimitedRows = Integer.MAX_VALUE;
    int maxPrecision =-1;
    public TdsPacketReader tdsReader;
    public TdsPacketWriter tdsWriter;
    /**
     * Set from useServerSideUpdatableCursors and left unchanged when that property is absent;
     * cleared on an Azure data warehouse.
     */
    public boolean useServerCursors;
    public boolean computeColumnNames;
    /**
     * 0 by default, 1 when lockingMode is optimistic in any case.
     */
    public int lockingMode;
    boolean reportTriggerResults;
    /**
     * 0 sends string parameters as nvarchar, 1 as varchar; applyProperties picks the value from
     * the new, legacy and override settings.
     */
    int stringInputType;
    /**
     * 0 for nvarchar, an absent value or any unrecognised value; 1 for varchar.
     */
    public int stringOutputType;
    /**
     * This flag and the five below it are raised by applyProperties when it overrides or ignores a
     * user setting. applySessionSettings turns each raised flag into a warning naming the
     * property.
     */
    boolean codePageOverridden;
    boolean describeParametersSet;
    private boolean failoverPreconnectSet;
    private boolean alternateServersSet;
    private boolean loadBalancingSet;
    private boolean retryCountOverridden;
    private boolean retryDelaySet;
    private boolean failoverModeSet;
    /**
     * Number of EXECUTE AS LOGIN levels currently entered; each REVERT added to a batch lowers it
     * by one.
     */
    private int impersonationDepth = 0;
    /**
     * Catalog the session is taken to be in, tracked through impersonation changes.
     */
    private String currentCatalog;
    /**
     * Catalog read from the channel on the first executeAsLogin call; it stays at the bottom of
     * catalogStack.
     */
    private String originalCatalog;
    /**
     * Created by executeAsLogin with originalCatalog at the bottom. It holds one more entry than
     * impersonationDepth, and the top entry is the catalog active at the current depth.
     */
    private LinkedList catalogStack = null;
    /**
     * Used when packetSize is -1, above 63 or unparsable; 0x7fff is 32767.
     */
    private static int defaultPacketSize = 0x7fff;
    /**
     * java.sql.Types value reported for XML: -1 for LONGVARCHAR, -4 for LONGVARBINARY or 2009 for
     * SQLXML.
     */
    public short xmlSqlType;
    /**
     * -1 until protocolVersion is exactly 7.2, which sets 72; hasDefaultProtocolVersion tests for
     * -1.
     */
    public int tdsVersion;
    public int defaultScale;
    public boolean fullyProcessReply;
    public boolean truncateFractionalSeconds;
    public boolean fetchTimeAsTime;
    public boolean fetchTimestampWithOffset;
    public int bulkLoadOptions;
    public boolean suppressWarnings;
    /**
     * Set false at the start of applySessionSettings and true only after its last step, so a
     * failure during connect leaves it false.
     */
    public boolean initialized;
    public boolean sendTimestampAsString;
    public int inputDateTimeType;
    public int outputDateTimeType;
    public boolean allowPortWithInstance = false;
    /**
     * -1 until fetchEngineEdition reads SERVERPROPERTY('EngineEdition'), which only happens for
     * server version 10 or higher.
     */
    private int engineEdition = -1;
    private boolean azureDataWarehouse = false;
    private boolean parallelDataWarehouse = false;
    private boolean warehouseCheckPending = false;
    private String serverVersion;
    public boolean applicationIntentReadOnly;
    public boolean multiSubnetFailover;
    public String servicePrincipalName;
    public boolean servicePrincipalNameFull;

    public int getEngineEdition() {
        return engineEdition;
    }

    public boolean isAzureDataWarehouse() {
        return azureDataWarehouse;
    }

    public boolean isParallelDataWarehouse() {
        return parallelDataWarehouse;
    }

    public boolean isWarehouseCheckPending() {
        return warehouseCheckPending;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public StringBuilder scratchBuffer;
    public boolean batchFlag;

    /**
     * Sets dialect defaults before any property is read: a single quote for literals, quoted
     * literals allowed, names of up to four parts, no row limit and no protocol version chosen
     * yet.
     */
    public SQLServerImplConnection() {
        scratchBuffer = new StringBuilder(50);
        batchFlag = false;
        tdsVersion = -1;
        quoteChar = '\'';
        supportsQuotedLiterals = true;
        maxRows = unlimitedRows;
        maxNameParts = 4;
    }

    /**
     * Declares each connection property with its name, description and default text, and for some
     * an array of values; serverName is the only one passed true in the last argument. Several
     * defaults match the fallbacks in applySessionSettings: packetSize -1, defaultScale 4,
     * bulkLoadBatchSize 2048 and aeKeyCacheTTL 7200.
     */
    @Override
    protected void registerProperties(DriverProperties props) {
        props.addProperty("user", "Login ID", "", (String[]) null, false);
        props.addProperty("password", "Login Password", "", (String[]) null, false);
        props.addProperty("databaseName", "Database name", "", (String[]) null, false);
        props.addProperty("serverName", "Server name", "", (String[]) null, true);
        props.addProperty("portNumber", "Port number", "1433", (String[]) null, false);
        props.addProperty("selectMethod", "Select Method", "direct", (new String[] {
            "cursor", "direct"
        }), false);
        String booleanChoices[] = {
            "false", "true"
        };
        String stringTypes[] = {
            "nvarchar", "varchar"
        };
        props.addProperty("stringInputParameterType",
                "Send String parameters type", "nvarchar", stringTypes, false);
        props.addProperty("stringOutputParameterType",
                "Receive string parameter type", "nvarchar", stringTypes,
                false);
        String dateTimeTypes[] = {
            "auto", "datetime", "datetimeoffset"
        };
        props.addProperty("dateTimeInputParameterType",
                "Send Date/Time/Timestamp parameters type", "auto",
                dateTimeTypes, false);
        props.addProperty("dateTimeOutputParameterType",
                "Receive Date/Time/Timestamp parameter type", "auto",
                dateTimeTypes, false);
        props.addProperty("useServerSideUpdatableCursors",
                "Use SQLServer native cursors for result set updatabality",
                "false", booleanChoices, false);
        props.addProperty("programName", "Name of the application program",
                "", (String[]) null, false);
        props.addProperty("hostProcess", "Workstation process ID number",
                "0", (String[]) null, false);
        props.addProperty("netAddress",
                "Workstation's network interface card address", "000000000000",
                (String[]) null, false);
        props.addProperty("WSID", "Workstation's ID", "", (String[]) null,
                false);
        props.addProperty("codePageOverride", "Code page override", "",
                (String[]) null, false);
        props.addProperty("alwaysReportTriggerResults",
                "Always Report Trigger Results", "false", booleanChoices,
                false);
        props.addProperty("authenticationMethod",
                "Authentication method used to connect", "auto", (new String[] {
                    "auto", "Kerberos", "NTLM", "NTLMJava", "NTLM2Java",
                    "UserIdPassword", "type4", "type2", "ActiveDirectoryPassword",
                    "none"
                }), false);
        props.addProperty("packetSize", "Packet size", "-1", (String[]) null,
                false);
        props.addProperty("enableCancelTimeout", "Enable Cancel Timeout", "false",
                (String[]) null, false);
        props.addProperty("snapshotSerializable",
                "Determines the meaning of the TRANSACTION_SERIALIZABLE transaction isolation level",
                "false", (String[]) null, false);
        props.addProperty("transactionMode",
                "Transaction mode when autocommit is off", "implicit", (new String[] {
                    "implicit", "explicit"
                }), false);
        props.addProperty("describeInputParameters",
                "Determines how input parameters are sent to the server",
                "noDescribe", (new String[] {
                    "noDescribe", "describeIfString", "describeIfDateTime",
                    "describeAll"
                }), false);
        props.addProperty("describeOutputParameters",
                "Determines how output parameters are received from the server",
                "noDescribe", new String[] {
                    "noDescribe", "describeIfString", "describeIfDateTime",
                    "describeIfXML", "describeIfBinary", "describeAll"
                }, false);
        props.addProperty("encryptionMethod",
                "Specifies the driver encryption method. The encryption method determines whether the driver encrypts and decrypts the data sent between the driver and the database server.",
                "NoEncryption",
                new String[] {
                    "NoEncryption", "SSL",
                    "RequestSSL",
                    "LoginSSL"
                },
                false);
        props.addProperty("trustStore",
                "An override of javax.net.ssl.trustStore", "",
                (String[]) null, false);
        props.addProperty("trustStorePassword",
                "An override of javax.net.ssl.trustStorePassword",
                "", (String[]) null, false);
        props.addProperty("validateServerCertificate",
                "Specifies whether the driver will validate the server certificate returned by the database server.",
                "true",
                (String[]) null, false);
        props.addProperty("hostNameInCertificate",
                "Specifies the name the driver will use to compare with the Common Name in the certificate returned by the database server during the SSL session establishment.",
                "",
                (String[]) null, false);
        props.addProperty("XMLDescribeType",
                "Specify whether the driver describes XML columns as LONGVARCHAR or LONGVARBINARY",
                "", new String[]{"LONGVARCHAR", "LONGVARBINARY", ""}, false);
        props.addProperty("longDataCacheSize",
                "Specifies the maximum amount of memory, in kilobytes, the driver will use to buffer long data",
                "2048", (String[]) null, false);
        props.addProperty("defaultScale",
                "Specifies the default scale for decimal or numeric output parameters",
                "4", (String[]) null, false);
        props.addProperty("fetchTWFSasTime",
                "Allows column values with the TIME with fractional seconds (TWFS) data type (SQL Server 2008 or higher) to be returned as a JDBC TIME data type.",
                "false", booleanChoices, false);
        props.addProperty("fetchTSWTZasTimestamp",
                "Allows column values with the DATETIMEOFFSET data type (SQL Server 2008 or higher) to be returned as a JDBC TIMESTAMP data type.",
                "false", booleanChoices, false);
        props.addProperty("truncateFractionalSeconds",
                "Determines whether the driver will truncate literal and parameterized timestamp values to have only 3 fractional seconds.",
                "true", booleanChoices, false);
        props.addProperty("bulkLoadOptions",
                "Toggles various options for the bulk load process.", "2",
                (String[]) null, false);
        props.addProperty("enableBulkLoad",
                "Sends the batches of a parameterized INSERT with a column list by bulk load.", "false",
                booleanChoices, false);
        props.addProperty("bulkLoadBatchSize",
                "The rows per bulk load batch of a statement; 0 sends the whole batch at once.", "2048",
                (String[]) null, false);
        props.addProperty("suppressConnectionWarnings",
                "Suppress the informational warnings at connect time.", "false", booleanChoices,
                false);
        props.addProperty("domain",
                "Domain to be used for the 'ntlmjava' authentication method.", "",
                (String[]) null, false);
        props.addProperty("applicationIntent",
                "Applications read intent", "READWRITE",
                (new String[] {"READONLY", "READWRITE"}), false);
        props.addProperty("multiSubnetFailover",
                "Enable connections to an AlwaysOn Availability Group or an AlwaysOn Failover Cluster Instance.",
                "false", booleanChoices, false);

        props.addProperty("columnEncryption",
                "Specifies the support for the Always Encrypted feature. The column encryption setting "
                + "determines whether the driver encrypts and decrypts the data "
                + "associated with the encrypted columns.",
                "DISABLED", new String[]{"DISABLED", "ENABLED", "RESULTSETONLY"},
                false);
        props.addProperty("aeKeyCacheTTL",
                "Specifies the time to live (in seconds) for encryption keys stored in the connection level "
                + "Always Encrypted Key Cache.",
                String.valueOf(7200), (String[]) null, false);
        props.addProperty("AEKEYSTORELOCATION", "The absolute path to the Java keystore file that is to be used to hold the Master Encryption Keys "
                + "with Always Encrypted feature.", "", (String[]) null, false);

        props.addProperty("AEKEYSTORESECRET", "The password for the provided Java keystore and the keys in the keystore that is to be used to hold the Master Encryption Keys "
                + "with Always Encrypted feature.", "", (String[]) null, false);

        props.addProperty("AEKEYSTOREPRINCIPALID", "Specifies the principalId to use to authenticate against the Azure Key Vault", "", (String[]) null, false);
        props.addProperty("AEKEYSTORECLIENTSECRET", "Specifies the clientSecret to use to authenticate against the Azure Key Vault", "", (String[]) null, false);
    }

    /**
     * Adjusts the raw properties before the connection opens. It derives stringInputType, maps
     * legacy names onto current ones, and rejects contradictory server settings. For
     * multiSubnetFailover it forces the failover-related properties into a fixed shape, and each
     * forced change raises a flag that applySessionSettings later reports.
     */
    @Override
    public void applyProperties(LoginProperties props, BaseConnection c,
            ExceptionGenerator e) throws SQLException {
        // Reset first so that a flag never survives from an earlier call.
        codePageOverridden = false;
        String stringInputParameterType = props.getProperty("stringInputParameterType");
        // Without stringInputParameterType, the legacy sendStringParametersAsUnicode decides, and
        // only FALSE in any case selects varchar (1). With nvarchar, a non-empty codePageOverride
        // still forces varchar and records the override. Any other value, such as varchar, gives
        // 1.
        if (stringInputParameterType == null) {
            String sendStringParametersAsUnicode = props.getProperty("sendStringParametersAsUnicode");
            if (sendStringParametersAsUnicode != null && sendStringParametersAsUnicode.equalsIgnoreCase("FALSE")) {
                stringInputType = 1;
            } else {
                stringInputType = 0;
            }
        } else if (stringInputParameterType.equalsIgnoreCase("nvarchar")) {
            String codePageOverride = props.getProperty("codePageOverride");
            if (codePageOverride != null && codePageOverride.length() != 0) {
                stringInputType = 1;
                codePageOverridden = true;
            } else {
                stringInputType = 0;
            }
        } else {
            stringInputType = 1;
        }
        String describeParameters = props.getProperty("describeParameters");
        // The legacy describeParameters fills describeInputParameters only when that property is
        // absent, and only for the noDescribe and describeIfString values. When both are given,
        // the newer property wins and describeParametersSet later yields a warning.
        if (props.getProperty("describeInputParameters") == null) {
            if (describeParameters != null) {
                if (describeParameters.equalsIgnoreCase("noDescribe")) {
                    props.setProperty("describeInputParameters", "noDescribe");
                } else if (describeParameters.equals("describeIfString")) {
                    props.setProperty("describeInputParameters", "describeIfString");
                }
            }
        } else if (describeParameters != null) {
            describeParametersSet = true;
        }
        // Boolean.valueOf gives true only for the text true in any case; anything else gives
        // false.
        String allowPortWithNamedInstance = props.getProperty("allowPortWithNamedInstance");
        if (allowPortWithNamedInstance != null) {
            allowPortWithInstance = Boolean.valueOf(allowPortWithNamedInstance).booleanValue();
        }

        String serverName = props.getProperty(
                "serverName");
        // Unless allowed, a named instance (a backslash in serverName) together with a non-empty
        // portNumber is rejected with error 7028 and SQLSTATE 08001.
        if (allowPortWithInstance == false) {
            if (serverName != null && serverName.length() > 0) {
                if (serverName.indexOf('\\') != -1) {
                    String portNumber = props.getProperty("portNumber");
                    if (portNumber != null && portNumber.length() > 0) {
                        throw e.createException(7028,
                                "08001");
                    }
                }
            }
        }
        // ActiveDirectoryPassword authentication always needs an encrypted connection

        if ("ActiveDirectoryPassword".equalsIgnoreCase(
                props.getProperty("authenticationMethod"))) {
            // An absent or NoEncryption setting becomes SSL; SSL, RequestSSL and LoginSSL are left
            // as given.
            String encryptionMethod = props.getProperty("encryptionMethod");
            if (encryptionMethod == null || "NoEncryption".equalsIgnoreCase(encryptionMethod)) {
                props.setProperty("encryptionMethod", "SSL");
            }

        }

        // catalogOptions defaults to 0 when it is not given.
        if (props.getProperty("catalogOptions") == null) {
            props.setProperty("catalogOptions", "0");
        }
        failoverPreconnectSet = false;
        failoverModeSet = false;
        alternateServersSet = false;
        loadBalancingSet = false;
        retryCountOverridden = false;
        retryDelaySet = false;
        // With multiSubnetFailover, a named instance must carry a port or error 7039 is raised.
        // The settings below are then overwritten whatever the user gave.
        if ("true".equalsIgnoreCase(props.getProperty("multiSubnetFailover"))) {
            if (serverName.indexOf('\\') != -1) {
                String portNumber = props.getProperty("portNumber");
                if (portNumber == null || portNumber.length() == 0) {
                    throw e.createException(7039,
                            "08001");
                }
            }
            // Each override records its flag only when the user's value differed from the forced
            // one; for example, failoverPreconnect true becomes false and sets
            // failoverPreconnectSet.
            if ("true".equalsIgnoreCase(props.getProperty("failoverPreconnect"))) {
                props.setProperty("failoverPreconnect", "false");
                failoverPreconnectSet = true;
            }
            if ("select".equalsIgnoreCase(props.getProperty("failoverMode"))) {
                props.setProperty("failoverMode", "extended");
                failoverModeSet = true;
            }
            String alternateServers = props.getProperty("alternateServers");
            if (alternateServers != null && alternateServers.length() > 0) {
                props.setProperty("alternateServers", "");
                alternateServersSet = true;
            }
            if ("true".equalsIgnoreCase(props.getProperty("loadBalancing"))) {
                props.setProperty("loadBalancing", "false");
                loadBalancingSet = true;
            }
            // The retry count is forced to 2. The flag is set when a count was given and did not
            // parse to 2, and unparsable text counts as 0, so abc is flagged while 2 is not.
            String connectionRetryCount = props.getProperty("connectionRetryCount");
            int i = 0;
            try {
                i = connectionRetryCount != null ? Integer.parseInt(connectionRetryCount) : 0;
            } catch (NumberFormatException nfe) {
            }
            if (connectionRetryCount != null && i != 2) {
                retryCountOverridden = true;
            }
            props.setProperty("connectionRetryCount", "2");
            // The retry delay is forced to 0 and is flagged only when a parseable non-zero value
            // was given; unparsable text counts as 0 and is not flagged.
            String connectionRetryDelay = props.getProperty("connectionRetryDelay");
            i = 0;
            try {
                i = connectionRetryDelay != null ? Integer.parseInt(connectionRetryDelay) : 0;
            } catch (NumberFormatException nfe) {
            }
            if (i != 0) {
                retryDelaySet = true;
            }
            props.setProperty("connectionRetryDelay", "0");
            // A login timeout that is missing, unparsable, zero or negative becomes 15; positive
            // values are kept.
            String loginTimeout = props.getProperty("loginTimeout");
            i = 0;
            try {
                i = loginTimeout != null ? Integer.parseInt(loginTimeout) : 0;
            } catch (NumberFormatException nfe) {
            }
            if (i <= 0) {
                props.setProperty("loginTimeout", "15");
            }
        }
    }

    @Override
    public StatementFactory createStatementFactory()
            throws SQLException {
        return new SQLServerStatementFactory();
    }

    /**
     * Servers whose database major version is 7 get error 6179 with SQLSTATE HY000; all others get
     * a new BaseBulkLoad on the owning connection.
     */
    @Override
    public DDBulkLoad createBulkLoad()
            throws SQLException {
        if (connection.getMetaData().getDatabaseMajorVersion() == 7) {
            throw exceptionFactory.createException(6179,
                    "HY000");
        } else {
            return new BaseBulkLoad(connection);
        }
    }

    @Override
    public EscapeTranslator createSqlHelper()
            throws SQLException {
        return new EscapeFormatter(connection);
    }

    /**
     * Bundles the current channel, reader and writer. Call it after applySessionSettings, because
     * a login redirect replaces all three.
     */
    public TdsSession createTdsSession() {
        return new TdsSession(tdsChannel, tdsReader, tdsWriter);
    }

    /**
     * Runs one SQL batch. The text is loaded with executeFmtOnly and sent with execute, then
     * processTokenLoop with mode 3 drains the reply and adds server messages to the connection
     * warnings, and releaseConnection frees the channel for the next request.
     */
    private final void executeSql(String sql)
            throws SQLException {
        SqlBatchRequest request = new SqlBatchRequest(tdsChannel, tdsReader,
                tdsWriter);
        request.executeFmtOnly(sql);
        request.execute(null);
        request.processTokenLoop(3, warnings);
        request.releaseConnection();
    }

    /**
     * Reads the session properties into fields, reports the flags raised by applyProperties, opens
     * the channel, logs in and then queries the server. Order matters here. The login must succeed
     * before fetchMaxPrecision, fetchEngineEdition and checkCursorsCloseOnCommit run, and the
     * distributed-transaction checks rely on engineEdition, which is read only for version 10 or
     * higher.
     */
    @Override
    public void applySessionSettings()
            throws SQLException {
        String stringOutputParameterType = properties.getProperty("stringOutputParameterType");
        if (stringOutputParameterType == null) {
            stringOutputType = 0;
        } else if (stringOutputParameterType.equalsIgnoreCase("nvarchar")) {
            stringOutputType = 0;
        } else if (stringOutputParameterType.equalsIgnoreCase("varchar")) {
            stringOutputType = 1;
        } else {
            stringOutputType = 0;
        }
        String alwaysReportTriggerResults = properties.getProperty("alwaysReportTriggerResults");
        if (alwaysReportTriggerResults != null && alwaysReportTriggerResults.equalsIgnoreCase("true")) {
            reportTriggerResults = true;
        } else {
            reportTriggerResults = false;
        }
        // Each flag from applyProperties becomes warning 7016 naming its property; failoverModeSet
        // uses warning 7038 without parameters.
        if (codePageOverridden) {
            String names[] = {
                "stringInputParameterType"
            };
            warnings.addWarningWithParams(7016, names);
        }
        if (describeParametersSet) {
            String names[] = {
                "describeParameters"
            };
            warnings.addWarningWithParams(7016, names);
        }
        if (failoverPreconnectSet) {
            String names[] = {
                "failoverPreconnect"
            };
            warnings.addWarningWithParams(7016, names);
        }
        if (alternateServersSet) {
            String names[] = {
                "alternateServers"
            };
            warnings.addWarningWithParams(7016, names);
        }
        if (loadBalancingSet) {
            String names[] = {
                "loadBalancing"
            };
            warnings.addWarningWithParams(7016, names);
        }
        if (retryCountOverridden) {
            String names[] = {
                "connectionRetryCount"
            };
            warnings.addWarningWithParams(7016, names);
        }
        if (retryDelaySet) {
            String names[] = {
                "connectionRetryDelay"
            };
            warnings.addWarningWithParams(7016, names);
        }
        if (failoverModeSet) {
            warnings.addWarningByKey(7038);
        }
        // A missing or unparsable replyBufferSize leaves 0.
        String replyBufferSize = properties.getProperty("replyBufferSize");
        int reply_buf_size = 0;
        if (replyBufferSize != null) try {
            reply_buf_size = Integer.parseInt(replyBufferSize);
        } catch (Exception e) {
        }
        // packetSize is counted in units of 512 bytes, so 8 gives 8 << 9 = 4096 and 63 gives
        // 32256. The values -1 and anything above 63 use defaultPacketSize, 0 passes through as 0,
        // and unparsable text keeps the default.
        String packetSizeSetting = properties.getProperty("packetSize");
        int packet_size = defaultPacketSize;
        if (packetSizeSetting != null) try {
            int packetSize = Integer.parseInt(packetSizeSetting);
            if (packetSize == -1 || packetSize > 63) {
                packet_size = defaultPacketSize;
            } else if (packetSize == 0) {
                packet_size = 0;
            } else {
                packet_size = packetSize << 9;
            }

        } catch (Exception e) {
        }
        int flags;
        flags = connection.getLoginFlags();
        String selectMethod = properties.getProperty("selectMethod");
        cursorSelectMethod = selectMethod.equalsIgnoreCase("cursor");
        String transactionMode = properties.getProperty("transactionMode");
        // Implicit mode is the default; any transactionMode other than implicit, such as explicit,
        // switches it off.
        implicitTransactions = true;
        if (transactionMode != null) {
            implicitTransactions = transactionMode.equalsIgnoreCase("implicit");
        }
        String describeInputParameters = properties.getProperty("describeInputParameters");
        inputDescribeMode = 0;
        if (describeInputParameters != null) {
            if (describeInputParameters.equalsIgnoreCase("describeIfString")) {
                inputDescribeMode = 1;
            } else if (describeInputParameters.equalsIgnoreCase("describeIfDateTime")) {
                inputDescribeMode = 2;
            } else if (describeInputParameters.equalsIgnoreCase("describeAll")) {
                inputDescribeMode = 5;
            }
        }
        String describeOutputParameters = properties.getProperty("describeOutputParameters");
        outputDescribeMode = 0;
        if (describeOutputParameters != null) {
            if (describeOutputParameters.equalsIgnoreCase("describeIfString")) {
                outputDescribeMode = 1;
            } else if (describeOutputParameters.equalsIgnoreCase("describeIfDateTime")) {
                outputDescribeMode = 2;
            } else if (describeOutputParameters.equalsIgnoreCase("describeIfXML")) {
                outputDescribeMode = 3;
            } else if (describeOutputParameters.equalsIgnoreCase("describeIfBinary")) {
                outputDescribeMode = 4;
            } else if (describeOutputParameters.equalsIgnoreCase("describeAll")) {
                outputDescribeMode = 5;
            }
        }
        String computeColumnNamesSetting = properties.getProperty("computeColumnNames");
        // Column names are computed unless computeColumnNames is given as false.
        computeColumnNames = true;
        if (computeColumnNamesSetting != null && computeColumnNamesSetting.equalsIgnoreCase("false")) {
            computeColumnNames = false;
        }
        String useServerSideUpdatableCursors = properties.getProperty("useServerSideUpdatableCursors");
        if (useServerSideUpdatableCursors != null) {
            useServerCursors = useServerSideUpdatableCursors.equalsIgnoreCase("true");
        }
        String xmlDescribeType = properties.getProperty("XMLDescribeType");
        // An explicit LONGVARCHAR or LONGVARBINARY wins. Otherwise, legacy types give LONGVARCHAR
        // (-1) and every other case gives SQLXML (2009).
        if (xmlDescribeType.equalsIgnoreCase("LONGVARCHAR")) {
            xmlSqlType = -1;
        } else if (xmlDescribeType.equalsIgnoreCase("LONGVARBINARY")) {
            xmlSqlType = -4;
        } else if (connection.useLegacyTypes()) {
            xmlDescribeType = "LONGVARCHAR";
            xmlSqlType = -1;
        } else {
            xmlDescribeType = "SQLXML";
            xmlSqlType = 2009;
        }
        String protocolVersion = properties.getProperty("protocolVersion");
        // Only the exact text 7.2 changes tdsVersion; other values leave it at -1.
        if (protocolVersion != null && protocolVersion.equals("7.2")) {
            tdsVersion = 72;
        }
        String defaultScaleSetting = properties.getProperty("defaultScale");
        // A negative or unparsable defaultScale falls back to 4; for example, -2 gives 4 and 6
        // stays 6.
        defaultScale = 4;
        if (defaultScaleSetting != null) {
            try {
                defaultScale = Integer.parseInt(defaultScaleSetting);
                if (defaultScale < 0) {
                    defaultScale = 4;
                }
            } catch (Exception e) {
            }
        }
        // fullyProcessReply and the fetchTimeAsTime, fetchTimestampWithOffset and suppressWarnings
        // settings below are true only for the text true. truncateFractionalSeconds and
        // sendTimestampAsString work the other way round and are true unless given as false.
        String fullyProcessReplySetting = properties.getProperty("fullyProcessReply");
        if (fullyProcessReplySetting != null && fullyProcessReplySetting.equalsIgnoreCase("true")) {
            fullyProcessReply = true;
        } else {
            fullyProcessReply = false;
        }
        String fetchTWFSasTime = properties.getProperty("fetchTWFSasTime");
        if (fetchTWFSasTime != null && fetchTWFSasTime.equalsIgnoreCase("true")) {
            fetchTimeAsTime = true;
        } else {
            fetchTimeAsTime = false;
        }
        String fetchTSWTZasTimestamp = properties.getProperty("fetchTSWTZasTimestamp");
        if (fetchTSWTZasTimestamp != null && fetchTSWTZasTimestamp.equalsIgnoreCase("true")) {
            fetchTimestampWithOffset = true;
        } else {
            fetchTimestampWithOffset = false;
        }
        String truncateFractionalSecondsSetting = properties.getProperty("truncateFractionalSeconds");
        if (truncateFractionalSecondsSetting != null && truncateFractionalSecondsSetting.equalsIgnoreCase("false")) {
            truncateFractionalSeconds = false;
        } else {
            truncateFractionalSeconds = true;
        }
        String bulkLoadOptionsSetting = properties.getProperty("bulkLoadOptions");
        // A negative value is clamped to 0, and unparsable text also leaves 0.
        bulkLoadOptions = 0;
        if (bulkLoadOptionsSetting != null) {
            try {
                bulkLoadOptions = Integer.parseInt(bulkLoadOptionsSetting);
                if (bulkLoadOptions < 0) {
                    bulkLoadOptions = 0;
                }
            } catch (Exception e) {
            }
        }
        // Bulk load settings go onto the owning connection rather than this object. A negative or
        // unparsable batch size gives 2048, and bulkLoadEnabled is cleared again later on version
        // 7 servers.
        String enableBulkLoad = properties.getProperty("enableBulkLoad");
        connection.bulkLoadEnabled = enableBulkLoad != null && enableBulkLoad.equalsIgnoreCase("true");
        String bulkLoadBatchSize = properties.getProperty("bulkLoadBatchSize");
        connection.bulkLoadBatchSize = 2048;
        if (bulkLoadBatchSize != null) {
            try {
                connection.bulkLoadBatchSize = Integer.parseInt(bulkLoadBatchSize);
                if (connection.bulkLoadBatchSize < 0) {
                    connection.bulkLoadBatchSize = 2048;
                }
            } catch (Exception e) {
            }
        }
        String suppressConnectionWarnings = properties.getProperty("suppressConnectionWarnings");
        if (suppressConnectionWarnings != null && suppressConnectionWarnings.equalsIgnoreCase("true")) {
            suppressWarnings = true;
        } else {
            suppressWarnings = false;
        }
        String sendTimestampEscapeAsString = properties.getProperty("sendTimestampEscapeAsString");
        if ((sendTimestampEscapeAsString != null) && (sendTimestampEscapeAsString.equalsIgnoreCase("false"))) {
            sendTimestampAsString = false;
        } else {
            sendTimestampAsString = true;
        }
        String dateTimeInputParameterType = properties.getProperty("dateTimeInputParameterType");
        // 0 for auto or an unknown value, 1 for datetime and 2 for datetimeoffset; the output
        // setting below uses the same codes.
        inputDateTimeType = 0;
        if (dateTimeInputParameterType != null) {
            if (dateTimeInputParameterType.equalsIgnoreCase("datetime")) {
                inputDateTimeType = 1;
            } else if (dateTimeInputParameterType.equalsIgnoreCase("datetimeoffset")) {
                inputDateTimeType = 2;
            }
        }
        String dateTimeOutputParameterType = properties.getProperty("dateTimeOutputParameterType");
        outputDateTimeType = 0;
        if (dateTimeOutputParameterType != null) {
            if (dateTimeOutputParameterType.equalsIgnoreCase("datetime")) {
                outputDateTimeType = 1;
            } else if (dateTimeOutputParameterType.equalsIgnoreCase("datetimeoffset")) {
                outputDateTimeType = 2;
            }
        }
        String applicationIntent = properties.getProperty("applicationIntent");

        // When applicationIntent is absent, the field keeps its previous value.
        if ( applicationIntent != null) {
            if (applicationIntent.equalsIgnoreCase("READONLY"))  {
                applicationIntentReadOnly = true;
            } else {
                applicationIntentReadOnly = false;
            }
        }
        if ("true".equalsIgnoreCase(properties.getProperty("multiSubnetFailover"))) {
            multiSubnetFailover = true;
        } else {
            multiSubnetFailover = false;
        }
        // servicePrincipalName is replaced only when one is given, and servicePrincipalNameFull
        // turns true only when a name is given together with the behaviour full.
        servicePrincipalNameFull = false;
        String servicePrincipalNameSetting = properties.getProperty("servicePrincipalName");
        if ( servicePrincipalNameSetting!=null) {
            servicePrincipalName = servicePrincipalNameSetting;
            String servicePrincipalNameBehavior = properties.getProperty("servicePrincipalNameBehavior");
            if (servicePrincipalNameBehavior != null && servicePrincipalNameBehavior.equalsIgnoreCase("full")) {
               servicePrincipalNameFull = true;
            }
        }
        String aeKeyCacheTtlValue = properties.getProperty("aeKeyCacheTTL");
        // Unparsable text keeps the current TTL, which is 7200 seconds initially.
        if (null != aeKeyCacheTtlValue) {
            try {
                aeKeyCacheTtl = Long.parseLong(aeKeyCacheTtlValue);
            } catch (Exception e) {
            }
        }
        String columnEncryptionValue = properties.getProperty("columnEncryption");
        // Upper-casing makes the match case-insensitive; DISABLED or an unknown value leaves
        // columnEncryptionLevel unchanged.
        if (null != columnEncryptionValue) {
            String columnEncryptionUpper = columnEncryptionValue.toUpperCase();
            if ("ENABLED".equals(columnEncryptionUpper)) {
                columnEncryptionLevel = 1;
            } else if ("RESULTSETONLY".equals(columnEncryptionUpper)) {
                columnEncryptionLevel = 2;
            }
        }
        // From here the connection is being opened, so initialized stays false until the final
        // step.
        initialized = false;
        String password = null;
        // The password reaches the channel as a String, or as null when none was given.
        if (properties.hasPassword()) {
            password = new String(properties.getPassword());
        }
        // The channel receives the server and port, the credentials, the encryption method, the
        // buffer and packet sizes computed above, and the login flags of the owning connection.
        tdsChannel =
                new TdsChannel(properties.getProperty("serverName"), properties.getProperty("portNumber"),
                password, properties.getProperty("authenticationMethod"),
                properties.getProperty("encryptionMethod"), reply_buf_size, packet_size, flags,
                properties.getProperty("codePageOverride"), properties, warnings,
                exceptionFactory, connection);
        tdsReader = tdsChannel.getReader();
        tdsWriter = tdsChannel.getWriter();
        Login7Packet login;
        String wsid = properties.getProperty("WSID");
        String clientHostName = properties.getProperty("clientHostName");
        // A non-empty clientHostName replaces WSID as the workstation id sent in the login packet.
        if (!(clientHostName == null || clientHostName.equals(""))) {
            wsid = clientHostName;
        }
        login = new Login7Packet(tdsChannel, tdsReader, tdsWriter, warnings,
                tdsChannel.getLoginData(), properties.getProperty("databaseName"),
                properties.getProperty("programName"), properties.getProperty("hostProcess"),
                properties.getProperty("netAddress"), wsid,
                properties);
        // Sends the login; afterwards login.conn refers to the channel the session ended up on.
        login.execute(null);
        // The login may have been redirected to another channel
        if (tdsChannel != login.conn) {
            // The old reader and writer are closed, and later requests use the streams of the new
            // channel.
            tdsWriter.close();
            tdsReader.close();
            tdsChannel = login.conn;
            tdsWriter = tdsChannel.getWriter();
            tdsReader = tdsChannel.getReader();
        }
        int ver = tdsChannel.getServerVersion();
        // serverAtLeast2005 is set for server version 9 or higher.
        if (ver >= 9) {
            serverAtLeast2005 = true;
        }

        // Runs once per connection, because maxPrecision leaves -1 only here and is reset only by
        // construction.
        fetchMaxPrecision();
        lockingMode = 0;
        String lockingModeSetting = properties.getProperty("lockingMode");
        // Only optimistic changes lockingMode; any other value keeps 0.
        if (lockingModeSetting != null)
            try {
                if (lockingModeSetting.equalsIgnoreCase("optimistic")) {
                    lockingMode = 1;
                }
            } catch (Exception e) {
            }
        // On version 7 servers bulk load is switched off with warning 6179, the same key that
        // createBulkLoad raises as an error there.
        if (tdsChannel.getServerVersion() == 7 && connection.bulkLoadEnabled) {
            connection.bulkLoadEnabled = false;
            warnings.addWarningByKey(6179);
        }
        if (tdsChannel.getServerVersion()>= 10) {
            fetchEngineEdition();
        }

        // Distributed transactions are refused on edition 5 with error 7029, on edition 6 with
        // 7041, and with multiSubnetFailover with 7042; the edition is only known if it was
        // fetched above.
        if (inDistributedTransaction) {
           if (engineEdition == 5) {
              throw exceptionFactory.createException(7029);
           }
           else if (engineEdition == 6) {
              throw exceptionFactory.createException(7041);
           }
           else if (multiSubnetFailover) {
               throw exceptionFactory.createException(7042);
           }
        }


        // Sets the default holdability from the database's close-cursors-on-commit setting; it
        // needs the login to be complete.
        this.checkCursorsCloseOnCommit();

       // Edition 6 also reads @@version to tell a parallel data warehouse apart, then switches off
       // the cursor options it does not support.
       if (engineEdition == 6)
       {
           // Set Azure DW
           azureDataWarehouse = true;
           fetchServerVersion();
           disableUnsupportedOptions();
       }

        // A failure to apply a zero network timeout is translated and stored as a warning instead
        // of aborting the connect.
        if (multiSubnetFailover) {
            try {
                applyNetworkTimeout(0);
            } catch (Exception e) {
                SQLException e2 = exceptionFactory.translateException(e);
                warnings.addSqlException(e2);
            }
        }

        initialized = true;
    }

    /**
     * Closes the channel and stops the key cache cleanup; nothing is done when the channel was
     * never created.
     */
    @Override
    public void closeConnection()
            throws SQLException {
        if (tdsChannel != null)  {
            tdsChannel.close();
            if (null != keyCache) {
                keyCache.cancelCleanupTasks();
            }
        }
    }

    /**
     * Statements are bound to the current channel, so they must be created after login and any
     * redirect.
     */
    @Override
    protected EscapeNodeRef createResultSet(int resultSetType, int concurrency)
            throws SQLException {
        return new SQLServerImplStatement(tdsChannel, resultSetType,
                concurrency, exceptionFactory);
    }

    /**
     * Returns 0 on an Azure data warehouse and 1 otherwise, the value of
     * ResultSet.HOLD_CURSORS_OVER_COMMIT.
     */
    @Override
    public int getResultSetHoldability() {
      if (this.isAzureDataWarehouse() ) {
         return 0;
      } else {
         return 1;
      }
    }

    /**
     * Starts a transaction in one of three ways. Implicit mode sends SET IMPLICIT_TRANSACTIONS ON,
     * TDS versions below 3 send BEGIN TRAN, and newer versions send a type-14 packet with request
     * code 5 and two zero bytes. That last form is the same begin request sendTransactionRequest
     * uses when no transaction is open, and afterwards the channel is marked as not
     * auto-committing.
     */
    @Override
    protected void beginTransaction()
            throws SQLException {
        if (implicitTransactions) {
            executeSql("SET IMPLICIT_TRANSACTIONS ON");
        } else if (tdsChannel.getTdsVersion() < 3) {
            executeSql("BEGIN TRAN");
        } else {
            SqlBatchRequest transRequest = new SqlBatchRequest(tdsChannel, tdsReader,
                    tdsWriter);
            tdsWriter.packetType = 14;
            try {
                tdsWriter.writeShortLE(5);
                tdsWriter.writeByte(0);
                tdsWriter.writeByte(0);
            } catch (BufferException e) {
                throw exceptionFactory.translateException(e);
            }
            transRequest.execute(null);
            transRequest.processTokenLoop(3, warnings);
            transRequest.releaseConnection();
        }
        // implicitTransactionsOn is set only in implicit mode; endTransaction clears it again.
        if (implicitTransactions) {
            tdsChannel.implicitTransactionsOn = true;
        }
        tdsChannel.autoCommit = false;
    }

    // Sends a transaction manager request (commit or rollback, optionally beginning a new transaction)
    private final void sendTransactionRequest(boolean commit, boolean begin,
            int isoLevel, String name)
            throws SQLException {
        // Maps JDBC isolation constants to wire codes: 1 to 1, 2 to 2, 4 to 3, 8 to 4 (or 5 when
        // snapshotSerializable is true), and TRANSACTION_SNAPSHOT to 5. isoLevel 0 or any unlisted
        // value sends 0; for example, REPEATABLE_READ (4) is written as 3.
        int newIsoLevel = 0;
        if (isoLevel != 0) {
            switch (isoLevel) {
                case 1:
                    newIsoLevel = 1;
                    break;

                case 2:
                    newIsoLevel = 2;
                    break;

                case 4:
                    newIsoLevel = 3;
                    break;

                case 8:
                    String s = properties.getProperty("snapshotSerializable");
                    if (s != null && s.equalsIgnoreCase("true")) {
                        newIsoLevel = 5;
                    } else {
                        newIsoLevel = 4;
                    }
                    break;

                case ExtConstants.TRANSACTION_SNAPSHOT:
                    newIsoLevel = 5;
                    break;
            }
        }
        // A commit (7) or rollback (8) is sent only while the channel has an open transaction id.
        // With no open transaction, begin alone sends a begin request (5), and otherwise nothing
        // is sent.
        try {
            if (tdsChannel.transactionId != 0L) {
                SqlBatchRequest transRequest = new SqlBatchRequest(tdsChannel, tdsReader,
                        tdsWriter);
                tdsWriter.packetType = 14;
                if (commit) {
                    tdsWriter.writeShortLE(7);
                } else {
                    tdsWriter.writeShortLE(8);
                }
                // The length byte holds twice the character count, so names are cut to 127
                // characters to keep it at most 254; a 130-character name is sent as its first
                // 127. A null name is sent as length 0.
                if (name != null) {
                    int length = name.length();
                    if (length > 127) {
                        length = 127;
                        name = name.substring(0, 127);
                    }
                    tdsWriter.writeByte(length << 1);
                    tdsWriter.writeCharsNoLen(name);
                } else {
                    tdsWriter.writeByte(0);
                }
                // With begin, a flag of 1, the isolation code and a zero byte follow, so a new
                // transaction opens in the same exchange; without begin a single 0 is written.
                if (begin) {
                    tdsWriter.writeByte(1);
                    tdsWriter.writeByte(newIsoLevel);
                    tdsWriter.writeByte(0);
                } else {
                    tdsWriter.writeByte(0);
                }
                transRequest.execute(null);
                transRequest.processTokenLoop(3, warnings);
                transRequest.releaseConnection();
            } else if (begin) {
                SqlBatchRequest transRequest = new SqlBatchRequest(tdsChannel, tdsReader,
                        tdsWriter);
                tdsWriter.packetType = 14;
                tdsWriter.writeShortLE(5);
                tdsWriter.writeByte(0);
                tdsWriter.writeByte(0);
                transRequest.execute(null);
                transRequest.processTokenLoop(3, warnings);
                transRequest.releaseConnection();
            }
        } catch (BufferException e) {
            throw exceptionFactory.translateException(e);
        }
    }

    /**
     * In implicit mode only the current work is committed, because the server opens the next
     * transaction on the following statement. In explicit mode the commit also begins a new
     * transaction, written in SQL as COMMIT TRAN BEGIN TRAN for TDS versions below 3.
     */
    @Override
    protected void commitTransaction()
            throws SQLException {
        if (implicitTransactions) {
            if (tdsChannel.getTdsVersion() < 3) {
                executeSql("IF @@TRANCOUNT > 0 COMMIT TRAN");
            } else {
                sendTransactionRequest(true, false, 0, null);
            }
        } else if (tdsChannel.getTdsVersion() < 3) {
            executeSql("IF @@TRANCOUNT > 0 COMMIT TRAN BEGIN TRAN");
        } else {
            sendTransactionRequest(true, true, 0, null);
        }
    }

    /**
     * Mirrors commitTransaction with rollback; explicit mode begins a new transaction after
     * rolling back, so the connection stays inside one.
     */
    @Override
    protected void rollbackTransaction()
            throws SQLException {
        if (implicitTransactions) {
            if (tdsChannel.getTdsVersion() < 3) {
                executeSql("IF @@TRANCOUNT > 0 ROLLBACK TRAN");
            } else {
                sendTransactionRequest(false, false, 0, null);
            }
        } else if (tdsChannel.getTdsVersion() < 3) {
            executeSql("IF @@TRANCOUNT > 0 ROLLBACK TRAN BEGIN TRAN");
        } else {
            sendTransactionRequest(false, true, 0, null);
        }
    }

    /**
     * Behaves the same in both transaction modes. On newer TDS versions the savepoint is sent as
     * the name of a rollback request without begin, which sendTransactionRequest only sends while
     * a transaction id is open.
     */
    @Override
    protected void rollbackToSavepoint(String savepoint)
            throws SQLException {
        if (tdsChannel.getTdsVersion() < 3) {
            executeSql("IF @@TRANCOUNT > 0 ROLLBACK TRAN " + savepoint);
        } else {
            sendTransactionRequest(false, false, 0, savepoint);
        }
    }

    @Override
    protected void setSavepoint(String savepoint)
            throws SQLException {
        if (implicitTransactions) {
            if ((connection.connectionOptions & 2) > 0) {
                executeSql("IF @@TRANCOUNT = 0 BEGIN BEGIN TRAN COMMIT END; SAVE TRAN "
                        + savepoint);
                return;
            }
        }
        if (tdsChannel.getTdsVersion() < 3) {
            executeSql("IF @@TRANCOUNT = 0 BEGIN TRAN ; SAVE TRAN "
                    + savepoint);
        } else {
            // One request object carries both the optional begin and the save, and each exchange
            // ends with releaseConnection before the next one starts.
            SqlBatchRequest transRequest = new SqlBatchRequest(tdsChannel,
                    tdsReader, tdsWriter);
            if (tdsChannel.transactionId == 0L) {
                try {
                    tdsWriter.packetType = 14;
                    tdsWriter.writeShortLE(5);
                    tdsWriter.writeByte(0);
                    tdsWriter.writeByte(0);
                } catch (BufferException e) {
                    throw exceptionFactory.translateException(e);
                }
                transRequest.execute(null);
                transRequest.processTokenLoop(3, warnings);
                transRequest.releaseConnection();
            }
            try {
                tdsWriter.packetType = 14;
                tdsWriter.writeShortLE(9);
                // The name length follows the rules of sendTransactionRequest: one byte holding
                // twice the character count, with at most 127 characters.
                if (savepoint != null) {
                    int length = savepoint.length();
                    if (length > 127) {
                        length = 127;
                        savepoint = savepoint.substring(0, 127);
                    }
                    tdsWriter.writeByte(length << 1);
                    tdsWriter.writeCharsNoLen(savepoint);
                } else {
                    tdsWriter.writeByte(0);
                }
                transRequest.execute(null);
                transRequest.processTokenLoop(3, warnings);
                transRequest.releaseConnection();
            } catch (BufferException e) {
                throw exceptionFactory.translateException(e);
            }
        }
    }

    /**
     * Leaves manual-commit mode. Implicit mode or an old TDS version commits anything open and
     * switches implicit transactions off, and an Azure data warehouse gets a second conditional
     * commit. Otherwise an open transaction id is committed with request 7, a zero name length and
     * a zero begin flag, the same bytes sendTransactionRequest(true, false, 0, null) writes. Both
     * paths then restore auto-commit on the channel.
     */
    @Override
    protected void endTransaction()
            throws SQLException {
        if (implicitTransactions || tdsChannel.getTdsVersion() < 3) {
            executeSql("IF @@TRANCOUNT > 0 COMMIT TRAN SET IMPLICIT_TRANSACTIONS OFF");
            if (this.isAzureDataWarehouse()) {
                executeSql("IF @@TRANCOUNT > 0 COMMIT TRAN");
            }
        } else if (tdsChannel.transactionId != 0L) {
            try {
                SqlBatchRequest transRequest = new SqlBatchRequest(tdsChannel, tdsReader,
                        tdsWriter);
                tdsWriter.packetType = 14;
                tdsWriter.writeShortLE(7);
                tdsWriter.writeByte(0);
                tdsWriter.writeByte(0);
                transRequest.execute(null);
                transRequest.processTokenLoop(3, warnings);
                transRequest.releaseConnection();
            } catch (BufferException e) {
                throw exceptionFactory.translateException(e);
            }
        }
        tdsChannel.implicitTransactionsOn = false;
        tdsChannel.autoCommit = true;
    }

    /**
     * Returns 1 on an Azure data warehouse and 2 otherwise.
     */
    @Override
    protected int getResultSetType() throws SQLException {
       if (azureDataWarehouse)
           return 1;
       else
           return 2;
       }

    /**
     * Reads IsCloseCursorsOnCommitEnabled for the current database. It uses DATABASEPROPERTY when
     * getServerMajorVersion, the channel's TDS version, is 1, and DATABASEPROPERTYEX otherwise.
     * Only a value of 1 gives CLOSE_CURSORS_AT_COMMIT, while NULL or any other value gives
     * HOLD_CURSORS_OVER_COMMIT. The channel is released in each branch before the holdability is
     * stored.
     */
    protected void checkCursorsCloseOnCommit()
            throws SQLException {
        SqlBatchRequest request = new SqlBatchRequest(tdsChannel, tdsReader, tdsWriter);
        if (getServerMajorVersion() == 1) {
            request.executeFmtOnly("SELECT DATABASEPROPERTY(DB_NAME(), 'IsCloseCursorsOnCommitEnabled')");
        } else {
            request.executeFmtOnly("SELECT DATABASEPROPERTYEX(DB_NAME(), 'IsCloseCursorsOnCommitEnabled')");
        }
        request.execute(null);
        // Same single-value pattern as the other queries here: processTokenLoop with mode 1, one
        // readRow, then column 1 read as an int.
        request.processTokenLoop(1, null);
        request.readRow(null);
        request.getColumnAt(1, 4);
        if (request.getColumn(1).valueHolder.isNull()) {
            request.releaseConnection();
            setDefaultHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
        } else if (request.getColumn(1).valueHolder.getInt(exceptionFactory) == 1) {
            request.releaseConnection();
            setDefaultHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
        } else {
            request.releaseConnection();
            setDefaultHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
        }
    }

    /**
     * Uses SET TRANSACTION ISOLATION LEVEL when the TDS version is below 3, no transaction is
     * open, or a distributed transaction is in progress. Otherwise it sends a commit-and-begin
     * request carrying the new level, so the open transaction is committed and a new one starts at
     * that level.
     */
    @Override
    protected void setTransactionIsolation(int level)
            throws SQLException {
        if (tdsChannel.getTdsVersion() < 3 || tdsChannel.transactionId == 0L || inDistributedTransaction) {
            String sql = new String("SET TRANSACTION ISOLATION LEVEL ");
            switch (level) {
                case 1:
                    sql = sql + "READ UNCOMMITTED";
                    break;

                case 2:
                    sql = sql + "READ COMMITTED";
                    break;

                case 4:
                    sql = sql + "REPEATABLE READ";
                    break;

                // SERIALIZABLE becomes SNAPSHOT when snapshotSerializable is true. SNAPSHOT in
                // either form needs server version 9 or higher, or error 7023 is raised.
                case 8:
                    String s = properties.getProperty("snapshotSerializable");
                    if (s != null && s.equalsIgnoreCase("true")) {
                        if (tdsChannel.getServerVersion() < 9) {
                            throw exceptionFactory.createException(
                                    7023);
                        }
                        sql = sql + "SNAPSHOT";
                    } else {
                        sql = sql + "SERIALIZABLE";
                    }
                    break;

                case ExtConstants.TRANSACTION_SNAPSHOT:
                    if (tdsChannel.getServerVersion() < 9) {
                        throw exceptionFactory.createException(7023);
                    }
                    sql = sql + "SNAPSHOT";
                    break;
            }
            executeSql(sql);
        } else {
            sendTransactionRequest(true, true, level, null);
        }
    }

    /**
     * Returns the catalog the channel tracks; no query is sent.
     */
    @Override
    protected String getCatalogName()
            throws SQLException {
        return tdsChannel.getCatalog();
    }

    /**
     * Sends USE with the name in brackets and each ] doubled, so a]b becomes USE [a]]b], and a
     * null name becomes USE [null] through String.valueOf. Nothing is sent on edition 5 or while
     * the warehouse check is pending, and the catalog then stays as it is without an error.
     */
    @Override
    protected void setCatalog(String name)
            throws SQLException {
        if (engineEdition != 5 && !isWarehouseCheckPending())
        {
        SqlBatchRequest setCatalogRequest = new SqlBatchRequest(tdsChannel, tdsReader,
                tdsWriter);
        setCatalogRequest.executeFmtOnly("USE [" + String.valueOf(name).replace("]", "]]") + "]");
        setCatalogRequest.execute(null);
        setCatalogRequest.processTokenLoop(3, warnings);
        setCatalogRequest.releaseConnection();
        }
    }

    private final void fetchMaxPrecision() {
        if (maxPrecision < 0) try {
            SqlBatchRequest request = new SqlBatchRequest(tdsChannel, tdsReader, tdsWriter);
            request.executeFmtOnly("select @@MAX_PRECISION");
            request.execute(null);
            request.processTokenLoop(1, null);
            request.readRow(null);
            request.getColumnAt(1, 4);
            maxPrecision = request.getColumn(1).valueHolder.getInt(exceptionFactory);
            request.releaseConnection();
        } catch (SQLException e) {
            maxPrecision = 28;
        }
    }

    /**
     * Reads SERVERPROPERTY('EngineEdition') as an int. Unlike fetchMaxPrecision, a failure
     * propagates and aborts the connect.
     */
    private final void fetchEngineEdition() throws SQLException {
        SqlBatchRequest request = new SqlBatchRequest(tdsChannel, tdsReader, tdsWriter);
        request.executeFmtOnly("SELECT SERVERPROPERTY ('EngineEdition')");
        request.execute(null);
        request.processTokenLoop(1, null);
        request.readRow(null);
        request.getColumnAt(1, 4);
        engineEdition = request.getColumn(1).valueHolder.getInt((ExceptionGenerator) null);
        request.releaseConnection();
    }

    private final void fetchServerVersion() throws SQLException {
        String pdwMarker = "PARALLEL DATA WAREHOUSE";
        warehouseCheckPending = true;
        SqlBatchRequest request = new SqlBatchRequest(tdsChannel, tdsReader, tdsWriter);
        request.executeFmtOnly("select @@version");
        request.execute(null);
        request.processTokenLoop(1, null);
        request.readRow(null);
        request.getColumnAt(1, 10);
        serverVersion = request.getColumn(1).valueHolder.getString();
        if (null != serverVersion) {
            String[] versionParts = serverVersion.split("-");
            if (versionParts.length > 1) {
                if (versionParts[0].toUpperCase().contains(pdwMarker)) {
                    parallelDataWarehouse = true;
                    warehouseCheckPending = false;
                }
            }
        }
        request.releaseConnection();
    }

    // Turns off options that Azure SQL Data Warehouse does not support
    private final void disableUnsupportedOptions() {
       // Each option that was on is switched off and reported as warning 7016 naming its property.
       if (cursorSelectMethod)  {
          cursorSelectMethod = false;
          String names[] = { "selectMethod" };
          warnings.addWarningWithParams(7016, names);
       }
       if (useServerCursors)  {
          useServerCursors = false;
          String names[] = { "useServerSideUpdatableCursors" };
          warnings.addWarningWithParams(7016, names);
       }
    }

    // Maps a SQL Server error number to a SQLSTATE
    public static String mapErrorToSqlState(int nativeError) {
        // Numbers are grouped by the SQLSTATE they produce, and any number not listed falls back
        // to HY000. For example, 1205 gives 40001 and 2627 gives 23000.
        switch (nativeError) {
            case 109:
            case 110:
            case 213:
            case 104201:
                return "21S01";
            case 120:
            case 121:
                return "07008";
            case 168:
            case 220:
            case 232:
            case 236:
            case 237:
            case 238:
            case 240:
            case 244:
            case 246:
            case 248:
            case 535:
            case 1007:
                return "22003";
            case 170:
            case 229:
            case 230:
                return "42000";
            case 206:
            case 235:
            case 245:
            case 247:
            case 249:
            case 256:
            case 305:
            case 409:
            case 518:
            case 529:
                return "22018";
            case 207:
            case 1911:
                return "42S22";
            case 208:
            case 239:
            case 267:
            case 1906:
            case 2501:
            case 2706:
            case 3701:
            case 4401:
            case 4701:
            case 4902:
            case 4924:
            case 15165:
                return "42S02";
            case 210:
            case 211:
            case 241:
            case 242:
            case 295:
            case 296:
            case 517:
                return "22007";
            case 221:
            case 233:
            case 234:
            case 272:
            case 273:
            case 515:
            case 544:
            case 547:
            case 1505:
            case 1508:
            case 2601:
            case 2615:
            case 2627:
            case 3604:
            case 3605:
            case 8101:
                return "23000";
            case 266:
            case 628:
            case 3902:
            case 3903:
            case 3906:
            case 3908:
            case 6401:
                return "25000";
            case 310:
                return "22025";
            case 512:
                return "21000";
            case 550:
                return "44000";
            case 919:
            case 926:
            case 3606:
            case 3607:
            case 3622:
            case 5701:
            case 5703:
                return "01000";
            case 976:
            case 983:
            case 4019:
            case 17809:
            case 18450:
            case 18458:
                return "08004";
            case 1010:
                return "22019";
            case 1205:
            case 1211:
            case 7112:
                return "40001";
            case 1913:
                return "42S11";
            case 2705:
            case 2727:
            case 4506:
                return "42S21";
            case 2714:
                return "42S01";
            case 3718:
                return "42S12";
            case 4002:
            case 18456:
            case 18459:
                return "28000";
            case 4060:
            case 40532:
                return "08001";
            case 4409:
            case 4501:
            case 4502:
                return "21S02";
            case 8115:
            case 8152:
                return "22001";
            case 8134:
                return "22012";
            case 8153:
                return "01003";
            case 16902:
                return "HY109";
            case 16916:
                return "34000";
            case 16930:
            case 16931:
                return "24000";
            case 16934:
            case 16947:
                return "01001";
            case 40197:
            case 40501:
            case 40544:
            case 40545:
            case 40549:
            case 40550:
            case 40551:
            case 40552:
            case 40553:
            case 40613:
                return "08S01";
            default:
                return "HY000";
        }
    }

    @Override
    public boolean supportsSavepoints() {
        return true;
    }

    @Override
    public boolean supportsMultipleOpenResults() {
        return false;
    }

    @Override
    public boolean supportsNamedParameters() {
        return true;
    }

    @Override
    public boolean supportsGeneratedKeysInBatch() {
        return false;
    }

    @Override
    protected boolean supportsIsolationLevelChange() {
        return true;
    }

    /**
     * Returns the channel's TDS version rather than the product version; checkCursorsCloseOnCommit
     * compares it with 1.
     */
    public int getServerMajorVersion() {
        return tdsChannel.getTdsVersion();

    }

    /**
     * Hands cancellation of the running request to the channel.
     */
    @Override
    public void cancelPendingRequest()
            throws SQLException {
        tdsChannel.cancel();
    }

    @Override
    public Socket getSocket() {
        return tdsChannel.socket;
    }

    /**
     * True only when the edition is neither 5 nor 6 and the server version is 9 or higher; an
     * unfetched edition of -1 passes the edition test.
     */
    @Override
    protected boolean supportsSnapshotIsolation() {
        if ((engineEdition != 5) && (engineEdition != 6) &&
            tdsChannel.getServerVersion() >= 9) {
            return true;
        }
        return false;
    }

    /**
     * Reads suser_sname() for the session as a string in one round trip.
     */
    @Override
    protected String getCurrentLogin() throws SQLException {
        SqlBatchRequest request = new SqlBatchRequest(tdsChannel, tdsReader, tdsWriter);
        request.executeFmtOnly("select suser_sname()");
        request.execute(null);
        request.processTokenLoop(1, null);
        request.readRow(null);
        request.getColumnAt(1, 10);
        String user = request.getColumn(1).valueHolder.getString();
        request.releaseConnection();
        return user;
    }

    /**
     * Switches the session to another login, optionally into another catalog, by sending one batch
     * of REVERT, EXECUTE AS LOGIN and USE statements. catalogStack records the catalog active at
     * each depth so that later reverts can switch back.
     */
    @Override
    protected void executeAsLogin(String user, Properties connectionProps) throws SQLException {
        String dbName = null;
        String revertOption = null;
        String executeSql = "";
        boolean setDB = false;
        boolean revertUser = true;
        String catalogOnEntry = null;
        // On first use, the catalog currently tracked by the channel is recorded as both the
        // original and the current catalog.
        if (originalCatalog == null) {
            originalCatalog = getCatalogName();
            currentCatalog = originalCatalog;
        }
        catalogOnEntry = currentCatalog;
        // The stack starts with originalCatalog, so getLast always has a catalog to return to
        // while unwinding.
        if (catalogStack == null) {
            catalogStack = new LinkedList ();
            catalogStack.add(originalCatalog);
        }

        // CURRENT_DATABASE names the catalog to use under the new login. REVERT_USER set to false
        // keeps earlier levels and nests this one on top of them.
        if (connectionProps != null) {
            dbName = connectionProps.getProperty("CURRENT_DATABASE");
            revertOption = connectionProps.getProperty("REVERT_USER");
        }

        if (revertOption != null && revertOption.equalsIgnoreCase("false")) {
            revertUser = false;
        }

        // REVERT user first (when nested)
        if (revertUser == true) {
            // Unwinds every level. Each pop yields the catalog of the level being left; a USE is
            // added when the level below used a different catalog, and then a REVERT.
            while(impersonationDepth > 0) {
                currentCatalog = (String) catalogStack.removeLast();
                String previousCatalog = (String) catalogStack.getLast();
                if (currentCatalog.equalsIgnoreCase(previousCatalog) == false) {
                    executeSql += "USE [" + String.valueOf(previousCatalog).replace("]", "]]") + "];";
                    currentCatalog = previousCatalog;
                }
                executeSql += "REVERT;";
                impersonationDepth--;
            }
        }

        // Single quotes in the login are doubled, so o'neil is sent as 'o''neil'.
        executeSql += "Execute AS LOGIN = '" + String.valueOf(user).replace("'", "''") + "';";

        // With no CURRENT_DATABASE, the catalog active on entry is restored if unwinding changed
        // it. With one, a USE is added only when it differs from the current catalog, compared
        // without case.
        if (dbName == null || (dbName != null && dbName.length() == 0)) {
            if (catalogOnEntry.equalsIgnoreCase(currentCatalog) == false) {
                setDB = true;
                executeSql += "USE [" + catalogOnEntry.replace("]", "]]") + "];";
                dbName = catalogOnEntry;
            }
        } else if (dbName == null || !dbName.equalsIgnoreCase(currentCatalog)) {
            setDB = true;
            executeSql += "USE [" + dbName.replace("]", "]]") + "];";
        }

        // The whole sequence goes in one batch, and the depth and stack are updated only after it
        // succeeds.
        SqlBatchRequest request = new SqlBatchRequest(tdsChannel, tdsReader, tdsWriter);
        request.executeFmtOnly(executeSql);
        request.execute(null);
        request.processTokenLoop(3, warnings);
        request.releaseConnection();

        // Worked case starting from catalog A. executeAsLogin(u1, CURRENT_DATABASE=B) sends
        // EXECUTE AS then USE [B], leaving depth 1 and stack [A, B]. A later executeAsLogin(u2)
        // with no database pops B and adds USE [A] and REVERT. It then adds EXECUTE AS for u2 and
        // USE [B] to return to the entry catalog, again leaving depth 1 and stack [A, B].
        impersonationDepth++;
        if (setDB) {
            currentCatalog = dbName;
        }
        catalogStack.add(currentCatalog);
    }

    /**
     * Undoes every impersonation level in one batch, switching back through the catalogs on
     * catalogStack. The session ends in originalCatalog, with depth 0 and only originalCatalog
     * left on the stack.
     */
    @Override
    protected void revertImpersonation() throws SQLException {
        String executeSql = "";

        while (impersonationDepth > 0) {
            currentCatalog = (String) catalogStack.removeLast();
            String previousCatalog = (String) catalogStack.getLast();
            if (currentCatalog.equalsIgnoreCase(previousCatalog) == false) {
                executeSql += "USE [" + String.valueOf(previousCatalog).replace("]", "]]") + "];";
                currentCatalog = previousCatalog;
            }
            executeSql += "REVERT;";
            impersonationDepth--;
        }

        SqlBatchRequest request = new SqlBatchRequest(tdsChannel, tdsReader, tdsWriter);
        request.executeFmtOnly(executeSql);
        request.execute(null);
        request.processTokenLoop(3, warnings);
        request.releaseConnection();
    }

    public TdsChannel getTdsChannel() {
        return tdsChannel;
    }

    public ExceptionGenerator getExceptionFactory() {
        return exceptionFactory;
    }

    /**
     * Each call builds a new BulkInsertOperation bound to this connection context.
     */
    @Override
    public adobe.jdbc.sqlserverbase.BulkLoadBase createBulkLoader() throws SQLException {
        return new BulkInsertOperation(this);
    }

    /**
     * Gets the metadata of every column of the table through getColumnMetadata with *.
     */
    @Override
    public ColumnDescriptor[] getTableColumns(String tableName) throws SQLException {
        return getColumnMetadata(tableName, "*").getTypes();
    }

    /**
     * True until protocolVersion 7.2 sets tdsVersion.
     */
    public boolean hasDefaultProtocolVersion() {
        return tdsVersion == -1;
    }

    @Override
    public ImplDatabaseMetaData createDatabaseMetaData() {
        return new SQLServerImplDatabaseMetaData(this);
    }

    @Override
    public boolean supportsCatalogs() {
        return true;
    }

    /**
     * Gets column types without any rows by running SELECT ... WHERE 0=1. It then fills in each
     * column's collation from the sp_tablecollations procedure that matches the TDS version.
     */
    public TypeInfoHolder getColumnMetadata(String tdsTableName, String tdsColumnNames)
            throws SQLException {
        boolean matchByName = true;
        // With *, the collation rows are matched by position; otherwise they are matched by column
        // name.
        if (tdsColumnNames.equals("*")) {
            matchByName = false;
        }
        String metadataSql = "select " + tdsColumnNames + " from " + tdsTableName
                + " where 0=1";
        SqlBatchRequest request = new SqlBatchRequest(tdsChannel,
                tdsReader, tdsWriter);
        request.executeFmtOnly(metadataSql);
        request.execute(null);
        request.processTokenLoop(1, warnings);

        request.releaseConnection();

        ColumnMetaResult[] cols = request.columns;
        TypeInfoHolder typeInfo = new TypeInfoHolder(cols,
                request.getCryptoMetadata());

        // Figure the sp name.
        String collationSql;
        // The table name goes into an N'' literal with single quotes doubled. A TDS version above
        // 3 uses sp_tablecollations_100, exactly 3 uses sp_tablecollations_90, and older versions
        // use the plain procedure.
        String quotedTableName = String.valueOf(tdsTableName).replace("'", "''");
        if (tdsChannel.getTdsVersion() > 3)
            collationSql = "EXEC ..sp_tablecollations_100 N'" + quotedTableName + "'";
        else if (tdsChannel.getTdsVersion() == 3)
            collationSql = "EXEC ..sp_tablecollations_90 N'" + quotedTableName + "'";
        else
            collationSql = "EXEC ..sp_tablecollations N'" + quotedTableName + "'";
        request.executeFmtOnly(collationSql);
        request.execute(null);
        request.processTokenLoop(1, warnings);
        // With *, column 1 of each row is a 1-based ordinal, so 3 selects cols[2]. By name, column
        // 2 is compared without case, and no match leaves numCol equal to cols.length so the row
        // is skipped. Columns 3 and 4 supply the collation bytes and the collation name.
        while (request.readRow(warnings)) {
            int numCol = 0;
            if (matchByName == false) {
                numCol = request.getColumnAt(1, 4).valueHolder.getInt(exceptionFactory)
                        - 1;
            } else {
                String colName = request.getColumnAt(2, 10).valueHolder.getString();
                for (numCol = 0; numCol < cols.length; ++numCol) {
                    if (cols[numCol].columnName.equalsIgnoreCase(colName))
                        break;
                }

            }
            if (numCol < cols.length) {
                byte[] clidBytes = request.getColumnAt(3, 2).valueHolder.getBytes();
                cols[numCol].collation = clidBytes;
                String collation = request.getColumnAt(4, 10).valueHolder.getString();
                cols[numCol].collationName = collation;
            }
        }
        request.releaseConnection();
        return typeInfo;
    }

    @Override
    public int getBulkLoadOptions() {
        return bulkLoadOptions;
    }

    /**
     * Builds the value handler for a type code. The codes listed here get SQL Server specific
     * handlers, several taking precision, scale or a codec from the column description, and all
     * other codes go to the base implementation.
     */
    @Override
    public BaseData createTypeHandler(
            int type, DriverFactory info) {
        BaseData handler;
        switch (type) {
            case 51:
                handler = new IntData(connection);
                break;

            case 52:
                handler = new VariantData(connection);
                break;

            case 53:
                handler = new SqlServerCharData(connection, info);
                break;

            case 54:
                handler = new CharData(connection, info);
                break;

            case 55:
                handler = new SqlServerByteData(connection);
                break;

            case 56:
                handler = new SqlServerNullableByteData(connection);
                break;

            case 57:
                handler = new ShortData(connection);
                break;

            case 58:
                handler = new VarIntegerData(connection);
                break;

            case 59:
                handler = new BigIntData(connection);
                break;

            case 60:
                handler = new FloatData(connection);
                break;

            case 61:
                handler = new RealData(connection);
                break;

            case 62:
                handler = new NullableRealData(connection);
                break;

            case 63:
                handler = new DoubleData(connection);
                break;

            case 64:
                handler = new FloatData2(connection);
                break;

            case 65:
                handler = new IntData2(connection);
                break;

            case 66:
                handler = new VarMoneyData(connection);
                break;

            case 67:
                handler = new FixedBytes8Data(connection);
                break;

            case 68:
                handler = new VarBytesData(connection);
                break;

            case 69:
                handler = new VarCharData(connection, info.getPrecision());
                break;

            case 70:
                handler = new FixedCharData(connection, info.getPrecision());
                break;

            case 71:
                handler = new ByteData(connection);
                break;

            case 72:
                handler = new NullableBitData(connection);
                break;

            case 73:
                handler = new LobCharData(connection,
                        info.createCodec(connection.getCodecContext()));
                break;

            case 74:
                handler = new LongStringData(connection);
                break;

            case 75:
                handler = new ImageData(connection);
                break;

            case 76:
                handler = new CodecStreamedData(connection,
                        info.createCodec(connection.getCodecContext()));
                break;

            case 77:
            case 80:
            case 81:
                handler = new StreamedCharData(connection, type);
                break;

            case 78:
            case 79:
                handler = new SqlServerPlpData(connection, type);
                break;

            case 151:
                handler = new SqlServerGuidData(connection);
                break;

            case 152:
                handler = new Datetime8Data(connection);
                break;

            case 153:
                handler = new FixedBytesData(connection);
                break;

            case 158:
                handler = new NonVariantData(connection);
                break;

            case 159:
                handler = new DecimalData(connection,
                        17, info.getPrecision(), info.getScale());
                break;

            case 160:
            case 161: {
                // Offsets are preserved only when the description is a ColumnMetaResult with a
                // cursor.
                boolean preserveOffset = info instanceof ColumnMetaResult
                        && ((ColumnMetaResult) info).hasCursor();
                handler = new SqlServerTimeData(connection, type,
                        info.getScale(), 5, preserveOffset);
                break;
            }

            case 162:
                handler = new DateOnlyData(connection);
                break;

            case 163:
                handler = new FixedCharData2(connection, info.getPrecision());
                break;

            case 164:
                handler = new SqlServerVarBinaryData(connection, info.getPrecision());
                break;

            case 165:
                handler = new NullableSmallDateTimeData(connection);
                break;

            case 166: {
                // The wire length is three more than RpcProcedures.timeLengths for this scale, so
                // the scale must be a valid index into that table.
                int scale = info.getScale();
                int wireLength = RpcProcedures.timeLengths[scale] + 3;
                boolean preserveOffset = info instanceof ColumnMetaResult
                        && ((ColumnMetaResult) info).hasCursor();
                handler = new ScaledDateTimeData(connection, scale,
                        wireLength, preserveOffset);
                break;
            }

            case 167:
            case 168: {
                int scale = info.getScale();
                // Two bytes more than the scaled datetime case above, with the same table lookup
                // by scale.
                int wireLength = RpcProcedures.timeLengths[scale] + 3 + 2;
                boolean preserveOffset = info instanceof ColumnMetaResult
                        && ((ColumnMetaResult) info).hasCursor();
                handler = new OffsetDateTimeData(connection, type,
                        scale, wireLength, preserveOffset);
                break;
            }

            case 169:
                handler = new SqlVariantData(connection);
                break;

            default:
                handler = super.createTypeHandler(type, info);
                break;
        }
        return handler;
    }

    @Override
    public boolean supportsFeature(int feature) {
        // Codes 73 to 81 are supported here; every other code is decided by the base class.
        switch (feature) {
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
                return true;
        }
        return super.supportsFeature(feature);
    }

    /**
     * Returns null for null input. Otherwise, on the first request for a given master key info,
     * the decryptor is created through KeyStoreProviderFactory from the connection properties and
     * stored in columnEncryptionKeys for later calls.
     */
    public ColumnKeyDecryptor getEncryptionKey(String masterKeyInfo) {
        if (null == masterKeyInfo) {
            return null;
        }
        if (null == columnEncryptionKeys) {
            columnEncryptionKeys = new HashMap<String, ColumnKeyDecryptor>();
        }
        ColumnKeyDecryptor keyDecryptionKey = null;
        if ((null == (keyDecryptionKey = columnEncryptionKeys.get(masterKeyInfo)))) {
            keyDecryptionKey = KeyStoreProviderFactory.createProvider(
                    properties.asProperties(), masterKeyInfo);
            columnEncryptionKeys.put(masterKeyInfo, keyDecryptionKey);
        }
        return keyDecryptionKey;
    }

    public long getAeKeyCacheTtl() {
        return aeKeyCacheTtl;
    }

    /**
     * Created lazily and kept until the connection closes.
     */
    public EncryptionKeyCache getKeyCache() {
        if (keyCache == null) {
            keyCache = new EncryptionKeyCache();
        }
        return keyCache;
    }

    /**
     * Only ENABLED counts; RESULTSETONLY (level 2) returns false.
     */
    public boolean isColumnEncryptionEnabled() {
        return (columnEncryptionLevel == 1);
    }
}
