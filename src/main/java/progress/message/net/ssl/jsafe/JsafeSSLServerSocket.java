package progress.message.net.ssl.jsafe;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.CompressionMethod;
import com.rsa.ssl.SSLServerSocket;
import com.rsa.ssl.SSLSocket;

import java.io.IOException;
import java.net.ServerSocket;

import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;

/**
 *JsafeSSLServerSocket implement ISSLServerSocket using the JSAFE API (Java
 * Security toolkit) from RSA Data Security.
 */

class JsafeSSLServerSocket implements ISSLServerSocket 
{


    // The jsafeSSLImpl object that created this server socket
    private final jsafeSSLImpl   sslImpl;
    /**
     * Set by the constructor; getImpl returns this same object as a plain ServerSocket.
     */
    SSLServerSocket serverSocket = null;


    /**
      * Wraps a JSAFE SSL server socket.
      * @param sslImpl  A reference to the jsafeSSLImpl object that
      *                 created this socket
      * @param serverSocket The underlying JSAFE SSL server socket
      */
    JsafeSSLServerSocket(jsafeSSLImpl sslImpl, SSLServerSocket serverSocket) 
    {
	    this.sslImpl = sslImpl;
	    this.serverSocket = serverSocket;

    } // end of JsafeSSLServerSocket(jsafeSSLImpl, SSLServerSocket)...


    /**
     * Accepts a connection of the underlying serverSocket and returns
     * the resulting socket cast as an ISSLSocket. 
     */
    public ISSLSocket accept() throws IOException 
    {
	SSLSocket newSocket = null;
        // The cast assumes the wrapped server socket yields SSLSocket instances; any other type
        // throws ClassCastException here.
        newSocket = (SSLSocket) serverSocket.accept();                

	// Get both streams; on failure close the sockets and rethrow.
	try
	    {
	    // Both streams are requested before the wrapper is built, so an IOException from either is
	    // thrown from accept() rather than on first use.
	    newSocket.getInputStream();
	    newSocket.getOutputStream();
	    }
	catch (IOException ex)
	    {
	    if (jsafeSSLImpl.isDebug())
	        ex.printStackTrace();
	    // Closes the parent socket and then the SSL socket so that no connection stays open when
	    // the original exception is rethrown.
	    newSocket.parentSocket.close();
	    newSocket.close();
	    throw ex;
	    }

        // Debug-only report of the negotiated cipher suite, the compression and the peer's names,
        // printed to standard output.
        if ( jsafeSSLImpl.isDebug() && newSocket != null ) 
	    {
            java.lang.System.out.println("Connection info:");
            java.lang.System.out.println("Cipher suite:  "+newSocket.getCipherSuite().getCipherSuiteName());
            CompressionMethod compression = newSocket.getCompression();
            if ( compression != null ) {
                java.lang.System.out.println("Compression method:  "+compression.getCompressionMethodName() );
            } else java.lang.System.out.println("Compression method:  NONE");
            java.lang.System.out.println();

            java.lang.System.out.println("Peer information:");
            X509Certificate[] cc;
            if ( (cc=newSocket.getPeerCertificateChain()) != null ) 
	        {
                java.lang.System.out.println("Subject name:");
                // Only the first certificate in the peer chain is printed.
                java.lang.System.out.println(cc[0].getSubjectName().toString());
                java.lang.System.out.println("Issuer name:");
                java.lang.System.out.println(cc[0].getIssuerName().toString());
                java.lang.System.out.println();
            } 
	    else 
	        java.lang.System.out.println(" No peer information available.");
            java.lang.System.out.println();
        }

        if ( newSocket != null )
            return new JsafeSSLSocket(sslImpl, newSocket);
        else
            throw (new IOException("accept() returned null"));

    } // end of accept()...


        /**
         * Returns the underlying raw ServerSocket
         */
	public ServerSocket getImpl() 
	{
		return this.serverSocket;
	}

} // end of JsafeSSLServerSocket class...
