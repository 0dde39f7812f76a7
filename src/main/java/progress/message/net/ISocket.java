package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.security.cert.X509Certificate;

/**
 * A connection's socket: its streams, and the certificates of both ends (null over plain tcp).
 */
public interface ISocket
{
  public InputStream getInputStream() throws IOException;
  public OutputStream getOutputStream() throws IOException;
  public void close() throws IOException;
  public X509Certificate getPeerCertificate();
  /**
   * Typed Object so each provider can return its own form; JsafeSSLSocket returns DER bytes.
   */
  public Object getCertificate();
}
