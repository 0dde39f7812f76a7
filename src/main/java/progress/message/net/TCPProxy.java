package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A tcp connection through an HTTP proxy (CONNECT tunnel).
 */
public class TCPProxy
{
    /**
     * Connects to the proxy and asks it for a tunnel to host:port.
     * @return the socket, past the proxy's answer, carrying the tunnel
     */
    public static Socket connectProxy(String host, int port, String proxyHost, int proxyPort)
        throws UnknownHostException, IOException
    {
        Socket socket = new Socket(proxyHost, proxyPort);
        OutputStream out = socket.getOutputStream();
        // HTTP/1.0 CONNECT needs no headers, so the request line is followed at once by the empty
        // line.
        out.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();
        InputStream in = socket.getInputStream();
        StringBuffer head = new StringBuffer();
        // Reads one byte at a time so that nothing past the proxy's header is consumed. Tunnel
        // data after the header stays in the stream for the caller.
        while (head.indexOf("\r\n\r\n") < 0)
        {
            int c = in.read();
            // End of stream stops the loop, and whatever was read is then checked as the status.
            if (c < 0)
                break;
            head.append((char) c);
        }
        String status = head.toString();
        // Only a 200 status is accepted: the text after the first space must start with "200".
        if (!status.startsWith("HTTP/") || status.indexOf(' ') < 0 || !status.substring(status.indexOf(' ') + 1).startsWith("200"))
        {
            socket.close();
            throw new IOException("Proxy refused the tunnel: " + status.trim());
        }
        return socket;
    }
}
