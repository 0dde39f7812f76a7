package progress.message.zclient;

/**
 * ReplyMessageHandler is the client side reply handler.
 */

class ReplyMessageHandler implements IMessageHandler
{
    public void handleMessage(Session session, Envelope env)
    {
	try {
	    if (! env.isReply())
		return; // Just ignore any rogue messages that do not have
		        // reply tracking numbers.
	    Connection conn = session.getConnection();
	    // The number is masked to unsigned 32 bits; for example, -1 becomes 4294967295.
	    long id = env.getReplyTracking() & 0xFFFFFFFFL;
	    Job job = conn.getJob(id);
	    if (job instanceof ReplyJob) {
		// A reply job is removed once matched. A solicitation stays registered to receive further
		// envelopes.
		conn.removeJob(id);
		((ReplyJob)job).setReply(env);
	    }
	    else if (job instanceof Solicitation) {
	        ((Solicitation)job).dispatchEnvelope(env);
	    }
        } catch (ENoTrackingNum enoTracking) {
        }
    }
}
