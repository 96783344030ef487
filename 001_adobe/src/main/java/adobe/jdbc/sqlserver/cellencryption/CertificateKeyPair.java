package adobe.jdbc.sqlserver.cellencryption;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A column master key from a local key store: the certificate whose public key checks the
 * signature of an encrypted column key, and the private key that decrypts it.
 */
public class CertificateKeyPair {
  private final X509Certificate certificate;
  private final PrivateKey key;

  public CertificateKeyPair(X509Certificate certificate, PrivateKey key) {
    this.certificate = certificate;
    this.key = key;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public PrivateKey getKey() {
    return key;
  }
}
