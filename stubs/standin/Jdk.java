// Not a stand-in itself: the JDK work the stand-ins of the RSA (JSAFE, Cert-J, SSL-J) and IAIK
// toolkits share: DER pieces of names, PKCS#10 requests and PKCS#7 certificate lists,
// password-encrypted PKCS#8 keys (PBEWithSHA1AndDESede, the format of every key file the
// stand-ins write and read), certificates.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class Jdk
{
    public static final String PBE = "PBEWithSHA1AndDESede";

    /** a DER element: tag, length, then the parts */
    public static byte[] tlv(int tag, byte[]... parts)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts)
            body.writeBytes(p);
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 128)
            out.write(n);
        else
        {
            int k = n < 256 ? 1 : n < 65536 ? 2 : 3;
            out.write(0x80 + k);
            for (int i = k - 1; i >= 0; i--)
                out.write(n >> (8 * i));
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    public static byte[] oid(String dotted)
    {
        try
        {
            return new Oid(dotted).getDER();
        }
        catch (GSSException e)
        {
            throw new IllegalArgumentException(dotted);
        }
    }

    /** one attribute of a name: SEQUENCE { type, value as a string of the given tag } */
    public static byte[] ava(byte[] oid, int tag, String value)
    {
        return tlv(0x30, oid, tlv(tag, value.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    /**
     * A signed PKCS#10 request for a subject name (DER). It is signed with SHA-256 and the key's own
     * algorithm (RSA or DSA), whatever signature the caller names.
     */
    public static byte[] csr(byte[] name, PublicKey pub, PrivateKey key) throws GeneralSecurityException
    {
        boolean rsa = key.getAlgorithm().equals("RSA");
        byte[] info = tlv(0x30, new byte[] { 2, 1, 0 }, name, pub.getEncoded(), new byte[] { (byte) 0xa0, 0 });
        Signature s = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withDSA");
        s.initSign(key);
        s.update(info);
        byte[] alg = rsa ? tlv(0x30, oid("1.2.840.113549.1.1.11"), new byte[] { 5, 0 }) : tlv(0x30, oid("2.16.840.1.101.3.4.3.2"));
        return tlv(0x30, info, alg, tlv(3, new byte[] { 0 }, s.sign()));
    }

    /**
     * A certificates-only PKCS#7 SignedData (DER), the certificates in the order given (the JDK's
     * own CertPath encoding sorts them).
     */
    public static byte[] pkcs7(List certs) throws CertificateException
    {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Object c : certs)
            all.writeBytes(((X509Certificate) c).getEncoded());
        byte[] signed = tlv(0x30, new byte[] { 2, 1, 1 }, new byte[] { 0x31, 0 }, tlv(0x30, oid("1.2.840.113549.1.7.1")),
            tlv(0xa0, all.toByteArray()), new byte[] { 0x31, 0 });
        return tlv(0x30, oid("1.2.840.113549.1.7.2"), tlv(0xa0, signed));
    }

    /** a PBE cipher for a password */
    public static Cipher pbe(int mode, char[] password, byte[] salt, int count) throws GeneralSecurityException
    {
        Cipher c = Cipher.getInstance(PBE);
        c.init(mode, SecretKeyFactory.getInstance(PBE).generateSecret(new PBEKeySpec(password)),
            new PBEParameterSpec(salt, count));
        return c;
    }

    /** a private key as an encrypted PKCS#8 EncryptedPrivateKeyInfo (DER) */
    public static byte[] encryptKey(PrivateKey key, char[] password) throws GeneralSecurityException, IOException
    {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        Cipher c = pbe(Cipher.ENCRYPT_MODE, password, salt, 2048);
        return new EncryptedPrivateKeyInfo(c.getParameters(), c.doFinal(key.getEncoded())).getEncoded();
    }

    public static PrivateKey decryptKey(byte[] der, char[] password) throws GeneralSecurityException, IOException
    {
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
        Cipher c = Cipher.getInstance(PBE);
        c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(PBE).generateSecret(new PBEKeySpec(password)),
            info.getAlgParameters());
        return privateKey(info.getKeySpec(c).getEncoded());
    }

    /** a PKCS#8 private key (RSA, DSA or EC) */
    public static PrivateKey privateKey(byte[] pkcs8) throws GeneralSecurityException
    {
        GeneralSecurityException last = null;
        for (String alg : new String[] { "RSA", "DSA", "EC" })
        {
            try
            {
                return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            }
            catch (GeneralSecurityException e)
            {
                last = e;
            }
        }
        throw last;
    }

    /** an X.509 certificate, DER or PEM */
    public static X509Certificate cert(byte[] b, int off) throws CertificateException
    {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(b, off, b.length - off));
    }
}
