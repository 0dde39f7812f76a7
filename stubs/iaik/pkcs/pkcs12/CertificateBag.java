// Stands for IAIK's PKCS#12 CertificateBag: a certificate.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag
{
    final X509Certificate cert;

    public CertificateBag(X509Certificate cert)
    {
        this.cert = cert;
    }

    public static X509Certificate[] getCertificates(CertificateBag[] bags)
    {
        X509Certificate[] certs = new X509Certificate[bags.length];
        for (int i = 0; i < bags.length; i++)
            certs[i] = bags[i].cert;
        return certs;
    }
}
