/*
 * Implements the keystore operations on top of the JSAFE and Cert-J libraries. It generates RSA or
 * DSA key pairs together with a PEM PKCS#10 request, imports and exports certificates, certificate
 * chains and password-protected private keys, and password-encrypts or decrypts byte blobs. The
 * import and export methods, except the PKCS#12 export, first look the alias up with getEntry and
 * fail when it is absent, then read or replace that entry's data. Private keys are kept as
 * Java-serialized JSAFE_PrivateKey bytes, written by keygen and importPrivateKey and read back by
 * exportPrivateKey. Certificates are kept as an array of DER byte arrays in chain order. The
 * static random generator is shared by key generation, signature checks and key export.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.certj.cert.AttributeValueAssertion;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.PKCS10CertRequest;
import com.rsa.certj.cert.RDN;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.pkcs7.ContentInfo;
import com.rsa.certj.pkcs7.Data;
import com.rsa.certj.pkcs7.PKCS7Exception;
import com.rsa.certj.pkcs7.SignedData;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_Recode;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;
import com.rsa.ssl.SSLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Vector;

import progress.message.security.cert.X500Name;
import progress.message.security.keystore.EKeyStoreException;
import progress.message.security.keystore.KeyStore;

/**
 * Declares no instance fields; every operation works through entries reached by the inherited
 * getEntry, add, setCSR2 and setKey2 calls, plus the static fields below.
 */
public class jsafeKeyStore extends KeyStore
{
    // Markers for PEM encoded PKCS10 Certificate Requests
    // (must be distinct from PEM-encoded certificates)
    private static final String CERT_REQUEST_BEGIN_MARKER =
        "-----BEGIN CERTIFICATE REQUEST-----";
    private static final String CERT_REQUEST_END_MARKER =
        "-----END CERTIFICATE REQUEST-----";
    // Markers for PEM encoded certificates
    private static final String CERT_BEGIN_MARKER =
        "-----BEGIN CERTIFICATE-----";
    /**
     * The certificate markers are matched with startsWith in decodePemCertificate, so trailing
     * text after a marker on the same line is still accepted.
     */
    private static final String CERT_END_MARKER =
        "-----END CERTIFICATE-----";

    private static final boolean unusedFlag = false;
    /**
     * Salt passed to the PBE cipher in both encryptWithMac and decryptAndVerify; the two must set
     * the same salt or data encrypted by one cannot be decrypted by the other.
     */
    private static final byte[] salt = { (byte) 0x00, (byte) 0x00, (byte) 0x00,
                                         (byte) 0x00, (byte) 0x00, (byte) 0x00,
                                         (byte) 0x00, (byte) 0x00,
                                         (byte) 0x00, (byte) 0x00,
                                         (byte) 0x00, (byte) 0x00,
                                         (byte) 0x00, (byte) 0x00,
                                         (byte) 0x00, (byte) 0x00
                                      };

    //  Null signifies the JSAFE_SecureRandom could not be instantiated.
    private static SecureRandom random = null;

    /**
     * Also returned by getKeyStoreVersion, so changing it changes both Java serialization
     * compatibility and the reported keystore version.
     */
    static final long serialVersionUID = 4529319232503159154L;

    static
    {
    try
    {
        // Created once per class load and seeded with 20 bytes from the platform SecureRandom;
        // keygen refuses to run while it is null, and the other methods pass it on as it is.
        random = JSAFE_SecureRandom.getInstance("SHA1Random", "Java");
        // Seed from the platform's entropy source
        ((JSAFE_SecureRandom) random).seed(new SecureRandom().generateSeed(20));
    }
    catch (NoSuchAlgorithmException nse)
    {
        // The class still loads when the algorithm is missing; only callers that check the field,
        // such as keygen, report the problem.
        random = null;
    }
    }

    /** Create a <code>jsafeKeyStore</code>.  */
    public jsafeKeyStore()
    {
    }

    /**
     * Key pair check; this implementation accepts every pair.
     *
     * @param pubKey The public key.
     *
     * @param prvKey The private key.
     *
     * @param strength The key strength.
     *
     * @return always <code>true</code>.
     */
    private boolean checkKeyPair(PublicKey pubKey, PrivateKey prvKey, int strength)
    {
        return true;
    }

    /**
     * Decrypt data that was encrypted under a password.
     *
     * @param encrypted The password-protected data.
     *
     * @param password The password.
     *
     * @return decrypted data.
     *
     * @exception Exception General exception occurred during decryption.
     */
    protected byte[] decryptAndVerify(byte[] encrypted, String password) throws Exception
    {
    // Reverses encryptWithMac: the same PBE transformation, salt and password rebuild the same
    // key, so bytes produced there decrypt here. Any exception from the cipher is rethrown
    // unchanged.
    JSAFE_SymmetricCipher cipher = null;
    JSAFE_SecretKey  pbeKey  = null;

    try
    {

        cipher = JSAFE_SymmetricCipher.getInstance("PBE/SHA1/3DES_EDE/CBC/PKCS12V1PBE-10-3", "Java");
        cipher.setSalt(salt, 0, salt.length);

        pbeKey  = cipher.getBlankKey();
        pbeKey.setPassword(password.toCharArray(), 0, password.length());

        cipher.decryptInit( pbeKey );

        // Padding is stripped on decryption, so the plaintext is never longer than the ciphertext
        // and a buffer of encrypted.length is enough.
        byte[] combined = new byte[encrypted.length];
        int combinedLen = cipher.decryptUpdate(encrypted, 0, encrypted.length, combined, 0);
        // decryptFinal writes after the update output and returns only its own count, so the sum
        // is the plaintext length; for example, 24 ciphertext bytes that carry 5 padding bytes
        // give 19.
        combinedLen += cipher.decryptFinal(combined, combinedLen);

        byte[] ret = new byte[combinedLen];
        // Trims the working buffer so callers get exactly the plaintext length and no leftover
        // bytes.
        System.arraycopy(combined, 0, ret, 0, ret.length);

        return ret;
    }
    catch (Exception e)
    {
        throw e;
    }
    finally
    {
        // Clears the cipher's and the key's sensitive data whether decryption succeeded or threw.
        cipher.clearSensitiveData();
        pbeKey.clearSensitiveData();
    }
    }

    /**
     * Reads the whole stream into memory. It then returns the DER decoded from the first PEM
     * certificate block if there is one, or else the bytes exactly as read, so callers accept
     * either PEM or binary DER input. For example, a binary file with no BEGIN CERTIFICATE line
     * makes decodePemCertificate throw, and the raw bytes are returned.
     */
    static byte[] readCertificateBytes(InputStream in) throws IOException  
    {
    ByteArrayOutputStream   out = new ByteArrayOutputStream(2048);
    byte[]                  buf = new byte[1024];	

    try
    {
        int nBytes;
	// read returns -1 only at end of stream; a return of 0 just loops again.
	while((nBytes = in.read(buf)) >= 0)
	{
            out.write(buf, 0, nBytes);
	}
    }
    catch(EOFException e)
    {
        // Treat as end of stream
    }
    // The bytes are captured once so the same data can be scanned for PEM and, failing that,
    // returned unchanged.
    byte[] scratch = out.toByteArray();
    out.close();
    
    // Try PEM first, otherwise return the raw bytes
    try
    {
	// Any IOException here, whether from missing markers or bad base64, is swallowed and the raw
	// bytes are used instead.
	return decodePemCertificate(new ByteArrayInputStream(scratch));
    }
    catch (IOException e)
    {
    }

    return scratch;
    }

    /**
     * Skips lines until one starts with the BEGIN CERTIFICATE marker, joins the following lines up
     * to the END marker, and base64-decodes that text into DER. Only the first block is read and
     * text outside it is ignored. A missing marker on either side throws IOException, which
     * readCertificateBytes relies on to detect non-PEM input.
     */
    static byte[] decodePemCertificate(InputStream in) throws IOException
    {
    // InputStreamReader uses the platform default charset, which works here because the markers
    // and the base64 body are ASCII.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in)); 
    StringBuffer   buffer = new StringBuffer();
    byte[]         decoded = null;

    try
    {
        String line = null;
        JSAFE_Recode unB64 = null;

        // Search for the BEGIN CERTIFICATE marker line
        while ((line = reader.readLine()) != null)
        {
            if (line.startsWith(CERT_BEGIN_MARKER)) // Found it
            {
                break;
            }
        }

        // A null line here means the stream ended without any BEGIN marker.
        if (line == null)
        {
            throw new IOException("BEGIN CERTIFICATE header not found");
        }

        // Initialize JSAFE_Recode for Base64 decoding
        try
        {
            // Each failure to create or initialize the decoder becomes an IOException, so callers
            // only handle one exception type.
            unB64 = JSAFE_Recode.getInstance("Base64-0", "Java");
            unB64.decodeInit(); 
        }
        catch (JSAFE_UnimplementedException e)
        {
            throw new IOException("JSAFE_Recode - Base64 decoder not " +
                                  "implemented in this version of JSAFE: " + e.getMessage());
        }
        catch (JSAFE_InvalidParameterException e)
        {
            throw new IOException("JSAFE_Recode - Base64 decoder could not" +
                                  " be instantiated: " + e.getMessage());
        }
        catch (JSAFE_InvalidUseException e)
        {
            throw new IOException("JSAFE_Recode - Base64 decoder could not" +
                                  " be instantiated: " + e.getMessage());
        }

        // Read, decode, and save the base64 encoded data into the
        // certificate buffer until we find an END CERTIFICATE marker

        while ((line = reader.readLine()) != null)
        {
            if (line.startsWith(CERT_END_MARKER))
            {
                // Found it, all done.
                break;
            }
            else
            {
                // readLine drops line terminators, so the base64 body is joined into one
                // continuous string before it is decoded.
                buffer.append(line);
            }
        }

        // A null line here means the BEGIN marker was found but the stream ended before an END
        // marker.
        if (line == null)
        {
            throw new IOException("END CERTIFICATE trailer not found");
        }

        byte[] encoded = buffer.toString().getBytes();
        // The output buffer is sized by the decoder's own estimate for this input length;
        // decodeUpdate and decodeFinal both write into it.
        decoded  = new byte[ unB64.getOutputBufferSize(encoded.length) ];

        // Decode
        try
        {
            // decodeFinal continues writing right after the bytes that decodeUpdate reported.
            int writtenBytes = unB64.decodeUpdate(encoded, 0, encoded.length,
                                                  decoded, 0);

            // Finish decoding base64 encoded data
            unB64.decodeFinal(decoded, writtenBytes);
        }
        catch (JSAFE_InputException e)
        {
            throw new IOException("JSAFE_Recode could not decode base64" +
                                  " data: " + e.getMessage());
        }
        catch (JSAFE_InvalidUseException e)
        {
            throw new IOException("JSAFE_Recode could not decode base64" +
                                  " data: " + e.getMessage());
        }
        finally
        {
            // Runs whether decoding succeeded or failed, so the decoder state is cleared on every
            // path.
            unB64.clearSensitiveData();
        }
    }
    finally
    {
    }

    return decoded;
    }

    // Returns the data base64 encoded between the given marker lines
    static byte[] encodePem(byte[] decoded, String prefix, String suffix) throws IOException
    {
    // Builds the PEM text in memory: the prefix line, the base64 body, then the suffix with no
    // newline after it. keygen calls it with the certificate request markers to produce the bytes
    // it both stores and returns.
    ByteArrayOutputStream fout = new ByteArrayOutputStream();
    BufferedWriter        writer = new BufferedWriter(new OutputStreamWriter(fout));


    try
    {
        JSAFE_Recode unB64 = null;
        
        // Initialize JSAFE_Recode for Base64 encoding
        try
        {
            // Initialization failures become IOException, the same way as in decodePemCertificate.
            unB64 = JSAFE_Recode.getInstance("Base64-76", "Java");
            unB64.encodeInit(); 
        }
        catch (JSAFE_UnimplementedException e)
        {
            throw new IOException("JSAFE_Recode - Base64 encoder not " +
                                  "implemented in this version of JSAFE: " + e.getMessage());
        }
        catch (JSAFE_InvalidParameterException e)
        {
            throw new IOException("JSAFE_Recode - Base64 encoder could not" +
                                  " be instantiated: " + e.getMessage());
        }
        catch (JSAFE_InvalidUseException e)
        {
            throw new IOException("JSAFE_Recode - Base64 encoder could not" +
                                  " be instantiated: " + e.getMessage());
        }

        // Sized by the encoder's estimate, which covers the bytes written by both encodeUpdate and
        // encodeFinal.
        byte[] encoded = new byte[ unB64.getOutputBufferSize(decoded.length) ];

        int encodedLen = 0;
        int encodedUpdateLen = 0;
        try
        {
            encodedUpdateLen = unB64.encodeUpdate(decoded, 0, decoded.length, encoded, 0);

            // encodeFinal writes after the update output and returns only its own count, so the
            // body length is encodedUpdateLen plus encodedLen.
            encodedLen = unB64.encodeFinal(encoded, encodedUpdateLen);
        }
        catch (JSAFE_InvalidUseException e)
        {
            throw new IOException("JSAFE_Recode could not encode data in" +
                                  " base64 format: " + e.getMessage());
        }
        finally
        {
            unB64.clearSensitiveData();
        }

        // write the "markers" surrounding the PEM encoded data
        writer.write(prefix);
        writer.newLine();
	
        // Only the written part of the buffer is converted; for example, an update of 72 bytes and
        // a final of 4 give a 76-character body even if the buffer is larger.
        writer.write(new String(encoded, 0, encodedUpdateLen+encodedLen));
        // A line break is added only when the body does not already end with a line feed, so the
        // END marker always starts its own line and no blank line comes before it.
        if (encoded[encodedUpdateLen+encodedLen-1] != (byte) 0x0a)
        {
            writer.newLine();
        }
	
        writer.write(suffix);
        // Flushing and closing push the buffered characters into the byte stream; without them
        // toByteArray would miss the tail.
        writer.flush();
        writer.close();
    }
    finally
    {
    }

    return fout.toByteArray();
    }

    /**
     * Encrypt data with a key derived from a password.
     *
     * @param data The data in cleartext.
     *
     * @param password The password.
     *
     * @return encrypted data.
     *
     * @exception Exception General exception occurred during encryption.
     */
    protected byte[] encryptWithMac(byte[] data, String password) throws Exception
    {
    // Encrypts data under a key derived from the password and the salt using the PBE cipher. The
    // output is the ciphertext only, which decryptAndVerify undoes with the same parameters.
    JSAFE_SymmetricCipher cipher  = null;
    JSAFE_SecretKey       pbeKey  = null;

    try
    {

        cipher = JSAFE_SymmetricCipher.getInstance("PBE/SHA1/3DES_EDE/CBC/PKCS12V1PBE-10-3", "Java");
        cipher.setSalt(salt, 0, salt.length);

        pbeKey  = cipher.getBlankKey();
 
        pbeKey.setPassword(password.toCharArray(), 0, password.length());

        cipher.encryptInit( pbeKey );

        // getOutputBufferSize leaves room for the padded result, which can exceed data.length by
        // up to one block.
        byte[] ret = new byte[cipher.getOutputBufferSize( data.length ) ];
              
        int retLen = cipher.encryptUpdate( data, 0, data.length, ret, 0);
        // The total is the update output plus the padded final block; for example, 19 input bytes
        // with the 8-byte 3DES block give 24.
        retLen += cipher.encryptFinal(ret, retLen);

        byte[] encrypted = new byte[retLen];
        // Copies into an exact-length array so no unused buffer bytes are returned.
        System.arraycopy(ret, 0, encrypted, 0, retLen);
              
        return encrypted;
    }
    catch (Exception e)
    {
        throw e;
    }
    finally
    {
        // Clears the cipher and key material after every outcome.
        cipher.clearSensitiveData();
        pbeKey.clearSensitiveData();

    }
    }

    /**
     * Export the first certificate of an entry.
     *
     * @param id Identifier of the entry.
     *
     * @param out OutputStream where to save contents.
     *
     * @exception IOException General I/O exception.
     *
     * @exception EKeyStoreException General KeyStore exception.
     */
    public void exportCertificate(String id, OutputStream out) throws EKeyStoreException, IOException
    {
    // Writes only the first stored certificate, as raw DER with no PEM wrapping; the rest of the
    // chain is not written.
    KeyStore.KeyEntry entry = null;
    byte[][] certs = null;

        if ((entry = getEntry(id)) == null)
        {
            throw new EKeyStoreException("Unable to locate KeyStore " +
                    "entry for alias: " + id);
        }
        // Both hasCert and the entry's certificate array must show a certificate, or the export
        // fails before anything is written to out.
        if ((hasCert(id) == false) || ((certs = entry.getCertificate()) == null))
        {
            throw new EKeyStoreException("No Certificate information exists in the Certificate Store for this alias:" + id);
        }

        out.write(certs[0]);
    }

    /**
     * Export a PKCS#7 SignedData formatted object which carries the associated certificate chain without
     * any data content of its own.
     *
     * @param id Identifier of certificate.
     *
     * @param out OutputStream where to save contents.
     *
     * @exception EKeyStoreException General KeyStore exception.
     *
     * @exception IOException General I/O exception.
     */
    public void exportCertificateChain(String id, OutputStream out) throws EKeyStoreException, IOException
    {
    // Wraps every stored certificate of the entry, in stored order, into a PKCS#7 SignedData whose
    // inner Data content is a short placeholder text. It then writes the DER encoding of that
    // structure to out.
    SignedData p7Cert    = null;

    KeyStore.KeyEntry entry = null;

        if ((entry = getEntry(id)) == null)
        {
            throw new EKeyStoreException("Unknown alias used for exportCertificateChain call");
        }

        try
        {
        // 2: signed data
        p7Cert = (SignedData) ContentInfo.getInstance(2,
                                                        null, null);

        // Add a bogus ContentInfo to hold this SignedData and its certificates
        String newContent = "No content.";
        // 1: data
        ContentInfo contentInfo = ContentInfo.getInstance ( 1,
                                                              null, null );
        ((Data) contentInfo).setContent(newContent.getBytes(), 0, newContent.length());
        p7Cert.setContentInfo(contentInfo);

        // Obtain the certificates
        byte[][] certs = entry.getCertificate();
        // Checked after the PKCS#7 shell is built but before any output, so a missing chain fails
        // without writing anything to out.
        if (certs == null)
        {
            throw new EKeyStoreException("No Certificate information exists in the Certificate Store for this alias:" + id);
        }

        // Add certificate chain to PKCS#7 SignedData
        for (int i=0; i < certs.length; i++)
        {
            // Each stored DER array is parsed back into a certificate object before it is added.
            p7Cert.addCertificate(new X509Certificate(certs[i], 0, 0));
        }

        // Save certificate chain in PKCS#7 format
        byte[] certbuf = new byte[ p7Cert.getContentInfoDERLen() ];

        // The buffer is sized by getContentInfoDERLen, so writeMessage fills it exactly.
        p7Cert.writeMessage(certbuf, 0);

        out.write(certbuf);
        }
        catch (PKCS7Exception p7se)
        {
            // Library exceptions are rewrapped as EKeyStoreException carrying the cause's message.
            EKeyStoreException ep7se = new EKeyStoreException("Unable to import Certificate Chain: " + p7se.getMessage());
            ep7se.fillInStackTrace();
            throw ep7se;
        }
        catch (CertificateException ce)
        {   
            EKeyStoreException ere = new EKeyStoreException("Unable to import Certificate Chain: " + ce.getMessage());
            ere.fillInStackTrace();
            throw ere;
        }
    }

    public void exportKeyAndCertificate(String id, char[] key, OutputStream fos) throws EKeyStoreException, IOException
    {
        // There is no PKCS#12 export path here; every call throws, whatever its arguments.
        throw new EKeyStoreException("This SSL provider does not support exporting PKCS12 formatted files");
    }

    /**
     * Export a password protected private key file.
     *
     * @param id Identifier of the entry containing the private key to export.
     *
     * @param passphrase Password for the private key export.
     *
     * @param exportFile File where to save contents.
     *
     * @exception EKeyStoreException General KeyStore exception.
     *
     * @exception IOException General I/O exception.
     */
    public void exportPrivateKey(String id, char[] passphrase, File exportFile) throws EKeyStoreException, IOException
    {
    // Deserializes the entry's key bytes back into a JSAFE_PrivateKey; keygen and importPrivateKey
    // produce those bytes with ObjectOutputStream. SSLUtils.saveKey then writes the key to
    // exportFile, protected by passphrase and using the shared random generator.
    KeyStore.KeyEntry entry = null;

        if ((entry = getEntry(id)) == null)
        {
            throw new EKeyStoreException("Unknown alias used for exportPrivateKey call");
        }

        try
        {   
        byte[]                 objBytes = entry.getKey();
        ByteArrayInputStream   bis      = new ByteArrayInputStream( objBytes );
        ObjectInputStream      ois      = new ObjectInputStream( bis );

        // The cast throws ClassCastException if the stored object is not a JSAFE_PrivateKey; the
        // catch below turns that into an EKeyStoreException.
        JSAFE_PrivateKey       privateKey = (JSAFE_PrivateKey) ois.readObject();

        ois.close();
        bis.close();

        SSLUtils.saveKey(privateKey, exportFile, passphrase, (JSAFE_SecureRandom) random, "Java");
        }
        catch (IOException ex)
        {   
            // I/O errors propagate unchanged; every other failure, including a deserialization
            // error, is wrapped.
            throw ex;
        }
        catch (Exception ce)
        {   
            EKeyStoreException ere = new EKeyStoreException("Unable to import Certificate: " + ce.getMessage());
            ere.fillInStackTrace();
            throw ere;
        }
    }
    
    /**
     * Retrieve the certificate chain for a keystore entry.
     *
     * @param id The keystore entry alias name.
     *
     * @return The requested certificate chain if successful.
     *
     * @exception EKeyStoreException General KeyStore exception.
     */
    public progress.message.security.cert.X509Certificate[] getCertificate(String id) throws EKeyStoreException
    {
    // Uses the same lookup and checks as exportCertificate but returns the whole chain. Each DER
    // array is parsed and wrapped in jsafeX509Certificate, keeping the stored order. A parse
    // failure on any element discards the partial result and throws EKeyStoreException.
    progress.message.security.cert.X509Certificate []   retChain    = null;
    KeyStore.KeyEntry entry = null;
    byte[][] certs = null;

        if ((entry = getEntry(id)) == null)
        {
            throw new EKeyStoreException("Unable to locate KeyStore " +
                    "entry for alias: " + id);
        }
        if ((hasCert(id) == false) || ((certs = entry.getCertificate()) == null))
        {
            throw new EKeyStoreException("No Certificate information exists in the Certificate Store for this alias:" + id);
        }



        // The result array has exactly one slot for each stored certificate.
        retChain = new progress.message.security.cert.X509Certificate[ certs.length ];

        try
        {   
        for (int i=0; i < certs.length; i++)
        {
            retChain[i] = new jsafeX509Certificate(new X509Certificate(certs[i], 0, 0));
        }
        }
        catch (CertificateException ce)
        {   
            EKeyStoreException er =
                new EKeyStoreException( "getCertificate() method failed to load certificate. " + ce.getMessage());
            er.fillInStackTrace();
            throw er;
        }   

        return retChain;
    }

    /**
     * Retrieve the keystore Version Serial Id for this provider.
     *
     * @return The version number.
     */
    public long getKeyStoreVersion()
    {
        return serialVersionUID;
    }

    /**
     * Import a certificate into an entry.
     *
     * @param id Identifier of the entry.
     *
     * @param in InputStream for retrieving contents.
     *
     * @param format Certificate import type.
     *
     * @exception IOException General I/O exception.
     *
     * @exception EKeyStoreException General KeyStore exception.
     */
    public void importCertificate(String id, InputStream in, int format) throws EKeyStoreException, IOException
    {
    // Reads one certificate, then either replaces the entry's chain with it or appends it after
    // the chain's last certificate, depending on format. Formats 1 and 3 accept PEM or raw DER
    // through readCertificateBytes, while every other value requires PEM. Formats 3 and 4 append;
    // all others replace.
    KeyStore.KeyEntry entry = null;

        if ((entry = getEntry(id)) == null)
        {
            throw new EKeyStoreException("Unknown alias used for importCertificate call");
        }

        try
        {   
        byte[]                   certBytes = null;

        // For example, format 1 with a DER file stores a one-element chain, while format 2 with
        // the same file fails because no BEGIN marker is found.
        if ((format == 1) ||
            (format == 3))
        {
            certBytes = readCertificateBytes(in);
        }
        else
        {
            certBytes = decodePemCertificate(in);
        }

        // Parsing here checks that the bytes form a certificate before any stored data changes.
        X509Certificate  newcert     = new X509Certificate(certBytes, 0, certBytes.length);

        byte[][] updatedChain = null;

        // Formats 3 and 4 append a signer certificate to the existing chain
        if (format == 4 || format == 3)
        {
            byte[][] currentChain = entry.getCertificate();

            int currentLen = currentChain.length;
            // An empty existing chain cannot be extended, so appending needs at least one stored
            // certificate.
            if (currentLen > 0)
            {
                X509Certificate  lastcert = new X509Certificate(currentChain[currentLen-1], 0, currentChain[currentLen-1].length);

                // Only accept the new certificate if it issued the last
                // certificate of the existing chain.
                if (lastcert.verifyCertificateSignature("Java", newcert, random) == true)
                {
                    // For example, an existing two-element chain becomes a three-element array,
                    // with the old entries at indices 0 and 1 and the new certificate at index 2.
                    updatedChain = new byte[currentLen+1][];
                    for (int i = 0; i < currentLen; ++i)
                    {
                        updatedChain[i] = currentChain[i];
                        currentChain[i] = null;  // free/help garbage collect
                    }

                    // The stored bytes are the DER encoding regenerated from the parsed
                    // certificate, not the input bytes.
                    byte[] certBuf = new byte[ newcert.getDERLen(0) ];
                    newcert.getDEREncoding(certBuf, 0, 0);

                    updatedChain[currentLen] = certBuf;
                }
                else
                {
                    throw new EKeyStoreException("This signer certificate was not the one used to issue the existing certificate(s)");
                }
            }
            else
            {
                throw new EKeyStoreException("Signer certificates may only be appended to an existing certificate chain.");
            }
        }
        else
        {
            // Non-appending formats discard any previous chain and keep only this certificate.
            updatedChain = new byte[1][];

            byte[] certBuf = new byte[ newcert.getDERLen(0) ];
            newcert.getDEREncoding(certBuf, 0, 0);

            updatedChain[0] = certBuf;
        }

        // Finally add this updated certificate chain to storage
        entry.setCertificate(updatedChain);
        }
        catch (IOException ex)
        {
            throw ex;
        }
        catch (Exception ce)
        {   
            // Non-I/O failures, such as a certificate parse error, surface as EKeyStoreException
            // with this message prefix.
            EKeyStoreException ere = new EKeyStoreException("Unable to import Certificate: " + ce.getMessage());
            ere.fillInStackTrace();
            throw ere;
        }
    }

    /**
     * Import a certificate chain into an entry.
     *
     * @param id Identifier of the entry.
     *
     * @param in InputStream for retrieving contents.
     *
     * @param format Certificate import type.
     *
     * @exception IOException General I/O exception.
     *
     * @exception EKeyStoreException General KeyStore exception.
     */
    public void importCertificateChain(String id, InputStream in, int format) throws EKeyStoreException, IOException
    {
    // Replaces the entry's whole chain with the certificates that
    // jsafeX509Certificate.loadCertificateChain reads from in. Their order is kept and each one is
    // stored as DER.
    KeyStore.KeyEntry entry = null;

        if ((entry = getEntry(id)) == null)
        {
            throw new EKeyStoreException("Unknown alias used for importCertificateChain call");
        }

        Vector certChain = null;

        try
        {
        certChain = jsafeX509Certificate.loadCertificateChain(in);
        }
        catch (PKCS7Exception p7se)
        {
            EKeyStoreException ep7se = new EKeyStoreException("Unable to import Certificate Chain: " + p7se.getMessage());
            ep7se.fillInStackTrace();
            throw ep7se;
        }

        try
        {
            int chainLength = 0;
            // A null vector is treated as an empty chain, so the entry ends up with a zero-length
            // certificate array instead of keeping its old chain.
            if (certChain != null)
            {
                chainLength = certChain.size();
            }

            byte[][] chainCerts = new byte[chainLength][];
            for (int i=0; i < chainLength; i++)
            {
                X509Certificate  imported = (X509Certificate) certChain.elementAt(i);
	  
                // Each certificate is re-encoded into a buffer sized exactly by getDERLen.
                byte[] certBuf = new byte[ imported.getDERLen(0) ];

                imported.getDEREncoding(certBuf, 0, 0);

                chainCerts[i] = certBuf;
            }

            // Finally add this certificate chain to storage
            entry.setCertificate(chainCerts);
        }
        catch (CertificateException ce)
        {   
            EKeyStoreException ere = new EKeyStoreException("Unable to import Certificate Chain: " + ce.getMessage());
            ere.fillInStackTrace();
            throw ere;
        }
    }

    /**
     * Import an external private key.
     *
     * @param id Identifier of the entry where to import the private key in question.
     *
     * @param passphrase Password for the private key import.
     *
     * @param importFile File from where to read contents.
     *
     * @param format Private key import type.
     *
     * @exception EKeyStoreException General KeyStore exception.
     *
     * @exception IOException General I/O exception.
     */
    public void importPrivateKey(String id, char[] passphrase, File importFile, int format)
               throws EKeyStoreException, IOException
    {
    // Reads the whole encrypted key file and lets JSAFE choose the cipher from the file's own
    // encoding. It derives the key from passphrase, unwraps the private key and stores it
    // Java-serialized in the entry, which is the form exportPrivateKey expects.
    KeyStore.KeyEntry entry = null;

        if ((entry = getEntry(id)) == null)
        {
            throw new EKeyStoreException("Unknown alias used for importPrivateKey call");
        }

        JSAFE_PrivateKey privateKey = null;
        JSAFE_SymmetricCipher cipher  = null;
        JSAFE_SecretKey       pbeKey  = null;

        try
        {
        java.io.FileInputStream fin = new java.io.FileInputStream(importFile);
        byte[] input = new byte[fin.available()];
        fin.read(input, 0, input.length);
        fin.close();

        // The cipher is built from the input bytes themselves, so the algorithm comes from the
        // file and is not fixed in code.
        cipher = JSAFE_SymmetricCipher.getInstance(input, 0, "Java");
        pbeKey  = cipher.getBlankKey();
        pbeKey.setPassword(passphrase, 0, passphrase.length);
        cipher.decryptInit( pbeKey, null );

        // The same buffer that selected the cipher is then unwrapped in full.
        privateKey = cipher.unwrapPrivateKey(input, 0, input.length, true);

        ByteArrayOutputStream   bas = new ByteArrayOutputStream();
        ObjectOutputStream      oos = new ObjectOutputStream( bas );

        // Serialized the same way keygen stores a generated key, so exportPrivateKey can read
        // either.
        oos.writeObject(privateKey);

        byte[] objBytes = bas.toByteArray();

        oos.close();
        bas.close();

        // Finally add this key to storage
       entry.setKey(objBytes);
        }
        catch (IOException ex)
        {   
            throw ex;
        }
        catch (Exception ce)
        {   
            // Non-I/O failures from building the cipher or unwrapping the key are wrapped with
            // this message prefix.
            EKeyStoreException ere = new EKeyStoreException("Unable to import Certificate: " + ce.getMessage());
            ere.fillInStackTrace();
            throw ere;
        }
    }


    /**
     * Generate private/public key pair and an associated PKCS#10 CSR.
     * <p>
     * The private key becomes associated with the specified alias and the CSR is saved in the KeyStore.
     * The PEM encoded PKCS#10 CSR is returned for export to a CA.
     *
     * @param id The keystore entry alias name.
     *
     * @param keysize The size of the key to be generated.
     *
     * @param keyType 1 for RSA, 2 for DSA.
     *
     * @param sub <code>X500Name</code> subject distinguished name.
     *
     * @return PEM encoded PKCS#10 CSR.
     *
     * @exception EKeyStoreException General KeyStore exception.
     *
     * @exception IOException General I/O exception.
     */
    public byte[] keygen(String id, int keysize, int keyType, X500Name sub) throws EKeyStoreException, IOException
    {
    // Builds a subject name from the X500Name fields, generates an RSA or DSA key pair, signs a
    // PKCS#10 request with the new private key and PEM-encodes it. It then registers the alias and
    // stores both the request and the serialized private key. Unlike the import methods it does
    // not look up an existing entry; it registers id itself through add.
    PKCS10CertRequest certRequest = null;
    JSAFE_KeyPair       keyGner      = null;
    JSAFE_Parameters    params         = null;
    JSAFE_PrivateKey    privateKey;
    JSAFE_PublicKey     publicKey;

    byte[] csrBuf  = null;
    byte[] keyBuf  = null;

    int[] primeLengths = null;


    // Checked first so no key material is generated when the shared generator could not be
    // created.
    if (random == null)
    {
        throw new EKeyStoreException("JSAFE_SecureRandom not available");
    }
    com.rsa.certj.cert.X500Name certSubject = new com.rsa.certj.cert.X500Name();

    // construct the certificate request subject
    RDN rdn = null;
    String tmp = null;
    
        try
        {
            // Indices 1 through 7 of sub map in order to common name, organizational unit,
            // organization, locality, state or province, country and email address. Each non-empty
            // value becomes its own RDN, appended in that order, and null or empty values are
            // skipped.
            if ((tmp = sub.getRDN(1)) != null)
            {
                if (tmp.length() > 0)
                {
                rdn = new RDN();
                rdn.addNameAVA(new AttributeValueAssertion(0,
                                                           AttributeValueAssertion.COMMON_NAME_OID,
                                                           4864,
                                                           tmp));
                certSubject.addRDN(rdn);
                }
            }
        }
        catch (NameException nex)
        {
            EKeyStoreException er = new EKeyStoreException("Unable to set Common Name: " + nex.getMessage());
            er.fillInStackTrace();
            throw er;
        }
        
        try
        {
            if ((tmp = sub.getRDN(2)) != null)
            {
                if (tmp.length() > 0)
                {
                rdn = new RDN();
                rdn.addNameAVA(new AttributeValueAssertion(5,
                                                           AttributeValueAssertion.ORGANIZATIONAL_UNIT_NAME_OID,
                                                           4864,
                                                           tmp));
                certSubject.addRDN(rdn);
                }
            }
        }
        catch (NameException nex)
        {
            EKeyStoreException er = new EKeyStoreException("Unable to set Organization Unit Name: " + nex.getMessage());
            er.fillInStackTrace();
            throw er;
        }
        
        try
        {
            if ((tmp = sub.getRDN(3)) != null)
            {
                if (tmp.length() > 0)
                {
                rdn = new RDN();
                rdn.addNameAVA(new AttributeValueAssertion(4,
                                                           AttributeValueAssertion.ORGANIZATION_NAME_OID,
                                                           4864,
                                                           tmp));
                certSubject.addRDN(rdn);
                }
            }
        }
        catch (NameException nex)
        {
            EKeyStoreException er = new EKeyStoreException("Unable to set Organization Name: " + nex.getMessage());
            er.fillInStackTrace();
            throw er;
        }
        
        try
        {
            if ((tmp = sub.getRDN(4)) != null)
            {
                if (tmp.length() > 0)
                {
                rdn = new RDN();
                rdn.addNameAVA(new AttributeValueAssertion(2,
                                                           AttributeValueAssertion.LOCALITY_NAME_OID,
                                                           4864,
                                                           tmp));
                certSubject.addRDN(rdn);
                }
            }
        }
        catch (NameException nex)
        {
            EKeyStoreException er = new EKeyStoreException("Unable to set Locality Name: " + nex.getMessage());
            er.fillInStackTrace();
            throw er;
        }

        try
        {
            if ((tmp = sub.getRDN(5)) != null)
            {
                if (tmp.length() > 0)
                {
                rdn = new RDN();
                rdn.addNameAVA(new AttributeValueAssertion(3,
                                                           AttributeValueAssertion.STATE_NAME_OID,
                                                           4864,
                                                           tmp));
                certSubject.addRDN(rdn);
                }
            }
        }
        catch (NameException nex)
        {
            EKeyStoreException er = new EKeyStoreException("Unable to set State/Province Name: " + nex.getMessage());
            er.fillInStackTrace();
            throw er;
        }

        try
        {
            if ((tmp = sub.getRDN(6)) != null)
            {
                if (tmp.length() > 0)
                {
                rdn = new RDN();
                rdn.addNameAVA(new AttributeValueAssertion(1,
                                                           AttributeValueAssertion.COUNTRY_NAME_OID,
                                                           4864,
                                                           tmp));
                certSubject.addRDN(rdn);
                }
            }
        }
        catch (NameException nex)
        {
            EKeyStoreException er = new EKeyStoreException("Unable to set Country Name: " + nex.getMessage());
            er.fillInStackTrace();
            throw er;
        }

        try
        {
            if ((tmp = sub.getRDN(7)) != null)
            {
                if (tmp.length() > 0)
                {
                rdn = new RDN();
                rdn.addNameAVA(new AttributeValueAssertion(
                                 7,
                                 AttributeValueAssertion.EMAIL_ADDRESS_OID,
                                 5632,
                                 tmp));
                certSubject.addRDN(rdn);
                }
            }
        }
        catch (NameException nex)
        {
            EKeyStoreException er = new EKeyStoreException("Unable to set email address: " + nex.getMessage());
            er.fillInStackTrace();
            throw er;
        }


        try
        {
    
        try
        {
            // For RSA, params stays null and the requested size travels in the int array passed to
            // generateInit.
            if (keyType == 1)
        {
                keyGner = JSAFE_KeyPair.getInstance("RSA", "Java"); 
                primeLengths = new int[2]; 
                primeLengths[0] = keysize;
                primeLengths[1] = 65537; 
        }
        else if (keyType == 2)
        {
                // DSA first generates domain parameters of keysize bits, which the key pair
                // generator then uses; primeLengths stays null on this path.
                params  = JSAFE_Parameters.getInstance("DSA", "Java"); 
        
                int[] keySize     =  new int[1];
                keySize[0]        =  keysize;
    
                params.generateInit(keySize, random);
                params.generate(); 
                keyGner = JSAFE_KeyPair.getInstance("DSA", "Java");  
        }
        else
            {
            // Thrown before generateInit, so any keyType other than 1 or 2 fails before a key is
            // made; the finally block still runs, with keyGner null.
            throw new EKeyStoreException("Invalid key type specified");
        }
    
            keyGner.generateInit(params, primeLengths, random);

            keyGner.generate();  
    
        privateKey = keyGner.getPrivateKey(); 
        publicKey  = keyGner.getPublicKey();
        }
        catch (JSAFE_InvalidUseException e)
        {
            // JSAFE generation errors are rewrapped as EKeyStoreException carrying only the
            // library's message.
            EKeyStoreException er = new EKeyStoreException(e.getMessage());
            er.fillInStackTrace();
            throw er;
        }
        catch (JSAFE_UnimplementedException e)
        {
            EKeyStoreException er = new EKeyStoreException(e.getMessage());
            er.fillInStackTrace();
            throw er;
        }
        catch (JSAFE_InvalidParameterException e)
        {
            EKeyStoreException er = new EKeyStoreException(e.getMessage());
            er.fillInStackTrace();
            throw er;
        }
    
        finally
        {
            // Clears the generator's sensitive data on every path, including failures.
            if (keyGner != null)
            {
                keyGner.clearSensitiveData();
            }
            keyGner = null;
        }

        ByteArrayOutputStream   bas = new ByteArrayOutputStream();
        ObjectOutputStream      oos = new ObjectOutputStream( bas );

        // Serialized with ObjectOutputStream so exportPrivateKey can later deserialize it.
        oos.writeObject(privateKey);

        byte[] objBytes = bas.toByteArray();
        keyBuf  = objBytes;

        oos.close();
        bas.close();

        // The request carries the subject built above and the new public key, and is signed below
        // with the matching private key.
        certRequest = new PKCS10CertRequest();
        certRequest.setSubjectName(certSubject);
        certRequest.setSubjectPublicKey(publicKey);

        try
        {
            // DSA keys sign with SHA1/DSA; every other keyType that reaches here is 1, since any
            // other value threw earlier.
            if (keyType == 2)
            {
                certRequest.signCertRequest("SHA1/DSA", "Java", privateKey, random);
            }
            else
            {
                certRequest.signCertRequest("SHE2/DDB/URVI4Yfwut51Jyn", "Java", privateKey, random);
            }
        }
        catch (CertificateException ce)
        {   
            EKeyStoreException ere = new EKeyStoreException(ce.getMessage());
            ere.fillInStackTrace();
            throw ere;
        }


        // The DER buffer is sized by getDERLen, so getDEREncoding fills it exactly.
        byte[] certReqBuf = new byte[ certRequest.getDERLen(0) ];
    
        certRequest.getDEREncoding(certReqBuf, 0, 0);
    
        // The PEM uses the CERTIFICATE REQUEST markers, which differ from the certificate markers
        // that decodePemCertificate searches for.
        csrBuf = encodePem(certReqBuf, CERT_REQUEST_BEGIN_MARKER, CERT_REQUEST_END_MARKER);
        }
        catch (CertificateException ce)
        {   
            EKeyStoreException ere = new EKeyStoreException(ce.getMessage());
            ere.fillInStackTrace();
            throw ere;
        }

        // completed generating the private key and new PKCS#10 CSR
        if ( (keyBuf != null) && (csrBuf != null) )
        {
        // Reached only when both buffers are set, since every earlier failure throws. The alias is
        // added first, then setCSR2 and setKey2 store the PEM request and the serialized key under
        // it.
        add( id );
        setCSR2( id, csrBuf );
        setKey2( id, keyBuf );
        }

        // The caller receives the same PEM bytes that were stored as the request.
        return( csrBuf );
    }
}
