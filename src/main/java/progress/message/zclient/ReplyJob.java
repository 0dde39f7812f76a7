package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.msg.IMgram;


/**
 * ReplyJob lets a caller block until the reply to a request, matched
 * by its reply tracking number, has been delivered.
 *
 * 
 */

class ReplyJob extends Job
{
    // Normally delivered reply
    private Envelope reply;

    private IMgram replyMgram;

    ReplyJob()
    {
        // Status starts at 1, so a join reports failure until setReply or setReplyMgram sets it to
        // 0.
        status = 1;
    }
    
    public void cancel()
    {
    }

    Envelope getReply()
    {
	return reply;
    }

    IMgram getReplyMgram()
    {
        return replyMgram;
    }

    public synchronized void join()
        throws EInterrupted, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
	super.join();
	
        // 0 returns normally. -5, -3 and -17 map to specific exceptions. Any other code becomes
        // ENetworkFailure 155 carrying the code.
        switch (status) {
        case 0: return;
        case -5: throw new ENotConnected();
        case -3: throw new EIntegrityCompromised();
        case -17: throw new EConnectionClosing();
        default:
            throw new ENetworkFailure(155,
                SessionConfig.UNKNOWN_REQ_CODE + ": " + status);
        }
    }

    /**
     * Block until the job is complete or a specified number of seconds have
     * passed, then throw an exception.
     * 
     * @param timeout
     *            the maximum number of seconds to wait
     */

    public void join(int timeout)
        throws EInterrupted, ETimeout, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        // For example, 30 seconds becomes 30000 ms. The product is an int, so more than 2147483
        // seconds overflows.
        joinMillis(timeout * 1000);
    }

    
    synchronized void joinMillis(long timeout)
    throws EInterrupted, ETimeout, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
	super.joinMillis(timeout);

	// This mapping must match the one in join().
	switch (status) {
	case 0: return;
	case -5: throw new ENotConnected();
	case -3: throw new EIntegrityCompromised();
	case -17: throw new EConnectionClosing();
	default:
	    throw new ENetworkFailure(155,
				      SessionConfig.UNKNOWN_REQ_CODE + ": " + status);
	}
    }
    
    synchronized void setReply(Envelope replyMesg)
    {	
	// Status is set before notifyAll under the same lock, so woken waiters see success.
	status = 0;
	reply = replyMesg;
	notifyAll();
    }

    synchronized void setReplyMgram(IMgram replyMessage)
    {
	status = 0;
        // Only the mgram is stored; getReply stays null for this path.
        replyMgram = replyMessage;
	notifyAll();
    }

    public void start()
    {
    }
    
    public void suspend()
    {
    }
}
