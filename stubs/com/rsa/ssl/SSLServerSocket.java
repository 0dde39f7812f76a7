// Stands for RSA SSL-J's SSLServerSocket: a tcp server socket whose accepted sockets are the server
// side of JSSE sockets.
package com.rsa.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class SSLServerSocket extends ServerSocket
{
    private final SSLParams params;

    public SSLServerSocket(int port, int backlog, InetAddress address, SSLParams params) throws IOException
    {
        super(port, backlog, address);
        this.params = params;
    }

    public SSLSocket accept() throws IOException
    {
        return new SSLSocket(super.accept(), params, params.clientAuthentication == 2);
    }
}
