// Stands for RSA SSL-J's SSLSocket: a JSSE socket over a tcp socket (parentSocket). A client socket
// does its handshake when made; an accepted one on its first use.
package com.rsa.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import com.rsa.certj.cert.X509Certificate;

public class SSLSocket extends Socket
{
    /** the tcp socket under the SSL one */
    public Socket parentSocket;
    private final javax.net.ssl.SSLSocket socket;

    public SSLSocket(String host, int port, SSLParams params) throws UnknownHostException, IOException
    {
        this(new Socket(host, port), host, params);
    }

    public SSLSocket(Socket socket, SSLParams params) throws IOException
    {
        this(socket, socket.getInetAddress().getHostName(), params);
    }

    private SSLSocket(Socket socket, String host, SSLParams params) throws IOException
    {
        parentSocket = socket;
        this.socket = (javax.net.ssl.SSLSocket) params.context().getSocketFactory().createSocket(socket, host, socket.getPort(), true);
        this.socket.setEnabledProtocols(SSLParams.PROTOCOLS);
        this.socket.startHandshake();
    }

    /** the server side of an accepted tcp socket */
    SSLSocket(Socket socket, SSLParams params, boolean needClientAuth) throws IOException
    {
        parentSocket = socket;
        SSLSocketFactory factory = params.context().getSocketFactory();
        this.socket = (javax.net.ssl.SSLSocket) factory.createSocket(socket, null, true);
        this.socket.setEnabledProtocols(SSLParams.PROTOCOLS);
        this.socket.setNeedClientAuth(needClientAuth);
    }

    public InputStream getInputStream() throws IOException
    {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    public void close() throws IOException
    {
        socket.close();
    }

    public boolean getUseClientMode()
    {
        return socket.getUseClientMode();
    }

    public CipherSuite getCipherSuite()
    {
        return new CipherSuite(socket.getSession().getCipherSuite());
    }

    public CompressionMethod getCompression()
    {
        return null;
    }

    /** the peer's chain, or null */
    public X509Certificate[] getPeerCertificateChain()
    {
        try
        {
            return chain(socket.getSession().getPeerCertificates());
        }
        catch (SSLPeerUnverifiedException e)
        {
            return null;
        }
    }

    /** the chain this side sent, or null */
    public X509Certificate[] getLocalCertificateChain()
    {
        return chain(socket.getSession().getLocalCertificates());
    }

    private static X509Certificate[] chain(Certificate[] certs)
    {
        if (certs == null)
            return null;
        X509Certificate[] chain = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++)
            chain[i] = new X509Certificate((java.security.cert.X509Certificate) certs[i]);
        return chain;
    }
}
