package progress.message.net.ssl.jsafe;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.AlertException;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.external.CertVerifier;

/**
* jsafe certificate verifier for verifying server certificate
*/
class JsafeCertVerifier extends CertVerifier
{
	private final jsafeSSLClientControl 	clientSSLControl;


	/**
	 * Stores the client control as given; nothing here checks it for null.
	 */
	JsafeCertVerifier(jsafeSSLClientControl control)
		{
		this.clientSSLControl = control;
		}


        /**
          * verify if a certificate should be trusted or not
          */
	public int verifyCertificate(final SSLParams sslParams, X509Certificate[] certChain) 
		throws AlertException, SSLException
	    {
            X509Certificate[] trustedCerts = sslParams.getCACertificates();

            //If there are no trusted CA certificates for this
            //specific socket to verify the certChain against then
            //return 0 without verifying
            if ( trustedCerts == null || trustedCerts.length == 0 )
                {
                return 0;
                }
            else
		{
		//Otherwise use the parent's verification.
                return super.verifyCertificate(sslParams, certChain);
		}
            }

} // end of JsafeCertVerifier class...
