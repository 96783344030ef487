/*
 * Builds and sends the login record for a TDS connection, then reads the server's reply tokens
 * until a login acknowledgement arrives. execute writes the record through writeLoginPacket and
 * flushes it. It then drives processTokenLoop, which calls back into readToken for each token.
 * readToken leaves SSPI challenge bytes and federated-authentication resource and authority in
 * fields that execute reads afterwards, to send further SSPI packets or one access-token packet.
 * handleLoginAck sets the finished flag that ends reading, and handleFeatureExtAck records on the
 * shared connection which requested features the server accepted, so execute can reject an
 * unconfirmed column-encryption request.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.AccessTokenProvider;
import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserverbase.WarningCollector;
import adobe.sqlserverutil.CodecUtil;
import adobe.sqlserverutil.ValueConverter;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserverbase.LoginProperties;
final public class Login7Packet extends TdsTokenReader {
    private static String footprint = "$Revision: #6 $";

    /**
     * Source of the password: writeLoginPacket scrambles it and then overwrites the array returned
     * by getPassword with NULs, and execute asks for the password again when requesting a
     * federated access token.
     */
    LoginProperties credentials;
    private String userName;
    private String initialDatabase;
    private String appName;
    private String clientPid;
    private String clientMacAddress;
    private String hostName;
    /**
     * Holds the outgoing first SSPI token while writeLoginPacket builds the record, then whatever
     * SSPI bytes the last token read by readToken carried; execute keeps looping while it is
     * non-null.
     */
    private byte[] sspiToken;
    /**
     * Filled only from a FEDAUTHINFO entry with id 2 and passed as the first argument of
     * acquireAccessToken.
     */
    private String resource;
    private String authority;
    private WarningCollector callback;

    /**
     * Offset at which variable data begins: 86 bytes, or 94 once writeLoginPacket sees a TDS
     * version above 2. The 86 is six 4-byte fields, four flag bytes, two zero ints, eleven 4-byte
     * offset/length pairs and the 6-byte client id.
     */
    private int fixedHeaderLength = 86;

    private static int byteOrderBigEndian = 0;
    private static int byteOrderLittleEndian = 1;

    private static int charsetAscii = 0;
    private static int charsetUnicode = 1;

    private static int floatIeee0 = 0;
    private static int floatIeee1 = 1;
    private static int floatIeee2 = 2;

    private static int dumpLoadOff = 0;
    private static int dumpLoadOn = 1;

    private static int useDbOff = 0;
    private static int useDbOn = 1;

    private static int initDbOff = 0;
    private static int initDbOn = 1;

    private static int sqlOptionOff = 0;
    private static int sqlOptionOn = 1;

    private static int authOff = 0;
    private static int authOn = 1;

    private static int langOff = 0;
    private static int langOn = 1;

    private static int changePwdOff = 0;
    private static int changePwdOn = 1;

    private static int objectOff = 0;
    private static int objectOn = 1;

    private static int sqlTypeOff = 0;
    private static int sqlTypeOn = 1;

    private static int roleOff = 0;
    private static int roleOn = 1;

    private static int userInstanceOff = 0;
    private static int userInstanceOn = 1;

    private static int integratedOff = 0;
    private static int integratedOn = 1;
    private static int integratedSecond = 2;
    private static int integratedThird = 3;

    private static int typeFlagZero = 0;
    private static int typeFlagOne = 1;

    private static int typeFlagBase = 0x0;
    private static int typeFlagBaseOne = 0x1;
    private static int typeFlagBaseTwo = 0x2;
    private static int typeFlagBaseThree = 0x3;
    private static int typeFlagBaseFour = 0x4;
    private static int typeFlagBaseFive = 0x5;
    private static int typeFlagBaseSix = 0x6;
    private static int typeFlagBaseSeven = 0x7;
    private static int typeFlagBaseEight = 0x8;
    private static int typeFlagBaseNine = 0x9;

    /**
     * ORed into the third flag byte only for read-only application intent on TDS version 6 or
     * later.
     */
    private static int featureExtMask = 0x20;

    /**
     * Closes the feature block; as a signed byte it is -1, the value handleFeatureExtAck stops on
     * when reading the server's acknowledgement.
     */
    private static int sessionEndMarker = 0xFF;

    /**
     * getClientMac needs exactly twice this many hex characters, two per byte.
     */
    private static int macAddressLength = 6;

    /**
     * Only handleLoginAck sets this, and execute keeps reading reply packets until it is true.
     */
    private boolean finished = false;

    public Login7Packet(
            TdsChannel tdsChannel,
            adobe.jdbc.sqlserver.TdsPacketReader tdsReader,
            adobe.jdbc.sqlserver.TdsPacketWriter tdsWriter,
            WarningCollector callback,
            String userName,
            String initialDatabase,
            String appName,
            String clientPid,
            String clientMacAddress,
            String hostName,
            LoginProperties credentials) throws SQLException {
        // The 16 passed up matches the packet type writeLoginPacket sets; the constructor only
        // stores its arguments and sends nothing until execute.
        super(tdsChannel, tdsReader, tdsWriter, 16);
        this.callback = callback;
        this.userName = userName;
        this.credentials = credentials;
        this.initialDatabase = initialDatabase;
        this.appName = appName;
        this.clientPid = clientPid;
        this.clientMacAddress = clientMacAddress;
        this.hostName = hostName;
        this.sspiToken = null;
        this.resource = null;
        this.authority = null;
    }

    @Override
    public void execute(
            SQLServerImplStatement stmt) throws SQLException {
        try {
            // Initialize / reset internal state machine vars.
            acquireConnection();

            // Write the login record
            writeLoginPacket();

            // Flush the TDS Packet
            tdsWriter.flush();

            // With no transport flags set, reader and writer are moved to the connection's
            // transport before any reply is read, and transportInfo is dropped.
            if (this.conn.transportFlags == 0) {
                tdsReader.setSocket(this.conn.transport);
                tdsWriter.setSocket(this.conn.transport);
                this.conn.transportInfo = null;
            }

            // Read the response
            tdsReader.allocateBuffer();
            // readToken clears sspiToken, resource and authority before every token, so after
            // this loop they hold only what the last token set.
            processTokenLoop(3, this.callback);

            // SSPI may need several round trips until no further token is produced.
            while (sspiToken != null) {
                // The previous server challenge is fed to the connection's SSPI context. An empty
                // result is not sent and is passed to nextSspiToken again on the next pass; only a
                // null result ends the loop.
                sspiToken = this.conn.nextSspiToken(sspiToken);

                if (sspiToken != null && sspiToken.length > 0) {
                    acquireConnection();
                    // Each follow-up token goes out as its own packet of type 17, and its reply is
                    // read, which may set a new challenge, before the next token is produced.
                    this.conn.setPacketType(17);
                    tdsWriter.writeBytes(sspiToken);
                    tdsWriter.flush();
                    tdsReader.allocateBuffer();
                    processTokenLoop(3, this.callback);
                }
            }

            // Runs at most once per connection: fedAuthTokenSent is set only after the
            // access-token reply has been read.
            if (this.conn.fedAuthRequested == true && this.conn.fedAuthTokenSent == false) {
                AccessTokenProvider p = new AccessTokenProvider();
                String accessToken = null;
                try {
                    // resource and authority come from a FEDAUTHINFO token: id 2 and id 1 in
                    // readToken.
                    accessToken = p.acquireAccessToken(this.resource, this.authority, this.userName, this.credentials.getPassword());
                } catch (Exception e) {
                	String exMessage = e.getMessage(); 
                	// Keep only the text between the <s:Text ...> and </s:Text> tags, if present.
                	if (null != exMessage) {
                		int startIndex = exMessage.indexOf("<s:Text");
                		if (startIndex >= 0) {
                			// If no '>' follows, indexOf gives -1 and textStart becomes 0.
                			// Example: for "x <s:Text a>bad</s:Text>", startIndex is 2, textStart
                			// 12, textEnd 15, and the message becomes "bad".
                			int textStart = exMessage.indexOf(">", startIndex) + 1;
                			int textEnd = exMessage.indexOf("</s:Text>", textStart);
                			if (textEnd > textStart) {
                				exMessage = exMessage.substring(textStart, textEnd);
                			}
                		}                		
                	}
                	
                    // The extracted text, the whole message, or null when the exception had none,
                    // is the single argument of error 7034.
                    throw this.conn.exceptionFactory.createException(7034, new String[]{exMessage}, "08001");  
                }

                // A missing or empty token is reported as error 7033 instead of being sent.
                if (accessToken == null || accessToken.length() <= 0) {
                    throw this.conn.exceptionFactory.createException(7033, "08001");
                }

                acquireConnection();
                this.conn.setPacketType(8); //TDS ACCESSTOKEN
                byte[] b = ValueConverter.encode("UTF-16LE", accessToken.toCharArray());
                // The first int counts the data after it: the byte length field plus the token.
                // Example: a 10-character token encodes to 20 bytes, so 24 and then 20 are written
                // before the bytes.
                tdsWriter.writeIntLE(b.length + 4);
                tdsWriter.writeIntLE(b.length);
                tdsWriter.writeBytes(b);
                tdsWriter.flush();
                tdsReader.allocateBuffer();
                processTokenLoop(3, this.callback);
                this.conn.fedAuthTokenSent = true;
            }

            // Keeps reading reply packets until handleLoginAck has run. If the acknowledgement
            // already came in an earlier loop, this loop does not run.
            while (!finished) {
                tdsReader.allocateBuffer();
                processTokenLoop(3, this.callback);
            }
            
            // Column encryption was requested but the server did not acknowledge it.
            if (finished && !this.conn.featureExtAckReceived && !this.conn.columnEncryptionSupported && 
            		((SQLServerImplConnection)this.conn.baseConnection.implConnection).columnEncryptionLevel != 0){
            	// Any feature acknowledgement sets featureExtAckReceived, so this fires only when
            	// no acknowledgement token was read at all. An acknowledgement without the
            	// column-encryption entry passes this check.
            	throw this.conn.exceptionFactory.createException(7044, "08001");
            }
        } catch (BufferException e) {
            // Buffer and encoding failures from any step leave execute as SQLExceptions built by
            // the connection's exception factory.
            throw this.conn.exceptionFactory.translateException(e);
        } catch (UnsupportedEncodingException ee) {
            throw this.conn.exceptionFactory.translateException(ee);
        }
    }

    private static byte[] scramblePassword(char[] password) {
        // Each byte of the UTF-16LE password has its nibbles swapped and is then XORed with 0xA5.
        int passwordLength = (password == null) ? 0 : password.length;
        char c;
        byte swap;
        // Two output bytes per character, low byte first; a null password gives an empty array and
        // writes nothing.
        byte[] r = new byte[passwordLength << 1];

        for (int j = 0; j < passwordLength; j++) {
            c = password[j];

            // Example: for 'A' (0x0041) the low byte 0x41 swaps to 0x14 and XOR 0xA5 gives 0xB1;
            // the high byte 0x00 gives 0xA5.
            swap = (byte) c;
            // For bytes at 0x80 or above, swap >> 4 sign-extends, so the & 0xf is what keeps only
            // the former high nibble.
            swap = (byte) (swap << 4 | (swap >> 4 & 0xf));
            r[j << 1] = (byte) (swap ^ 0xa5);

            swap = (byte) (c >> 8);
            swap = (byte) (swap << 4 | (swap >> 4 & 0xf));
            r[(j << 1) + 1] = (byte) (swap ^ 0xa5);
        }
        return r;
    } // scramblePassword

    public void writeLoginPacket() throws SQLException {
        // The larger header adds one more offset/length pair and a 4-byte zero field near its end,
        // written only under the same version test.
        if (this.conn.getTdsVersion() > 2) {
            fixedHeaderLength = 94;
            tdsWriter.setTdsVersion(this.conn.getTdsVersion());
        }

        int offset = 0;
        try {
            // client host Name.
            String clientHost = hostName;
            // An empty host name is replaced by the connection's workstation name before encoding.
            if (clientHost.length() == 0) // workstation name
                clientHost = this.conn.getWorkstationName();

            byte[] clientHostBytes = conn.unicodeCodec.encode(clientHost);

            // Username
            byte[] userNameBytes = conn.unicodeCodec.encode(this.userName);

            // The password is scrambled before the array is cleared, and passwordLength keeps the
            // character count that the header needs.
            char[] password = credentials.getPassword();
            int passwordLength = 0;
            byte[] encryptedPassword = scramblePassword(password);
            if (password != null) {
                passwordLength = password.length;
                for (int i = 0; i < password.length; i++) {
                    password[i] = '\0';
                }
            }
            // App Name
            byte[] appNameBytes = conn.unicodeCodec.encode(this.appName);

            // Server Name
            String serverName = this.conn.getServerName();
            byte[] serverNameBytes = conn.unicodeCodec.encode(serverName);

            // Database.
            byte[] initialDatabaseBytes = conn.unicodeCodec.encode(this.initialDatabase);

            // The first SSPI token travels inside the login record; later ones are sent from
            // execute.
            if (this.conn.sspiContext != null)
                this.sspiToken = this.conn.nextSspiToken(null);

            // Acts as a 0/1 switch: when set, 4 bytes are reserved for the pointer to the feature
            // block, and the block itself is appended after all other data.
            int featureExtension = 0;

            boolean federatedAuthenticationRequested = this.conn.fedAuthRequested; 
            // Column Encryption option
            boolean enableColumnEncryption = (((SQLServerImplConnection)this.conn.baseConnection.implConnection).columnEncryptionLevel == 0)? false: true;
            if (enableColumnEncryption || federatedAuthenticationRequested) {
                featureExtension = 1;
            }

            int bytesToAdd = featureExtension * 4;

            // Sums encoded byte arrays, not character counts; the result must equal the number of
            // bytes the synchronized block writes.
            int totalSize =
                    fixedHeaderLength
                    + bytesToAdd
                    + clientHostBytes.length
                    + appNameBytes.length
                    + serverNameBytes.length
                    + initialDatabaseBytes.length + ((sspiToken == null) ? 0 : sspiToken.length);
            // User name and scrambled password count only without federated authentication,
            // because only then are they written.
            if (!federatedAuthenticationRequested) {
                totalSize = totalSize + userNameBytes.length + encryptedPassword.length;
            }
            
            // Position of the feature extension block
            int extensionOffset = totalSize;

            // Add features
            if (enableColumnEncryption) {
                // The feature block sits at the very end, so its offset is the size before
                // features. Example: header 94 + pointer 4 + host 10 + app 8 + server 12 + database
                // 6 + user 4 + password 6 = 144. Column encryption (id 1 + length 4 + data 1)
                // brings it to 150, and the terminator to 151.
                totalSize = totalSize + 6;
            }
            // Seven bytes for the federated entry: id byte 2, a 4-byte length of 2, and the two
            // data bytes 5 and 1.
            if (federatedAuthenticationRequested) {
                //+ size of FedAuth to be sent in the packet
                totalSize = totalSize + 2 + 5;
            }
            // One byte for the end marker that closes the feature block.
            if (featureExtension != 0) {
                totalSize = totalSize + 1;
            }

            // Begin sending the packet
            synchronized (this.conn) {
                // Everything up to the end marker is written while holding the connection's
                // monitor, starting with the total length computed above.
                tdsWriter.packetType = 16;

                tdsWriter.writeIntLE(totalSize);
                // The version value after the length is chosen for connection TDS versions 6 down
                // to 3; any other version gets 0x71000000.
                if (this.conn.getTdsVersion() == 6) {
                    tdsWriter.writeIntLE(0x74000004);
                } else if (this.conn.getTdsVersion() == 5) {
                    tdsWriter.writeIntLE(0x730B0003);
                } else if (this.conn.getTdsVersion() == 4) {
                    tdsWriter.writeIntLE(0x730A0003);
                } else if (this.conn.getTdsVersion() == 3) {
                    tdsWriter.writeIntLE(0x72090002);
                } else
                    tdsWriter.writeIntLE(0x71000000);

                // The client program version is replaced by 0 when transportInfo is present with
                // bit 0 of transportFlags set, or when omitClientProgVersion is true.
                if (this.conn.transportInfo != null
                        && (this.conn.transportFlags & 0x01) != 0) {
                    tdsWriter.writeIntLE(0);
                } else if (this.conn.omitClientProgVersion == true) {
                    tdsWriter.writeIntLE(0);
                } else {
                    tdsWriter.writeIntLE(this.conn.clientProgVersion);
                }

                tdsWriter.writeIntLE(0);

                try {
                    // Integer.decode accepts decimal, 0x-prefixed hex and leading-0 octal; a pid
                    // that fails to parse is written as 0.
                    tdsWriter.writeIntLE((Integer.decode(this.clientPid)).intValue());
                } catch (NumberFormatException e) {
                    tdsWriter.writeIntLE(0);
                } //pid
                
                tdsWriter.writeIntLE(0); // connection id

                // Only bits 7, 6 and 5 get a 1; the Off and zero-valued constants leave bits 4 to
                // 0 clear, so this byte is always 0xE0.
                int optionFlags = 0;
                optionFlags |= (sqlOptionOn << 7);
                optionFlags |= (initDbOn << 6);
                optionFlags |= (useDbOn << 5);
                optionFlags |= (dumpLoadOff << 4);

                optionFlags |= (floatIeee0 << 2);
                optionFlags |= (charsetAscii << 1);
                optionFlags |= byteOrderBigEndian;

                tdsWriter.writeByte(optionFlags);

                int typeFlags = 0;

                // Bit 7 is set only when an SSPI context exists, and bits 1 and 0 are always set,
                // giving 0x83 with SSPI and 0x03 without.
                if (this.conn.sspiContext == null) {
                    typeFlags |= typeFlagZero << 7;
                } else {
                    typeFlags |= typeFlagOne << 7;
                }
                typeFlags |= integratedOff << 4;
                typeFlags |= userInstanceOff << 3;
                typeFlags |= roleOff << 2;
                typeFlags |= sqlTypeOn << 1;
                typeFlags |= authOn << 0;
                tdsWriter.writeByte(typeFlags);
                if (((SQLServerImplConnection)this.conn.baseConnection.implConnection).applicationIntentReadOnly && this.conn.getTdsVersion() >= 6) {
                    tdsWriter.writeByte(featureExtMask | typeFlagBase);
                } else {
                    tdsWriter.writeByte(typeFlagBase);
                }
                // Written as 0x30 (bits 5 and 4) only when a feature block follows and the version
                // is above 3; otherwise 0.
                if (featureExtension != 0 && this.conn.getTdsVersion() > 3) {
                    int optionFlags3 = 0;
                    optionFlags3 |= (objectOn << 5);
                    optionFlags3 |= (changePwdOn << 4);
                    optionFlags3 |= (langOff);
                    tdsWriter.writeByte(optionFlags3);
                } else {
                    tdsWriter.writeByte(0);
                }

                tdsWriter.writeIntLE(0);
                tdsWriter.writeIntLE(0);

                // Variable data starts right after the fixed header.
                offset = fixedHeaderLength;

                // Write header offsets and lengths:
                tdsWriter.writeShortLE(fixedHeaderLength); // same as offset

                // Lengths are character counts from String.length(), while offset advances by the
                // encoded byte count of each field.
                tdsWriter.writeShortLE(clientHost.length());
                offset = offset + clientHostBytes.length;
                // Under federated authentication both the user name and password pairs are zero,
                // and offset does not move because neither is written later.
                if (federatedAuthenticationRequested) {
                    // no user name and password are sent.
                    tdsWriter.writeShortLE(0);
                    tdsWriter.writeShortLE(0);
                    tdsWriter.writeShortLE(0);
                    tdsWriter.writeShortLE(0);
                } else {
                    tdsWriter.writeShortLE(offset);

                    tdsWriter.writeShortLE(this.userName.length());
                    offset = offset + userNameBytes.length;

                    // the encrypted password block.
                    tdsWriter.writeShortLE(offset);
                    // The password pair also carries a character count, while encryptedPassword
                    // holds two bytes for each character.
                    tdsWriter.writeShortLE(passwordLength);
                    offset = offset + encryptedPassword.length;
                }

                tdsWriter.writeShortLE(offset);
                tdsWriter.writeShortLE(this.appName.length());
                offset = offset + appNameBytes.length;

                tdsWriter.writeShortLE(offset);
                tdsWriter.writeShortLE(serverName.length());
                offset = offset + serverNameBytes.length;

                tdsWriter.writeShortLE(offset);
                // This pair points at the 4-byte feature-block pointer written between server name
                // and database, so offset skips those 4 bytes before the database.
                if (featureExtension != 0) {
                    tdsWriter.writeShortLE(4); //length of extension
                    offset = offset + 4;               ///for offset
                } else {
                    tdsWriter.writeShortLE(0);
                }

                // Two empty pairs at the current offset; they add no bytes to the data area.
                tdsWriter.writeShortLE(offset);
                tdsWriter.writeShortLE(0);

                tdsWriter.writeShortLE(offset);
                tdsWriter.writeShortLE(0);

                // Database
                tdsWriter.writeShortLE(offset);
                tdsWriter.writeShortLE(initialDatabase.length());
                offset = offset + initialDatabaseBytes.length;

                // ClientID (MAC address)
                tdsWriter.writeBytes(getClientMac());

                // SSPI block
                tdsWriter.writeShortLE(offset);
                // Uses the first SSPI token from nextSspiToken, or 0 when there is no SSPI
                // context.
                tdsWriter.writeShortLE((sspiToken == null) ? 0 : sspiToken.length);
                offset = offset + ((sspiToken == null) ? 0 : sspiToken.length);

                tdsWriter.writeShortLE(offset);
                tdsWriter.writeShortLE(0);

                // Only the 94-byte header has this extra pair and 4-byte zero field, which is what
                // makes it 8 bytes longer.
                if (this.conn.getTdsVersion() > 2) {
                    tdsWriter.writeShortLE(offset);
                    tdsWriter.writeShortLE(0);
                    tdsWriter.writeIntLE(0);
                }

                // Write the pieces that are of variable length.
                tdsWriter.writeBytes(clientHostBytes);

                // Data must follow the order of the offsets above, or each offset would point into
                // the wrong field.
                if (!federatedAuthenticationRequested) {
                    tdsWriter.writeBytes(userNameBytes);
                    tdsWriter.writeBytes(encryptedPassword);
                }

                tdsWriter.writeBytes(appNameBytes);
                tdsWriter.writeBytes(serverNameBytes);

                //write extension offset if feature extension option is set.
                if (featureExtension != 0) {
                    // extensionOffset is totalSize taken before feature bytes were added, which is
                    // exactly where the first feature entry begins, right after the SSPI data.
                    // Example: with the 144-byte total in the earlier comment, 144 is written.
                    tdsWriter.writeIntLE(extensionOffset);
                }
                tdsWriter.writeBytes(initialDatabaseBytes);

                // Write the Authentication block.
                tdsWriter.writeBytes(sspiToken);

                // Feature entries are an id byte, a 4-byte length and the data. Column encryption
                // comes first and federated authentication second; together they must match the
                // bytes added to totalSize.
                if (enableColumnEncryption) {
                    tdsWriter.writeByte(4); // Feature ID - Column Encryption.
                    tdsWriter.writeIntLE(1); // Data Length - 1.
                    tdsWriter.writeByte(1); // Data - Boolean true.
                }
                if (federatedAuthenticationRequested) {
                    // Federated Authentication id is 2
                    tdsWriter.writeByte(2);
                    //Length of the data field.
                    tdsWriter.writeIntLE(2);
                    //Fed Auth library type
                    tdsWriter.writeByte(5);
                    // These two data bytes are the 2 counted in the length written above.
                    tdsWriter.writeByte(1);
                }
                if (featureExtension != 0) {
                    tdsWriter.writeByte(sessionEndMarker);
                }
            }
        } catch (BufferException e) {
            // Buffer failures while writing surface as SQLExceptions from the connection's
            // exception factory.
            throw this.conn.exceptionFactory.translateException(e);
        }
    }

    @Override
    public boolean readToken(
            byte command,
            WarningCollector callback) throws SQLException {
        // Reset the values, before reading the next token.
        try {
            // These are cleared per token, so a value survives only if the token just read set it.
            // The SSPI loop in execute stops on this.
            this.sspiToken = null;
            this.resource = null;
            this.authority = null;
            switch (command) {
                case -83:
                    handleLoginAck();
                    break;
                case -82:
                    handleFeatureExtAck();
                    break;
                case -19: {
                    // A 2-byte little-endian length followed by that many raw SSPI bytes, which
                    // execute later passes to nextSspiToken.
                    int tokenLength = tdsReader.readUnsignedShortLittleEndian();
                    sspiToken = new byte[tokenLength];
                    tdsReader.read2(sspiToken, 0, tokenLength);
                    break;
                }
                case -18: {
                	// Read length of FEDAUTHINFO token
                    int fedauthInfotokenLength = tdsReader.readIntLittleEndian();
                    
                    // Number of FEDAUTHINFOOPT entries
                    int fedAuthInfoOptionCount = tdsReader.readIntLittleEndian();
                    
                    /*
                     * Each entry:
                     * dwFedAuthInfoId - byte
                     * dwFedAuthInfoDataLen - dword
                     * dwFedAuthInfoDataOffset - dword
                     */
                    byte [] dwFedAuthInfoData = null;
                    boolean failFedAuthInfoValidation = false;
                    // The 4-byte entry count has been read, so this many bytes remain. Example: a
                    // token length of 40 leaves 36 bytes; at most 36 / 9 = 4 entries fit, so a
                    // count of 5 or a negative count fails validation and no entries are read.
                    int dwFedAuthInfoDataReadLength = fedauthInfotokenLength - 4;
                    if (dwFedAuthInfoDataReadLength > 0) {
                        dwFedAuthInfoData = new byte[dwFedAuthInfoDataReadLength];
                        tdsReader.read2(dwFedAuthInfoData, 0, dwFedAuthInfoDataReadLength);
                        if (fedAuthInfoOptionCount < 0 || fedAuthInfoOptionCount > dwFedAuthInfoDataReadLength / 9) {
                            failFedAuthInfoValidation = true;
                            fedAuthInfoOptionCount = 0;
                        }
                        int infoOptSize = 9 * fedAuthInfoOptionCount; // 9 Bytes size
                        for (int i = 0; i < fedAuthInfoOptionCount; i++) {
                            int index = i * 9;
                            byte dwFedAuthInfoId = dwFedAuthInfoData[index++];
                            
                            int dwFedAuthInfoDataLen = dwFedAuthInfoData[index++] & 0xff |
                                    ((dwFedAuthInfoData[index++] & 0xff) << 8) |
                                    ((dwFedAuthInfoData[index++] & 0xff) << 16) |
                                    ((dwFedAuthInfoData[index++] & 0xff) << 24);
                            
                            int dwFedAuthInfoOffSet = dwFedAuthInfoData[index++] & 0xff |
                                    ((dwFedAuthInfoData[index++] & 0xff) << 8) |
                                    ((dwFedAuthInfoData[index++] & 0xff) << 16) |
                                    ((dwFedAuthInfoData[index++] & 0xff) << 24);
                            // Example: two entries take 18 bytes, so a raw offset of 22 becomes
                            // 18, the first byte after the entries.
                            dwFedAuthInfoOffSet = dwFedAuthInfoOffSet - 4;// offset is counted from before the entry count
                            
                            // the data must lie after the entries and within the token
                            if (dwFedAuthInfoOffSet < infoOptSize || dwFedAuthInfoOffSet >= dwFedAuthInfoDataReadLength
                                    || dwFedAuthInfoDataLen < 0 || dwFedAuthInfoDataLen > dwFedAuthInfoDataReadLength - dwFedAuthInfoOffSet) {
                                // Failure on one entry also stops reading the remaining entries.
                                failFedAuthInfoValidation = true;
                                break;
                            } else {
                                byte[] fedauthInfoTokenData = new byte[dwFedAuthInfoDataLen];
                                System.arraycopy(dwFedAuthInfoData, dwFedAuthInfoOffSet, fedauthInfoTokenData, 0, dwFedAuthInfoDataLen);
                                // Data is decoded as UTF-16LE, and an encoding failure is caught
                                // by the Exception handler below.
                                String sData = new String(fedauthInfoTokenData, "UTF-16LE");
                                // Id 1 fills authority and id 2 fills resource. Blank values and
                                // any other id fail validation.
                                switch (dwFedAuthInfoId) {
                                    case 0x01:
                                        //STS URL: the authority the token is requested from
                                        if (sData.trim().length() > 0) {
                                            this.authority = sData;
                                        } else {
                                            failFedAuthInfoValidation = true;
                                        }
                                        break;
                                    case 0x02:
                                        //SPN: the resource the token is requested for
                                        if (sData.trim().length() > 0) {
                                            this.resource = sData;
                                        } else {
                                            failFedAuthInfoValidation = true;
                                        }
                                        break;
                                    default:
                                        failFedAuthInfoValidation = true;
                                        break;
                                }
                            }
                        }
                    } else {
                        // A token length of 4 or less carries no entries and counts as invalid.
                        failFedAuthInfoValidation = true;
                    }
                    if (failFedAuthInfoValidation) {
                        // Not thrown here: the error is chained onto any earlier pendingError, and
                        // readToken still returns normally.
                        this.pendingError = this.conn.exceptionFactory.createException(this.pendingError, 1, 7004, new String[]{getTokenName((byte) -18)}, "08006");
                    }
                    break;
                }
                case -3:
                    readDoneToken();
                    break;
                default:
                    // Any other token is handled by the superclass reader.
                    super.readToken(command, callback);
                    break;
            }
        } catch (BufferException e) {
            throw this.conn.exceptionFactory.translateException(e);
        } catch (Exception e) {
            throw this.conn.exceptionFactory.translateException(e);
        }
        return true;
    } // readToken

    private void handleLoginAck() throws SQLException, BufferException {
        // The server's TDS version replaces the connection's current one, and its major and minor
        // version bytes are stored; the other fields are read only to move past them.
        finished = true;
        tdsReader.readUnsignedShortLittleEndian(); // token length
        tdsReader.readByteFast(); // interface

        this.conn.setTdsVersion(tdsReader.readIntBigEndian());
        // The program name length is given in characters, so it is doubled to get bytes.
        tdsReader.readUnicodeString(tdsReader.readByteFast() << 1); // program name
        this.conn.setServerMajorVersion(tdsReader.readByteFast());
        this.conn.setServerMinorVersion(tdsReader.readByteFast());
        tdsReader.readShortBigEndian(); // build number
    }

    private void handleFeatureExtAck() throws SQLException, BufferException {
        this.conn.featureExtAckReceived = true;
        byte nFeatureId;
        // All data for an entry is read before its id is checked, so the stream stays aligned even
        // when an id is rejected.
        while ((nFeatureId = readTokenByte()) != -1) {
            int nFeatureDataLen = tdsReader.readIntLittleEndian();
            if (nFeatureDataLen < 0) {
                // A negative length is thrown at once, since no buffer can be allocated for it.
                throw this.conn.exceptionFactory.createException(7004, new String[]{getTokenName((byte) -82)}, "08006");
            }
            byte [] bFeatureData = new byte[nFeatureDataLen];
            tdsReader.read2(bFeatureData, 0, nFeatureDataLen);
            switch (nFeatureId) //check for errors
            {
                case 0x02: // Federated Auth
                    if (!this.conn.fedAuthRequested) {
                        // FedAuth not requested.
                        this.pendingError = this.conn.exceptionFactory.createException(this.pendingError, 1, 7032, "08001");
                    } else {
                        // FedAuth requested: no additional data is expected.
                        if (nFeatureDataLen != 0) {
                            this.pendingError = this.conn.exceptionFactory.createException(this.pendingError, 1, 7004, new String[]{getTokenName((byte) -82)}, "08006");
                        }
                    }
                    break;
                case 0x04: // Column Encryption Support Level
                    // Only a first data byte of 1 is accepted.
                    boolean fInvalidData = true;
                    if (nFeatureDataLen > 0) {
                        if (bFeatureData[0] > 0 && bFeatureData[0] <= 1) {
                            fInvalidData = false;
                        }
                    }
                    if (fInvalidData) {
                        this.pendingError = this.conn.exceptionFactory.createException(this.pendingError, 1, 7043, "08001");
                    }
                    // Set even when the data was invalid; in that case the error travels in
                    // pendingError.
                    this.conn.columnEncryptionSupported = true;
                    break;
                default: // Any other feature is invalid
                    this.pendingError = this.conn.exceptionFactory.createException(this.pendingError, 1, 7004, new String[]{getTokenName((byte) -82)}, "08006");
                    break;
            }
        }
    }

    private void readDoneToken() throws SQLException, BufferException {
        int status = tdsReader.readUnsignedShortLittleEndian();
        tdsReader.readUnsignedShortLittleEndian(); // current command
        // The row count is 8 bytes for versions above 2 and 4 bytes otherwise, and is only
        // skipped.
        if (this.conn.getTdsVersion() > 2) {
            tdsReader.readLong(); // row count
        } else {
            tdsReader.readIntLittleEndian(); // row count
        }

        // Status bit 0x02 chains error 7002 onto pendingError instead of throwing.
        if ((status & 0x02) != 0)  // server indicated error
            this.pendingError =
                    this.conn.exceptionFactory.createException(
                            this.pendingError,
                            1,
                            7002,
                            "08001");
    }

    private final byte[] getClientMac() {
        byte clientMac[] = new byte[macAddressLength];
        boolean ok = false;
        // Only a string of exactly 12 characters is parsed, as six two-digit hex pairs in order.
        if (this.clientMacAddress.length() == (macAddressLength << 1)) {
            try {
                for (int j = 0; j < macAddressLength; j++) {
                    int val = Integer.parseInt(clientMacAddress.substring(j << 1, (j << 1) + 2), 16);
                    if (val < 0) {
                        break;
                    }
                    clientMac[j] = (byte) val;
                }
                ok = true;
            } catch (Exception ex) {
            }
        }
        // On a wrong length or a parse failure the array is passed to CodecUtil.fillDefault with
        // 0; on a parse failure some earlier bytes may already be set.
        if (!ok)
            CodecUtil.fillDefault(clientMac, 0);
        return clientMac;
    }
}
