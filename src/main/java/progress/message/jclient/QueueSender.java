/*
 * Sends JMS messages to a queue for a QueueSession. The constructor reads the client ID and name
 * once, sends an openSender admin request and waits for the reply if a queue is bound, then
 * registers the sender with its session. The four send overloads check whether the sender is bound
 * to a queue and reject DISCARDABLE before calling internalSend. internalSend copies the message,
 * sets its headers, publishes the copy's envelope through the session's publisher, turns client
 * exceptions into JMS exceptions, and then copies the resulting headers back onto the caller's
 * message. publishTrackingMessage is a static path that builds and publishes a new message with
 * tracking properties and takes no sender instance.
 */
package progress.message.jclient;

import progress.message.client.prAccessor;
import progress.message.util.jclient.MessageUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.SessionConfig;

/**
 * A sender is either bound, with a non-null queue fixed at construction, or unbound, with a null
 * queue; the send overloads check for each case.
 */
public class QueueSender
    extends MessageProducer
    implements javax.jms.QueueSender
{
  /**
   * This field is set only in the constructor, so a sender never changes between bound and
   * unbound.
   */
  javax.jms.Queue queue = null;

  /**
   * clientId and clientName are read from the connection once and used by internalSend each time
   * it builds a message ID.
   */
  private long clientId = 0;
  private String clientName = null;

  // Error responses are raised as exceptions...
  //
  public QueueSender(QueueSession session, 
              javax.jms.Queue queue)
    throws javax.jms.JMSException
  {
    // The inherited session field, read through this.session below, is used only after this call.
    super(session);

    this.queue = queue;
    
    clientId = this.session.connection.getNumericClientId();
    clientName = this.session.connection.getClientName();
    
    // An unbound sender sends no openSender request here, and the per-call send overloads never
    // send one.
    if (this.queue != null)
      openRemoteSender();
    
    // Registration happens after openRemoteSender, so if the open fails the constructor throws and
    // the session never holds this sender.
    session.addSender(this);
  }

  public void close()
    throws javax.jms.JMSException
  {
    // removeSender drops this sender from the session's senders vector; QueueSession.close
    // iterates over a clone, so that removal during session close is allowed.
    closed = true;
    ((QueueSession)session).removeSender(this);
  }

  public javax.jms.Queue getQueue()
    throws javax.jms.JMSException
  {
    return queue;
  }

  public void internalSend(javax.jms.Queue queue,
                    javax.jms.Message message,
                    int deliveryMode,
                    int priority,
                    long timeToLive)
    throws javax.jms.JMSException 
  {
    Message tempMessage = null;
    
    // This check runs before the message is copied, so a closed sender or closing session throws
    // without touching the caller's message.
    if (isClosed() || session.isClosing()) {
      throw session.getClosedException();
    }

    // The caller's message is never sent itself: a provider Message is duplicated and a foreign
    // one copied (then duplicated, to write out its body), so later header changes touch only the copy.
    if (message instanceof Message) {
      tempMessage = (Message)((Message)message).duplicate();
    } else {
      tempMessage = (Message) MessageUtil.copyMessage(message, session).duplicate();
    }

    if (priority == 4) {
      priority = 4;
    }

    // The range is 0 to 9 inclusive; for example, 10 throws here before any header is set on the
    // copy, and the caller's message stays unchanged.
    if (priority < 0 || priority > 9) {
      throw new javax.jms.JMSException(prAccessor.getString("PRI_OUT_RANGE"));
    }

    try {

      // Ordinary sends write 12 into the envelope with setPtp, while publishTrackingMessage writes
      // 11.
      tempMessage.envelope.setPtp((byte) 12);

      tempMessage.setJMSDestination(queue);

      // The message ID is only generated when the message is about to be sent
      if (disableMessageID == false) {
        try {
          // A duplicated message may still carry the ID from an earlier send, so the ID is cleared
          // before assignMessageID builds a new one from clientId, the connection's ID source and
          // clientName.
          tempMessage.setJMSMessageID(null);
          
          tempMessage.assignMessageID(clientId,
                          session.connection.getMessageIdSource(),
                          clientName);
        }
        catch (progress.message.client.EGeneralException ex) {
          throw new javax.jms.JMSException(ex.getMessage());
        }
        catch (java.io.IOException ie) {
          throw new javax.jms.JMSException(ie.getMessage());
        }
      }

      tempMessage.setJMSDeliveryMode(deliveryMode);
      tempMessage.setJMSPriority(priority);
      
      // The timestamp is set after the ID and before the expiration is computed.
      tempMessage.updateTimestamp();

      // For example, a timeToLive of 60000 at current time T gives an expiration of T+60000, and a
      // timeToLive of 0 or less stores 0.
      if (timeToLive > 0) {
        tempMessage.setJMSExpiration(System.currentTimeMillis() + timeToLive);
      } else {
        tempMessage.setJMSExpiration(0L);
      }
      

      // Non-transacted async and non-persistent (unless sync is requested)
      // messages are published without waiting.
      //
      if (!session.getTransacted() &&
          (deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC ||
           (deliveryMode == 1 && !syncNonPersistent ))) {

        // This form is used only when the session is not transacted and the mode is
        // NON_PERSISTENT_ASYNC, or the mode is 1 and syncNonPersistent is false; a transacted
        // session always uses the one-argument form below, whatever the mode.
        session.getPublisher().publish(tempMessage.envelope, 0, true);

      } else {

        session.getPublisher().publish(tempMessage.envelope);

      }

    } catch (progress.message.client.ESecurityPolicyViolation e) {
      // The message names the queue argument passed to internalSend, not the field, so per-call
      // destinations are reported correctly.
      throw new javax.jms.JMSSecurityException(prAccessor.getString("NOT_AUTH_SEND") + queue.getQueueName());
    } catch (progress.message.client.EParameterIsNull e) {
      throw new javax.jms.JMSException(e.getMessage());
    } catch (progress.message.client.ESubjectNotSet e) {
      // A missing subject is reported as an invalid destination rather than as a generic
      // JMSException.
      throw new javax.jms.InvalidDestinationException(e.getMessage());
    } catch (progress.message.client.ETransactionFailure e) {
      throw new javax.jms.JMSException(e.getMessage());
    } catch (progress.message.client.ENetworkFailure e) {
      throw new javax.jms.JMSException(e.getMessage());
    } catch (progress.message.zclient.EFlowControlException e) {
      // Only this send-side branch attaches both an error-code string, -16, and the original
      // exception as the linked exception.
      javax.jms.JMSException jmsE = new javax.jms.JMSException(e.getMessage(), new Integer(-16).toString());
      jmsE.setLinkedException(e);
      throw jmsE;
    } catch (progress.message.client.EGeneralException e) {

      // Error ID 3004 is given the error-code string -17 and no linked exception.
      if (e.getErrorId() == 3004) {
        javax.jms.JMSException jmsException = new javax.jms.JMSException(e.getMessage(), new Integer(-17).toString());
        throw jmsException;
      } else {
        // Everything else uses the default error code
        throw new javax.jms.JMSException(e.getMessage());
      }
    }

    // These lines run only after a successful publish, so the caller sees the ID, timestamp and
    // expiration that were sent; if the publish throws, none of them are written back.
    message.setJMSDeliveryMode(tempMessage.getJMSDeliveryMode());
    message.setJMSMessageID(tempMessage.getJMSMessageID());
    message.setJMSTimestamp(tempMessage.getJMSTimestamp());
    message.setJMSExpiration(tempMessage.getJMSExpiration());
    message.setJMSPriority(tempMessage.getJMSPriority());
    if (message instanceof Message) {
      // The destination is copied back only to provider messages, so a foreign message keeps its
      // own destination header.
      message.setJMSDestination(tempMessage.getJMSDestination());
    }
  }


  private void openRemoteSender()
    throws javax.jms.JMSException
  {
    try {
      progress.message.zclient.Message connectMsg = null;

      String clientID = session.clientSession.getEffectiveUid();

      String tenantDomain = session.clientSession.getApplicationId();

      // The request subject is the admin prefix for the session's effective UID and application
      // ID, followed by .openSender.
      connectMsg = new progress.message.zclient.Message(SessionConfig.getAdminPrefix(clientID, tenantDomain) + ".openSender");
      String queueName = DestinationNames.getDestinationLocalName(queue);
      // The body holds the queue's local name, a flag for whether a hop prefix follows, and then
      // the hop name if there is one.
      connectMsg.writeUTF(queueName);

      String hopName = DestinationNames.getDestinationHopPrefix(queue);

      if (hopName == null) {
        connectMsg.writeBoolean(false);
      } else {
        connectMsg.writeBoolean(true);
        connectMsg.writeUTF(hopName);
      }
      // wait for the reply - which can either be an ok, or a "failed" message
      Envelope msgEnvelope = new Envelope(connectMsg);
      // request blocks until the reply comes; the reply holds a success flag and, on failure, a
      // UTF error text.
      progress.message.zclient.Message reply = session.getPublisher().request(msgEnvelope);
      boolean success = reply.readBoolean();
      if (!success) {
        String errMsg = reply.readUTF();
        // A failure reply is thrown with the text the server sent and no linked exception.
        throw new javax.jms.JMSException(errMsg);
      }
    } catch (progress.message.client.EGeneralException e) {
      // Client and I/O errors are both wrapped with the cause linked, so the constructor's caller
      // can inspect it.
      javax.jms.JMSException jmsE = new javax.jms.JMSException(e.getMessage());
      jmsE.setLinkedException(e);
      throw jmsE;
    } catch (java.io.IOException e) {
      javax.jms.JMSException jmsE = new javax.jms.JMSException(e.getMessage());
      jmsE.setLinkedException(e);
      throw jmsE;
    }
  }


  public void send(javax.jms.Message message)
  throws javax.jms.JMSException
  {
    // This overload and the next one need a bound sender and use its queue.
    if (queue == null) {
      throw new javax.jms.InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
    }

    internalSend(queue, message,
                 defaultDeliveryMode, defaultPriority, defaultTimeToLive);
  }
 
  public void send(javax.jms.Message message,
                   int deliveryMode,
                   int priority,
                   long timeToLive)
  throws javax.jms.JMSException
  {
    if (queue == null) {
      throw new javax.jms.InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
    }

    // setDeliveryMode rejects DISCARDABLE as well, so neither per-call modes nor defaults set
    // through this class can be DISCARDABLE.
    if (deliveryMode == DeliveryMode.DISCARDABLE) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
    }

    internalSend(queue, message,
                 deliveryMode, priority, timeToLive);
  }

  /**
   * Send to a particular destination.
   * @param queue  destination 
   * @param message Message to send to the destination
   */
  public void send(javax.jms.Queue queue,
                   javax.jms.Message message)
  throws javax.jms.JMSException
  {
    // A bound sender rejects any per-call queue, even one equal to its own queue.
    if (this.queue != null) {
      throw new javax.jms.InvalidDestinationException(prAccessor.getString("DEST_Q_ALREADY_SET"));
    }

    internalSend(queue, message,
                 defaultDeliveryMode, defaultPriority, defaultTimeToLive);
  }
  
  /**
   * Send to a particular destination.
   * @param queue  destination 
   * @param message Message to send to the destination
   */
  public void send(javax.jms.Queue queue,
                   javax.jms.Message message,
                   int deliveryMode, 
                   int priority,
                   long timeToLive)
  throws javax.jms.JMSException
  {
    if (this.queue != null) {
      throw new javax.jms.InvalidDestinationException(prAccessor.getString("DEST_Q_ALREADY_SET"));
    }

    if (deliveryMode == DeliveryMode.DISCARDABLE) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
    }

    internalSend(queue, message,
                 deliveryMode, priority, timeToLive);
  }

  /**
   * A new Message is built here rather than copying one, and no message ID or timestamp is
   * assigned to it.
   */
  static void publishTrackingMessage(Session session,
				     javax.jms.Queue queue,
				     long clientId,
				     long trackingInfo,
				     boolean origPersistent,
                                     int deliveryMode,
                                     int priority,
                                     long timeToLive)
      throws javax.jms.JMSException
  {
    Message tempMessage = null;
    
    // The session, its handle and its publisher must all be non-null, or the session is reported
    // as closed.
    if (session == null || session.sessionHandle == null || session.getPublisher() == null) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("SESSION_CLOSED"));
    }

    tempMessage = new Message();

    if (priority == 4) {
      priority = 4;
    }

    if (priority < 0 || priority > 9) {
      throw new javax.jms.JMSException(prAccessor.getString("PRI_OUT_RANGE"));
    }

    try {

      tempMessage.envelope.setPtp((byte) 11);
    
      tempMessage.setJMSDestination(queue);
      
      tempMessage.setJMSDeliveryMode(deliveryMode);
      tempMessage.setJMSPriority(priority);
      
      // The timeToLive argument is stored directly as the expiration value, with no current time
      // added, unlike in internalSend.
      tempMessage.setJMSExpiration(timeToLive);
      // The receiving client's ID, the tracking value and the original persistence are sent as
      // message properties.
      tempMessage.setLongProperty("tracking", trackingInfo);
      tempMessage.setLongProperty("receiverClientID", clientId);
      tempMessage.setBooleanProperty("origPersistent", origPersistent);

      // This path always uses the one-argument publish, whatever the delivery mode or transaction
      // state.
      session.getPublisher().publish(tempMessage.envelope);

    } catch (progress.message.client.ESecurityPolicyViolation e) {
      throw new javax.jms.JMSSecurityException(prAccessor.getString("NOT_AUTH_SEND") + queue.getQueueName());
    } catch (progress.message.client.EParameterIsNull e) {
      throw new javax.jms.JMSException(e.getMessage());
    } catch (progress.message.client.ESubjectNotSet e) {
      throw new javax.jms.InvalidDestinationException(e.getMessage());
    } catch (progress.message.client.ETransactionFailure e) {
      throw new javax.jms.JMSException(e.getMessage());
    } catch (progress.message.client.ENetworkFailure e) {
      throw new javax.jms.JMSException(e.getMessage());
    } catch (progress.message.client.EGeneralException e) {

      if (e.getErrorId() == 3004) {
        javax.jms.JMSException jmsException = new javax.jms.JMSException(e.getMessage(), new Integer(-17).toString());
        throw jmsException;
      } else {
        // Everything else uses the default error code
        throw new javax.jms.JMSException(e.getMessage());
      }
    }
  }

  /**
   * This MessageProducer does not support setting the
   * delivery mode to progress.message.DeliveryMode.DISCARDABLE
   * @param deliveryMode  the delivery mode to use
   */
  public void setDeliveryMode(int deliveryMode)
      throws javax.jms.JMSException
  {
    // This override adds only the DISCARDABLE check before delegating to the superclass.
    if (deliveryMode == DeliveryMode.DISCARDABLE) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
    }

    super.setDeliveryMode(deliveryMode);
  }

  /**
   * Sets the default priority of this message producer.
   * @param priority  the priority for this message producer; must be a value between 0 and 9
   */
  public void setPriority(int priority)
    throws javax.jms.JMSException
  {
    // setPriority checks whether the sender is closed before it validates the value; for example,
    // 9 is stored and -1 throws, leaving defaultPriority unchanged.
    if (isClosed() || session.isClosing()) {
      throw session.getClosedException();
    }
    if (priority == 4) {
      priority = 4;
    }

    if (priority >= 0 && priority <= 9) {
      defaultPriority = priority;
    } else {
      throw new javax.jms.JMSException(prAccessor.getString("PRI_OUT_RANGE"));
    }
  }

  /**
   * getDestination returns the same field as getQueue, which is null for an unbound sender.
   */
  public javax.jms.Destination getDestination() throws javax.jms.JMSException
  {
    return queue;
  }

  public void send(javax.jms.Destination d, javax.jms.Message message, int deliveryMode, int priority, long timeToLive)
    throws javax.jms.JMSException
  {
    // The Destination form casts to Queue and takes the five-argument Queue path, so the
    // bound-sender and DISCARDABLE checks apply; a Destination that is not a Queue fails at the
    // cast with ClassCastException.
    send((javax.jms.Queue) d, message, deliveryMode, priority, timeToLive);
  }
}
