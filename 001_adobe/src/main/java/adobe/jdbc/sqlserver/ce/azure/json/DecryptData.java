/*
 * Carries the pieces AbstractKeyDecryptor.parseEncryptedData cuts from a key blob; hash receives
 * the signed bytes rather than a digest, and the arrays are kept without copying.
 */
package adobe.jdbc.sqlserver.ce.azure.json;

public class DecryptData {
  byte[] hash;
  byte[] signature;
  byte[] cipherText;
  
  public DecryptData(byte[] hash, byte[] signature, byte[] cipherText) {
    this.hash = hash;
    this.signature = signature;
    this.cipherText = cipherText;
  }
  public byte[] getHash() {
    return hash;
  }
  public byte[] getSignature() {
    return signature;
  }
  public byte[] getCipherText() {
    return cipherText;
  }

}
