// Stands for IAIK's PKCS12, over the JDK's PKCS12 KeyStore: one key and its certificate chain.
// Read: PKCS12(in) keeps the bytes, decrypt opens them. Written: encrypt makes the store, writeTo saves it.
package iaik.pkcs.pkcs12;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import iaik.x509.X509Certificate;

public class PKCS12
{
    private byte[] data;
    private KeyBag keyBag;
    private CertificateBag[] certBags;
    private KeyStore store;
    private char[] password;

    public PKCS12(InputStream in) throws IOException
    {
        data = in.readAllBytes();
    }

    public PKCS12(KeyBag keyBag, CertificateBag[] certBags)
    {
        this.keyBag = keyBag;
        this.certBags = certBags;
    }

    public void decrypt(char[] password) throws GeneralSecurityException, IOException
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(data), password);
        String alias = null;
        // Only the first key entry and its chain are kept, while IAIK's PKCS12 keeps every bag in
        // the file.
        for (java.util.Enumeration e = ks.aliases(); alias == null && e.hasMoreElements(); )
        {
            String a = (String) e.nextElement();
            if (ks.isKeyEntry(a))
                alias = a;
        }
        keyBag = new KeyBag((PrivateKey) ks.getKey(alias, password));
        Certificate[] chain = ks.getCertificateChain(alias);
        certBags = new CertificateBag[chain.length];
        for (int i = 0; i < chain.length; i++)
            certBags[i] = new CertificateBag(new X509Certificate((java.security.cert.X509Certificate) chain[i]));
    }

    public void encrypt(char[] password) throws GeneralSecurityException, IOException
    {
        Certificate[] chain = new Certificate[certBags.length];
        for (int i = 0; i < chain.length; i++)
            chain[i] = certBags[i].cert.cert;
        store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The one entry always gets the alias "key", and the store takes the JDK's PKCS12 defaults
        // for encryption.
        store.setKeyEntry("key", keyBag.getPrivateKey(), password, chain);
        this.password = password;
    }

    public KeyBag getKeyBag()
    {
        return keyBag;
    }

    public CertificateBag[] getCertificateBags()
    {
        return certBags;
    }

    public void writeTo(OutputStream out) throws IOException
    {
        try
        {
            store.store(out, password);
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e.toString(), e);
        }
    }
}
