/*
 * Adapts an IAIK certificate to the common X509Certificate base, so getSubjectCommonName works on
 * the DN that the IAIK object reports.
 */
package progress.message.net.ssl.iaik;

import iaik.x509.X509Certificate;

/**
 * iaikX509Certificate wraps an IAIK X.509 certificate.
 */
public class iaikX509Certificate extends progress.message.security.cert.X509Certificate {

   private final X509Certificate cert;

   public iaikX509Certificate(X509Certificate cert) {
      this.cert = cert;
   }

   public Object getSubjectDN() {
      return cert.getSubjectDN();
   }
}
