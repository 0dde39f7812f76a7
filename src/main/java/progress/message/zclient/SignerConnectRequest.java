package progress.message.zclient;

/**
 * Connect request for a signer connection.
 */
public final class SignerConnectRequest extends ConnectRequest {

    /**
     * Constructor that indicates the login userid and login password of the
     * connection.
     */
    public SignerConnectRequest(String pLoginUserId, String pLoginPassword) {
        // Only passes the credentials to ConnectRequest; this class adds no state of its own.
        super(pLoginUserId, pLoginPassword);
    }

    // **** end public **************************************************************

} // end class SignerConnectRequest
