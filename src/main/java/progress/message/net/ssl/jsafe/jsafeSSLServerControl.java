/*
 * Configures the server side of a connection with the same SSLParams, cipher suite, key and
 * certificate loading that it inherits from the client control. Its trust setup is stricter. The
 * CA source has no "NONE" case. A failure to load or add CA certificates returns false. No
 * built-in verifier is installed when no Truster class is named. Once those steps succeed, client
 * authentication is switched on.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.external.Truster;

import java.text.MessageFormat;

/**
 * <b>jsafeSSLServerControl</b>
 * 
 * @see progress.message.net.ssl.ISSLControl
 * 
 * This is the SSL server control class.
 */

public class jsafeSSLServerControl extends jsafeSSLClientControl
{

    /**
     * Constructor
     */
    public jsafeSSLServerControl()
    {
        // The client constructor runs first and creates sslParams, so the null check below
        // normally finds it already set.
        super();
        try
        {
            if (sslParams == null)
                sslParams = new SSLParams();

            // Only support TLS1.2 (exclude SSLv2, SSLv3, TLS1.0 and TLS1.1).
            int[] versions = { 771 };
            sslParams.setVersions(versions);
        }
        catch (SSLException ex)
        {
            if (debug)
                ex.printStackTrace();
        }
    }

    /**
     * @see progress.message.net.ssl.ISSLControl#configureTrustDecider(java.lang.String, java.lang.String)
     */
    public boolean configureTrustDecider(String caSource, String trusterClass)
    {
        if (sslParams == null)
            return false;

        if (caSource == null)
        {
            System.out.println(prAccessor.getString("STR001"));
            return false;
        }

        // Here "NONE" gets no special case and is passed to loadCaCertificates as a path or list
        // like any other value.
        X509Certificate[] caCerts = null;

        try
        {
            caCerts = loadCaCertificates(caSource);

            // Only null is rejected, so an empty array from a list whose entries all failed still
            // counts as success.
            if (caCerts == null)
                return false;

            if (debug)
                System.out.println("total CA certificate count = " + caCerts.length + " ");

            for (int i = 0; i < caCerts.length; i++)
            {
                sslParams.addCACertificate(caCerts[i]);
            }
        }
        catch (Exception exc)
        {
            // Unlike the client version, any exception while loading or adding CA certificates
            // makes the whole method fail.
            exc.printStackTrace();
            return false;
        }

        if (debug)
            System.out.println("Successfully registered CA certificate(s)");

        // see if a custom certificate verifier is to be installed
        if (trusterClass != null)
        { 
            // instantiate the custom verifier of this class name;
            // the class must implement com.rsa.ssl.external.Truster
            try
            {
                // The named class needs a public no-argument constructor and must implement
                // Truster; when trusterClass is null, this method installs no Truster at all.
                Class certVerifierClass = Class.forName(trusterClass);

                Object cObject = certVerifierClass.newInstance();

                if (cObject instanceof Truster)
                {
                    sslParams.setTruster((Truster)cObject);
                }
                else
                {
                    throw new Exception(trusterClass +
                        " is not an instance of " + 
                        "com.rsa.ssl.external.Truster");
                }
            }
            catch (Exception tdException)
            {
                String msgStr = prAccessor.getString("STR004");
                Object[] msgArgs = 
                    {
                        trusterClass,
                        String.valueOf(tdException) + tdException.getMessage(),
                    };
                    System.out.println(MessageFormat.format(msgStr, msgArgs));
                return false;
            }
            if (debug)
                System.out.println("Successfully installed the custome Truster " + trusterClass);
        }

        // Setting the value to 2 means that client authentication is required.
        sslParams.setClientAuthentication(2);

        if (debug)
            System.out.println("Peer authentication is enabled");

        return true;
    }
}
