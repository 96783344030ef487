package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.ExceptionLogger;
import adobe.sqlserverutil.ValueConverter;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher
{
    //  AES CBC with PKCS5 padding
    //  16 byte blocks

    private static final byte ivBytes[] =
    { 0x15, 0x72, -0x6, 0x7F, 0x04, 0x47, -0x56, 0x7B, -0x53, -0x2D, -0x72, -0x4B, 0x33, 0x0B, 0x72, 0x63 };

    // placeholder key
    private static final byte keyBytes[] =
    { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    private Cipher cipher;
    private IvParameterSpec ivSpec;

    public AesCipher()
    {
        try
        {
            ivSpec = new IvParameterSpec( ivBytes );
            cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
        }
        catch ( Exception ex )
        {
            ExceptionLogger.log( ex );
        }
    }

    /**
     * This function encrypts a user input string using AES algorithm
     * @param str String to be encrypted
     * @return Encrypted string
     */
    public String encrypt( String str )
    {
        try
        {
            SecretKeySpec secretKeySpec = new SecretKeySpec( keyBytes, "AES" );

            cipher.init( Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec );

            byte[] bytes = str.getBytes();
            byte[] result = cipher.doFinal( bytes );

            return ValueConverter.toEncodedString( result, result.length );
        }
        catch ( Exception ex )
        {
            ExceptionLogger.log( ex );
        }

        return null;
    }

    /**
     * This function decrypts a user input string that has been encrypted
     * using AES algorithm
     * @param str String to be decrypted
     * @return Decrypted string
     */
    public String decrypt( String str )
    {
        try
        {
            SecretKeySpec secretKeySpec = new SecretKeySpec( keyBytes, "AES" );
            cipher.init( Cipher.DECRYPT_MODE, secretKeySpec, ivSpec );

            byte[] bytes = ByteDecoder.decode( str, null, null );
            byte[] result = cipher.doFinal( bytes );

            return ValueConverter.bytesToString( result, result.length );
        }
        catch ( Exception ex )
        {
            ExceptionLogger.log( ex );
        }

        return null;
    }
}
