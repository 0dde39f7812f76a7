// Stands for RSA Cert-J's PKCS12 reader, over the JDK's PKCS12 KeyStore: the private keys of the
// file, and the certificate chain of the alias given (or of the first key).
package com.rsa.certj.pkcs12;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;

public class PKCS12
{
    private final Vector keys = new Vector();
    private Certificate[] certs;

    public PKCS12(Object context, String alias, char[] password, String file) throws Exception
    {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try
        {
            p12.load(in, password);
        }
        finally
        {
            in.close();
        }
        for (Iterator i = Collections.list(p12.aliases()).iterator(); i.hasNext(); )
        {
            String a = (String) i.next();
            if (!p12.isKeyEntry(a))
                continue;
            keys.add(new JSAFE_PrivateKey((PrivateKey) p12.getKey(a, password)));
            if (certs == null && (alias == null || alias.equals(a)))
            {
                java.security.cert.Certificate[] chain = p12.getCertificateChain(a);
                certs = new Certificate[chain.length];
                for (int j = 0; j < chain.length; j++)
                    certs[j] = new X509Certificate((java.security.cert.X509Certificate) chain[j]);
            }
        }
    }

    public Certificate[] getCertificates()
    {
        return certs;
    }

    public JSAFE_PrivateKey[] getKeys()
    {
        return (JSAFE_PrivateKey[]) keys.toArray(new JSAFE_PrivateKey[keys.size()]);
    }
}
