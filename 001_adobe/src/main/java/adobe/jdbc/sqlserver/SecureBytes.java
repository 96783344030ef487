/*
 * Wraps a byte array without copying it; clear() zeros that same array, so every holder of
 * getData()'s result sees zeros.
 */
package adobe.jdbc.sqlserver;

public class SecureBytes {
    private byte[] data;
    
    public SecureBytes(byte[] bytes) {
        data = bytes;
    }
    
    public byte[] getData() {
        return data;
    }
    
    final void clear() {
        int length = (data != null) ? data.length : 0;
        for (int index = 0; index < length; index++) {
            data[index] = 0;
        }
    }
    
}
