package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotImplemented;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnauthorizedClient;

/**
 * This class is used by an application to determine if the published
 * message made it to the broker.  Joining a publication waits for the
 * outcome and throws an exception matching the reported status.
 *
 * <p> <b> NOTE! </b> Cancelling a publication is not implemented.
 *
 */
public class Publication extends Job {

    // Java Type
    static Class publicationClass = (new Publication(null, null)).getClass();

    /**
     * Stays null for the instance built only to obtain publicationClass.
     */
    private Connection connection;
    private Envelope envelope;

    private String destinationName = null;

    /**
     * Create a new Publication.
     *
     */
    Publication(Connection connection, String destinationName ) {
	// Initialize it as a "Job" with status 1.
	status = 1 ;

	// Status 1 is not success, so checkStatus reports it as an unknown code unless it becomes 0
	// before a join checks it.
	this.connection = connection;
	this.destinationName = destinationName;
    }

    /**
     * Cancel this publication.
     * <BR>
     * <b> NOTE!!! </b> this is not implemented.
     *
     */
    public synchronized void cancel( ) {
	// Always throws, so a publication cannot be withdrawn through this call.
	throw new ENotImplemented( "Publication.cancel()");
    }

    /**
     * Throws the exception that matches the status of this job;
     * returns normally only when the status is 0.
     */
    private void checkStatus( ) throws ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation,
    ETransactionFailure, EGeneralException {

	// Only 0 returns normally. Known negative codes map to their own exceptions, and any other
	// value, including the initial 1, becomes ENetworkFailure 166 with the code appended.
	switch(this.status) {
	case 0:
	    return;

	case -15:
	    throw new ENetworkFailure(166, SessionConfig.ERRMSG_QUEUE_NOT_FOUND );

	case -14:
	    throw new ENoSubscribersFound("");

	case -6: {
	    // A null destination name shows up as "null" in the message.
	    throw new EUnauthorizedClient(SecurityConfig.ERRMSG_NO_PUBLISH_PERM + destinationName);
	}

	case -10: {
	    throw new ESecurityGeneralException( prAccessor.getString("STR082") );
	}

	case -3:
	    // At this point, the broker should lose its trust in the connection
	    throw new EIntegrityCompromised( );

	case -5:
	    throw new ENotConnected( );

	case -11:
	    throw new ETransactionRollbackByBroker("");

	case -12:
	    throw new ETransactionFailure( 168,
             SessionConfig.ERRMSG_TXN_ACC_VIOL);

	case -13:
	    throw new ETransactionFailure( 169,
             SessionConfig.ERRMSG_TXN_SEQ_ERR );

	case -17:
	    throw new EConnectionClosing();

  case -16:   
      throw new EGeneralException( 3004, SessionConfig.MSG_TOO_LARGE );

  case -18:
      throw new EFlowControlException( 311, prAccessor.getString(
              "QUEUE_DEST_BLOCKED") );

	default:
	    throw new ENetworkFailure(166, SessionConfig.UNKNOWN_CODE +": "+this.status);
	}
    }

    /**
     * Get the connection associated with this publication.
     */
    public Connection getConnection( )
    {
	return this.connection;
    }

    /**
     * overloaded 
     */
    public synchronized void join() throws EInterrupted, ENoSubscribersFound,
    ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
    EGeneralException {
        // The wait must finish before the status is read, or the check would see the initial
        // status.
        super.join();
        checkStatus();
    }


    /**
     * Wait for this message to be published.
     *
     *
     * @param seconds
     *            the number of seconds to wait.
     *
     * @throws EInterrupted
     *             if this thread is interrupted.
     *
     * @throws ETimeout
     *             if the time expires before success or failure.
     *
     * @throws ESecurityPolicyViolation
     *             if the user is not authorized to publish to the
     *             destination.
     *
     * @throws ENoSubscribersFound
     *             when no subscribers were found for the publication.
     *
     * @throws ENetworkFailure
     *             if the network connectivity fails.
     *
     * @throws ETransactionFailure
     *             if the transaction is in an illegal state or has been
     *             rolled back
     *
     * @throws EGeneralException
     *             if any other problem occurs.
     *
     */
    public void join(int seconds) throws EInterrupted, ETimeout, ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation,
    ETransactionFailure, EGeneralException {
        // Seconds become milliseconds, so 5 waits 5000 ms.
        joinMillis( seconds * 1000 );
    }

    synchronized void joinMillis(long millis) throws EInterrupted, ETimeout, ENoSubscribersFound, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException {

        super.joinMillis(millis );
        // Same order as join(): if the timed wait throws, no status check happens.
        checkStatus( );
    }

    /**
     * Just a stub right now.
     */
    public synchronized void start() {
    };

    /**
     * Just a stub right now.
     */
    public void suspend() {
    };
}
