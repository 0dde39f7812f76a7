package progress.message.net.ssl;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A server socket of an SSL provider.
 */
public interface ISSLServerSocket
{
    /**
     * Each accepted connection is returned wrapped as the provider's ISSLSocket.
     */
    public ISSLSocket accept() throws IOException;

    /** the underlying server socket */
    public ServerSocket getImpl();
}
