/*
 * Creates SSL client and server controls and SSL sockets on top of the RSA SSL-J library, wrapping
 * each library socket in a JsafeSSLSocket or JsafeSSLServerSocket. Sockets take their settings
 * from a control's context, cast to SSLParams, so a control is created first and then passed in.
 * One static debug flag is shared by every instance: setDebug writes it, new controls inherit it,
 * and client connections print their negotiated details when it is on. Clients connect either
 * directly or through a TCPProxy tunnel. Certificate loading is handed to jsafeX509Certificate.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.CompressionMethod;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLServerSocket;
import com.rsa.ssl.SSLSocket;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import progress.message.net.TCPProxy;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;

/**
 * <b>jsafeSSLImpl</b>
 *
 * @see progress.message.net.ssl.ISSLImpl
 *
 * This is the SSL implementation class that manages the creation
 * of server control, client control, SSL server socket, and client socket
 * objects.
 */

public class jsafeSSLImpl implements ISSLImpl
{
    /**
     * Static, so it is shared by every instance of this class; it starts off.
     */
    private static boolean debug = false;
    
    static boolean isDebug()
    {
        return debug;
    }

    public jsafeSSLImpl()
    {
    }

    public ISSLControl createSSLClientControl()
    {
        // The flag is copied only at creation and only when true, so turning debug on later does
        // not reach controls that already exist.
        ISSLControl clientControl = new jsafeSSLClientControl();
        if (debug)
            clientControl.setDebug(true);

        return clientControl;
    }

    public ISSLControl createSSLServerControl()
    {
        ISSLControl serverControl = new jsafeSSLServerControl();
        if (debug)
            serverControl.setDebug(true);

        return serverControl;
    }
    
    public ISSLServerSocket createSSLServerSocket (
        InetAddress inetAddress,
        int port,
        int backlog,
        ISSLControl serverControl) throws IOException
    {
        // The cast throws ClassCastException if the control's context is not an SSLParams.
        SSLServerSocket socket = new SSLServerSocket (port, backlog, inetAddress, (SSLParams) serverControl.getContext ());
        return new JsafeSSLServerSocket (this, socket);        
    }

    public ISSLSocket createSSLSocket(String host, int port, ISSLControl clientControl) throws UnknownHostException, IOException
    {
        // A null proxy name and a port of -1 make the full overload connect straight to the host.
        return createSSLSocket(host, port, clientControl, null, -1);
    }

    /**
    * @param clientControl the SSL control context
    * @throws UnknownHostException
    * @throws IOException
    * @return an ISSLSocket
    *
    * createSSLSocket
    *
    * This method is used by clients to connect to a SSL server.
    */
    public ISSLSocket createSSLSocket
    (
        String host,
        int port,
        ISSLControl clientControl,
        String proxyName,
        int proxyPort
    ) throws UnknownHostException, IOException
    {
        SSLSocket ciphertextSocket = null;

        // Tunnelling needs both a proxy name and a port other than -1; a name with port -1 still
        // connects directly.
        if ((proxyName != null) && (proxyPort != -1))
        {
            // The proxy returns a plain socket that already reaches host:port, and SSL is then
            // layered over it.
            Socket socket = TCPProxy.connectProxy(host, port, proxyName, proxyPort);
            ciphertextSocket = new SSLSocket(socket, (SSLParams) clientControl.getContext());
        }
        else
        {
            ciphertextSocket = new SSLSocket(host, port, (SSLParams) clientControl.getContext());
        }
        ciphertextSocket.getInputStream();
        ciphertextSocket.getOutputStream();

        // Writes the negotiated cipher suite, compression method and peer identity to standard
        // output.
        if (debug && (ciphertextSocket != null))
        {
            System.out.println("Connection info:");
            System.out.println("Cipher suite:  " + ciphertextSocket.getCipherSuite().getCipherSuiteName());
            CompressionMethod cm = ciphertextSocket.getCompression();
            if (cm != null)
            {
                System.out.println("Compression method:  " + cm.getCompressionMethodName());
            } else
            {
                System.out.println("Compression method:  NONE");
            }

            System.out.println();
            System.out.println("Peer information:");

            // Only entry 0, the peer's own certificate, is printed; a null chain prints the
            // fallback line.
            X509Certificate[] peerCertChain = ciphertextSocket.getPeerCertificateChain();
            if (peerCertChain != null)
            {
                System.out.println("Subject name:");
                System.out.println(peerCertChain[0].getSubjectName().toString());
                System.out.println("Issuer name:");
                System.out.println(peerCertChain[0].getIssuerName().toString());
                System.out.println();
            } else
            {
                System.out.println(" No peer information available.");
            }

            System.out.println();
        }

        // The wrapper keeps a reference to this impl alongside the library socket.
        return new JsafeSSLSocket(this, ciphertextSocket);
    }

    /**
    * @see progress.message.net.ssl.ISSLImpl#loadCertificate(File)
    */
    public progress.message.security.cert.X509Certificate loadCertificate(File file)
    {
        // Delegates file parsing and any failure handling to jsafeX509Certificate.
        return jsafeX509Certificate.loadX509Certificate (file);
    }

    /**
    * @see progress.message.net.ssl.ISSLImpl#loadCertificate(String)
    */
    public progress.message.security.cert.X509Certificate loadCertificate(String certBase64)
    {
        // Takes the certificate as Base64 text rather than a file and delegates it the same way.
        return jsafeX509Certificate.loadX509Certificate (certBase64);
    }

    /**
     * @see progress.message.net.ssl.ISSLImpl#setDebug(boolean)
     */
    public void setDebug(boolean b)
    {
        // Because the field is static, this affects every instance and controls created
        // afterwards, but not controls that already exist.
        debug = b;
    }
}
