package progress.message.net.ssl;

import progress.message.net.ISocket;

/**
 * A socket of an SSL provider.
 */
public interface ISSLSocket extends ISocket
{
}
