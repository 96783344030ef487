package adobe.jdbc.sqlserver.ce.azure.json;

/**
 * The body of a Key Vault decrypt or verify request and the reply of a decrypt: alg, value and,
 * for verify, the digest. Gson writes and reads the fields by name; a null digest is left out.
 */
public class DecryptObject {
  private String alg;
  private String value;
  private String digest;

  public void setAlg(String alg) {
    this.alg = alg;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setDigest(String digest) {
    this.digest = digest;
  }

  public String getValue() {
    return value;
  }
}
