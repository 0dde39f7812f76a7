package progress.message.net.ssl.jsafe;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.SSLSocket;

import progress.message.net.PlainSocket;
import progress.message.net.ssl.ISSLSocket;

/**
 * JsafeSSLSocket implements ISSLSocket over a JSAFE SSL socket, which carries the streams as a plain
 * socket would, and the certificates.
 */
class JsafeSSLSocket extends PlainSocket implements ISSLSocket
{
    private final SSLSocket socket;

    /**
     * @param sslImpl the jsafeSSLImpl object that created this socket
     */
    JsafeSSLSocket(jsafeSSLImpl sslImpl, SSLSocket socket)
    {
        // The superclass gives the streams and close of this same socket. The SSL type is kept as
        // well for its certificates.
        super(socket);
        this.socket = socket;
    }

    /**
     * The first certificate of the peer's chain, or null.
     */
    public progress.message.security.cert.X509Certificate getPeerCertificate()
    {
        X509Certificate[] chain = socket.getPeerCertificateChain();
        return chain == null ? null : new jsafeX509Certificate(chain[0]);
    }

    /**
     * The server's certificate (DER), which both ends of the connection see alike: the peer's
     * on a client socket, its own on an accepted one. Null when there is none.
     */
    public Object getCertificate()
    {
        // In client mode the server is the peer. Otherwise this end is the server, so its own
        // chain is used.
        X509Certificate[] chain = socket.getUseClientMode() ? socket.getPeerCertificateChain()
                                                            : socket.getLocalCertificateChain();
        if (chain == null)
            return null;
        try
        {
            // getDERLen sizes the buffer exactly. Any encoding error gives null, the same as
            // having no certificate.
            byte[] der = new byte[chain[0].getDERLen(0)];
            chain[0].getDEREncoding(der, 0, 0);
            return der;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
