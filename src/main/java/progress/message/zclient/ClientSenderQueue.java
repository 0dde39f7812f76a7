package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.util.DebugState;
import progress.message.util.IndexedList;

/**
 * Per-connection send queue. outQueue holds mgrams ready to send; blockedDestinations maps a
 * destination to the BlockedDestList backlog held while it is flow-blocked.
 */
public abstract class ClientSenderQueue extends DebugObject
{
  ClientOutQueue outQueue;

  PrioQueueLimiter queueLimiter;
  IndexedList pendingQmsgs;
  PrioQueueLimiter pendingLimiter;
  Hashtable blockedDestinations;

  public ClientSenderQueue(ClientOutQueue outQueue, PrioQueueLimiter queueLimiter,
                           IndexedList pendingQmsgs, PrioQueueLimiter pendingLimiter)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "ClientSenderQueue" : null);
    this.outQueue = outQueue;
    this.queueLimiter = queueLimiter;
    this.pendingQmsgs = pendingQmsgs;
    this.pendingLimiter = pendingLimiter;
    blockedDestinations = new Hashtable();
  }

  public synchronized boolean checkForOutgoingMsgs()
  {
    // A blocked backlog counts as outgoing work even when outQueue is empty.
    if ((!outQueue.isEmpty()) || (!blockedDestinations.isEmpty()))
      return true;
    else
      return false;
  }

  public abstract Object dequeue(int minimumPriority);

  public abstract Object dequeueAtOrAbove(int minimumPriority);

  /**
   * Discards every queued message, backlogs first and then outQueue, and resets queueLimiter; the
   * pending messages and their limiter are left as they are.
   */
  public synchronized void dumpOutQueue()
  {      
    // first delete any blocked destinations held in blockedDest backlog
    if (!blockedDestinations.isEmpty())
    {
      Enumeration e = blockedDestinations.keys();
      BlockedDestList bdl = null;
      Object key = null;

      while (e.hasMoreElements())
      {
        key = e.nextElement();
        bdl = (BlockedDestList) blockedDestinations.remove(key);

        // get rid of any messages in this queue backlog
        bdl.emptyBlockedList();
      }
    }

    // now clean out the outQueue
    synchronized(outQueue)
    {
      while (!outQueue.isEmpty())
        outQueue.dequeue();
    }

    //reset the limiter
    queueLimiter.reset();      
  }

  /**
   * add a message to the send queue
   *
   * @param obj the message
   * @param priority the priority of the message
   */
  public abstract void enqueue(Object obj, int priority) throws Exception;

  public synchronized boolean isDestinationBlocked(String destination) {
    if(blockedDestinations.containsKey(destination)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * handle a failed delivery of the message with the given tracking number
   */
  public abstract void nack(long tracknum) throws Exception;

  /**
   * Block the destination.
   *@param destination name (or routing prefix::destination)
   *@param appendBit the flow routing bit of the flow control mgram
   */
  public abstract void onBlock(String destination, 
			       boolean appendBit) throws Exception;

  
  /**
   * begin resuming flow to the destination
   */
  public abstract void onResumeBegin(String destination, boolean appendBit);

  /** 
   * complete resuming flow to the destination
   */
  public abstract void onResumeComplete(String destination, boolean appendBit);

  /**
   * Replaces the pending queue messages and their limiter.
   *
   *@param pendingQmsgs the pending queue messages
   *@param pendingLimiter limiter for the pending queue messages
   */
  public synchronized void restorePendingQmsgs(IndexedList pendingQmsgs, 
                                      PrioQueueLimiter pendingLimiter) {

    this.pendingQmsgs = pendingQmsgs;
    this.pendingLimiter = pendingLimiter;
  }
}
