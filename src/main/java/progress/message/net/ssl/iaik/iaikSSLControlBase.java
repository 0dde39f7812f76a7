package progress.message.net.ssl.iaik;

import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.security.ssl.CipherSuite;
import iaik.utils.KeyAndCertificate;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.net.ssl.ISSLControl;

/***
 *  This class provides the abstract base API for SSL support based on
 *  the iaik SSL library.  Subclasses implement the configuration methods
 *  and use the helpers here to load certificates, keys and cipher suites.
 */
abstract class iaikSSLControlBase implements ISSLControl {

    /**
     * Static: all controls of this class share the flag, and setDebug on any one of them changes
     * it for all.
     */
    private static boolean debugEnabled = false;
		
    //
    // This table maps cipher suite names to the SSL CipherSuite objects.
    //
    private static Hashtable cipherSuiteByName = new Hashtable();

    static {
	// toCipherSuiteArray matches names exactly, case included; a name missing from this table is
	// skipped.
	cipherSuiteByName.put("SSL_RSA_WITH_NULL_MD5",
	    CipherSuite.SSL_RSA_WITH_NULL_MD5);
	cipherSuiteByName.put("SSL_RSA_WITH_NULL_SHA", 
	    CipherSuite.SSL_RSA_WITH_NULL_SHA);
	cipherSuiteByName.put("SSL_RSA_EXPORT_WITH_RC4_40_MD5",
	    CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5);
	cipherSuiteByName.put("SSL_RSA_WITH_RC4_MD5",
	    CipherSuite.SSL_RSA_WITH_RC4_MD5);
	cipherSuiteByName.put("SSL_RSA_WITH_RC4_SHA",
	    CipherSuite.SSL_RSA_WITH_RC4_SHA);
	cipherSuiteByName.put("SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
	    CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5);
	cipherSuiteByName.put("SSL_RSA_WITH_IDEA_CBC_SHA",
	    CipherSuite.SSL_RSA_WITH_IDEA_CBC_SHA);
	cipherSuiteByName.put("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
	    CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA);
	cipherSuiteByName.put("SSL_RSA_WITH_DES_CBC_SHA",
	    CipherSuite.SSL_RSA_WITH_DES_CBC_SHA);
	cipherSuiteByName.put("SSL_RSA_WITH_3DES_EDE_CBC_SHA",
	    CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA);
	cipherSuiteByName.put("SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA",
	    CipherSuite.SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA);
	cipherSuiteByName.put("SSL_DH_DSS_WITH_DES_CBC_SHA",
	    CipherSuite.SSL_DH_DSS_WITH_DES_CBC_SHA);
	cipherSuiteByName.put("SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA",
	    CipherSuite.SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA);
	cipherSuiteByName.put("SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA",
	    CipherSuite.SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA);
	cipherSuiteByName.put("SSL_DH_RSA_WITH_DES_CBC_SHA",
	    CipherSuite.SSL_DH_RSA_WITH_DES_CBC_SHA);
	cipherSuiteByName.put("SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA",
	    CipherSuite.SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA);
	cipherSuiteByName.put("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
	    CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA);
	cipherSuiteByName.put("SSL_DHE_DSS_WITH_DES_CBC_SHA",
	    CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA);
	cipherSuiteByName.put("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
	    CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA);
	cipherSuiteByName.put("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
	    CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA);
	cipherSuiteByName.put("SSL_DHE_RSA_WITH_DES_CBC_SHA",
	    CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA);
	cipherSuiteByName.put("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
	    CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA);
	cipherSuiteByName.put("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
	    CipherSuite.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5);
	cipherSuiteByName.put("SSL_DH_anon_WITH_RC4_MD5",
	    CipherSuite.SSL_DH_anon_WITH_RC4_MD5);
	cipherSuiteByName.put("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
	    CipherSuite.SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA);
	cipherSuiteByName.put("SSL_DH_anon_WITH_DES_CBC_SHA",
	    CipherSuite.SSL_DH_anon_WITH_DES_CBC_SHA);
	cipherSuiteByName.put("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
	    CipherSuite.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA);
    }

	/**
	 * Configures the cipher suites allowed.
	 * @param cipherSuites	a vector of the allowed cipher suite names
	 * @return true if successful, false otherwise
	 */
    public abstract boolean configureCipherSuites(Vector cipherSuites);
	
	/**
	 * Configures the local certificates and private key.
	 * @param certPath	the certificate location
	 * @param certType	the certificate format
	 * @param keyPath	the private key location
	 * @param keyType	the private key format
	 * @param password	the password protecting the key
	 * @return true if successful, false otherwise
	 */
    public abstract boolean configureKeyAndCertificate(
	String certPath, String certType,
	String keyPath, String keyType, String password);
	
	
	/**
	 * Configures the trusted certificates.
	 * @param caPath	the location of the trusted CA certificates
	 * @param crlPath	the location of the certificate revocation lists
	 * @return true if successful, false otherwise
	 */
    public abstract boolean configureTrustDecider(
	String caPath, String crlPath);
	

	/**
	 * Prints a debugging message.
	 * @param message the text to be printed out
	 */
 	protected void logMessage(String message) 
		{
		// Prints whether or not debugging is on.
		System.out.println("iaik SSL: " + message);
		}

	
	/**
	 * Return (opaque) the context stored by the implementing class.
	 */
	public abstract Object getContext();
	
	
	/**
	 * Loads a comma separated list of certificate locations. Each one is tried first as a URL,
	 * then as a file. An entry that fails gives a warning and is skipped. Returns null when
	 * nothing is loaded.
	 */
	private X509Certificate[] loadCertificateList(String filename) throws Exception
		{
		// Null or blank input gives null, not an empty array.
		if ( filename == null || filename.trim().length() == 0 )
			return null;


		StringTokenizer stnFiles = new StringTokenizer( filename, "," );
		Vector vCerts = new Vector();

		while ( stnFiles.hasMoreElements() )
			{
			InputStream input = null;
			String nextFile = stnFiles.nextToken().trim();
			if (debugEnabled)
                        {           
				System.out.println("trying to load certificate " + nextFile);
			}
                try 	{   
			
			// Try to open the name as a URL
			try 		{   
		                // A name with no URL scheme throws MalformedURLException and is opened as
		                // a file instead. A well-formed URL that fails to open throws IOException,
		                // which the outer catch treats as a failed entry.
		                input = (new URL(nextFile)).openStream();
				}

			// If that fails then try the filename itself
			catch (MalformedURLException me) 
				{    
				File kfile = new File( nextFile );
                                input = new FileInputStream( kfile );
				}
		 
			vCerts.addElement( new X509Certificate(input) );
				
                        // The stream is closed here only on success; on failure the catch below
                        // closes it.
                        input.close();
			}
		    		
		catch (Exception e) 
			{   
			

                        // Nuke the stream since it is unusable.
			if (input != null)
				{
				try
					{
					input.close();
					}
			        catch (IOException ioe) {}
				} 
                        
			if (debugEnabled)
				{
				e.printStackTrace(System.out);
				}
                       
			// The warning is printed even with debugging off, and loading goes on with the next
			// entry.
			System.out.println("Warning: error loading certificate " + nextFile + ": " + e.getMessage() );
                        
			} // end of catch (Exception e)...
		} // end of while (stnFiles.hasMoreElements())...


		// An empty result becomes null, so callers need to test only for null.
		if ( vCerts.size() != 0 )
			{
			X509Certificate certs[] = new X509Certificate[vCerts.size()];
			vCerts.copyInto( certs );
			return certs;
			}
	
		return null;
		}


	/**
	 *Returns an array of X509Certificate objects loaded from the specified
         * path. 
         * @param certPath a directory whose files are all loaded, or a comma separated list of files
         * @return the loaded certificates or null if none could be loaded 
         */ 	
        protected X509Certificate[] loadCertificatesFromPath( String certPath ) throws Exception
		{
		X509Certificate[] certs = null;
		File dir = new File( certPath );
		// For a directory, every entry in it, subdirectories included, is joined into one list;
		// entries that fail to load are only warned about.
		if (dir.isDirectory()) 
			{
			String dirList[] = dir.list();
			int i = 0;
			// An empty directory leaves certs null.
			if (dirList.length > 0) 
				{
                        	String cp = new String();
				while (i < dirList.length) 
					{
					// Example: directory /certs holding a.pem and b.pem gives
					// "/certs/a.pem,/certs/b.pem" on a system with "/" as separator.
					if (i++ > 0) cp = cp + ",";
					cp = cp + dir + System.getProperty("file.separator")
						+ dirList[i - 1];
					}
				certs = loadCertificateList(cp);
				}
			} 
		else 
			{
			// Not a directory: the path itself is taken as the comma separated list.
			certs = loadCertificateList(certPath);
			}
                return certs;
		} 


	private KeyAndCertificate loadPkcs12KeyAndCertificate(
		String filename,
		String password) throws Exception
		{
		FileInputStream istreamKS = null;
		PKCS12 pkcs12 = null;
		PrivateKey privateKey = null;
		X509Certificate[] certificates = null;
		Object returnValue = null;

		try
			{
			istreamKS = new FileInputStream(filename);
                                          
			pkcs12 = new PKCS12(istreamKS);

			if (debugEnabled)
				{
				System.out.println(pkcs12);
				}

			// A null password throws NullPointerException here, before anything is decrypted.
			pkcs12.decrypt(password.toCharArray());

			if (debugEnabled)
				{
				System.out.println(pkcs12);
				}

			// The key comes from the key bag, and the certificates from all the certificate bags.
			privateKey = pkcs12.getKeyBag().getPrivateKey();

			certificates = CertificateBag.getCertificates(
				pkcs12.getCertificateBags());
		

			return new KeyAndCertificate(privateKey, certificates);
			}

		catch (Exception e)
			{
			// Errors reach the caller unchanged; the finally below still closes the file.
			throw e;
			}


		finally
			{
			// The stream is no longer needed.
			if (istreamKS != null)
				{
				try
					{
					istreamKS.close();
					}
			        catch (IOException ioe) {}
				}
			}
		}


	private X509Certificate[] loadPkcs7Certificates(String filename) throws Exception
		{
		FileInputStream istreamKS = null;
		Object returnValue = null;

		try
			{
			istreamKS = new FileInputStream(filename);
                                          
			return (new PKCS7CertList(istreamKS)).getCertificateList();
			}

		catch (Exception e)
			{
			throw e;
			}

		finally
			{
			// The stream is no longer needed.
			if (istreamKS != null)
				{
				try
					{
					istreamKS.close();
					}
			        catch (IOException ioe) {}
				}
			}

		}


	private PrivateKeyInfo loadEncryptedPrivateKey(String keyFileName, String password)
		throws InvalidKeyException, GeneralSecurityException, NoSuchAlgorithmException, IOException
		{
		// read the encrypted private key file
		byte[] encryptedKeyBlob = Util.readFile(keyFileName); 

		// The file holds an encrypted PKCS#8 key, and the password decrypts it into plain key
		// info.
		EncryptedPrivateKeyInfo encKey = new EncryptedPrivateKeyInfo(encryptedKeyBlob);

		return (PrivateKeyInfo)encKey.decrypt(password);
		}


	/**
	 * Creates a KeyAndCertificate object based on the file and key types.
	 * PKCS12 files provide both key and certificates; otherwise the
	 * certificates are a PKCS7 file or a comma separated list of 
         * X.509 certificates, and the key is PKCS8 if no keyType is specified.
	 * Returns null if the certificates or the key could not be loaded.
	 */
	protected final KeyAndCertificate createKeyAndCertificate(
		String certPath,
		String certType,
		String keyPath,
		String keyType,
		String keyPassword) throws InvalidKeyException,
		NoSuchAlgorithmException,
		GeneralSecurityException,
		IOException,
		Exception
		{
		// Convert the keyFile to PrivateKey according to the
		// keyType. If the keyType is null, assume we have PKCS8.
		Object returnValue = null;
		PrivateKeyInfo privateKey = null;



		// certType is compared ignoring case, and a null certType throws NullPointerException.
		// PKCS12 returns at once, and keyPath and keyType are not used.
		if (certType.equalsIgnoreCase("PKCS12"))
			{
			KeyAndCertificate keyAndCertificate = loadPkcs12KeyAndCertificate(certPath, keyPassword);
			return keyAndCertificate;
			}

		X509Certificate[] certificates = null;
		// Any type other than PKCS12 or PKCS7 is read as a comma separated list.
		if (certType.equalsIgnoreCase("PKCS7"))
			certificates = loadPkcs7Certificates(certPath);
		else
			certificates = loadCertificateList(certPath);


		// With no keyPath, or with a keyType other than PKCS8, no key is loaded and the result
		// below is null.
		if (keyPath != null )
			{
			if (keyType == null || keyType.equalsIgnoreCase("PKCS8"))
				privateKey = loadEncryptedPrivateKey(keyPath, keyPassword);
			}	


		// Either both the key and the certificates are present, or null is returned; a partial
		// pair is never returned.
		if (certificates == null || privateKey == null)
			return null;
		else
			return new KeyAndCertificate(privateKey, certificates);
		}


	/**
	 * @param y Turn debugging on or off
	 */
	public void setDebug(boolean y) 
		    {
		    // Sets the shared static flag, so every instance is affected.
		    this.debugEnabled = y;
		    }

	/**
	 * Turns an ordered list of cipher suite names into an SSL CipherSuite array,
	 * skipping unknown names.
	 */
	protected CipherSuite [] toCipherSuiteArray(Vector sscs)
		{
		// Sized for every name, then trimmed to the i names that were known. Example:
		// ["SSL_RSA_WITH_RC4_MD5", "FOO", "SSL_RSA_WITH_NULL_SHA"] gives two suites, in that
		// order. An empty vector gives an empty array.
		CipherSuite [] suites = new CipherSuite[sscs.size()];
		Enumeration enum0 = sscs.elements();
		int i = 0;
		String temp;

		while (enum0.hasMoreElements())
			{
			// An element that is not a String throws ClassCastException.
			temp = (String) enum0.nextElement();
				   
			if (debugEnabled)
				{
				System.out.println("iaik SSL: Attempting to load CipherSuite: " + temp );
				}

			CipherSuite suite = (CipherSuite)cipherSuiteByName.get(temp);

			if (suite != null)
				suites[i++] = suite;
			}

		CipherSuite[] temp1 = new CipherSuite[i];
		System.arraycopy(suites, 0, temp1, 0, i);
		return temp1;
		}
	}
