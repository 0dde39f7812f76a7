/*
 * Builds and configures one com.rsa.ssl SSLParams object for the client side of a connection. The
 * constructor limits the protocol versions. Callers then set the cipher suites, the local
 * certificate chain and private key, and the CA certificates with a Truster, and take the
 * configured object from getContext. Most failures are reported by printing the exception and
 * returning false rather than by throwing. A static table maps SSL_-prefixed suite names to shared
 * CipherSuite instances, and helpers read certificates from a directory, URLs, plain files, a
 * PKCS7 chain or a PKCS12 store.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.pkcs12.PKCS12;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.CipherSuiteLists;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLUtils;
import com.rsa.ssl.ciphers.DHE_DSS_Export_With_DES_40_CBC_SHA;
import com.rsa.ssl.ciphers.DHE_DSS_With_3DES_EDE_CBC_SHA;
import com.rsa.ssl.ciphers.DHE_DSS_With_DES_CBC_SHA;
import com.rsa.ssl.ciphers.DHE_RSA_Export_With_DES_40_CBC_SHA;
import com.rsa.ssl.ciphers.DHE_RSA_With_3DES_EDE_CBC_SHA;
import com.rsa.ssl.ciphers.DHE_RSA_With_DES_CBC_SHA;
import com.rsa.ssl.ciphers.DH_Anon_Export_With_DES_40_CBC_SHA;
import com.rsa.ssl.ciphers.DH_Anon_Export_With_RC4_40_MD5;
import com.rsa.ssl.ciphers.DH_Anon_With_3DES_EDE_CBC_SHA;
import com.rsa.ssl.ciphers.DH_Anon_With_DES_CBC_SHA;
import com.rsa.ssl.ciphers.DH_Anon_With_RC4_MD5;
import com.rsa.ssl.ciphers.DH_DSS_Export_With_DES_40_CBC_SHA;
import com.rsa.ssl.ciphers.DH_DSS_With_3DES_EDE_CBC_SHA;
import com.rsa.ssl.ciphers.DH_DSS_With_DES_CBC_SHA;
import com.rsa.ssl.ciphers.DH_RSA_Export_With_DES_40_CBC_SHA;
import com.rsa.ssl.ciphers.DH_RSA_With_3DES_EDE_CBC_SHA;
import com.rsa.ssl.ciphers.DH_RSA_With_DES_CBC_SHA;
import com.rsa.ssl.ciphers.RSA_Export_With_DES_40_CBC_SHA;
import com.rsa.ssl.ciphers.RSA_Export_With_RC2_40_CBC_MD5;
import com.rsa.ssl.ciphers.RSA_Export_With_RC4_40_MD5;
import com.rsa.ssl.ciphers.RSA_With_3DES_EDE_CBC_SHA;
import com.rsa.ssl.ciphers.RSA_With_DES_CBC_SHA;
import com.rsa.ssl.ciphers.RSA_With_Null_MD5;
import com.rsa.ssl.ciphers.RSA_With_Null_SHA;
import com.rsa.ssl.ciphers.RSA_With_RC4_MD5;
import com.rsa.ssl.ciphers.RSA_With_RC4_SHA;
import com.rsa.ssl.external.Truster;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.net.ssl.ISSLControl;

/**
 * <b>jsafeSSLClientControl</b>
 * @see progress.message.net.ssl.ISSLControl
 * This is the SSL client control class.
 */

public class jsafeSSLClientControl implements ISSLControl
{
    /**
     * Single configuration object that every configure method writes into and getContext hands
     * out; the server subclass also writes to it directly.
     */
    protected SSLParams sslParams = null;
    /**
     * Gates all console tracing in this class; setDebug is the only method here that changes it.
     */
    protected boolean debug = false;
    /**
     * Filled once by the static initializer and shared by every instance, so the CipherSuite
     * objects it holds are reused across controls.
     */
    private static Hashtable cipherSuiteMap;

    /**
     * Constructor
     */
    public jsafeSSLClientControl()
    {
        try
        {
            if(sslParams == null)
                sslParams = new SSLParams();

            // Only support TLS1.2 (exclude SSLv2, SSLv3, TLS1.0 and TLS1.1).
            int[] versions = { 771 };
            // The array holds one version, so only that protocol version is offered; a failure
            // here is swallowed and leaves sslParams with whatever versions it had.
            sslParams.setVersions(versions);
        }
        catch(SSLException ex)
        {
            if (debug)
                ex.printStackTrace();
        }
    }

    /**
     * @see progress.message.net.ssl.ISSLControl#configureCipherSuites(java.util.Vector)
     */
    public boolean configureCipherSuites(Vector suites)
    {
        // Every configure method starts with this guard, so a control whose SSLParams could not be
        // created reports false instead of throwing NullPointerException.
        if (sslParams == null)
            return false;

        CipherSuite[] cs = null;

        // A null vector selects the built-in list below, but an empty vector goes through
        // toCipherSuites and yields a zero-length array.
        if (suites == null)
        {
            // Default to authenticated, encrypting, non-export cipher suites.
            cs = new CipherSuite[] {
                new RSA_With_3DES_EDE_CBC_SHA(),
                new DHE_RSA_With_3DES_EDE_CBC_SHA(),
                new DHE_DSS_With_3DES_EDE_CBC_SHA(),
                new DH_RSA_With_3DES_EDE_CBC_SHA(),
                new DH_DSS_With_3DES_EDE_CBC_SHA(),
                new RSA_With_RC4_SHA(),
                new RSA_With_RC4_MD5()
            };
        }
        else
        {
            // Names not found in cipherSuiteMap are dropped here, so the array can be shorter than
            // the vector.
            cs = toCipherSuites(suites);
        }

        try
        {
            // If the library rejects the list, the method returns false and the debug listing
            // below is skipped.
            sslParams.setCipherSuites(cs);
        }
        catch (SSLException e)
        {
            e.printStackTrace();
            return false;
        }

        if (debug)
        {
            try
            {
                // Reads the suites back from sslParams, so the debug output shows what the library
                // actually accepted rather than the requested array.
                cs = sslParams.getCipherSuites();
                System.out.println("Enabling cipher suite(s) :");
                for (int i = 0; i < cs.length; i ++)
                    System.out.println(cs[i]);
            }
            catch (SSLException e)
            {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * @see progress.message.net.ssl.ISSLControl#configureKeyAndCertificate(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public boolean configureKeyAndCertificate(String certFileInfoOrChain, String certFormat, String keyFile, String privateKeyAlias, String password)
    {
        // certFormat is dereferenced outside any try block, so a null format throws
        // NullPointerException instead of returning false.
        if (sslParams == null)
            return false;

        String pkAlias = null;

        boolean loaded = true;
        // The format is matched case-insensitively against PKCS12, then PKCS7, and any other value
        // is handled as a comma-separated list of certificate files.
        if (certFormat.equalsIgnoreCase("PKCS12"))
        {
            try
            {
                // The store is opened from certFileInfoOrChain with the password and a null alias;
                // keyFile plays no part in this branch.
                PKCS12  p12 = new PKCS12  (
                        null,
                        pkAlias,
                        password.toCharArray(),
                        certFileInfoOrChain);
                // get certs
                Certificate[] certs  = p12.getCertificates();
                // Each certificate is cast to X509Certificate; a store entry of another type
                // throws ClassCastException, which the catch below turns into a false result.
                X509Certificate[] x509Certs = new X509Certificate[certs.length];
                for (int i = 0; i < certs.length; i ++)
                    x509Certs[i] = (X509Certificate) certs[i];

                if (debug)
                {
                    System.out.println("Loading certificate chain from PKCS12 :");
                    for (int i = 0; i < x509Certs.length; i ++)
                        System.out.println("certificate["+ i + "] = " + x509Certs[i].getSubjectName().toString());
                }
                // get key
                JSAFE_PrivateKey[] keys = p12.getKeys();
                // Any key count other than exactly one, including zero, aborts this branch with an
                // exception.
                if (keys.length != 1)
                    throw new Exception("More than one key exists in the specified PKCS12 object");
                
                // The chain array keeps the order that getCertificates returned it in.
                sslParams.addCertificateChainAndKey(x509Certs, keys[0]);

            }
            catch (Exception e)
            {
                e.printStackTrace();
                loaded = false;
            }
        }
        else if (certFormat.equalsIgnoreCase("PKCS7"))
        {
            FileInputStream fis  = null;
            ByteArrayOutputStream bos = null;
            try {
                X509Certificate[] x509Certs = null;

                // Unlike the other two branches, the PKCS7 chain is loaded from a single source
                // through jsafeX509Certificate, and that chain is then paired with a separately
                // loaded key file.
                Vector x509CertVec = jsafeX509Certificate.loadCertificateChain(certFileInfoOrChain);

                // copy the vector of certs into x509Certs
                x509Certs = new X509Certificate [x509CertVec.size()];
                x509CertVec.copyInto(x509Certs);

                if (debug)
                {
                    System.out.println("Loading certificate chain from PKCS7 :");
                    for (int i = 0; i < x509Certs.length; i ++)
                        System.out.println("certificate["+ i + "] = " + x509Certs[i].getSubjectName().toString());
                }

                // Trim surrounding whitespace from the key file name.
                byte[] privateKeyBytes = SSLUtils.loadKey(keyFile.trim());

                // The key is passed as raw bytes together with the password, so the library
                // decrypts it; a wrong password fails here and returns false.
                sslParams.addCertificateChainAndKey(x509Certs, privateKeyBytes, password.toCharArray());
            } catch (Exception e)
            {
                e.printStackTrace();
                loaded = false;
            }
            finally
            {
                try
                {
                    if (fis != null)
                        fis.close();
                    if (bos != null)
                        bos.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        else
        {
            try
            {
                // Each file becomes one byte array, in list order; an empty list or an unreadable
                // file throws and makes the method return false.
                byte[][] certChainBytes = loadCertificateChainFiles(certFileInfoOrChain);

                // Trim surrounding whitespace from the key file name.
                byte[] privateKeyBytes = SSLUtils.loadKey(keyFile.trim());       

                sslParams.addCertificateChainAndKey(certChainBytes, privateKeyBytes, password.toCharArray());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                loaded = false;
            }
        }

        // True only when the chosen branch completed without any exception.
        return loaded;
    }

    /**
     * @see progress.message.net.ssl.ISSLControl#configureTrustDecider(java.lang.String, java.lang.String)
     */
    public boolean configureTrustDecider(String caSource, String trusterClass)
    {
        if (sslParams == null)
            return false;

        // The message text for this case is looked up by the key STR001.
        if (caSource == null)
        {
            System.out.println(prAccessor.getString("STR001"));
            return false;
        }       

        // If the value of the caSource argument is "NONE"
        // then no CA certificates are loaded.
        if (!caSource.equals("NONE"))
        {
            try
            {
                // A directory path loads every certificate under it; otherwise the string is split
                // on commas and each entry is read as a URL or as a file.
                X509Certificate[] caCerts = loadCaCertificates(caSource);

                // No usable CA certificate ends configuration before any Truster is installed; a
                // load that throws is only printed, and the method goes on to the Truster step.
                if ((caCerts == null) || (caCerts.length == 0))
                    return false;
    
                if (debug)
                    System.out.println("total CA certificate count = " + caCerts.length);      
    
                for (int i = 0; i < caCerts.length; i++)
                {
                    sslParams.addCACertificate(caCerts[i]);
                }
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }
        }

        // see if a custom  Trust Decider is registered
        if (trusterClass != null)
        {           

            // try to see if we can load the trust decider class
            try
            {           

                // The class must have a public no-argument constructor; a missing class, a failing
                // constructor or the wrong type all end in the catch below and return false.
                Class tdClass = Class.forName(trusterClass);             

                Object tObject = tdClass.newInstance();

                // The instanceof check runs after the object is built, so any side effects of its
                // constructor have already happened when the type is rejected.
                if (tObject instanceof Truster)
                {
                    sslParams.setTruster((Truster)tObject);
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
                // The STR004 message is formatted with the class name and the exception text; both
                // the exception's string form and its message are appended, so the message may
                // appear twice.
                String msgStr = prAccessor.getString("STR004");
                Object[] msgArgs = 
                    {
                        trusterClass,
                        String.valueOf(tdException) + tdException.getMessage(),
                    };
                    System.out.println(MessageFormat.format(msgStr, msgArgs));
                return false;

            }
        }
        else // use built-in verifier
        {
            // With no class name given, the built-in verifier gets this control, which presumably
            // lets it read the control's settings.
            sslParams.setTruster(new JsafeCertVerifier(this));
        }

        return true;
    }

    /**
     * @see progress.message.net.ssl.ISSLControl#getContext()
     */
    public Object getContext()
    {
        // Returns the same SSLParams reference, not a copy, so changes made after this call are
        // still visible through the returned object.
        return sslParams;
    }

///////////////////////////////////////////////////////////////////////////
//
// Helper methods
//
///////////////////////////////////////////////////////////////////////////
   /**
    * Read the specified URL into a byte array.
    *
    * @param  name  the URL of the object to be read into the byte array.
    */
    private static byte[] readUrlBytes(String name)
        throws MalformedURLException, IOException
    {
        // Any URL protocol the JDK supports can be read here, and a string with no protocol, such
        // as a plain path, throws MalformedURLException before anything is read.
        InputStream  in  = new URL(name).openStream();
        byte[]       b   = new byte[512];

        int total = 0;
        // Reads into the unused tail of the buffer until read returns -1 at end of stream; because
        // the buffer grows as soon as it is full, the requested length is never zero.
        for (;;)
        {
            int count = in.read(b, total, b.length - total);
            if (count <= 0)
                break;

            total += count;
            // Doubles the buffer when full; for a 1300-byte stream the buffer grows 512 to 1024 to
            // 2048, and the trim below then cuts it to 1300.
            if (b.length - total < 1)
            {
                // Saturated so grow the byte array exponentially
                byte[] newb = new byte[b.length * 2];
                System.arraycopy(b, 0, newb, 0, total);
                b = newb;
            }
        }
        in.close();

        // The trim is skipped only when the data exactly fills the buffer, which also covers an
        // empty stream with a zero-length array.
        if (total != b.length)
        {
            // Trim the byte array down to its actual size
            byte[] newb = new byte[total];
            System.arraycopy(b, 0, newb, 0, total);
            b = newb;
        }
        return b;
    }

    /**
     * loadCaCertificates
     * @param source the content of the source is handled in the following order:
     *               - if input source is a directory, read all the certificates under it.
     *               - otherwise it is a comma separated list; each entry is read as a URL,
     *                 or as a file if it is not a valid URL.
     * @return an array of X509Certificate objects, or null if the directory could not be read
     */
    protected X509Certificate[] loadCaCertificates(String source) throws java.lang.Exception
    {
        X509Certificate[] caCerts = null;
        File dir = new File(source);
        // A directory takes priority: if the path exists as a directory, the comma-list rule is
        // never applied, even if the name contains commas.
        if (dir.isDirectory())
        {
            try {
                if (debug)
                    System.out.println("Loading CA Certificates from directory " + source + " :");
                // A failure here is printed and caCerts stays null, which callers treat as no CA
                // certificates.
                caCerts = SSLUtils.loadCertificateDirectory(source);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Commas are the only separator, and whitespace around entries is not trimmed here,
            // unlike loadCertificateChainFiles.
            StringTokenizer st = new StringTokenizer(source, ",");
            int numTokens = st.countTokens();
            // With zero tokens (for example an empty string) the loop still runs once, and
            // nextToken then throws NoSuchElementException, which leaves this method because it is
            // outside the try.
            int tokenCount = numTokens == 0 ? 1 : numTokens;
            int certCount = 0;
            Vector certVec = new Vector();
            for (int i = 0; i < tokenCount; i ++)
            {
                // For "/certs/ca.pem" the URL constructor throws MalformedURLException, so the
                // entry is loaded as a file; for "file:/certs/ca.pem" it is read through the URL
                // path instead.
                String nextToken = st.nextToken();
                try
                {
                    // try loading the certificate as a URL
                    certVec.addElement(new X509Certificate(readUrlBytes(nextToken), 0, 0));
                    certCount ++;
                }
                catch(MalformedURLException muE)
                {
                    // Not a URL, so now try loading nextToken as a file
                    try
                    {
                        // A file that fails to load is reported with STR003 and skipped, so the
                        // remaining entries still load.
                        certVec.addElement(SSLUtils.loadCertificate(nextToken));
                        certCount ++;
                    }
                    catch(SSLException e)
                    {
                        String msgStr = prAccessor.getString("STR003");
                        Object[] msgArgs =
                            {
                                nextToken,
                                "" + e + e.getMessage(),
                            };
                        System.out.println(MessageFormat.format(msgStr, msgArgs));
                    }
                }
                catch(Exception exc)
                {
                    // Any other failure on the URL path, such as an unreachable host or unparsable
                    // bytes, is reported and the entry is skipped without trying it as a file.
                    String msgStr = prAccessor.getString("STR003");
                    Object[] msgArgs =
                        {
                            nextToken,
                            "" + exc + exc.getMessage(),
                        };
                    System.out.println(MessageFormat.format(msgStr, msgArgs));

                }
            }

            // The array holds only the entries that loaded, in list order, and may be empty;
            // certCount is counted but does not affect the result.
            caCerts = new X509Certificate[certVec.size()];
            certVec.copyInto(caCerts);
        }
        return caCerts;
    }

    /**
     * loadCertificateChainFiles
     *
     * Load a list of files into a certificate chain array.
     *
     * @param urlOrNames  a comma separated list of file names.
     *
     * @exception   IOException  if the file cannot be found or an
     *                           I/O error occurs.
     * @return an array of byte[] representing the certificates files
     */
    protected byte[][] loadCertificateChainFiles(String urlOrNames)
        throws Exception
    {
        // Null, empty and whitespace-only input fail immediately with an exception rather than
        // producing an empty chain.
        if (urlOrNames == null || urlOrNames.trim().length() == 0)
            throw new Exception("Certificate chain is not specified");

        byte[][] certChain = null;
        int readLen = 0;

        // ",,," passes the check above but yields no tokens, so the method ends by throwing
        // "Unable to load the cert chain".
        StringTokenizer st = new StringTokenizer(urlOrNames, ",");
        Vector certChainVec = new Vector();


        byte[] buffer = new byte[2048];
        int i=0;
        if (debug)
            System.out.println("Loading certificate chain from a list of files/urls :");

        while (st.hasMoreElements()) {
            String nextFile = ((String)st.nextToken()).trim();

            if (debug)
                System.out.println("reading certificate[" + i + "] from " + nextFile);

            // Each trimmed entry is opened only as a local file, so a missing file throws
            // FileNotFoundException out of the method and no chain is returned.
            FileInputStream fis = new FileInputStream(new File(nextFile));
            ByteArrayOutputStream bos = new ByteArrayOutputStream(buffer.length);

            try {
                // The loop ends when read returns -1; one 2048-byte buffer is reused across all
                // files because its contents are copied into bos each time.
                while ((readLen = fis.read(buffer)) >= 0)
                {
                    bos.write(buffer, 0, readLen);
                }
            }catch (EOFException eofE)
            {
            }

            // The raw bytes are stored without parsing, so format errors surface later when
            // sslParams.addCertificateChainAndKey reads them.
            certChainVec.addElement(bos.toByteArray());

            fis.close();
            bos.close();
            i++;
        }

        if (certChainVec.size() != 0)
        {
            certChain = new byte[certChainVec.size()][];
            certChainVec.copyInto(certChain);
        }
        else
            throw new Exception("Unable to load the cert chain " + urlOrNames);

        return certChain;
    }

    /**
     * Turning debug on also sets the library's debug level to 1 with output to System.out; turning
     * it off only clears the local flag and does not reset sslParams.
     */
    public void setDebug(boolean on)
    {
        debug = on;

        if (debug)
        {
            sslParams.setDebug(1);
            sslParams.setDebugOutput(System.out);
        }
    }

    public String toString()
    {
        // Returns null rather than a placeholder string when no SSLParams exists.
        return (sslParams == null) ? null : sslParams.toString();
    }

    // Utility methods

    protected CipherSuite[] toCipherSuites(Vector gsansCypherSuites)
    {
        int i = 0;
        // Sized for the worst case where every name matches; i counts the matches that are
        // actually filled.
        CipherSuite[] cipherSuites = new CipherSuite[gsansCypherSuites.size()];
        Enumeration e = gsansCypherSuites.elements();
        while (e.hasMoreElements())
        {
            // Each element must be a String, or the cast throws ClassCastException; names are
            // uppercased before lookup, so "ssl_rsa_with_rc4_md5" matches its table entry.
            String cs = ((String) e.nextElement()).toUpperCase();
            CipherSuite suite = (CipherSuite) cipherSuiteMap.get(cs);
            if (suite != null)
            {
                cipherSuites[i++] = suite;
            }
        }

        // Set the exact size.
        CipherSuite[] newCipherSuites = new CipherSuite[i];
        // Copies out only the filled slots; for ["ssl_rsa_with_rc4_md5", "unknown"] the result has
        // length 1.
        System.arraycopy(cipherSuites, 0, newCipherSuites, 0, i);
        return (newCipherSuites);
    }

    static
    {
        // Runs once when the class loads, before any instance can call toCipherSuites, so the
        // table is never null when it is read.
        cipherSuiteMap = new Hashtable();
        cipherSuiteMap.put("SSL_RSA_WITH_NULL_MD5", new RSA_With_Null_MD5());
        cipherSuiteMap.put("SSL_RSA_WITH_NULL_SHA", new RSA_With_Null_SHA());
        cipherSuiteMap.put("SSL_RSA_WITH_RC4_MD5", new RSA_With_RC4_MD5());
        cipherSuiteMap.put("SSL_RSA_WITH_RC4_SHA", new RSA_With_RC4_SHA());
        cipherSuiteMap.put("SSL_RSA_WITH_DES_CBC_SHA", new RSA_With_DES_CBC_SHA());
        cipherSuiteMap.put("SSL_RSA_WITH_3DES_EDE_CBC_SHA", new RSA_With_3DES_EDE_CBC_SHA());
        cipherSuiteMap.put("SSL_RSA_EXPORT_WITH_RC4_40_MD5", new RSA_Export_With_RC4_40_MD5());
        cipherSuiteMap.put("SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5", new RSA_Export_With_RC2_40_CBC_MD5());
        cipherSuiteMap.put("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", new RSA_Export_With_DES_40_CBC_SHA());
        cipherSuiteMap.put("SSL_DH_DSS_WITH_DES_CBC_SHA", new DH_DSS_With_DES_CBC_SHA());
        cipherSuiteMap.put("SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA", new DH_DSS_With_3DES_EDE_CBC_SHA());
        cipherSuiteMap.put("SSL_DH_RSA_WITH_DES_CBC_SHA", new DH_RSA_With_DES_CBC_SHA());
        cipherSuiteMap.put("SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA", new DH_RSA_With_3DES_EDE_CBC_SHA());
        cipherSuiteMap.put("SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA", new DH_DSS_Export_With_DES_40_CBC_SHA());
        cipherSuiteMap.put("SSL_DH_RSA_EXPORT_With_DES40_CBC_SHA", new DH_RSA_Export_With_DES_40_CBC_SHA());
        cipherSuiteMap.put("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", new DHE_RSA_With_3DES_EDE_CBC_SHA());
        cipherSuiteMap.put("SSL_DHE_RSA_WITH_DES_CBC_SHA", new DHE_RSA_With_DES_CBC_SHA());
        cipherSuiteMap.put("SSL_DHE_DSS_WITH_DES_CBC_SHA", new DHE_DSS_With_DES_CBC_SHA());
        cipherSuiteMap.put("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", new DHE_DSS_With_3DES_EDE_CBC_SHA());
        cipherSuiteMap.put("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", new DHE_RSA_Export_With_DES_40_CBC_SHA());
        cipherSuiteMap.put("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", new DHE_DSS_Export_With_DES_40_CBC_SHA());
        cipherSuiteMap.put("SSL_DH_ANON_EXPORT_WITH_RC4_40_MD5", new DH_Anon_Export_With_RC4_40_MD5());
        cipherSuiteMap.put("SSL_DH_ANON_WITH_RC4_MD5", new DH_Anon_With_RC4_MD5());
        cipherSuiteMap.put("SSL_DH_ANON_EXPORT_WITH_DES40_CBC_SHA", new DH_Anon_Export_With_DES_40_CBC_SHA());
        cipherSuiteMap.put("SSL_DH_ANON_WITH_DES_CBC_SHA", new DH_Anon_With_DES_CBC_SHA());
        cipherSuiteMap.put("SSL_DH_ANON_WITH_3DES_EDE_CBC_SHA", new DH_Anon_With_3DES_EDE_CBC_SHA());
    }
}
