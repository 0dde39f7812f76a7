// Stands for IAIK's PKCS7CertList: a certificates-only PKCS#7 object, read by the JDK (CertPath
// "PKCS7"), written by standin.Jdk.pkcs7.
package iaik.pkcs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import iaik.x509.X509Certificate;
import standin.Jdk;

public class PKCS7CertList
{
    private X509Certificate[] certs;

    public PKCS7CertList()
    {
    }

    public PKCS7CertList(InputStream in) throws IOException, CertificateException
    {
        List list = CertificateFactory.getInstance("X.509").generateCertPath(in, "PKCS7").getCertificates();
        certs = new X509Certificate[list.size()];
        for (int i = 0; i < certs.length; i++)
            certs[i] = new X509Certificate((java.security.cert.X509Certificate) list.get(i));
    }

    public void setCertificateList(X509Certificate[] certs)
    {
        this.certs = certs;
    }

    public X509Certificate[] getCertificateList()
    {
        return certs;
    }

    public void writeTo(OutputStream out) throws IOException
    {
        List list = new ArrayList();
        for (int i = 0; i < certs.length; i++)
            list.add(certs[i].cert);
        try
        {
            out.write(Jdk.pkcs7(list));
        }
        catch (CertificateException e)
        {
            throw new IOException(e.toString(), e);
        }
    }
}
