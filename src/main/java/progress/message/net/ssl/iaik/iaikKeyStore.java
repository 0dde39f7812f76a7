package progress.message.net.ssl.iaik;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.security.cipher.PBEKeyBMP;
import iaik.security.provider.IAIK;
import iaik.utils.ASN1InputStream;
import iaik.utils.Base64OutputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.spec.PBEParameterSpec;

import progress.message.security.cert.X500Name;
import progress.message.security.keystore.EKeyStoreException;
import progress.message.security.keystore.KeyStore;

/**
 * iaikKeyStore is the concrete KeyStore vendor for the IAIK security
 * provider.  It maintains SSL certificates and private keys.
 */
public class iaikKeyStore extends KeyStore {

    /**
     * This value is also what getKeyStoreVersion reports, so changing it changes both the serial
     * form and the reported store version.
     */
    static final long serialVersionUID = 5076815361517989360L;

    //-----------------------------------------------------------
    // private member declarations
    //-----------------------------------------------------------
    private static final boolean debug = false;

    // Salt for the password based cipher; placeholder value, supply the real one.
    private static final byte salt[] = { 0, 0, 0, 0,
                                         0, 0, 0, 0,
                                         0, 0, 0, 0,
                                         0, 0, 0, 0 };
    //-----------------------------------------------------------
    // Static functions
    //-----------------------------------------------------------
    static {
        // Registering IAIK when the class loads lets the lookups by name below find IAIK
        // algorithms. addProvider appends at the lowest preference and has no effect if a provider
        // of that name is already installed.
        Security.addProvider(new IAIK());
    }

    //-----------------------------------------------------------
    // Methods
    //-----------------------------------------------------------

    /**
     * Basic check that the specified public and private keys actually
     * match.
     *
     * @param publicKey  The public key for which to validate the match.
     * @param privateKey The private key for which to validate the
     *                   match.
     * @return           True if the keys match, False if they don't.
     */
    private boolean verifyKeyPair(PublicKey  publicKey,
                                  PrivateKey privateKey) {
        // Round trip: the salt is encrypted with the private key and decrypted with the public
        // key. Any exception, such as a key algorithm with no matching Cipher, counts as a
        // mismatch rather than being thrown.
        try {
            Cipher cipherPriv = Cipher.getInstance(privateKey.getAlgorithm());
            Cipher cipherPub  = Cipher.getInstance(publicKey.getAlgorithm());

            cipherPriv.init(Cipher.ENCRYPT_MODE, privateKey);
            cipherPub.init(Cipher.DECRYPT_MODE, publicKey);

            byte[] encData = cipherPriv.doFinal(this.salt);
            byte[] pubData = cipherPub.doFinal(encData);

            for (int i = 0; i < this.salt.length; i++) {
                // This is a prefix comparison. Extra trailing bytes in pubData are ignored, while
                // a null or shorter result is a mismatch.
                if (pubData == null || pubData.length <= i || pubData[i] != this.salt[i]) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Decrypts the specified data using the specified password.
     *
     * @param data     The byte[] data to be decrypted.
     * @param password The password to be used to decrypt the byte[] data.
     * @return         The decrypted byte[] data.
     * @exception      Exception   If any error occurs decrypting the
     *                             data.
     */
    protected byte[] decryptAndVerify(byte[] data, String password)
    throws Exception {
        // The salt, the iteration count of 1 and the algorithm must match encryptWithMac exactly,
        // or its output will not decrypt here. Nothing beyond the decryption itself runs, so a
        // wrong password shows up only as whatever doFinal throws or returns.
        PBEParameterSpec paramSpec = new PBEParameterSpec(this.salt, 1);
        PBEKeyBMP pbeKey = new PBEKeyBMP(password);

        Cipher desCipher = Cipher.
            getInstance("PbeWithSHAAnd3_KeyTripleDES_CBC");
        desCipher.init(Cipher.DECRYPT_MODE, pbeKey, paramSpec);

        byte[] clearText = desCipher.doFinal(data);

        return clearText;
    }

    /**
     * Encrypts the specified data using the specified password.
     *
     * @param data The byte[] data to encrypt.
     * @param password The password used for the encryption.
     * @return         The encrypted byte[] data.
     * @exception      Exception If any exception occurs encrypting the data.
     */
    protected byte[] encryptWithMac(byte[] data, String password)
        throws Exception {
        // Mirrors decryptAndVerify; the result is the cipher text alone, with no separate MAC
        // bytes added.
        PBEParameterSpec paramSpec = new PBEParameterSpec(this.salt, 1);
        PBEKeyBMP pbeKey = new PBEKeyBMP(password);

        Cipher desCipher = Cipher.
          getInstance("PbeWithSHAAnd3_KeyTripleDES_CBC");

        desCipher.init(Cipher.ENCRYPT_MODE, pbeKey, paramSpec);

        byte[] cipherText = desCipher.doFinal(data);

        return cipherText;
    }

    /**
     * Retrieves the current key store version identifier.
     *
     * @return       The current key store version identifier.
     */
    public long getKeyStoreVersion() {
        // The store version is the serialVersionUID, so the two always move together.
        return this.serialVersionUID;
    }

    /**
     * Exports alias certificate from the key store to an OutputStream.
     * The certificate is output in binary DER format.
     *
     * @param alias   The alias name for the key entry from which to
     *                export the certificate.
     * @param out     The OutputStream to which to write the certificate.
     * @exception     EKeyStoreException  Thrown if any information about
     *                the key entry specified by the provided alias cannot
     *                be located in the store, or if there is a general
     *                error.
     * @exception     java.io.IOException Thrown if there is an error
     *                writing to the provided OutputStream.
     */
    public void exportCertificate(String alias, OutputStream out)
    throws EKeyStoreException, java.io.IOException {
        // "byte[] certAsBytes[]" declares a byte[][]; each element holds one DER-encoded
        // certificate.
        byte[]             certAsBytes[] = null;
        KeyEntry     ksEntry            = null;

        ksEntry = this.getEntry(alias);
        if (ksEntry == null) {
            throw new EKeyStoreException("Unable to locate KeyStore entry for alias: " + alias);
        }

        // hasCert is checked before the entry's array is fetched. A missing certificate and a null
        // array give the same error.
        if (!this.hasCert(alias) || (certAsBytes = ksEntry.getCertificate()) == null) {
            throw new EKeyStoreException("No Certificate information exists in the Certificate Store for this alias:" + alias);
        }

        // Only element 0 is written, as raw DER bytes. After appends through importCertificate,
        // that is the original certificate, not a signer.
        out.write(certAsBytes[0]);  // First certificate only
    }

    /**
     * Exports a certificate/certificate chain from the key store to an
     * OutputStream as a PKCS7 certificate list.  This method supports
     * certificate chains with as many chained certificates as are
     * available.
     *
     * @param alias   The alias name for the key entry from which to
     *                export the certificate chain.
     * @param out     The OutputStream to which to write the certificate
     *                chain.
     * @exception     EKeyStoreException  Thrown if any information about
     *                the key entry specified by the provided alias cannot
     *                be located in the store, or if there is a general
     *                error.
     * @exception     java.io.IOException Thrown if there is an error
     *                writing to the provided OutputStream.
     */
    public void exportCertificateChain(String alias, OutputStream out)
    throws EKeyStoreException, java.io.IOException {
        PKCS7CertList certChain = null;
        byte[]                certAsBytes[] = null;
        KeyEntry        ksEntry   = null;

        ksEntry = this.getEntry(alias);
        if (ksEntry == null) {
            throw new EKeyStoreException("Unable to locate KeyStore entry for alias: " + alias);
        }

        if (!this.hasCert(alias) || (certAsBytes = ksEntry.getCertificate()) == null) {
            throw new EKeyStoreException("No Certificate information exists in the Certificate Store for this alias:" + alias);
        }

        // Certificates keep their stored order in the PKCS7 list, so a chain exported here matches
        // the order importCertificate built.
        try {
            certChain = new PKCS7CertList();
            X509Certificate[] certs = new X509Certificate[certAsBytes.length];
            for (int i = 0; i < certAsBytes.length; i++) {
                certs[i] = new X509Certificate(certAsBytes[i]);
            }
            certChain.setCertificateList(certs);

            certChain.writeTo(out);
        } catch (CertificateException e) {
            EKeyStoreException exception = new
                EKeyStoreException("getCertificate() method failed to load certificate. "
                                   + e.getMessage());
            exception.fillInStackTrace();
            throw exception;
        }
    }

    /**
     * Exports both the private key and the certificate/certificate
     * chain from the key store to an OutputStream.  They will be
     * output in a binary PKCS12 format.  The private key will be
     * encrypted with the provided password.  This method supports
     * certificate chains with as many chained certificates as are
     * available.  Nothing is written if the entry or its data is
     * missing or cannot be converted.
     *
     * @param alias    The alias name for the key entry from which
     *                 to export the private key and certificate.
     * @param password The password with which to encrypt the
     *                 private key.
     * @param out      The OutputStream to which to write the
     *                 private key and certificate.
     * @exception      EKeyStoreException  Thrown if the store has no
     *                 certificate or no key for the provided alias.
     * @exception      java.io.IOException Thrown if there is an error
     *                 writing to the provided OutputStream.
     */
    public void exportKeyAndCertificate(String alias,
                                        char[] password,
                                        OutputStream out)
    throws EKeyStoreException, java.io.IOException {
        KeyEntry            ksEntry          = null;
        KeyBag              pkcs12KeyBag     = null;
        PKCS12              pkcs12Wallet     = null;
        byte[]              keyAsBytes       = null;
        CertificateBag      pkcs12CertBags[] = null;
        byte[]          certAsBytes[]    = null;

        // Only a missing certificate or key throws. A null entry or null key or certificate arrays
        // fall through to the end without writing anything.
        if (this.hasCert(alias) && this.hasKey(alias)) {
            ksEntry = this.getEntry(alias);
            if (ksEntry != null) {
                if ((certAsBytes = ksEntry.getCertificate()) != null) {
                    if ((keyAsBytes = ksEntry.getKey()) != null) {
                        try {
                            pkcs12KeyBag =
                                new KeyBag(PrivateKeyInfo.getPrivateKey(keyAsBytes));
                            pkcs12CertBags =
                                new CertificateBag[certAsBytes.length];
                            for (int i = 0; i < certAsBytes.length; i++) {
                                pkcs12CertBags[i] =
                                    new CertificateBag(new X509Certificate(certAsBytes[i]));
                            }
                            pkcs12Wallet =
                                new PKCS12(pkcs12KeyBag, pkcs12CertBags);
                            // Encryption happens before writeTo, so the wallet is written in its
                            // password-protected form.
                            pkcs12Wallet.encrypt(password);

                            pkcs12Wallet.writeTo(out);
                            return;
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
        } else {
            throw new EKeyStoreException("Not enough information exists in the Certificate Store to generate PKCS12 file for this alias");
        }
    }

    /**
     * Exports alias private key from the key store to a File.  They will be
     * output in a binary PKCS8 format.  The private key will be
     * encrypted with the provided password.
     *
     * @param alias    The alias name for the key entry from which
     *                 to export the private key.
     * @param password The password with which to encrypt the
     *                 private key.
     * @param file     The File to which to write the private key.
     * @exception      EKeyStoreException  Thrown if any information about
     *                 the key entry specified by the provided alias
     *                 cannot be located in the store, or if there is a
     *                 general error.
     * @exception      java.io.IOException Thrown if there is an error
     *                 writing to the provided File.
     */
    public void exportPrivateKey(String alias,
                                 char[] password,
                                 File file)
    throws EKeyStoreException, java.io.IOException {
        KeyEntry                ksEntry          = null;
        EncryptedPrivateKeyInfo keyInfo;
        EKeyStoreException      exception;

        ksEntry = this.getEntry(alias);
        if (ksEntry != null) {
            try {
                // The stored key bytes are parsed as an encoded PKCS#8 PrivateKeyInfo, the same
                // form keygen and importPrivateKey store.
                keyInfo = new EncryptedPrivateKeyInfo(PrivateKeyInfo.getPrivateKey(ksEntry.getKey()));
                keyInfo.encrypt(password, AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC, null);
                keyInfo.writeTo(new FileOutputStream(file));
                return;
            } catch (java.io.IOException e) {
                throw e;
            } catch (Exception e) {
                exception = new EKeyStoreException("Unable to import Certificate: " + e.getMessage());
                exception.fillInStackTrace();
                throw exception;
            }
        }

        throw new EKeyStoreException("Unknown alias used for exportPrivateKey call");
    }

    /**
     * Retrieves the X509Certificate information that the given alias
     * is associated with.
     *
     * @param alias  The alias used to reference the certificate.
     * @return       An array of X509Certificates that represents the
     *               certificate denoted by the alias.
     * @exception    EKeyStoreException  Thrown if any information about
     *               the key entry specified by the provided alias cannot
     *               be located in the store, or if there is a general
     *               error.
     */
    public progress.message.security.cert.X509Certificate[] getCertificate(String alias)
    throws EKeyStoreException {
        progress.message.security.cert.X509Certificate[]   certs      = null;
        byte[][]                  certAsBytes = null;
        KeyEntry                  ksEntry     = null;
        EKeyStoreException        exception   = null;

        ksEntry = this.getEntry(alias);
        if (ksEntry == null) {
            throw new EKeyStoreException("Unable to locate KeyStore entry for alias: " + alias);
        }

        if (!this.hasCert(alias) || (certAsBytes = ksEntry.getCertificate()) == null) {
            throw new EKeyStoreException("No Certificate information exists in the Certificate Store for this alias:" + alias);
        }

        // One wrapper per stored certificate, in stored order. An empty stored array yields an
        // empty result rather than an error.
        certs = new progress.message.security.cert.X509Certificate[certAsBytes.length];

        try {
            for (int i = 0; i < certAsBytes.length; i++) {
                certs[i] = new iaikX509Certificate(new X509Certificate(certAsBytes[i]));
            }
            return certs;
        } catch (CertificateException e) {
            exception = new EKeyStoreException("getCertificate() method failed to load certificate. " + e.getMessage());
            exception.fillInStackTrace();
            throw exception;
        }
    }

    /**
     * Imports the certificate from the InputStream and stores it in
     * the KeyStore.
     *
     * @param alias     The alias used to reference the certificate.
     * @param in        InputStream that contains the certificate
     *                  to search in.
     * @param format    The import format; 3 and 4 append the certificate
     *                  as the signer of the existing certificate chain.
     * @exception       EKeyStoreException      Thrown if any information
     *                  about the key entry specified by the provided
     *                  alias cannot be located in the store, or if there
     *                  is a general error.
     * @exception       java.io.IOException     Thrown if there is an
     *                  error reading from the InputStream.
     */
    public void importCertificate(      String       alias,
                                  InputStream         in,
                                  int          format)
    throws EKeyStoreException, java.io.IOException {
        EKeyStoreException        exception = null;
        X509Certificate           signingCrt = null;

        KeyEntry entry;
        entry = this.getEntry(alias);
        if (entry == null) {
            throw new EKeyStoreException("Unknown alias used for importCertificate call");
        }

        signingCrt = null;
        try {
            // Read the new Cert
            X509Certificate newCertificate = new X509Certificate(new ASN1InputStream(in));
            byte[][] oldCertificates;
            byte[][] certificates;

            // Only formats 3 and 4 append to the existing chain. Every other value, including 1 or
            // 0, replaces the whole stored chain with just the new certificate.
            if(format == 4 || format == 3)
            {
                oldCertificates = entry.getCertificate();

                // Get the signing cert
                int cc = oldCertificates.length;
                // The chain grows at its end, so element cc-1 is the most recently appended
                // certificate. An empty chain is rejected. A null chain fails with
                // NullPointerException, which the outer catch turns into EKeyStoreException.
                if (cc > 0) {
                   signingCrt = new X509Certificate(oldCertificates[cc-1]);
                }
                else {
                   throw new Exception("Signer certificates may only be appended to an existing certificate chain.");
                }

                // Make sure we can verify this certificate
                try {
                   // verify checks the signature on the last stored certificate against the new
                   // certificate's public key. It passes only if the new certificate's key signed
                   // that certificate, i.e. the new one is its issuer. Any failure, including a
                   // key type mismatch, is reported as the wrong signer.
                   signingCrt.verify(newCertificate.getPublicKey());
                } catch ( Exception se) {
                   throw new Exception("This signer certificate was not the one used to issue the existing certificate(s)");
                }

                // Add the new certificate to the old chain
                certificates = new byte[cc+1][];
                // Each reference moves into the new array and its slot in the array from
                // getCertificate is set to null. The byte arrays themselves are shared, not
                // copied.
                for(int i=0;i<cc;i++) {
                   certificates[i] = oldCertificates[i];
                   oldCertificates[i] = null;
                }
                // The new certificate goes last, so the stored order runs from the original
                // certificate toward its issuers. The next append must have signed this one.
                certificates[cc] = newCertificate.toByteArray();
            }
            else
            {
                // We want a one entry cert list
                certificates = new byte[1][];
                certificates[0] = newCertificate.toByteArray();
            }

            // The entry is updated only after parsing and, for formats 3 and 4, signer
            // verification have succeeded. A rejected certificate leaves the stored chain
            // unchanged.
            entry.setCertificate(certificates);

            return;
        } catch (java.io.IOException e) {
                throw e;
        } catch (Exception e) {
            exception = new EKeyStoreException("Unable to import Certificate: " + e.getMessage());
            exception.fillInStackTrace();
            throw exception;
        }
    }

    /**
     * Imports the certificate chain from the InputStream and stores
     * it in the KeyStore.
     *
     * @param alias     The alias used to reference the certificate
     *                  chain.
     * @param in        InputStream that contains the certificate
     *                  chain to search in.
     * @param format    The certificate chain format (not used).
     * @exception       EKeyStoreException      Thrown if any information
     *                  about the key chain specified by the provided
     *                  alias cannot be located in the store, or if there
     *                  is a general error.
     * @exception       java.io.IOException     Thrown if there is an
     *                  error reading from the InputStream.
     */
    public void importCertificateChain(String      alias,
                                       InputStream in,
                                       int         format)
    throws EKeyStoreException, java.io.IOException {
        EKeyStoreException        exception = null;

        KeyEntry entry;
        entry = this.getEntry(alias);
        if (entry == null) {
            throw new EKeyStoreException("Unknown alias used for importCertificate call");
        }

        try {
            // Read the new Cert
            PKCS7CertList   cl = new PKCS7CertList(new ASN1InputStream(in));
            X509Certificate chain[] = cl.getCertificateList();
            byte[][]        certs;

            certs = new byte[chain.length][];
            for(int i=0;i<chain.length;i++) {
                certs[i] = chain[i].toByteArray();
            }
            entry.setCertificate(certs);
            return;
        } catch (java.io.IOException e) {
                throw e;
        } catch (Exception e) {
            exception = new EKeyStoreException("Unable to import Certificate: " + e.getMessage());
            exception.fillInStackTrace();
            throw exception;
        }
    }

    /**
     * Imports an encrypted private key from a File and stores it in
     * the KeyStore.  Must be in a binary PKCS8 format.  The private
     * key must be encrypted with the provided password.
     *
     * @param alias     The alias used to reference the private key.
     * @param password  The password to decrypt the private key.
     * @param file      The File to search in for the private key.
     * @param format    The private key format (not used).
     * @exception       EKeyStoreException      Thrown if any information
     *                  about the key specified by the provided alias
     *                  cannot be located in the store, or if there is
     *                  a general error.
     * @exception       java.io.IOException     Thrown if there is an
     *                  error reading from the File.
     */
    public void importPrivateKey(String          alias,
                                 char[]             password,
                                 File             file,
                                 int              format)
    throws EKeyStoreException, java.io.IOException {
        EKeyStoreException      exception = null;
        KeyEntry                ksEntry   = null;

        ksEntry = this.getEntry(alias);
        if (ksEntry == null) {
            throw new EKeyStoreException("Unknown alias used for exportPrivateKey call");
        }

        try {
            byte buf[] = Util.readFile(file.getAbsolutePath());

            EncryptedPrivateKeyInfo encKey =
                new EncryptedPrivateKeyInfo(buf);
            // A wrong password fails here, before setKey, so the stored key stays as it was.
            PrivateKeyInfo pkey = encKey.decrypt(password);
            // The key is stored decrypted, as its encoded PrivateKeyInfo. Only the key is
            // replaced; it is not checked against the entry's certificate.
            ksEntry.setKey(pkey.getEncoded());

            return;
        } catch (java.io.IOException e) {
                throw e;
        } catch (Exception e) {
            exception = new EKeyStoreException("Unable to import Certificate: " + e.getMessage());
            exception.fillInStackTrace();
            throw exception;
        }
    }

    /**
     * Generates a keypair and a certificate signing request and stores
     * the request and the private key in the KeyStore.
     *
     * @param alias      The alias used to store the certificate
     *                   signing request and private key.
     * @param keysize    The length in bits of the key to be generated.
     * @param keyAlg     The algorithm to use in generating the keypair
     *                   (1 for RSA, 2 for DSA).
     * @param dname      The "Distinguished Name" to validate to outside
     *                   entities.
     * @return           The PEM encoded certificate signing request.
     * @exception        EKeyStoreException      Thrown if the key type
     *                   or an algorithm is not supported, or if there
     *                   is a general error.
     * @exception        java.io.IOException     Thrown if there is an
     *                   error during processing.
     */
    public byte[] keygen(String     alias,
                         int        keysize,
                         int        keyAlg,
                         X500Name dname)
    throws EKeyStoreException, java.io.IOException {
        KeyPairGenerator        keyGen        = null;
        Name                    iaikDName     = null;
        byte[]                  csrAsBytes    = null;
        byte[]                  keyAsBytes    = null;
        EKeyStoreException   exception     = null;
        String                  component     = null;

        try {
            // Load up the DN
            iaikDName = new Name();
            // RDN indexes 1 to 7 map to CN, OU, O, L, ST, C and email, added in that order. Null
            // or empty components are skipped, e.g. only 1 and 6 set gives a name of CN then C.
            component = dname.getRDN(1);
            if (component != null && component.length() > 0) {
                iaikDName.addRDN(ObjectID.commonName, component);
            }
            component = dname.getRDN(2);
            if (component != null && component.length() > 0) {
                iaikDName.addRDN(ObjectID.organizationalUnit, component);
            }
            component = dname.getRDN(3);
            if (component != null && component.length() > 0) {
                iaikDName.addRDN(ObjectID.organization, component);
            }
            component = dname.getRDN(4);
            if (component != null && component.length() > 0) {
                iaikDName.addRDN(ObjectID.locality, component);
            }
            component = dname.getRDN(5);
            if (component != null && component.length() > 0) {
                iaikDName.addRDN(ObjectID.stateOrProvince, component);
            }
            component = dname.getRDN(6);
            if (component != null && component.length() > 0) {
                iaikDName.addRDN(ObjectID.country, component);
            }
            component = dname.getRDN(7);
            if (component != null && component.length() > 0) {
                iaikDName.addRDN(ObjectID.emailAddress, component);
            }

            try {
                // Any keyAlg other than 1 or 2 throws here. The outer catches take only
                // InvalidKeyException and SignatureException, so this reaches the caller directly.
                if (keyAlg == 1) {
                    keyGen = KeyPairGenerator.getInstance("RSA");
                }
                else if (keyAlg == 2) {
                    keyGen = KeyPairGenerator.getInstance("DSA");
                }
                else
                    throw new EKeyStoreException("Invalid key type specified");
            } catch (NoSuchAlgorithmException e) {
                exception = new EKeyStoreException("The specified KeyPair Algorithm is not supported by the SSL vendor ");
                exception.fillInStackTrace();
                throw exception;
            }

            // keysize is not checked. A size the generator rejects raises
            // InvalidParameterException, which none of the catches here handle.
            keyGen.initialize(keysize);
            KeyPair pair = keyGen.generateKeyPair();

            PrivateKey privKey;
            PublicKey pubKey;
            privKey = pair.getPrivate();
            keyAsBytes = privKey.getEncoded();
            pubKey  = pair.getPublic();

            // Generate CSR Start
            CertificateRequest certRequest =
                new CertificateRequest(pubKey,iaikDName);

            // Sign CSR
            if (keyAlg == 2) {
                try {
                    certRequest.sign(AlgorithmID.dsaWithSHA1, privKey);
                } catch (NoSuchAlgorithmException e) {
                    exception = new EKeyStoreException("The SHA1 With DSA Encryption Algorithm is not supported by the SSL vendor");
                    exception.fillInStackTrace();
                    throw exception;
                }
            }
            else {
                try {
                    certRequest.sign(AlgorithmID.md5WithRSAEncryption, privKey);
                } catch (NoSuchAlgorithmException e) {
                    exception = new EKeyStoreException("The MD5 With RSA Encryption Algorithm is not supported by the SSL vendor");
                    exception.fillInStackTrace();
                    throw exception;
                }
            }

            // Convert to ASCII
            ByteArrayOutputStream  baos = new ByteArrayOutputStream();
            Base64OutputStream   b64os = new Base64OutputStream(baos);
            b64os.write(certRequest.toByteArray());
            b64os.flush();
            // The encoder is closed before baos is read, so no encoded bytes stay buffered.
            b64os.close();

            // Create PEM Format With ASCII Armor
            ByteArrayOutputStream armorOS = new ByteArrayOutputStream();
            // PEM armor: the base64 body sits between the BEGIN and END CERTIFICATE REQUEST lines,
            // with no trailing newline after END.
            armorOS.write("-----BEGIN CERTIFICATE REQUEST-----\n".getBytes());
            armorOS.write(baos.toByteArray());
            baos.close();
            armorOS.write("\n-----END CERTIFICATE REQUEST-----".getBytes());
            armorOS.flush();
            csrAsBytes = armorOS.toByteArray();
            armorOS.close();

            exception = null;
        } catch (InvalidKeyException e) {
            exception = new EKeyStoreException(e.getMessage());
            exception.fillInStackTrace();
        } catch (SignatureException e) {
            exception = new EKeyStoreException(e.getMessage());
            exception.fillInStackTrace();
        }

        // The store changes only after the CSR is fully built. On any exception nothing is added
        // for the alias, and add runs before setCSR2 and setKey2 write into that alias.
        if (exception != null) {
            throw exception;
        } else {
            if (keyAsBytes != null && csrAsBytes != null) {
                add(alias);
                setCSR2(alias, csrAsBytes);
                setKey2(alias, keyAsBytes);
            }

            // Only the PEM request is returned; the private key stays in the store.
            return csrAsBytes;
        }
    }
}
