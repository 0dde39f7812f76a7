// Stands for RSA SSL-J's Truster: decides whether a peer's certificate chain is trusted
// (0: trusted; another value or an exception: refused).
package com.rsa.ssl.external;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.AlertException;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;

public interface Truster
{
    public int verifyCertificate(SSLParams params, X509Certificate[] chain) throws AlertException, SSLException;
}
