/*
 * Sets up one IAIK SSLClientContext for client SSL. The constructor creates the context, and each
 * configure method changes that same context and reports success as a boolean instead of throwing.
 * Cipher suites, the client key and certificate chain, trusted CA certificates and an optional
 * chain verifier are each set by a separate call. getContext then hands the configured context to
 * the caller as a plain Object.
 */
package progress.message.net.ssl.iaik;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLClientContext;
import iaik.utils.KeyAndCertificate;
import iaik.x509.X509Certificate;

import java.text.MessageFormat;
import java.util.Vector;

public class iaikSSLClientControl extends iaikSSLControlBase {

   private static boolean debug = false;
   /**
    * Created once in the constructor and never replaced, so every configure call, getContext and
    * toString all work on this one instance.
    */
   private SSLClientContext sslContext = null;

   public iaikSSLClientControl() {
      super();
      sslContext = new SSLClientContext();
   }

   /**
    * This method toggles the cipher suites based upon preferences.
    *
    * @param cipherSuites  This is a list of the cipher suites to be enabled,
    *                      or null to enable all of them.
    */
   public boolean configureCipherSuites(Vector cipherSuites) {
      // Any exception while building or installing the suites returns false before
      // updateCipherSuites runs, so the context is refreshed only after a suite array was set.
      try {
         if (cipherSuites == null) {
            // A null argument enables the whole list the library builds here, rather than a chosen
            // subset.
            CipherSuiteList csl = new CipherSuiteList (3);
            this.sslContext.setEnabledCipherSuites(csl.toArray());
            if (this.debug)
               this.logMessage("Successfully enabled all possible cipher suites.");
         }
         else {
            CipherSuite[] cs = toCipherSuiteArray(cipherSuites);
            this.sslContext.setEnabledCipherSuites(cs);
            if (this.debug)
               this.logMessage("Successfully enabled the chosen cipher suites");
         }
      }
      catch (Exception e) {
         return false;
      }
      this.sslContext.updateCipherSuites();
      if (this.debug)
         this.logMessage("Enabled cipher suites are : " + this.sslContext.getEnabledCipherSuiteList());
      return true;
   }

   public boolean configureKeyAndCertificate(String keyFile,
                                             String keyType,
                                             String keyPass,
                                             String certFile,
                                             String certFormat) {

      // The inherited createKeyAndCertificate loads both files; a null result or any exception
      // (whose stack trace is printed) returns false, and no credentials are added.
      try {
         KeyAndCertificate kSc = null;
         kSc = createKeyAndCertificate(keyFile,
                                       keyType,
                                       keyPass,
                                       certFile,
                                       certFormat);
         if (kSc == null)
            return false;

         this.sslContext.addClientCredentials(kSc.getCertificateChain(),
                                              kSc.getPrivateKey());
      }
      catch (Exception e) {
         e.printStackTrace();
         return false;
      }
      if (this.debug)
         this.logMessage("Successfully configured the private key and certificate chain.");
      return true;
   }

   public boolean configureTrustDecider(String  trustedCAs,
                                        String  newVerifierClass) {

      // A null or blank value is rejected before the context is touched, so no trust setting
      // changes.
      if (trustedCAs == null || trustedCAs.trim().length() == 0)
         return false;

       try {
           X509Certificate[] localTrustedCAs = null;
           // The literal NONE registers a null trusted certificate without loading files; any
           // other value is a path from which at least one certificate must load.
           if (!trustedCAs.equals("NONE")) {
              localTrustedCAs = loadCertificatesFromPath(trustedCAs);
              if (localTrustedCAs == null || localTrustedCAs.length <= 0) {
                 if(this.debug)
                     this.logMessage("No trusted CA certificate are loaded. caCerts = " + trustedCAs);
                 return false;
              }

              // Certificates are added one at a time, so an exception partway through leaves the
              // earlier ones registered while the method returns false.
              for (int i = 0; i < localTrustedCAs.length ; i++) {
                  if(this.debug)
                      this.logMessage("adding trusted certificate " + localTrustedCAs[i]);
                  this.sslContext.addTrustedCertificate(localTrustedCAs[i]);
              }
           }
           else {
               this.sslContext.addTrustedCertificate(null);
           }
       }
       catch (Exception e) {
          e.printStackTrace();
          return false;
       }

      // The class is loaded by name and must have a public no-argument constructor and implement
      // ChainVerifier; trusted certificates added above stay in place if this step fails.
      if (newVerifierClass != null) {
         try {
            Class c = Class.forName(newVerifierClass);
            this.sslContext.setChainVerifier((ChainVerifier) c.newInstance());
            if (this.debug)
               this.logMessage("Installing custom chain verifier " + newVerifierClass + " ...");
         }
         catch (Exception e) {
            System.out.println(MessageFormat.format(prAccessor.getString("STR001"),new Object[] {newVerifierClass, String.valueOf(e) + e.getMessage()}));
            return false;
         }
      }
      else {
         if (this.debug)
            this.logMessage("Using default chain verifier ...");
      }

      return true;
   }

   public Object getContext(){
       return this.sslContext;
   }

   /**
    *  Makes a clean and printable string representation from this
    *  SSLClientContext.
    * @return  the formatted string representation of this
    *                           SSLClientContext.
    */
   public String toString() {
       return this.sslContext.toString();
   }
}
