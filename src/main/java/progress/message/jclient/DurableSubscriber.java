package progress.message.jclient;

import java.io.StringReader;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.parser.ParseException;
import progress.message.jclient.parser.Selector;
import progress.message.jclient.parser.TokenMgrError;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Subscription;

/**
  * A durable subscriber.
  */

public class DurableSubscriber  extends MessageConsumer
       implements  javax.jms.TopicSubscriber
{
  // Instance Fields

  String                                clientId          = null;
  String                                subscriptionName  = null;      
  javax.jms.Topic                       topic             = null;
  boolean                               noLocal           = false;
  private  IMessageHandler              messageHandler ;


  /**
   * The max allowed length of an AppId.
   */
  public static final int AppIdMaxLength = 1024;
  private Subscription   subscription = null;
  
  /**
   * Constructor for DurableSubscriber.
   * @exception InvalidDestinationException Invalid destination
   * @exception JMSException JMS error
   * @param suppliedConnection  the Connection
   * @param session             the session, may be null
   * @param subName             the subscription name
   * @param topic               the topic who's subscribers we are interested in
   */

  public DurableSubscriber(
    Connection                 suppliedConnection,
    Session                    session,                // null is fine
    java.lang.String           subName,
    javax.jms.Topic            topic)
    throws JMSException
  {
    this(suppliedConnection,
         session,           
         subName,         
         topic,       
         null,
         false,
         null);
  }



  /**
   * Constructor for DurableSubscriber.
   * @exception InvalidDestinationException Invalid destination
   * @exception InvalidSelectorException invalid selector
   * @exception JMSException JMS error
   * @param suppliedConnection  the Connection
   * @param session             the session, may be null
   * @param subName             the subscription name
   * @param topic               the topic who's subscribers we are interested in
   * @param selector            the selector expression
   * @param noLocal             true for no local
   */
  public DurableSubscriber(
    Connection                 suppliedConnection,
    Session                    session,                // null is fine
    java.lang.String           subName,  
    javax.jms.Topic            topic, 
    java.lang.String           selector,  
    boolean                    noLocal)
    throws JMSException
  {
    this(suppliedConnection,
         session,                   
         subName,                 
         topic,               
         selector,       
         noLocal,          
         null);
  }



  /**
   * Constructor for DurableSubscriber.
   * @exception InvalidDestinationException Invalid destination
   * @exception InvalidSelectorException invalid selector
   * @exception JMSException JMS error
   * @param suppliedConnection  the Connection
   * @param session             the session, may be null
   * @param subName             the subscription name
   * @param topic               the topic who's subscribers we are interested in
   * @param selector            the selector expression
   * @param noLocal             true for no local
   * @param handler             the message handler, or null for the default one
   */
  public DurableSubscriber(
    Connection                 suppliedConnection,
    Session                    session,                // null is fine
    java.lang.String           subName, 
    javax.jms.Topic            topic, 
    java.lang.String           selector,          
    boolean                    noLocal,
    IMessageHandler            handler)
    throws JMSException
  {
	super(session);

    // A topic name with a hop points at a remote broker, and a durable subscription there is
    // refused before any state is set.
    if( topic != null && DestinationNames.destinationContainsHop(topic)){
      throw new InvalidDestinationException(prAccessor.getString("DURABLESUBSCRIBER_CANNOT_USE_REMOTE_TOPIC"));
    }
    // Temporary topics die with their connection, so a durable subscription on one could never be
    // resumed.
    if (topic instanceof javax.jms.TemporaryTopic) {
      throw new JMSException(prAccessor.getString("DURABLESUBSCRIPTION_INVALID_TEMP_TOPIC"));
    }


    try {
      connection                    = suppliedConnection;
      this.topic                    = topic;
      subscriptionName              = subName;
      this.noLocal                  = noLocal;
      messageSelector               = selector;

      // Parse the selector expression. This call will throw an exception if it
      // fails to parse correctly.

      if( messageSelector != null ){
        StringReader                  sr = new StringReader(selector);
        // The selector is parsed here so that a bad expression fails construction. ParseException
        // and TokenMgrError are caught below and turned into InvalidSelectorException.
        this.selector       = new Selector(sr).MessageSelector();
      }
      
      clientId = connection.getClientID();

      // A null session means the subscriber belongs directly to the connection;
      // its app id literal then carries the extra $CC$ marker.
      // For session subscribers the marker is left out.
      long connectionClientId = 0;
      String appIdString = null;
      // The app id names the durable subscription on the broker. For client id "c1" and name "s1"
      // it is "$DURABLE$$CC$c1$s1" without a session and "$DURABLE$c1$s1" with one. The two forms
      // never collide.
      if(session == null){
        sessionless                 = true;
        // The broker-side client id comes from whichever connection owns the subscriber, the
        // shared connection or the session's own.
        connectionClientId = connection.brokerConnection.getClientId();
        appIdString = 
          new StringBuffer("$DURABLE$$CC$").
          append(clientId).
          append("$").
          append(subscriptionName).toString();
        
      }
      else{
        connectionClientId = session.clientSession.getClientId();
        appIdString = 
          new StringBuffer("$DURABLE$").
          append(clientId).
          append("$").
          append(subscriptionName).toString(); 
      }

      // The length check runs before any connection is made, so an over-long id needs no clean-up.
      if(appIdString.length() > AppIdMaxLength){
          throw new javax.jms.JMSException(prAccessor.getString("APPID_TOO_LONG"));
      }

      // Each durable subscriber gets its own internal connection under the app id. The broker then
      // keeps the subscription for that id between client sessions.
      zConnection  = new progress.message.zclient.Connection(
          appIdString,
          null,
          new DurableSubscriberExceptionHandler(this));

      // The connection is registered with the owner before connect. That way failWithException and
      // close can always remove it.
      connection.addConnection(zConnection);
      zConnection.connect(connection.brokerConnection,connectionClientId);

      // "#" lists every subscription already held for this app id. This is how an existing durable
      // subscription is found again on reconnect.
      Subscription[] subAry = zConnection.getSubscriptions("#");
      if(handler != null){
    	  messageHandler = handler;
      }else{
    	  messageHandler= new DurableSubscriberMessageHandler(this);
      }

      zHandler = new MessageHandler(null,true);
      // Guaranteed delivery together with a persistent label is what makes the subscription
      // durable.
      zHandler.setGuaranteed(true);
      zConnection.addMessageHandler(zHandler);
      // Bound before subscribing: the broker sends what it held for the subscription at once.
      zHandler.bind(this.topic.getTopicName(), messageHandler);
      
      Label cl = new Label();
    
      cl.setPersistent(true);
	  // With no prior subscription a new one is made. With one on a different topic, the old one
	  // is cancelled and replaced, dropping its backlog. With one on the same topic it is reused.
	  if(subAry.length==0){
	     this.subscription = zHandler.getSession().submitSubscription(this.topic.getTopicName(), cl);
	  }else if(subAry.length==1){
	      if(!subAry[0].getSubjectName().equals(this.topic.getTopicName())){
	          subAry[0].cancel();
	          this.subscription = zHandler.getSession().submitSubscription(this.topic.getTopicName(), cl);
	      }else{
	          this.subscription =subAry[0];
	      }
	  }else if(subAry.length>1){
	    	  if(zConnection!=null){
	    	      zConnection.cleanUp();
	    	  }
	    	  throw new JMSException("");
	      }

      // Registration under the subscription name goes to the session or to the connection. close
      // removes it from the same place.
      if(!sessionless){
    	  ((TopicSession)session).registerDurableSubscriber(subscriptionName,this);
      }
      else {
    	  ((TopicConnection)connection).addDurableSubscriber(subscriptionName,this);
      }
      // Delivery starts at once only if the connection is already started. Otherwise the
      // connection's own start is expected to begin it.
      if(connection.isStarted()){
    	  zConnection.startDelivery();
      }
    } catch (EDefaultHandlerNotSet e0) {
		failWithException(e0);
	} catch (EInvalidSubjectSyntax e1) {
		failWithException(e1);
	} catch (ENetworkFailure e2) {
		failWithException(e2);
	} catch (EBrokerVersionMismatch e3) {
		failWithException(e3);
	} catch (EParameterIsNull e4) {
		failWithException(e4);
	} catch (EConnectionLimitExceeded e5) {
		failWithException(e5);
	} catch (ECredentialInUse e6) {
		failWithException(e6);
	} catch (EUnknownBrokerHost e7) {
		failWithException(e7);
	} catch (EAlreadyConnected e8) {
		failWithException(e8);
	} catch (EInauthenticBroker e9) {
		failWithException(e9);
	} catch (EUserAlreadyConnected e10) {
		failWithException(e10);
	} catch (EAnonymousConnectionDisallowed e11) {
		failWithException(e11);
	} catch (EInvalidApplicationId e12) {
        failWithException(e12);
	} catch (EPasswordExpired e13) {
        failWithException(e13);
	} catch (EUnusableConnection e14) {
        failWithException(e14);
	} catch (ESecurityPolicyViolation e15) {
        failWithException(e15);
	} catch (ESecurityGeneralException e16) {
        failWithException(e16);
	} catch (ParseException e18) {
		if(zConnection!=null){
		      zConnection.cleanUp();
		}
		JMSException je = new InvalidSelectorException(e18.getMessage());
		je.setLinkedException(e18);
		throw je;
	} catch (TokenMgrError e19) { 
		if(zConnection!=null){
		      zConnection.cleanUp();
		}
		throw new InvalidSelectorException(e19.getMessage());
	} catch (EGeneralException e17) {
        failWithException(e17);
	}

  } // end of constructor 



  /**
   * Returns the nolocal attribute.
   * @return boolean
   * @exception javax.jms.JMSException JMS error
   */
  public boolean getNoLocal() 
   throws JMSException
  {
    return noLocal;
  }


  
  /**
   * Returns the topic.
   * @return javax.jms.Topic
   * @exception javax.jms.JMSException JMS error
   */

  public javax.jms.Topic getTopic() 
   throws JMSException
  {
    return topic;
  }
 


  /**
   * Closes the connection to the broker for this message consumer.<p>
   * @exception JMSException Broker disconnect failed
   */
  
  public void close() 
   throws JMSException
  {
    if (closed) return;
		closed          = true;
    if(!sessionless){
      session.setCurrentConsumer( null );
    }
    connection.removeInternalConnection(zConnection);
    
    // indicate whether or not close closed a transaction
    boolean closedTransaction;
    
    // clean up any transactions
    if (sessionless || !session.hasOpenTransaction()) {
      closedTransaction = false;
    }  
    else {
      closedTransaction = true;
      session.closeTransaction();
    }
                
    zHandler.unbind(topic.getTopicName());
    try {
      if(!sessionless){
        // Locking the queue lets waiting receivers wake and see the now-empty queue instead of
        // blocking on messages that will not come.
        synchronized(getReceivedMessagesQueue()){
          getReceivedMessagesQueue().removeAllMessages();
          getReceivedMessagesQueue().notifyAll();
        }
        ((TopicSession)session).unregisterDurableSubscriber(subscriptionName);
      }
      else{
        ((TopicConnection)connection).removeDurableSubscriber(subscriptionName);
      }
      zConnection.removeMessageHandler(zHandler);
      // Disconnect happens only after the handler is removed, so no message arrives during
      // teardown.
      zConnection.disconnect(false);
      
      if((!sessionless) && closedTransaction ) {
        session.reopenTransaction();
      }
    } catch (ESecurityPolicyViolation e2) {
        JMSException je = new JMSException(e2.getMessage());
        je.setLinkedException(e2);
        throw je;
    } catch (EUnusableConnection e3) {
        JMSException je = new JMSException(e3.getMessage());
        je.setLinkedException(e3);
        throw je;
} catch (ENotConnected e4) {
        JMSException je = new JMSException(e4.getMessage());
        je.setLinkedException(e4);
        throw je;
} catch (ENetworkFailure e5) {
        JMSException je = new JMSException(e5.getMessage());
        je.setLinkedException(e5);
        throw je;
    } catch (EDefaultHandlerNotSet e6) {
        JMSException je = new JMSException(e6.getMessage());
        je.setLinkedException(e6);
        throw je;
    } catch (EGeneralException e0) {
        JMSException je = new JMSException(e0.getMessage());
        je.setLinkedException(e0);
        throw je;
}
  }

  //--------------------------------- Private Methods

  
  /**
   * Send an acknowledgement for the message.
   * @param msg          the message that was just consumed.
   * @exception JMSException JMS error
   */
  
  void acknowledge(Envelope msg)
    throws JMSException
  {
    // A transacted session acknowledges by client id so the ack joins the transaction. Otherwise
    // it is sent at once on the handler's session.
    if( sessionless    || !session.getTransacted() ){
      this.acknowledge(msg,zHandler.getSession());
    }else {
      this.acknowledge(msg,zConnection.getClientId() );
    }
  }

  /**
   * Fail with exception.
   * @exception JMSException JMSException
   */
  
  private void failWithException(Exception e)
    throws JMSException
  {
	  connection.removeInternalConnection(zConnection);
	  if(zConnection!=null){
	      zConnection.cleanUp();
	  }
      JMSException je = new JMSException(e.getMessage());
      je.setLinkedException(e);
      throw je;
  }
  
  /**
   * Cancels the subscription.
   * @throws ESecurityPolicyViolation
   * @throws ENotConnected
   * @throws ENetworkFailure
   */
  void  cancelSubscription()throws javax.jms.JMSException, ENetworkFailure, ENotConnected, ESecurityPolicyViolation, EGeneralException{

     this.subscription.cancel();

  }

} // end of DurableSubscriber
