package progress.message.jclient;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Queue session that keeps its own receivers, senders and browsers so close and start or stop of
 * delivery can reach each one.
 */
public class QueueSession
    extends Session
    implements javax.jms.QueueSession
{
  Vector receivers = consumers;
  Vector senders = new Vector();
  Vector browsers = new Vector();
  /**
   * A one-element array acts as both the started flag and the lock for changing it together with
   * the client session's delivery state.
   */
  boolean deliveryStarted[] = new boolean[1];

  public QueueSession(QueueConnection connection,
                      boolean transacted,
                      int acknowledgeMode)
    throws javax.jms.JMSException
  {
    super(connection, transacted, acknowledgeMode);
    
    // The session is registered with the connection before delivery starts, so a later connection
    // start or stop also reaches it.
    connection.addSession(this);

    // Start delivery up-front if the connection is already started.
    try {
      // A session made on an already started connection starts delivering at once instead of
      // waiting for another start call.
      if (this.connection.isStarted()) {
	resumeDelivery();
      }

      // A transacted session begins its first unit of work on creation so sends and receives
      // always fall inside a transaction.
      if (transactional) {
        transaction.beginWork();
      }
    } catch (progress.message.client.EUnusableConnection e) {
      javax.jms.JMSException jmsE = new javax.jms.JMSException(e.getMessage());
      jmsE.setLinkedException(e);
      throw jmsE;
    } catch (progress.message.client.EGeneralException e) {
      javax.jms.JMSException jmsE = new javax.jms.JMSException(e.getMessage());
      jmsE.setLinkedException(e);
      throw jmsE;
    }
  }

  void addBrowser(QueueBrowser browser) { 
    browsers.addElement(browser); 
  }


  void addReceiver(QueueReceiver receiver) { 
    receivers.addElement(receiver); 
  }

  void addSender(QueueSender sender) { 
    senders.addElement(sender); 
  }

  /**
   * All consumers and producers for this session are closed.
   */
  public void close()
      throws javax.jms.JMSException {

    synchronized (closeLock) {

      // The check and the setting of closing happen under closeLock, so concurrent or repeated
      // close calls return and only one close does the work.
      if (isClosing()) {
        return;
      }

      

      // Mark which is being closed.
      closing = true;
      endProcessingThread();

      javax.jms.JMSException jmsE = null;

      // Remove the session from the connection's session registry.
      connection.removeConnection(clientSession);

      ((QueueConnection)connection).removeSession(this);

      try {
	// Delivery stops before consumers close so no message is delivered to a receiver being closed;
	// a failure is kept and closing goes on.
	suspendDelivery();
      } catch (javax.jms.JMSException e) {
	jmsE = e;
      }

      // Close all receivers.  clone the vector, since elements
      // remove themselves from the original vector on close
      Enumeration enum1 = ((Vector)receivers.clone()).elements();
      while (enum1.hasMoreElements()) {
        QueueReceiver receiver = (QueueReceiver)enum1.nextElement();
        try {
          receiver.close();
        } catch (javax.jms.JMSException e) {
	  // if jmsE already set, then keep that
	  if (jmsE == null) {
	    jmsE = e;
	  }
        }
      }

      // Close all browsers.  clone the vector, since elements
      // remove themselves from the original vector on close
      Enumeration enum2 = ((Vector)browsers.clone()).elements();
      while (enum2.hasMoreElements()) {
        QueueBrowser browser = (QueueBrowser)enum2.nextElement();
        try {
          browser.close();
        } catch (javax.jms.JMSException e) {
          // if jmsE already set, then keep that
	  if (jmsE == null) {
	    jmsE = e;
	  }
        }
      }

      // Close all senders; clone the vector, since elements
      // remove themselves from the original vector on close
      Enumeration enum3 = ((Vector)senders.clone()).elements();
      while (enum3.hasMoreElements()) {
        QueueSender sender = (QueueSender)enum3.nextElement();
        try {
          sender.close();
        } catch (javax.jms.JMSException e) {
	  // if jmsE already set, then keep that
	  if (jmsE == null) {
	    jmsE = e;
	  }
        }
      }
    
      // if any exception occurs during this rollback, we need to
      // propagate it to the client...
      if (getTransacted()) {
	// Uncommitted work of a transacted session is rolled back on close; its failure is reported
	// only if nothing failed earlier.
	try {
	  getTransaction().rollbackWork();
	} catch (progress.message.client.EGeneralException e) {
	  // If one has already been set, ignore others
	  if (jmsE == null) {
	    jmsE = new javax.jms.JMSException(e.getMessage());
	    jmsE.setLinkedException(e);
	  }
	}
      }

      // Call our advisory listener, if it is set.
      notifyCloseListener(new SessionCloseEvent(this));

      try {
        // The client session is disconnected last, after all consumers, producers and the
        // transaction have been handled.
        clientSession.disconnect(true);
      } catch  (progress.message.client.EGeneralException e) {
	// If one has already been set, ignore others
	if (jmsE == null) {
	  jmsE = new javax.jms.JMSException(e.getMessage());
	  jmsE.setLinkedException(e);
	}
      }

      // A bit tricky: here we finally end up throwing the first
      // exception we found along the way...
      if (jmsE != null) {
        // Every step runs even after failures; only the first exception found is thrown, at the
        // end.
        throw jmsE;
      }
    }
  }

  public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue)
      throws javax.jms.JMSException
  {

    if (isClosing()) {
      throw getClosedException();
    }

    return new QueueBrowser(this, queue);
  }

  public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue,
                                              String messageSelector)
      throws javax.jms.JMSException
  {

    if (isClosing()) {
      throw getClosedException();
    }

    return new QueueBrowser(this, queue, messageSelector);
  }


  public javax.jms.Queue createQueue(String queueScope)
      throws javax.jms.JMSException 
  {

    if (isClosing()) {
      throw getClosedException();
    }

    return new Queue(queueScope);
  }

  public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue)
      throws javax.jms.JMSException
  {

    if (isClosing()) {
      throw getClosedException();
    }

    return new QueueReceiver(this, queue);
  }

  public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue,
                                                String messageSelector)
      throws javax.jms.JMSException 
  {
    if (isClosing()) {
      throw getClosedException();
    }

    return new QueueReceiver(this, queue, messageSelector);
  }

  public javax.jms.QueueSender createSender(javax.jms.Queue queue)
      throws javax.jms.JMSException 
  {

    if (isClosing()) {
      throw getClosedException();
    }

    return new QueueSender(this, queue);
  }

  public javax.jms.TemporaryQueue createTemporaryQueue()
      throws javax.jms.JMSException
  {

    if (isClosing()) {
      throw getClosedException();
    }

    return new TemporaryQueue(this);
  }

  void removeBrowser(QueueBrowser browser) { 
    browsers.removeElement(browser); 
  }

  void removeReceiver(QueueReceiver receiver) { 
    receivers.removeElement(receiver); 
  }

  void removeSender(QueueSender sender) { 
    senders.removeElement(sender); 
  }

  public void run()
  {
    // In asynchronous dispatch mode the superclass run method
    // handles delivery.
    //
    if (dispatchMode == 3)  {
      super.run();
      return;
    }

    asyncMode = false;

    // Continuously try to get a message if the session is open.
    while (!isShuttingDown() && processingThread == Thread.currentThread()) {

      // Handle interrupt when we try to grab a messageQ item
      try {

        // Wait for receiver requests...
        waitForRequests();

        if (isShuttingDown()) {
          break;  // shutting down the processing thread!
        }

        // Round robin requests among the various receivers
        Enumeration e = receivers.elements();
        while (e.hasMoreElements() && !isShuttingDown()) {
          QueueReceiver receiver = (QueueReceiver)e.nextElement();

	  setWaitingReceiver(receiver);

          if (isShuttingDown()) {
            break;
          }

          // The closing check and the get request share the receiver's close monitor, so no
          // request is made on a receiver part-way through closing.
          synchronized (receiver.closeLock) {

	    if (receiver.isClosing()) {
	      // Finding a closing receiver ends this thread altogether, not only the current pass.
	      return;  // time to shut down!
	    }

	    receiver.makeGetRequest();
	  }
        }
      } catch (InterruptedException ie) {
        break;  // time to shut down!
      } catch (Throwable t) {
	// Any other failure is printed and the loop goes on so one bad receiver does not stop delivery
	// for the rest.
	t.printStackTrace();
      }

      // Give another thread a try.
      Thread.yield();
    }
  }

  public void setFlowControlDisabled(boolean disabled)
  {
    clientSession.setFlowControlDisabled(disabled);
  }

  public void setMessageListener(javax.jms.MessageListener messageListener)
      throws javax.jms.JMSException 

  {
    super.setMessageListener(messageListener);
  }

  void resumeDelivery()
    throws javax.jms.JMSException
  {
    javax.jms.JMSException firstExceptionFound = null;

    try {
      // Starting the client session and setting the flag share a lock so the flag always matches
      // the last completed start or stop.
      synchronized (deliveryStarted) {
	clientSession.startDelivery();
	deliveryStarted[0] = true;
      }
    } catch (progress.message.client.EUnusableConnection e) {
      firstExceptionFound = new javax.jms.JMSException(e.getMessage());
      firstExceptionFound.setLinkedException(e);
    } catch (progress.message.client.ENetworkFailure e) {
      firstExceptionFound = new javax.jms.JMSException(e.getMessage());
      firstExceptionFound.setLinkedException(e);
    } catch (progress.message.client.ESecurityPolicyViolation e) {
      // Propagate the security exception to the app...
      firstExceptionFound = new javax.jms.JMSSecurityException(e.getMessage());
      firstExceptionFound.setLinkedException(e);
    } catch (progress.message.client.EGeneralException e) {
      // Propagate the general failure to the app...
      firstExceptionFound = new javax.jms.JMSException(e.getMessage());
      firstExceptionFound.setLinkedException(e);
    }

    // Start each of the receivers, working on a clone of the list.
    Enumeration enum4 = ((Vector)receivers.clone()).elements();
    while (enum4.hasMoreElements()) {
      QueueReceiver receiver = (QueueReceiver)enum4.nextElement();
      try {
        //Note this will start the individual receiver, not the session.
        receiver.enableDelivery();
      } catch (javax.jms.JMSException e) {
        // Do not overwrite if the firstExceptionFound is non-null.
        if (firstExceptionFound == null) {
          firstExceptionFound = e;
        }
      }
    }

    // If we have any browsers, resume them...
    Enumeration enum5 = ((Vector)browsers.clone()).elements();
    while (enum5.hasMoreElements()) {
      QueueBrowser browser = (QueueBrowser)enum5.nextElement();
      try {
        browser.resumeDelivery();
      } catch (javax.jms.JMSException e) {
        // Do not overwrite if the firstExceptionFound is non-null.
        if (firstExceptionFound == null) {
          firstExceptionFound = e;
        }
      }
    }

    // Mode 2 needs a processing thread; it is started after receivers are enabled so it finds them
    // ready.
    if (dispatchMode == 2) {
      startProcessingThread();
    }

    // raise any exception found while starting receivers
    if (firstExceptionFound != null) {
      throw firstExceptionFound;
    }

  }

  void suspendDelivery()
    throws javax.jms.JMSException
  {
    javax.jms.JMSException firstExceptionFound = null;

    // The listener is cleared and the processing thread stopped before delivery stops, so nothing
    // keeps pulling messages during the stop.
    registerDeliverAllCompleteListener(null);
    if (dispatchMode == 2) {
      stopProcessingThread();
    }

    try {
      synchronized (deliveryStarted) {
	clientSession.stopDelivery();
	deliveryStarted[0] = false;
      }
    } catch (progress.message.client.EUnusableConnection e) {
      firstExceptionFound = new javax.jms.JMSException(e.getMessage());
      firstExceptionFound.setLinkedException(e);
    } catch (progress.message.client.ENetworkFailure e) {
      firstExceptionFound = new javax.jms.JMSException(e.getMessage());
      firstExceptionFound.setLinkedException(e);
    } catch (progress.message.client.ESecurityPolicyViolation e) {
      // Propagate the security exception to the app...
      firstExceptionFound = new javax.jms.JMSSecurityException(e.getMessage());
      firstExceptionFound.setLinkedException(e);
    } catch (progress.message.client.EGeneralException e) {
      // Propagate the general failure to the app...
      firstExceptionFound = new javax.jms.JMSException(e.getMessage());
      firstExceptionFound.setLinkedException(e);
    }

    // Stop each of the receivers, working on a clone of the list.
    Enumeration enum5 = ((Vector)receivers.clone()).elements();
    while (enum5.hasMoreElements()) {
      QueueReceiver receiver = (QueueReceiver)enum5.nextElement();
      try {
        //Note this will stop the individual receiver, not the session.
        receiver.disableDelivery();
      } catch (javax.jms.JMSException e) {
        // Do not overwrite if the firstExceptionFound is non-null.
        if (firstExceptionFound == null) {
          firstExceptionFound = e;
        }
      }
    }

    // If we have any browsers, pause them...
    Enumeration enum6 = ((Vector)browsers.clone()).elements();
    while (enum6.hasMoreElements()) {
      QueueBrowser browser = (QueueBrowser)enum6.nextElement();
      try {
        browser.pauseDelivery();
      } catch (javax.jms.JMSException e) {
        // Do not overwrite if the firstExceptionFound is non-null.
        if (firstExceptionFound == null) {
          firstExceptionFound = e;
        }
      }
    }

    // raise any exception found while stopping receivers
    if (firstExceptionFound != null) {
      throw firstExceptionFound;
    }

  }
}
