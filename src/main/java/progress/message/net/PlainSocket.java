/*
 * Adapts a java.net.Socket to ISocket by passing the stream and close calls straight through. Both
 * certificate methods return null because plain tcp carries none, and JsafeSSLSocket extends this
 * class and overrides them.
 */
package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import progress.message.security.cert.X509Certificate;

/**
 * An ISocket over a plain tcp socket, which carries no certificates.
 */
public class PlainSocket implements ISocket
{
  private final Socket socket;

  public PlainSocket(Socket socket)
  {
    this.socket = socket;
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

  public X509Certificate getPeerCertificate()
  {
    return null;
  }

  public Object getCertificate()
  {
    return null;
  }
}
