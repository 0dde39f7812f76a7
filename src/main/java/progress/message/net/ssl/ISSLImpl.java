package progress.message.net.ssl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import progress.message.security.cert.X509Certificate;

/**
 * An SSL provider: it makes the client and server controls and, with them, SSL sockets.
 * The class used is named by SessionConfig.SSL_PROVIDER_CLASS.
 */
public interface ISSLImpl
{
    public ISSLControl createSSLClientControl();

    public ISSLControl createSSLServerControl();

    public ISSLServerSocket createSSLServerSocket(InetAddress inetAddress, int port, int backlog,
        ISSLControl serverControl) throws IOException;

    /**
     * The client control's cipher suites, key and trust settings apply to the connection made.
     */
    public ISSLSocket createSSLSocket(String host, int port, ISSLControl clientControl)
        throws UnknownHostException, IOException;

    /**
     * Like the call above, but the connection goes by way of the proxy at proxyName:proxyPort.
     */
    public ISSLSocket createSSLSocket(String host, int port, ISSLControl clientControl, String proxyName,
        int proxyPort) throws UnknownHostException, IOException;

    /**
     * Certificates can be loaded from a file or from base64 text.
     */
    public X509Certificate loadCertificate(File file);

    public X509Certificate loadCertificate(String certBase64);

    public void setDebug(boolean b);
}
