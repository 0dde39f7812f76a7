/*
 * Adapts a lower-level zclient connection to the JMS Connection contract, so JMS callers get
 * JMSException types instead of the client library's own exceptions. The constructor builds
 * credentials and a drop handler, connects either to one URL or to a broker list with balancing
 * and random factors, and follows a redirect to a single new URL. It then checks the broker
 * session version, subscribes the default session, and fetches the connection id and serial. Those
 * two values feed nextRequestId, which hands out request ids and re-fetches them when the 16-bit
 * counter runs out. The started, closing and closed flags gate start, stop, close and every
 * accessor that calls checkNotClosed.
 */
package progress.message.jclient;

import java.applet.Applet;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.Credentials;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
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
import progress.message.resources.prMessageFormat;
import progress.message.zclient.ClientData;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;

//***********************************************************
// Connection Implementation
//***********************************************************
public abstract class Connection
  implements javax.jms.Connection {
  static String                 SYS_PREFIX            = "$SYS";
  protected progress.message.zclient.Connection zClient                = null;
  /** zClient under the names the subclasses and consumers use; set once connected */
  protected progress.message.zclient.Connection connection, brokerConnection, connectionInfo, zConnection;
  MessageHandler                messageHandler        = null;
  ExceptionListener             exceptionListener     = null;
  private String                clientId              = "";
  private long                  connectionId;
  private long                  connectionSerial;
  private long                  requestCounter        = 0;
  /**
   * Largest value the low 16 bits of a request id can hold, 65535; nextRequestId re-fetches the
   * serial once the counter passes it.
   */
  private static final int      MAX_REQUEST_COUNTER   = (1 << 16) -1;
  
  boolean                       started               = false;
  /** set by QueueConnection while delivery runs */
  boolean                       deliveryRunning       = false;
  boolean                       closed                = false;
  boolean                       closing               = false;
  /**
   * The zclient connections tied to this JMS connection; addConnection keeps duplicates out and
   * disconnectAll empties it.
   */
  private Vector                zConnections          = new Vector();
  private boolean               securityEnabled       = false;
  
  boolean                       pendingStop           = false;
  // One zSession will be used as the default session
  protected progress.message.zclient.Session            defaultSession        = null;

  static final int              STATE_NEW             = 1;
  static final int              STATE_OPEN            = 2;
  static final int              STATE_CLOSED          = 3;

  /**
   * Either completes with zClient connected, subscribed and the connection id fetched, or cleans
   * up zClient and throws; credential, authenticity, user-id, password and security failures
   * become JMSSecurityException, the other listed ones JMSException.
   */
  Connection(String serverUrl, String bindId, String name, String password, Applet applet, String clientId, Hashtable connectinginfo)
    throws JMSException
  {
    //Check for invalid usernames
    if ( name != null && ((name.indexOf("*") != -1) ||
                (name.indexOf("#") != -1) ||
                (name.indexOf("$") != -1) ) ) {
      throw new JMSSecurityException (prAccessor.getString("CONN_INVALID_USER"));
    }

    try{
      // The name is checked before dots become '$', so a '$' given by the caller is refused while
      // a dot is accepted and rewritten, e.g. "app.user" becomes "app$user".
      if (name != null)
        name = name.replace('.','$');
      
      Credentials credentials= new Credentials(name,password);
      
      //this needs to be the default handler
      messageHandler = new ConnectionDropHandler (this);
      
      // A null bind id becomes empty, so the suffix always ends the id: "svc" becomes
      // "svc$CONNECTION$" and null becomes "$CONNECTION$".
      if (bindId == null)
	bindId = "";
      bindId += "$CONNECTION$";
      
      zClient = new progress.message.zclient.Connection (bindId, credentials, messageHandler);
      
      // Tracked in zConnections from the start; close takes it out again through removeConnection
      // before disconnecting.
      addConnection (zClient);
    
      // The default session comes from the handler, not from zClient, and is what
      // getDefaultSession later returns.
      defaultSession = messageHandler.getSession();

      if (applet != null) {
        zClient.setApplet(applet);
      }

      // Without connecting info a single connect to serverUrl is made; with it, the options below
      // are read as string values from the table.
      if (connectinginfo==null)
      {
        zClient.connect(serverUrl,false);
      } 
      else 
      {
        String brokerURL = (String)connectinginfo.get("brokerURL");
        //use the brokerURL property if set, otherwise serverUrl
        if (brokerURL== null)
          brokerURL = serverUrl;

        //loadBalancing
        String loadB = (String)connectinginfo.get("loadBalancing");
        boolean loadBalancing = false;
        if (loadB!=null)
        {
          // Boolean.valueOf yields true only for "true" in any letter case, so a missing or
          // misspelled value leaves balancing off.
          loadBalancing = Boolean.valueOf(loadB.trim()).booleanValue();
        }

        //clientPref
        String clientPref = (String)connectinginfo.get("clientData");
        ClientData remoteData= new ClientData();
        remoteData.setClientPreferences(clientPref);
        // A null clientId argument falls back to this.clientId, which is still "" here because it
        // is only assigned after connecting.
        remoteData.setClientID(clientId != null ? clientId : this.clientId);

        String clientHost = null;
        try
        {
          // A failed local host lookup falls back to "localhost" rather than aborting the connect.
          InetAddress address = InetAddress.getLocalHost();
          clientHost = address.getHostName();
        }
        catch (UnknownHostException e)
        {
          clientHost = "localhost";
        }

        remoteData.setClientHost(clientHost);

        //brokerlist
        String blist = (String)connectinginfo.get("brokerList");
        String brokerList[] = null;
        // A missing brokerList gives a one-entry list holding brokerURL; see parseBrokerList for
        // the other cases.
        brokerList = parseBrokerList(blist, brokerURL);

        //random brokers
        String tempRandom = (String)connectinginfo.get("randomizeBrokers");
        boolean randomBrokers = false;
        if (tempRandom!=null)
        {
          randomBrokers= Boolean.valueOf(tempRandom.trim()).booleanValue();
        }

        //broker random factors
        String instr = (String)connectinginfo.get("brokerRandomFactors");
        int brokerFactorList[] = null;
        if (instr!=null)
        {
          // Any factor list turns randomizing on, even when randomizeBrokers said false.
          brokerFactorList = parseRandomFactors(instr);
          //if the brokerFactorList is set, the value of randomize brokers should be true
          randomBrokers = true;
        }

        try
        {
          //connect
          zClient.connect(brokerList,loadBalancing,randomBrokers,brokerFactorList,remoteData);
        }
        catch (EBrokerRedirected ebrd)
        {
          // On a redirect the first zClient is cleaned up and a fresh one, built from the same
          // bind id, credentials and handler, makes a plain connect to the given URL without the
          // list options.
          zClient.cleanUp();
          //recreate the zClient stuff
          zClient = new progress.message.zclient.Connection (bindId, credentials, messageHandler);
      
	  if (applet!=null)
	    zClient.setApplet(applet);

	  zClient.connect(ebrd.getNewBrokerURL(),false);
        }
      }
      
      //sanity check the broker version
      if (zClient.getBrokerSessionVer() < 23)
	throw new EBrokerVersionMismatch (prAccessor.getString ("VERSION_MISMATCH"), zClient.getBrokerSessionVer(), 23);
      
      //Force the subscription before any buffered messages come in.
      zClient.getDefaultSession().subscribe(SessionConfig.getClientPrefix() + "#");

      this.securityEnabled = zClient.getSecurityContext().isSecurityEnabled();
      // Needs the connected default session, so it must follow connect; it also resets the request
      // counter to 0.
      refreshConnectionId();
      if (clientId != null)
	this.clientId = clientId;
      // The aliases are set last, so they stay null when construction throws.
      connection = brokerConnection = connectionInfo = zConnection = zClient;
    }
    catch (EDefaultHandlerNotSet e) {
      // Each handler below releases zClient if it was built, then rethrows under a JMS type
      // carrying the message text but not the client exception as a linked one.
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException (e.getMessage ());
    }
    catch (EInvalidSubjectSyntax e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException (e.getMessage ());
    }    
    catch (ENetworkFailure e)
    {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException(e.getMessage());
    }
    catch (EBrokerVersionMismatch e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException(e.getMessage());
    }
    catch (EParameterIsNull e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException (e.getMessage ());
    }
    catch(EConnectionLimitExceeded e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException (e.getMessage ());
    }
    catch(ECredentialInUse e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSSecurityException (e.getMessage ());
    }
    catch(progress.message.client.EUnknownBrokerHost e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException (e.getMessage ());
    }
    catch(EAlreadyConnected e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException (e.getMessage ());
    }
    catch(EInauthenticBroker e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSSecurityException (e.getMessage ());
    }
    catch(EUserAlreadyConnected e) {
      if( zClient != null )
        zClient.cleanUp();
      // The message reports the bind id with its suffix and the name after dot replacement.
      String args[] = {bindId, name};
      String msg = prMessageFormat.format(prAccessor.getString("CONN_ALREADY_EXISTS"), args);
      throw new JMSException (msg);
    }
    catch(EAnonymousConnectionDisallowed e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException (e.getMessage ());
    }
    catch(EInvalidApplicationId e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException (e.getMessage ());
    }
    catch(EInvalidUserId e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSSecurityException (prAccessor.getString("CONN_INVALID_USER"));
    }
    catch(EPasswordExpired e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSSecurityException (e.getMessage ());
    }
    catch (EUnusableConnection e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException (e.getMessage ());
    }
    catch (ESecurityPolicyViolation e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSSecurityException (e.getMessage ());
    }
    catch (ESecurityGeneralException e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSSecurityException (e.getMessage ());
    }
    catch (EGeneralException e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException (e.getMessage ());
    }
    catch (IOException e) {
      if( zClient != null )
        zClient.cleanUp();
      throw new JMSException (e.getMessage ());
    }
  }

  void addConnection (progress.message.zclient.Connection conn) {
    if (!zConnections.contains (conn))
      zConnections.addElement (conn);
  }

  protected void checkNotClosed () throws JMSException {
    if (isClosed ()) {
      throw createClosedException ();
    }
  }

  /**
   * Aliases that run the same closed check or zConnections bookkeeping under other names.
   */
  void checkOpen () throws JMSException { checkNotClosed (); }
  void verifyOpen () throws JMSException { checkNotClosed (); }
  void registerConnection (progress.message.zclient.Connection conn) { addConnection (conn); }
  void unregisterConnection (progress.message.zclient.Connection conn) { removeConnection (conn); }
  void removeConsumerConnection (progress.message.zclient.Connection conn) { removeConnection (conn); }
  void removeInternalConnection (progress.message.zclient.Connection conn) { removeConnection (conn); }

  void clearHandler () {
    messageHandler = null;
  }

  /**
   * Refuses calls once close has begun, even before it finishes, with the same exception as a
   * closed connection.
   */
  protected void checkNotClosing () throws JMSException {
    if (isClosing ()) {
      throw createClosedException ();
    }
  }

  /**
   * Synchronized with start and stop. closing is set first and closed only after disconnect
   * returns, so if disconnect throws, closing stays true, closed stays false and a later close
   * runs again.
   */
  public synchronized void close () throws JMSException {
    if (closed) // check inside the lock
      return;

    closing = true;

    removeConnection (zClient);
    try {
      zClient.disconnect(true);
    } 
    catch (ENotConnected e) {
      // Each failure here is wrapped with the client exception linked, unlike in the constructor.
      JMSException e2 = new JMSException (e.getMessage ());
      e2.setLinkedException (e);
      throw e2;
    }
    catch (ENetworkFailure e) {
      JMSException e2 = new JMSException (e.getMessage ());
      e2.setLinkedException (e);
      throw e2;
    }
    catch (ESecurityPolicyViolation e) {
      JMSException e2 = new JMSException (e.getMessage ());
      e2.setLinkedException (e);
      throw e2;
    }
    catch (EGeneralException e) {
      JMSException e2 = new JMSException (e.getMessage ());
      e2.setLinkedException (e);
      throw e2;
    }

    closed = true;
  }

  /**
   * Iterates a clone because removeConnection edits zConnections inside the loop; each connection
   * is removed before disconnect(false), and failures are swallowed so the rest are still
   * disconnected.
   */
  void disconnectAll () {
    Enumeration conns = ((Vector) zConnections.clone ()).elements ();
    while (conns.hasMoreElements ()) {
      progress.message.zclient.Connection conn = (progress.message.zclient.Connection)conns.nextElement ();
      try {
        if (conn != null) {
          removeConnection (conn);
          conn.disconnect (false);
        }
      }
      catch (Exception e) {
        // this one is not critical so ignore an error
      }
    }
  }

  abstract boolean            contains(Session session);

  progress.message.zclient.Session getDefaultSession() {
    return defaultSession;
  }

  long                        getConnectionId() {
    return connectionId;
  }

  /** the broker's id; 0 as long as the connection learns none */
  long                        getBrokerID() { return 0; }

  /**
   * Comes straight from zClient, unlike getConnectionId, which holds the value the broker sent
   * back in refreshConnectionId.
   */
  long                        getNumericClientId() {
    return zClient.getClientId();
  }

  /** the client id, or the connect id while none is set */
  String                      getClientName() {
    return clientId.equals("") ? getConnectID() : clientId;
  }

  /** the source of message ids: nextRequestId */
  Connection                  getMessageIdSource() {
    return this;
  }

  String                      getConnectionPrefix() {
    return "";
  }

  /**
   * Falls back to 23, the lowest version the constructor accepts, when there is no zClient.
   */
  byte                        getBrokerSessionVersion() {
    return zClient == null ? (byte) 23 : zClient.getBrokerSessionVer();
  }

  public String               getBrokerURL () {
    return zClient.getBrokerURL();
  }

  /**
   * Returns "" while no client id is set; an id passed to the constructor is only stored after a
   * successful connect.
   */
  public String               getClientID () throws JMSException {
      checkNotClosed();

      return this.clientId;
  }

  public String               getConnectID() {
    return zClient.getApplicationId();
  }

  long                        getConnectionSerial() {
    return connectionSerial;
  }

  public ExceptionListener    getExceptionListener () throws JMSException {
      checkNotClosed();

      return exceptionListener;
  }

  /**
   * Built fresh on each call, with "-22" as the error code text; checkNotClosed and
   * checkNotClosing both throw it.
   */
  JMSException                createClosedException() {
    return new javax.jms.IllegalStateException (prAccessor.getString("CONNECTION_CLOSED"), new Integer(-22).toString());
  }

  public javax.jms.ConnectionMetaData getMetaData () throws JMSException {
    checkNotClosed();

    return new ConnectionMetaData ();
  }

  /**
   * Sends a request on the default session to the admin subject for this user and application,
   * then reads two longs from the reply, id first and serial second. Resetting the counter
   * restarts request ids under the new serial.
   */
  private void refreshConnectionId () throws EGeneralException,IOException {
    // get new id info
    progress.message.zclient.Message getConnectionID = new progress.message.zclient.Message (SessionConfig.getAdminPrefix(zClient.getEffectiveUid(),zClient.getApplicationId()) + ".getConnectionID");
    progress.message.zclient.Message getConnectionIDResp = zClient.getDefaultSession().request(getConnectionID);
    this.connectionId = getConnectionIDResp.readLong();
    this.connectionSerial = getConnectionIDResp.readLong();
    this.requestCounter = 0;
  }

  /**
   * Example: serial 5 and counter 2 before the call give counter 3 and id (5 << 16) | 3 = 327683.
   * When the counter reaches 65536 the serial is re-fetched and the counter reset, so that call
   * returns the new serial shifted with a low part of 0. Only the serial's low 32 bits are kept,
   * so ids fit in 48 bits.
   */
  long nextRequestId () throws EGeneralException,IOException {
    // refresh the connection if the request counter is about to exceed the range
    this.requestCounter++;
    if (this.requestCounter > MAX_REQUEST_COUNTER)
      refreshConnectionId ();
    return ((this.connectionSerial & 0xFFFFFFFFL) << 16) | (this.requestCounter & ~0L);
  }

  public  String getUsername () {
      return zClient.getEffectiveUid();
  }

  public boolean              isClosed() {
    return closed;
  }

  public boolean              isClosing() {
    return closing;
  }

  protected boolean           isSecurityEnabled2() {
    return securityEnabled;
  }

  /**
   * True once start has taken effect, or while a subclass marks delivery as running.
   */
  boolean                     isStarted() {
    return started || deliveryRunning;
  }

  /**
   * Runtime exceptions from the listener are printed and dropped so they never reach the caller;
   * without a listener the exception is ignored.
   */
  void                        notifyException(JMSException jmse) {
    // call the listener's onException method if set
    if (exceptionListener != null) {
      try {
        exceptionListener.onException(jmse);
      }
      catch (java.lang.RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  String [] parseBrokerList(String brokerList, String brokerUrl)
  {
    String brokers[] = null;

    if (brokerList!=null)
    {

      StringTokenizer strtoker = new StringTokenizer(brokerList,",");
      int numOfTokens = strtoker.countTokens();

      if (numOfTokens>0)
      {
        brokers = new String[numOfTokens];
        for (int i=0;i<numOfTokens;i++)
        {
          brokers[i] = strtoker.nextToken();
        }
      }
    }
    else
    {
       brokers = new String[1];
       brokers[0] = brokerUrl;
    }

    return brokers;
  }

  /**
   * Splits on whitespace and raises each entry to at least 1: "3 0 x" gives [3, 1, 1]. A null
   * input gives an empty array.
   */
  int [] parseRandomFactors(String instr)
  {
    int numbers[] = null;

    if (instr!=null)
    {
      StringTokenizer strtoker = new StringTokenizer(instr);
      int numOfTokens = strtoker.countTokens();
      numbers = new int[numOfTokens];
      for (int i=0; i<numOfTokens;i++)
      {
        try {
          numbers[i] = Integer.parseInt(strtoker.nextToken());
          //if the number is less than 1, then set the number to 1
          if (numbers[i]< 1)
            numbers[i] = 1;
        }
        catch (NumberFormatException nfe)
        {
          //if any of the numbers can't be retrieved
          //set that value to be 1
          numbers[i] = 1;
        }
      }
    }
    else
    {
      numbers = new int[0];
    }

    return numbers;
  }

  /**
   * Removing a connection that is not tracked does nothing.
   */
  void removeConnection (progress.message.zclient.Connection connection) {
    if (zConnections.contains (connection))
      zConnections.removeElement (connection);
  }

    /**
     * The id can be set once: a later call throws IllegalStateException, also when the constructor
     * stored it. An id holding '#', '*', '$' or '.' is refused with InvalidClientIDException, its
     * text appended to the message. Because the check compares with "", storing "" leaves the id
     * settable again.
     */
    public void setClientID (String clientId) throws JMSException {
	checkNotClosed ();

	if (!this.clientId.equals ("")) {
	    throw new javax.jms.IllegalStateException (prAccessor.getString("CLIENT_ID_ALREADY_SET"));
	}

	//reject client IDs containing #, *, $ or .
        if ( (clientId.indexOf("#")==-1) &&
             (clientId.indexOf("*")==-1) &&
             (clientId.indexOf("$")==-1) &&
             (clientId.indexOf(".")==-1) ) {
          this.clientId = clientId;
        } else {
          throw new InvalidClientIDException(prAccessor.getString("CONN_INVALID_CLIENT_ID")+clientId);
        }

    }

  /**
   * A null listener is accepted and makes notifyException a no-op.
   */
  public void                 setExceptionListener (ExceptionListener listener) throws JMSException {
    checkNotClosed ();

    exceptionListener = listener;
  }
    
  /**
   * Goes straight to zClient, with no closed check.
   */
  public void                 setPingInterval (long interval){
    zClient.setPingInterval(interval);
  }

  /**
   * A second start returns at once. started is only set after startDelivery returns, so a failed
   * call leaves the connection stopped and a retry calls startDelivery again.
   */
  public synchronized void           start () throws JMSException {
    checkNotClosed ();

    if (started)
      return;

    try {
      zClient.startDelivery();
    }
    catch (EUnusableConnection e) {
      throw new JMSException (e.getMessage ());
    }
    catch (ENetworkFailure e) {
      throw new JMSException (e.getMessage ());
    }
    catch (ESecurityPolicyViolation e) {
      throw new JMSSecurityException (e.getMessage ());
    }
    catch (EGeneralException e) {
      throw new JMSException (e.getMessage ());
    }

    started = true;
  }

  /**
   * Mirrors start: stopping a stopped connection returns at once, and started is cleared only
   * after stopDelivery succeeds, so a failure leaves it started.
   */
  public synchronized void           stop () throws JMSException {
    checkNotClosed ();

    if (!started)
      return;

    try {
      zClient.stopDelivery();
    }
    catch (EUnusableConnection e) {
      throw new JMSException (e.getMessage ());
    }
    catch (ENetworkFailure e) {
      throw new JMSException (e.getMessage ());
    }
    catch (ESecurityPolicyViolation e) {
      throw new JMSSecurityException (e.getMessage ());
    }
    catch (EGeneralException e) {
      throw new JMSException (e.getMessage ());
    }

    started = false;
  }
} // Connection
