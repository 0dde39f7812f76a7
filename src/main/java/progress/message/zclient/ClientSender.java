package progress.message.zclient;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Date;
import java.util.Enumeration;

import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ETimeout;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.AutoVec;
import progress.message.util.LongHashTable;

/**
 * Sends mgrams for one connection and its channels. Each channel number indexes its own
 * SendQueueManager in channels, and one writer thread (threadMain) drains every queue onto a
 * single socket stream.
 */
public class ClientSender extends Sender implements IErrorCodes 
{
  /**
   * Indexed by channel number. A null slot means the channel was removed or its connection
   * dropped, so every lookup checks for null before use.
   */
  private AutoVec channels;
  private boolean stopRequested;
  private boolean flushEachMgram = false;

  /**
   * indicates if the connection has been marked as dropped
   */
  private boolean connDropped;

  /**
   * Identifies which message protection policy to use.
   */
  private IMessageProtection messageProtection = null;
  private LongHashTable flowControlState;  
	private Thread pingThread= null;
	private FlowState pingTimer = new FlowState(this, false, 0L);
  private ISecureOutputStream secureOutput;
  private byte[] secureBuffer;

  public ClientSender(Connection connection) throws IOException 
  {
    super("ClientSender", connection);
    debug(false);
	channels = new AutoVec();
    SendQueueManager sqMgr = new SendQueueManager(connection, this);
    // Slot 0 is the initial connection; threadMain takes its socket and setPingInterval takes its
    // connection from this slot.
    channels.setElementAt(sqMgr, 0);
  } //ClientSender

  static AutoVec getChannels(ClientSender sender) {
      return sender.channels; }

  static boolean isStopRequested(ClientSender sender) {
      return sender.stopRequested; }

  static void setStopRequested(ClientSender sender, boolean tf) {
      sender.stopRequested = tf; }

  static void closeAll(ClientSender sender) {
      sender.closeChannels(); }

  /**
   * messages were successfully sent, so get rid of their backups
   */
  public void ack(long ackRef, IMgram mgram) 
  {
    int channel = mgram.getChannel();

    SendQueueManager sqm = 
      (SendQueueManager) channels.elementAt(channel);

    if(sqm == null) {

      // can't access send queue on connection that dropped
      return;
    }

    sqm.ack(ackRef);
  }

  private void closeChannels() 
  {
    synchronized (channels) 
    {
      Enumeration e = channels.elements();

      while (e.hasMoreElements()) 
      {
        SendQueueManager sqm = (SendQueueManager) e.nextElement();

        if (sqm != null) 
        {
          Connection c = sqm.m_connection;
          int channel = c.getChannel();
          // Each slot is cleared before the count is checked, so close() runs only for the
          // connection whose removal leaves no channels; every connection still gets
          // notifyDisconnect.
          channels.setElementAt(null, channel);

          if (channels.numElements() == 0) 
          {
            c.close();
          }
          c.notifyDisconnect(-5, 0);              
        }
      }
    }
  }

  /**
   * marks that sending should stop
   */
  void requestStop() 
  {
    stopRequested = true;
  }

  public boolean  getConnDropped()
  {
     return connDropped;
  }

  public boolean  isAsyncDelivery(long ackRef, IMgram mgram)
  {
     int channel = mgram.getChannel();

     SendQueueManager sqm = 
       (SendQueueManager) channels.elementAt(channel);

     if(sqm == null) {

       // can't access send queue on connection that dropped
       return false;
     }

     synchronized (sqm) {
        return sqm.isAsyncDelivery(ackRef);
     }

  } //isAsyncDelivery
    

  /**
   * Returns true while other channels remain. Once the last channel is removed it returns false
   * after interrupting the writer thread, optionally waiting first for queued mgrams to go out.
   */
  public synchronized boolean kill(boolean quiesce, int channel) 
  {
    if (DEBUG) debug("stop sending on channel " + channel);

    //remove the queue for this channel
    removeChannel(channel);

    if (channels.numElements() == 0) 
    {
      if (quiesce) 
      {
        //quiesce, so wait for all msgs to be sent
        synchronized (m_enqueuedLock) 
        {
          // threadMain clears m_msgEnqueued and notifies this lock when it takes a batch;
          // interrupts are ignored so the wait always completes.
          while (m_msgEnqueued && !connDropped) 
          {
            try { m_enqueuedLock.wait(); }
            catch (InterruptedException ie) { }
          }
        }

        //ensure that any buffered mgrams are actually sent out
		    synchronized (sendLock) 
        {
          // started is false while threadMain is mid-pass and becomes true only after a pass finds
          // every queue empty and has flushed.
          while (!started && !connDropped) 
          {
            try { sendLock.wait(); }
            catch (InterruptedException ie) { }
          }
        }
      }

      if (DEBUG) debug("thread exiting");
      // The interrupt ends threadMain's wait with InterruptedException, whose handler marks the
      // connection dropped and whose finally closes all channels.
      interrupt();
      return false;
    }
    return true;
  }

 /**
  * NAKing the messages poked a whole in the receive window, so 
  * poke the holes
  */
  public void nack(long ackRef, IMgram mgram)  
  {
    int channel = mgram.getChannel();

    SendQueueManager sqm = 
      (SendQueueManager) channels.elementAt(channel);

    if(sqm == null) {

      // can't access send queue on connection that dropped
      return;
    }

    sqm.nack(ackRef);
  }

  public synchronized void newChannel(Connection connection, int channel) 
  {
    SendQueueManager sqm = new SendQueueManager(connection, this);
    channels.setElementAt(sqm, channel);
    // A reused channel number must not inherit the previous channel's flow-control entry in
    // toggleQueueSend.
    if(flowControlState != null){
      flowControlState.remove(channel);
    }

  }

  public void notifyBlockedSenders(int channel) 
  {
    SendQueueManager sqm = 
      (SendQueueManager) channels.elementAt(channel);

    if(sqm == null) {

      // can't access send queue on connection that dropped
      return;
    }

    /*
     * notify any threads waiting on this channel's lock
     */
    synchronized (sqm) 
    {
      sqm.notifyBlockedSenders();
    }
  }

  /**
   * notify all blocked senders of possible dropped or reconnect
   */
  private void wakeBlockedSenders() 
  {
    for (int i = 0; i < channels.size(); i++) 
    {
      SendQueueManager sqm = (SendQueueManager) channels.elementAt(i);

      if (sqm != null) 
      {
        synchronized (sqm) 
        {
          // Wakes any thread waiting on the queue manager's monitor so it can see the drop or
          // reconnect instead of waiting on.
          sqm.notifyAll();
        }
      }
    }
  }  

  public void onBlock(IMgram mgram) throws EMgramFormatError {
   
    int channel = mgram.getChannel();

    SendQueueManager sqm = 
      (SendQueueManager) channels.elementAt(channel);

    if(sqm == null) {

      // can't access send queue on connection that dropped
      return;
    }

    String flowDestination = null;
    try {
      flowDestination = mgram.getQueueFlowControlHandle().getFlowDestination();
    } catch (UTFDataFormatException e) {
      String args[] = { e.toString() };
      throw new EMgramFormatError(prMessageFormat.format(
                      prAccessor.getString("STR008"),args));
    }

    // A flow mgram without a destination blocks nothing.
    if(flowDestination == null) {
      return;
    }

    boolean routingBit = mgram.getQueueFlowControlHandle().getFlowRoutingBit();

    synchronized (sqm) {
      sqm.onBlock(flowDestination, routingBit);
    }

    return;

  } // onBlock()

  public void onResumeBegin(IMgram mgram)  throws EMgramFormatError {

    int channel = mgram.getChannel();

    SendQueueManager sqm = 
      (SendQueueManager) channels.elementAt(channel);

    if(sqm == null) {

      // can't access send queue on connection that dropped
      return;
    }

    String flowDestination = null;

    try {
      flowDestination = mgram.getQueueFlowControlHandle().getFlowDestination();
    } catch (UTFDataFormatException e) {
      String args[] = { e.toString() };
      throw new EMgramFormatError(prMessageFormat.format(
                      prAccessor.getString("STR008"),args));
    }

    boolean routingBit = mgram.getQueueFlowControlHandle().getFlowRoutingBit();

    /*
     * The flow mgram is sent on before the destination is unblocked.
     */

    mgram.setRequestReplyType(3);
    send(mgram);

    // The send above happens even with no destination; only the unblock is skipped.
    if (flowDestination == null) {
      return;
    }

    synchronized (sqm) {
      sqm.onResumeBegin(flowDestination, routingBit);
    }

    synchronized (m_enqueuedLock) 
    {
      // Forces the writer to make another pass so messages released by the resume are sent.
      m_msgEnqueued = true;
      m_enqueuedLock.notifyAll();
    }

    return;

  } // onResumeBegin()

  public void onResumeComplete(IMgram mgram) throws EMgramFormatError {

    int channel = mgram.getChannel();

    SendQueueManager sqm = 
      (SendQueueManager) channels.elementAt(channel);

    if(sqm == null) {

      // can't access send queue on connection that dropped
      return;
    }

    String flowDestination = null;

    try {
      flowDestination = mgram.getQueueFlowControlHandle().getFlowDestination();
    } catch (UTFDataFormatException e) {
      String args[] = { e.toString() };
      throw new EMgramFormatError(prMessageFormat.format(
                      prAccessor.getString("STR008"),args));
    }

    boolean routingBit = mgram.getQueueFlowControlHandle().getFlowRoutingBit();

    if (flowDestination == null) {
      return;
    }

    /*
     * Remove the blocked destination from the list.
     */
    synchronized(sqm) {
      sqm.onResumeComplete(flowDestination, routingBit);
    }

    synchronized (m_enqueuedLock) 
    {
      m_msgEnqueued = true;
      m_enqueuedLock.notifyAll();
    }

    return;

  } // onResumeComplete()

  void removeChannel(int channel) 
  {
    channels.setElementAt(null, channel);
  }

  public void removeNackedMsg(long ackRef, IMgram mgram)  
  {
    int channel = mgram.getChannel();

    SendQueueManager sqm = 
      (SendQueueManager) channels.elementAt(channel);
    if(sqm == null) {

      // can't access send queue on connection that dropped
      return;
    }

    /*
     * Access to the sender queue is guarded by the queue manager's lock.
     */
    synchronized (sqm) 
    {
       sqm.removeNackedMsg(ackRef);
    }
  }
  
  // Use this method for client msgs
  public void send(IMgram mgram) 
  {

    SendQueueManager sqm = 
      (SendQueueManager) channels.elementAt(mgram.getChannel());
  
    if(sqm == null) {

      // can't access send queue on connection that dropped
      return;
    }

    synchronized (sqm) 
    {
      try 
      {
        if (DEBUG) debug("got mgram type " + mgram.getType() + ", size " + mgram.length());

	      byte priority = mgram.getPriority();
          
        try 
        {
          // Interruption does not stop the enqueue below; the interrupt status is restored so
          // later blocking calls see it.
          sqm.waitForBufferSpace(priority);
        }
        catch (InterruptedException ie) 
        {
          //most likely the connection has dropped, and thus this thread
				  //has been interrupted
          Thread.currentThread().interrupt();
        }

        try 
        {
          // Any enqueue failure drops this mgram without notice.
          sqm.m_senderQueue.enqueue(mgram, priority);
        }
        catch (Exception e) 
        {
          // ignored
        }

        //notify the thread that it has mail
        synchronized (m_enqueuedLock) 
        {
          m_msgEnqueued = true;
          m_enqueuedLock.notifyAll();
        }
      }
      catch (ENotConnected e) 
      {
        // drop on the floor
      }
    }
  }  

  /**
   * Use this for blocking replies that are not client messages
   */
  public void send(Envelope envelope, long msecs, Connection connection)
          throws ENetworkFailure, ETimeout, EInterrupted, EFlowControlException {

    SendQueueManager sqm = (SendQueueManager) channels.elementAt(connection.getChannel());
  
    if(sqm == null) {

      // can't access send queue on connection that dropped
      throw new ENetworkFailure(153,
                                SessionConfig.CONNECT_DROPPED);
    }

    synchronized(sqm) {
      try {

        byte priority = envelope.getLabel().getPriority();

	      String subject = null;
	      if (envelope.getMessage() != null)
	      	subject = envelope.getMessage().getSubject(); 
  
	      // Only non-system subjects (not starting with "$ISYS.") on a flow-control-disabled
	      // connection are checked. They fail at once with 301 instead of waiting when below the
	      // channel minimum, e.g. priority 4 while toggleQueueSend has set the minimum to 10.
	      if(( subject != null) && (!subject.startsWith("$ISYS.")) && 
	        (connection.isFlowControlDisabled()) &&  (priority < sqm.m_minSendPriority)) {
            throw new EFlowControlException(301, 
		             prAccessor.getString("STR183"));
	      }
  
        // Blocks up to msecs; an interrupt here surfaces as EInterrupted.
        sqm.waitForBufferSpace(priority, msecs);
        
        enqueueEnvelope(envelope, sqm);
      
      } catch (InterruptedException ie) {
        //most likely the connection has dropped, and thus this thread
	      //has been interrupted
        throw new EInterrupted();
      }
    }
  } //send

  /**
   * Use this for replies that are not client messages
   */
  public void send(Envelope envelope, Connection connection)
          throws ENetworkFailure, EInterrupted, EFlowControlException  {

    SendQueueManager sqm = (SendQueueManager) channels.elementAt(connection.getChannel());
  
    if (sqm == null) {
      // can't access send queue on connection that dropped
      throw new ENetworkFailure(153,
                                SessionConfig.CONNECT_DROPPED);
    }
  
    synchronized (sqm) {
      try {
      
	      byte priority = envelope.getLabel().getPriority();  

        boolean isLocalQueueMsg = (envelope.isLocal() &&
						   envelope.isQueueMessage());
      
        boolean isUnTransactedLocalQueueMsg = false;

        String subject = null;
      
        if (envelope.getMessage() != null)
          subject = envelope.getMessage().getSubject(); 

        if (( subject != null) && (!subject.startsWith("$ISYS.")) && 
            (connection.isFlowControlDisabled())) {
          if (priority < sqm.m_minSendPriority) {
            throw new EFlowControlException(301,
                                    prAccessor.getString("STR183"));
      	  }
      	
          if(envelope.isQueueMessage()) {
	
            /*
             * Need to check if the destination is blocked for
	           * queue message
	           */
            if (sqm.isDestinationBlocked(subject)) { 
              throw new EFlowControlException(311,
                                prAccessor.getString("QUEUE_DEST_BLOCKED"));
            }
	    
            // a non-persistent message on an unsecured connection
            // is rejected if no buffer space is granted below

            if (!envelope.getLabel().isPersistent()) { // unsecured
              if (!sqm.m_connection.getSecurityContext().isSecurityEnabled()) {
                isUnTransactedLocalQueueMsg = true;
              }
	           }
	         }
	       }

         boolean ok_to_add_msg = true;
      
         ok_to_add_msg = sqm.waitForBufferSpace(priority, isLocalQueueMsg, 
			            isUnTransactedLocalQueueMsg, subject);
        
         // Only the flagged non-persistent, unsecured queue messages are refused when no space was
         // granted; all others are enqueued anyway.
         if (isUnTransactedLocalQueueMsg && !ok_to_add_msg) {
           throw new EFlowControlException(301,
				                            prAccessor.getString("STR183"));
         }
	   
         enqueueEnvelope(envelope, sqm);
	
       }catch (InterruptedException ie) {

        //most likely the connection has dropped, and thus this thread
	      //has been interrupted
          throw new EInterrupted();
	   }
    }
  } //send

  /**
   * Parse failures are printed and the bytes dropped; nothing reaches the caller.
   */
  public void send(byte[] data) 
  {
    try 
    {
      IMgram mgram = MgramFactory.getMgramFactory().createMgram(data);
      send(mgram);
    }
    catch (IOException ie) 
    {
      ie.printStackTrace();
    }
    catch (EMgramVersionMismatch me) 
    {
      me.printStackTrace();
    }
    catch (EMgramFormatError ie) {
      ie.printStackTrace();
    }
  }

  /**
   * Private method to actually queue an Envelope. 
   */

  private void enqueueEnvelope(Envelope envelope, SendQueueManager sqm)
  throws ENetworkFailure {

    Label label = envelope.getLabel();
    byte priority = label.getPriority();

    // guaranteed-delivery tracking number of the envelope
    long trackNum = envelope.getGuarTracking(); 

    Date expiration = label.getExpiration();;
    long whenToDie = 0;

    // whenToDie stays 0 when the label has no expiration.
    if(expiration != null) {
      whenToDie = expiration.getTime();
    }

    String destination = envelope.getMessage() == null ? 
                         null : 
                         envelope.getMessage().getSubject();

    String toPeer = envelope.getRouting(); 

    String key = null;
    boolean unsecure = false;

    // Marks non-persistent messages on a connection without security as unsecure in the queue.
    if((!label.isPersistent()) &&
       (!sqm.m_connection.getSecurityContext().isSecurityEnabled())) { 
      unsecure = true;
    }

    // Builds the destination key in routing::destination form: routing "R1" and subject "Q" give
    // "R1::Q", empty routing gives "::Q", null routing gives "Q".
    if(toPeer != null) {
      if(toPeer.equals("")) {
        key = "::" + destination;
      } else {
        key =  toPeer + "::" + destination;
      }
    } else {
      key = destination;
    }

    if (DEBUG) System.out.println("ClientSender.sendThrough(): " + sqm.m_connection);

    try {
      /*
       * Sync the envelope with the connection's message protection.
       */
      envelope.sync(sqm.m_connection, messageProtection);
    } catch (IOException ie) {
      ie.printStackTrace();
    }

    sqm.m_senderQueue.enqueue(envelope.getMgram(), priority, trackNum, whenToDie, key, unsecure);
  
    /*
     * Notify the thread that it has mail. 
     */
    synchronized (m_enqueuedLock) 
    {
      m_msgEnqueued = true;
      m_enqueuedLock.notifyAll();
    }
  }

  /**
   * turn on or off automatic flushing of the output socket stream
   */
  protected void setFlushEachMgram(boolean onOrOff) 
  {
    flushEachMgram = onOrOff;
  }

  /**
   * set the minimum priority that this channel can send at.
   */
  public void setMinSendPriority(int priority, int channel) {

    SendQueueManager sqm = (SendQueueManager) channels.elementAt(channel);
    
    if(sqm == null) {
      // can't access send queue on connection that dropped
      return;
    }

    sqm.setMinSendPriority(priority);

    /*now notify the thread that it is should check to see if 
    this priority change has allowed any new messages to be
    sent
    */
    synchronized (m_enqueuedLock) 
    {
      m_msgEnqueued = true;
      m_enqueuedLock.notifyAll();
    }

    return;

  } // setMinSendPriority(int priority, int channel)


  /**
	 * Starts the ping thread if needed and turns pinging on or off
   * for the given interval.
	 */
  void setPingInterval(long pingIntervalSecs){
   // Uses channel 0's connection. The ping thread is created once, on first call, as a daemon so
   // it does not keep the JVM running.
   Connection connection = ((SendQueueManager)channels.elementAt(0)).m_connection;
    synchronized(pingTimer){
      if(pingThread == null){
        pingThread = new Thread(new PingThread(this, pingTimer));
        pingThread.setDaemon(true);
        pingThread.start();
      }
      // Zero or negative turns pinging off; otherwise the interval is stored in milliseconds, e.g.
      // 30 seconds gives 30000.
      if(pingIntervalSecs <= 0){
        pingTimer.setBlocked(false);
        connection.getClientListener().setPingState(false);
      }else{
        pingTimer.setBlocked(true);
        pingTimer.setTimestamp(pingIntervalSecs * 1000);
        connection.getClientListener().setPingState(true);
        }
        // Wakes any thread waiting on pingTimer, which is the object PingThread was given, so the
        // new setting takes effect.
        pingTimer.notifyAll();
      }
  } //setPingInterval

  
  /**
   * Called for each incoming mgram while pinging; the ping thread times its own intervals, so
   * nothing is reset here.
   */
  void resetPingTimer()
  {
  }

  /**
   * @param msgProt The message protection policy to use
   * @param msgProtKey The IMessageProtection key to use.
   */ 
 void initSecurity(IMessageProtection msgProt, byte []msgProtKey) throws ClassNotFoundException, IllegalAccessException, InstantiationException{
    messageProtection = msgProt;
    messageProtection.init(1, msgProtKey);
        
    // Setup the secure buffer cache for this connection.
    secureBuffer = new byte[10240];
    // Now instantiate the SecureOutputStream object.
    secureOutput = (ISecureOutputStream)(Class.forName("progress.message.crypto.SecureOutputStream").newInstance());
    // Wraps whatever outputStream refers to at this call; threadMain assigns a new outputStream
    // when it starts.
    secureOutput.initSecureOutputStream(outputStream, messageProtection, secureBuffer);
  
  }

  
  /**
   * this method is called on a different thread, and should not obtain
   * any locks on this object
   */
  public void threadMain() 
  {
    if (DEBUG) debug("thread starting");     

    try 
    {
      BaseConnection initialConn =  ((SendQueueManager)channels.elementAt(0)).m_connection;
      // One 10240-byte buffered stream over channel 0's socket carries every channel's mgrams.
      outputStream = new BufferedOutputStream(
                     initialConn.getSocket().getOutputStream(), 10240);

      Object o = null;
      boolean readyToWait = true;
	    boolean needToFlush = false;

  	  while (true) 
      {
        synchronized (m_enqueuedLock) 
        {
          //wait for messages to come in
          while (!m_msgEnqueued) m_enqueuedLock.wait();
          // Consuming the flag here means any enqueue during the pass sets it again and triggers
          // another round.
          m_msgEnqueued = false;
          // Marks the writer busy so quiescing kill() waits until this batch is written and
          // flushed.
          synchronized(sendLock) { started = false; }
          m_enqueuedLock.notifyAll();
        }

        do 
        {
          boolean sendQEmpty = true;
    
          // Takes at most one mgram per channel per pass, so a busy channel cannot starve the
          // others; passes repeat until one finds every queue empty.
          for (int i = 0; i < channels.size(); i++) 
          {
    
            SendQueueManager sqm = (SendQueueManager) channels.elementAt(i);
            if (sqm != null) 
            {
              o = null;  

              // Mgrams below the channel's minimum send priority stay queued until
              // setMinSendPriority lowers it.
              if ((o = sqm.m_senderQueue.dequeueAtOrAbove(sqm.m_minSendPriority)) != null) 
              {
                sendQEmpty = false;

                //remove the bytes from the limiter
                IMgram mgram = (IMgram) o;
    
                synchronized(sqm) {
                  // Frees the bytes this mgram held in the limiter so senders waiting for buffer
                  // space can proceed; done under the queue manager's lock, where those senders
                  // wait.
                  sqm.getSenderLimiter().add(-mgram.length(), mgram.getPriority());
                }

                // create secure mgram and send through output stream
                mgram.writeMgramToNetworkStream(outputStream, sqm.m_connection.getSecurityContext(), secureOutput, messageProtection);
                needToFlush = true;
		           
                // Without per-mgram flushing, output stays buffered until a pass finds nothing
                // left to send.
                if (flushEachMgram){
                   outputStream.flush();
                }

              }
            }
          }

          //if there was nothing to send, exit the loop
          readyToWait = sendQEmpty;

          if (readyToWait) 
          {
            if (needToFlush) 
            { 
              if (DEBUG) debug("flushing buffered output");

	          //flush before waiting
              outputStream.flush();
            }

	    //the messages are off the queue, so notify any threads
            //waiting for the sender to go idle
            synchronized(sendLock) {
              started = true;
              sendLock.notifyAll();
            }
          }
        }      
  		  while (!readyToWait);
      }
    }
    catch (IOException ie) 
    {
      if (SessionConfig.DEBUG)
        SessionConfig.logln(ie.toString());

      if (DEBUG) debug("caught " + ie );

      //this means the connection has dropped, so
      //stop sending, and wake the blocked senders
      connDropped = true;
      wakeBlockedSenders();
    }
    catch (InterruptedException ie) 
    {
       if (SessionConfig.DEBUG)
       SessionConfig.logln(ie.toString());
       if (DEBUG) debug("caught " + ie );

      //most likely someone called interrupt, so this means
      //don't wait, just quit trying to send
      connDropped = true;
      wakeBlockedSenders();
    }
    finally {
    
      // The loop has no normal exit, so this runs after either exception and clears every channel.
      synchronized (m_enqueuedLock) { m_enqueuedLock.notifyAll(); }
      synchronized (sendLock) { sendLock.notifyAll(); }
      closeChannels();
    }
  }

  /**
   * Records the flow-control state of a channel. Type 10 raises the
   * channel's minimum send priority to 10 and marks it true; other types
   * lower a true entry's minimum send priority to 0 and mark it false.
   */

  public void toggleQueueSend(int type, int channel) {

    if (DEBUG) System.out.println("ClientSender.toggleQueueSend: channel = " + channel);

    if(flowControlState == null){
      flowControlState = new LongHashTable();
      if(type == 10){
        synchronized(flowControlState){
          setMinSendPriority(10, channel);
          Boolean value = new Boolean(true);
          flowControlState.put(channel, value);
        }
        if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was null, set to true for channel " + channel);
      }else{
        if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was null, ignored resume flow for channel " + channel);
      }

    }else{
      synchronized(flowControlState){
        // The entry is removed first and put back below, so a non-10 type with no prior entry
        // leaves the channel absent.
        Boolean b = (Boolean)flowControlState.remove(channel);
        if(b == null){
          if(type == 10) {
            setMinSendPriority(10, channel);
            Boolean val = new Boolean(true);
            flowControlState.put(channel, val);
            if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was non-null, but there was no entry for this channel, set to true for channel " + channel);
          }else{
            if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was null, but there was no entry for this channel, ignored resume flow for channel " + channel);
          }
        }else{
          boolean flowIsResumed = b.booleanValue();
          if(!flowIsResumed){
            if(type == 10){
              setMinSendPriority(10, channel);
              Boolean value = new Boolean(true);
              flowControlState.put(channel, value);
              if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was non-null, was a false entry for this channel, set to true for channel " + channel);
            }else{
              Boolean value = new Boolean(false);
              flowControlState.put(channel, value);
              if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was non-null, was a false entry for this channel, ignored resume flow for channel " + channel);
            }
          }else{
            if(type == 10){
              Boolean value = new Boolean(true);
              flowControlState.put(channel, value);
              if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was non-null, was a true entry for this channel, ignored stop flow control mgram for channel " + channel);
            }else{
              setMinSendPriority(0, channel);
              Boolean value = new Boolean(false);
              flowControlState.put(channel, value);
              if (DEBUG) System.out.println("ClientSender.toggleQueueSend: hash was non-null, was an entry for this channel, set to false for channel " + channel);
            }
          }
        }
      }
    }
  } //toggleQueueSend

} //ClientSender
