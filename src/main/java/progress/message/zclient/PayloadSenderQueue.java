package progress.message.zclient;

import java.util.Stack;

import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;

/**
 * Send queue of PayloadWrapper entries. Nackable messages are also kept in the tracked list so
 * nack can re-queue them. While their destination is blocked they wait on a BlockedDestList
 * instead of outQueue.
 */
public class PayloadSenderQueue extends ClientSenderQueue {

	public PayloadSenderQueue(ClientOutQueue outQueue, 
		PrioQueueLimiter queueLimiter, IndexedList trackedMsgList,
		PrioQueueLimiter trackedMsgLimiter ) {

		super(outQueue, queueLimiter, trackedMsgList, trackedMsgLimiter);

		if ( DebugState.GLOBAL_DEBUG_ON ) {
			debugName("PayloadSenderQueue");
		}

	}

	public synchronized Object dequeue(int minPriority) {

		PayloadWrapper pl = (PayloadWrapper)outQueue.dequeue(minPriority);

		if ( pl == null ) {
			return null;
		}

		Object payload = pl.getPayload();

		if ( payload == null ) {
			return null;
		}

		// Undoes the count added at enqueue, using the wrapper's own length and priority so the
		// limiter returns to the same level.
		queueLimiter.add(-pl.getLength(), pl.getPriority());
		notifyAll();
		return payload;

	}

	public synchronized Object dequeueAtOrAbove(int priority) {

		PayloadWrapper pl = 
			(PayloadWrapper)outQueue.dequeueAtOrAbove(priority);

		if ( pl == null ) {
			return null;
		}

		Object payload = pl.getPayload();
		if ( payload == null ) {
			return null;
		}
		notifyAll();
		return payload;

	}

	public synchronized void enqueue(Object payload, int priority)
	throws Exception {

		// Tracking number 0, expiry 0, no destination and not asynchronous.
		enqueue(payload, priority, 0, 0, null, false);
	}

	/**
	 * Enqueue the specified payload.
	 * A PayloadWrapper is created for the payload
	 * @param payload the payload to enqueue
	 * @param priority priority of message
	 * @param trackingNum the tracking number (if applicable, otherwise 0)
	 * @param expireTime the time the message expires in millisecs
	 * @param dest string containing the destination of the message
	 * @param asyncDelivery true if the message is known to be 
	 *				asynchronously delivered
	 */
	public synchronized void enqueue(Object payload, int priority, 
		long trackingNum, long expireTime, String dest, 
		boolean asyncDelivery) {

		PayloadWrapper pl = new PayloadWrapper(payload, priority, trackingNum,
			expireTime, dest, asyncDelivery);

		// A nackable message is counted in the queue limiter even while it waits on a blocked
		// list. It stays in pendingQmsgs after it is sent, so a later nack can find it by tracking
		// number.
		if ( pl.isNackable() ) {
			// if there is a blocked dest list, enqueue on that,
			// else enqueue on outQueue and add to tracked list
			if ( blockedDestinations.containsKey(dest) ) {
				((BlockedDestList)blockedDestinations.get(dest)).addUnsent(pl);
			}
			else {
				outQueue.enqueue(pl, pl.getPriority());
			}
			queueLimiter.add(pl.getLength(), pl.getPriority());
	
			// add message to tracked message list (used to nack for example)
			pendingQmsgs.appendNoDup(pl.getTrackingNum(),pl);
			pendingLimiter.add(pl.getLength(), pl.getPriority());

		}
		else {
			outQueue.enqueue(pl, priority);
			queueLimiter.add(pl.getLength(), priority);
		}

		// wake someone up.
		notifyAll();
	}

	/**
	 *  Returns whether the specified tracked message is known to be
	 *  asynchronously delivered.
	 */
	public boolean isAsyncDelivery(long pubTxnId) {

		// Unknown tracking numbers report false.
		PayloadWrapper pl = null;
		pl = (PayloadWrapper)pendingQmsgs.get(pubTxnId);
		boolean asyncDelivery = false;
		if ( pl != null ) {
			asyncDelivery = pl.isAsyncDelivery();
		}
		return asyncDelivery;
	}

	/**
	 * Nack the specified tracked message. If its destination is not
	 * blocked, then put back onto Queue internally to be re-sent to broker.
	 * @param txnId the transaction id of the message.
	 */
	public synchronized void nack(long txnId)
	throws Exception {

		PayloadWrapper pl = null;
		pl = (PayloadWrapper)pendingQmsgs.get(txnId);

		// A nack for an id not in the tracked list is ignored.
		if ( pl == null ) {
			return;
		}

		String dest = pl.getDestination();
	
		// see if message belongs to a blocked dest
		BlockedDestList bdList =
			(BlockedDestList)blockedDestinations.get(dest);

		if ( bdList != null ) {
			// message belongs to a blocked destination
			synchronized ( bdList ) {
				// Once resuming, onResumeBegin has already drained the nacked list, so a late nack
				// goes straight to outQueue instead. The lock order is this, then bdList, as in
				// the resume methods.
				if ( bdList.isResuming() ) {
					outQueue.enqueue(pl, pl.getPriority());
					queueLimiter.add(pl.getLength(), pl.getPriority());
				}
				else {
					bdList.addNacked(pl);
					queueLimiter.add(pl.getLength(), pl.getPriority());
				}
			}
		}
		else {
			outQueue.enqueue(pl, pl.getPriority());
			queueLimiter.add(pl.getLength(), pl.getPriority());
		}

	}

	/**
	 * When a client receives an On Block Command the session calls this 
	 * method to create a BlockedDestList for the dest and determine 
	 * which of the messages in the outQueue belong to that blocked 
	 * destination
	 * @param dest the non nackable block dest 
	 *	(either queue name, or tpc destination)
	 * @param isRoutingQueueBlock true if the block is for a routing queue
	 */
	public synchronized void onBlock(String dest, boolean isRoutingQueueBlock) 
	throws Exception {

		// create a blocked dest list for the dest
		BlockedDestList bdList = 
			(BlockedDestList)blockedDestinations.get(dest);

		// only new block if we aren't registered
		if ( bdList == null ) {
			// A repeated block for the same dest reuses the existing list, so messages already
			// held there are kept.
			bdList = new BlockedDestList(dest);
			blockedDestinations.put(dest, bdList);
		}

		if ( isRoutingQueueBlock ) {
			bdList.setForRoutingQueue();
		}

		// put all messages destined for dest into the BlockedDestList

		PriorityQueue tmpQueue = new PriorityQueue(outQueue.getNumPriorities());
		PayloadWrapper pl = null;
		// Drains the whole outQueue. Matching nackable messages move to the block list; all others
		// pass through tmpQueue and are re-queued by priority. Limiter counts are not changed,
		// since the moved messages still count.
		while ( !outQueue.isEmpty() ) {
			pl = (PayloadWrapper)outQueue.dequeue();
			if ( pl.isNackable() ) {
				if ( pl.getDestination().equals(dest)  ) {
					bdList.addUnsent(pl);
				}
				else {
					tmpQueue.enqueue(pl,pl.getPriority());
				}
			}
			else {
				tmpQueue.enqueue(pl,pl.getPriority());
			}
		}
		// re-queue all the remaining messages enqueued above in tmp queue
		pl = null;
		while ( !tmpQueue.isEmpty() ) {
			pl = (PayloadWrapper)tmpQueue.dequeue();
			outQueue.enqueue(pl,pl.getPriority());
		}

	}

	/**
	 * When a client receives an On Resume Begin Command the session
	 * calls this method to resume all of the nacked messages back 
	 * into the outQueue for the specified dest.
	 * @param dest the non nackable block dest 
	 *	(either queue name, or tpc destination)
	 * @param isRoutingQueueBlock true if the block is for a routing queue
	 */
	public synchronized void onResumeBegin(String dest, boolean isRoutingQueueBlock) {

		// get the blocked dest list for the particular blocked destination
		BlockedDestList bdList = 
			(BlockedDestList)blockedDestinations.get(dest);

		// take all the nacked msgs in the blocked dest
		// list and reinsert back into the outQueue.
		if ( bdList != null ) {

			synchronized ( bdList ) {

				// Set before draining so that nacks arriving from now on bypass the nacked list.
				// The block stays registered, so new sends to dest still go to the unsent list
				// until onResumeComplete.
				bdList.setResuming(true);

				// put the nacked message on a priority stack
				// by priority and remove them from the 
				// blocked dest
				Stack stack= bdList.buildOrderedNackStack();

				PayloadWrapper pl; 
				while ( !stack.isEmpty() ) {
					pl = (PayloadWrapper)stack.pop();
					outQueue.enqueue(pl, pl.getPriority());
				}
			}
		}	// end if
	}

	/**
	 * When a client receives an On Resume Complete Command the session
	 * calls this method to resume all of the unsent messages back 
	 * into the outQueue for the specified dest.
	 * This command signals the end of destination blocking
	 * @param dest the non nackable block dest 
	 *	(either queue name, or tpc destination)
	 * @param isRoutingQueueBlock true if the block is for a routing queue
	 */
	public synchronized void onResumeComplete(String dest, boolean isRoutingQueueBlock) {

		// Removed first, so new sends to dest go directly to outQueue; the held unsent messages
		// are then appended.
		BlockedDestList bdList = 
			(BlockedDestList)blockedDestinations.remove(dest);


		// take all the unsent msgs in the blocked dest
		// list and reinsert back into the outQueue.
		if ( bdList != null ) {

			synchronized ( bdList ) {

				// indicate the block is no longer in resume state

				bdList.setResuming(false);

				Stack stack= bdList.buildOrderedUnsentStack();

				PayloadWrapper pl; 
				while ( !stack.isEmpty() ) {
					pl = (PayloadWrapper)stack.pop();
					outQueue.enqueue(pl, pl.getPriority());
				}
			}
		}	// end if
	}

}
