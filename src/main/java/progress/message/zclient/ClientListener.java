package progress.message.zclient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.EAssertFailure;

/*
 * A ClientListener object reads incoming mgrams from a broker connection
 * and dispatches them to the connection and message sorter of their channel.
 */
final public class ClientListener 
	extends Listener
	implements IErrorCodes
{
	private boolean pingEnabled = false;
	private ClientConnectHandshaker	handshaker = null;
	private AutoVec connections = new AutoVec(); // vector of Connection objects
	private AutoVec channelHandlers = new AutoVec();// vector of MessageSorter objects 
	// required for QOP security
	private IMessageProtection messageProtection;
	byte[] masterSecret;
	byte[] sessionKey;
	byte[] digestKey;

	// Session version proposed to the broker, negotiated from the
	// broker's version mgram.
	private byte sessionVersion = 23;
	private InputStream inputStream = null;
	private ISecureInputStream secureInputStream = null;
	private byte[] securityBuffer = new byte[51200];
	
	private IMgram currentMgram;
	private	Envelope currentEnvelope = null;

	ClientListener(Connection connection) 
		throws IOException
	{
		super("ClientListener", connection);
		super.debug(false);
		if (DEBUG)
		{
			debug("constructing");
		}
		// Channel 0 always belongs to the connection that created this listener; later channels
		// are added by newChannel and indexed by the channel number carried in each mgram.
		connections.setElementAt(connection, 0);
		channelHandlers.setElementAt(connection.getMessageSorter(), 0);		
		if (DEBUG)
		{
			debug("constructor completed");
		}
		currentMgram = null;
	}
	
	/**
	 * Kills the sender of the given connection and clears its channel.
	 * If the sender could not be killed, the connection is closed.
	 * Returns the result of killing the sender.
	 */
	private synchronized boolean killConnection(Connection connection) {
		// Read the channel before killing the sender so the slot can still be cleared afterwards.
		int chan = connection.getChannel();
		ClientSender sendr = connection.getClientSender();
		boolean sendDisc = sendr.kill(false, chan);
		// Clearing the slot stops later mgrams for this channel from being routed to the dead
		// connection.
		clearChannel(chan);
		// A false result from kill means no disconnect was sent, so the connection is closed here
		// instead; receiveLoop also uses the result to decide whether to keep running.
		if (!sendDisc)
			connection.close();
		return sendDisc;
	}
	
	/**
	 * Kills all connections.
	 * Called right before we exit from main ClientListener thread.
	 */
	private void shutdownConnections(boolean sendDisc) {
		// Holding the connections lock keeps newChannel and clearChannel from changing the vector
		// while it is walked; killConnection nulls slots, which the null check below skips.
		synchronized(connections) {
			Connection conn;
			for (Enumeration en = connections.elements(); en.hasMoreElements(); ) {
				conn = (Connection)en.nextElement();
				if (conn != null) {
					killConnection(conn);
					// Only abnormal exits report a lost broker connection (-5); the finally block
					// of threadMain calls this again with false to clean up without a second
					// report.
					if (sendDisc)
						conn.brokerConnectionLost(-5, 0);
				}
			}
		}
		return;
	}
	
	/**
	 * Returns a BrokerRedirect when the broker names a new URL, otherwise the ConnectData from the
	 * connect success mgram; pings are answered at every stage.
	 */
	private Object performHandshake()
		throws 
		        EClientErrorMgramReceived,
		        EInauthenticClient,
		        EIntegrityCompromised,
		        EMgramVersionMismatch,
		        EClientUnexpectedMgram,
		        EMgramFormatError,
		        IOException
	{
		Connection connection = (Connection) connections.elementAt(0);
		handshaker = new ClientConnectHandshaker(connection);
		
		if (connection.checkAppUrl())
		{
			boolean urlDone = false;
			// Mgram types other than 1 and 0 are ignored while waiting for the URL check result.
			while (!urlDone)
			{
				IMgram nextMgram = MgramFactory.getMgramFactory().createMgram(inputStream);
				switch (nextMgram.getType())
				{
					case 1 :
					{
						handshaker.handleConnectMgram(nextMgram);
						String newURL = handshaker.getNewBrokerURL();
						if (newURL != null)
							return new BrokerRedirect(newURL);
						else 
							urlDone = true;
						break;
					}
					case 0 :
					{
						handlePingMgram(nextMgram, connection);
						break;
					}
				}
			}
		}
		
		boolean connectDone = false;
		// The client hello was already sent by threadMain; this starts the remaining connect
		// exchange.
		handshaker.connectClient(true, false);
		
		while (!connectDone) 
		{
			//Misleading name, this can also be CONNECT_SUCCESS or ERROR mgram
			IMgram nextMgram = MgramFactory.getMgramFactory().createMgram(inputStream);
			switch (nextMgram.getType())
			{
				case 1 :
				{
					// Until the handshaker reports done, type 1 mgrams are handshake steps; after
					// that the only acceptable one is connect success.
					if (! handshaker.isDone())
					{
						handshaker.handleConnectMgram(nextMgram);
					}
					else
					{
						// If we get connect success
						if(ClientConnectHandshaker.isConnectSuccessMgram(nextMgram))
						{
							// decode connect success mgram and get the connect data 
							// object...
							ConnectData connectData = handshaker.decodeSuccessMgram(nextMgram);
							connectDone = true;
							return connectData;
						} 
						else 
						{
							// Connect should be done but we are not getting the connect success
							// mgram, throw an unexpected mgram exception.
							throw new EClientUnexpectedMgram(nextMgram);
						}
					}
					break;
				}
				case -1 : 
				{
					throw new EClientErrorMgramReceived(nextMgram);
				}
				case 0 :
				{
					handlePingMgram(nextMgram, connection);
					break;
				}
				default :
				{
					throw new EClientUnexpectedMgram(nextMgram);
				}
			}
		}

		// Maintain compiler block structure compliance.
		return null;
	}
	
	public byte getBrokerSessionVer()
	{
		return sessionVersion;
	}
	
	private void handlePingMgram(IMgram pingMgram, Connection connection) 
		throws EClientUnexpectedMgram
	{
		// Requests get an immediate reply; replies carry in the first 8 bytes of the body the
		// tracking number of a job that may have been lost.
		if (pingMgram.isRequest())
		{
			ClientSender sender = connection.getClientSender();
			// Create a reply pingMgram and send it immediately.
			sender.send(MgramFactory.getMgramFactory().buildPingReply(pingMgram));
		}
		else if (pingMgram.isReply())
		{
			long trackingNumber = 
				ArrayUtil.readLong(pingMgram.getRawBody(), 0);
			if (DEBUG)
			{
				debug("ping response tracking number is " + 
					trackingNumber);
			}

			Job lostJob = connection.findJob(trackingNumber);
			if (lostJob == null)
			{
				// found nothing - ignore
				return;
			}
			else if (lostJob instanceof Publication)
			{
				lostJob.resubmit(0);
			}
			else
			{
				// found a pull job - fail 
				connection.failPullJob(trackingNumber, lostJob);
			}
		}
		else
		{
			throw new EClientUnexpectedMgram(pingMgram);
		}
	}
	
	private void receiveLoop()
		throws IOException, InterruptedException, EMgramFormatError
	{		
		boolean isRunning = true;
		Connection connection = null;
		
		// Mgram creation is delegated to an IMgramConverter object which is
		// initialized with the security helpers available to this listener.
		IMgramConverter mgramConverter = 
			MgramFactory.getMgramConverter(24);
		// Only helpers that exist are registered, so with QOP disabled the converter sees no
		// secure stream or message protection.
		Hashtable helperTable = new Hashtable();
		if (securityBuffer != null)
			helperTable.put(MgramConstants.SECURITY_BUFFER, 
			                securityBuffer);
		if (secureInputStream != null)
			helperTable.put(MgramConstants.SECURE_INPUT_STREAM, 
						    secureInputStream);
		if (messageProtection != null)
			helperTable.put(MgramConstants.MESSAGE_PROTECTION, 
			                messageProtection);
		Connection connection0 = (Connection) connections.elementAt(0);
		ClientSecurityContext secCtx = connection0.getSecurityContext();
		if (secCtx != null) {
			helperTable.put(MgramConstants.CLIENT_SECURITY_CONTEXT,
			                secCtx);
		}
		mgramConverter.initializeConverter(helperTable);
		
		while (isRunning)
		{
			try 
			{
				// Cleared first so a failure inside createMgram leaves no stale mgram or connection behind.
				currentMgram = null;
				connection = null;
				currentMgram = 
					mgramConverter.createMgram(inputStream);
				connection = (Connection) 
					connections.elementAt(
						currentMgram.getChannel());
				// a channel closed without waiting (disconnect(false)) may still get its reply
				if (connection == null)
					continue;
				
				// Notify the sender of incoming traffic when pinging is enabled.
				if (pingEnabled)
				{
					// Any incoming traffic counts as proof of life and restarts the sender's ping
					// timer.
					connection.getClientSender().resetPingTimer();
				}

				switch (currentMgram.getType())
				{
					case -1 :
					{
						throw new EClientErrorMgramReceived(
									currentMgram);
					}
					case 0 :
					{
						handlePingMgram(currentMgram, connection);
						break;
					}
					case 1 :
					{
						throw new EClientUnexpectedMgram(
							currentMgram);
					}
					case 2 :
					case 12 :
					{
						RemoteEnvDispatcher sorter = 
								(RemoteEnvDispatcher) channelHandlers.
								elementAt(currentMgram.getChannel());
						
						// The envelope and mgram references are dropped only after a successful
						// dispatch, so they stay set while a failure propagates.
						try {
							currentEnvelope = new Envelope(currentMgram,
									  true, connection, messageProtection);
							sorter.dispatchRemoteEnv(currentEnvelope);
							currentEnvelope = null;
							currentMgram = null;
						} 
						catch (UTFDataFormatException e) 
						{
							// A malformed UTF string in the message becomes a format error, which
							// ends the loop through threadMain.
							throw new EMgramFormatError(prAccessor.getString("STR002"));
						}
						break;
					}
					case 3 :
					case 14 :
					case 20 :
					{
						connection.pullMgramReceived(currentMgram);
						break;
					}
					case 5 :
					case 16 :
					{
						connection.disconnectReceived();
						break;
					}
					case 6 :
					{
						connection.flowControlMgramReceived(currentMgram);
						break;
					}
					case 7 :
					{
						if (!currentMgram.isReply())
						{
							throw new EClientUnexpectedMgram(currentMgram);
						}
						connection.handleReply();
						break;
					}
					case 8 :
					{
						if (!currentMgram.isReply())
						{
							throw new EClientUnexpectedMgram(currentMgram);
						}
						connection.handleReplyMgram(currentMgram);
						break;
					}
					case 15 : 
					{
						connection.queueFlowControlMgramReceived(currentMgram);
						break;
					}						
					case 18 :
					{
						connection.handleControlMgram(currentMgram);
						break;
					}
					case 19 :
					{
						// Requests and one-way mgrams are handed on; a plain reply of this type is
						// silently dropped.
						if (currentMgram.isRequest())
						{
							connection.handleRequestMgram(currentMgram);
						}
						else if (!currentMgram.isReply())
						{
							connection.handleOneWayMgram(currentMgram);
						}
						break;
					}						
					default :
					{
						throw new EClientUnexpectedMgram(
							currentMgram);
					}

				} // end switch
			} // end try
			catch (EIntegrityCompromised e)
			{
				// On an integrity failure an error mgram (-3) is sent to the broker before this
				// channel is torn down; if no channel is known the whole stream is ended.
				e.printStackTrace();
				if (connection == null)
					throw new IOException(e.getMessage());
				connection.getClientSender().send(
					MgramFactory.getMgramFactory().buildErrorMgram(-3, 0,
						null, connection.getChannel()));
				
				// The loop keeps running only if killing the sender reported a disconnect was
				// sent; other channels continue on the same socket.
				isRunning = killConnection(connection);
				connection.brokerConnectionLost(-3, 0);
			}
			catch (EClientErrorMgramReceived e)
			{
				isRunning = killConnection(connection);
				connection.brokerConnectionLost(-20, 0);
			}
			catch (EClientUnexpectedMgram e)
			{
				isRunning = killConnection(connection);
				connection.brokerConnectionLost(-20, 0);
			}
		} // end while
		
	}

	public void newChannel(Connection connection, int newChannel)
	{
		// Both vectors must be updated together because receiveLoop indexes them with the same
		// channel number.
		connections.setElementAt(connection, newChannel);
		channelHandlers.setElementAt(connection.getMessageSorter(), newChannel);
	}
	
	void clearChannel(int chan) {
		connections.setElementAt(null, chan);
		channelHandlers.setElementAt(null, chan);
	}
	
	public void setPingState(boolean val)
	{
		pingEnabled = val;
	}
	
	public void setupSecurity(ClientSecurityContext sc, int channel)
	{
		try 
		{
			sc.setSessionKey(sessionKey);
			sc.setDigestKey(digestKey);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new EAssertFailure(e);
		}
	}

	/**
	 * Performs the connect handshake and then runs the receive loop.
	 */
	public void threadMain() throws Exception
	{
		// Also reused to hold the broker's error mgram when the handshake is rejected.
		IMgram clientHelloMgram = null;
		boolean threadDead = false;
		Connection connection0 = (Connection) connections.elementAt(0);
		ConnectData connectData = null;

		try 
		{	
			InputStream rawInput = connection0.getSocket().getInputStream();
			// Buffered with a 10240-byte buffer; when QOP is on, the secure stream wraps this
			// buffered stream.
			inputStream = new BufferedInputStream(rawInput, 
			                                      10240);
			
			IMgram versionMgram = 
				MgramFactory.getMgramFactory().buildVersionMgram(0);
			// The client announces its version before reading the broker's, so both sides send
			// first.
			connection0.getClientSender().send(versionMgram);
			// read the broker's version mgram to learn its session version
			try 
			{
				IMgram tmp = MgramFactory.getMgramFactory().createMgram(inputStream);
				byte brokerSessionVer = tmp.getSessionVersion();
				if (DEBUG) {
					debug("Incoming sessionVer = "+brokerSessionVer);
				}
				boolean isOK = false;
				// check whether the broker's version is one the client supports
				for (int x = SessionConfig.SUPPORTED_CLIENT_SESSION_VERS.length-1;x>-1;x--) {
					if (brokerSessionVer == 
							SessionConfig.SUPPORTED_CLIENT_SESSION_VERS[x]) {
						isOK = true;
						break;
					}
				}
				// if broker vers not found, assume the latest in the 
				// client's list...
				if (!isOK) {
					sessionVersion = SessionConfig.SUPPORTED_CLIENT_SESSION_VERS[
					                                    SessionConfig.SUPPORTED_CLIENT_SESSION_VERS.length-1];
				} else {
					// request use of the broker's proposed version
					sessionVersion = brokerSessionVer;	
				}
				if (DEBUG) {
					debug("Proposed sessionVer = "+sessionVersion);
				}
			}
			// the broker sent an mgram that could not be read
			catch (EMgramVersionMismatch e) 
			{
				if (DEBUG) {
					debug("received garbage from the broker");
				}
				killConnection(connection0);
				connection0.connectFailed(-5, 0);
				return;
			}
			
			//begin handshake
			boolean checkAppUrl = connection0.checkAppUrl();
			 
			if (checkAppUrl)
			{
				ClientData cd = connection0.getClientData();
				String cp = null;
				if (cd != null)
				{
					cp = cd.getClientPreferences();
				}
				clientHelloMgram = ClientConnectHandshaker.buildClientHello(sessionVersion, 
				        checkAppUrl, cp);
			}
			else
			{
				clientHelloMgram = ClientConnectHandshaker.buildClientHello(sessionVersion);
			}
			
			connection0.getClientSender().send(clientHelloMgram);
			// Perform the remaining handshake steps; the result is either
			// a broker redirect or the connect data.
			Object foo = performHandshake();
			// A redirect is reported as a failed connect (-34) after storing the new URL, leaving
			// the caller to reconnect elsewhere.
			if (foo instanceof BrokerRedirect)
			{
				killConnection(connection0);
				connection0.setNewBrokerURL(
					((BrokerRedirect)foo).getNewBrokerURL());
				connection0.connectFailed(-34, 0);
				return;
			}
			
			connectData = (ConnectData)foo;
			
			// check the client context
			ClientSecurityContext sc = connectData.getSecurityContext();
			connection0.setSocketId(connectData.getSocketId());
			
			// QOP SECURITY
			if (sc.isQopSecurityEnabled()) {
				// The crypto classes are loaded by name, so they are needed only when QOP is
				// enabled; any failure here is treated as an assertion failure.
				try {
					// set up the packet protection factory
					Class pc = 
						Class.forName("progress.message.crypto.MessageProtection");
					messageProtection = (IMessageProtection) pc.newInstance();
					masterSecret = handshaker.getMasterSecret();
					sessionKey = 
						messageProtection.generateSessionKey(masterSecret, 
								    handshaker.getKeyBits());
					digestKey = messageProtection.generateDigestKey(masterSecret);
					sc.setSessionKey(sessionKey);
					sc.setDigestKey(digestKey);
					// The input side and the output side each get their own protection instance,
					// both keyed with the same session key.
					messageProtection.init(2, sessionKey);
					// protect the outgoing side with its own protection instance
					connection0.getClientSender().initSecurity(
							 (IMessageProtection) pc.newInstance(), sessionKey);
					// make the inputstream secure
					Class sisc = Class.forName("progress.message.crypto.SecureInputStream");
					secureInputStream =  (ISecureInputStream) sisc.newInstance();
					// The secure stream must be set before receiveLoop runs, because receiveLoop
					// passes it to the mgram converter.
					secureInputStream.initSecureInputStream(inputStream, messageProtection, securityBuffer);
				} catch (Exception e) {
					e.printStackTrace();
					throw new EAssertFailure(e);
				}
			}
			// The broker is expected to follow up with a ping request.
			IMgram connectSuccessMgram = MgramFactory.getMgramFactory().createMgram(inputStream);
			if ((debugFlags & 1) > 0)
			{
				synchronized (SessionConfig.getLog()) 
				{ 
					debug("RECEIVED Mgram:"); 
				}
			}
			// Connect only counts as successful after this first ping request; any other mgram
			// aborts with -19.
			if (connectSuccessMgram.getType() != 0 || 
					!connectSuccessMgram.isRequest()) 
			{
				throw new EClientUnexpectedMgram(connectSuccessMgram);	
			}
			connection0.connectSuccess(sc);
			handshaker = null;
		}
		catch (EClientErrorMgramReceived e)
		{
			clientHelloMgram = e.getMgram();
			killConnection(connection0);
			connection0.connectFailed(
				clientHelloMgram.getErrorHandle().getErrCode(), 
				clientHelloMgram.getErrorHandle().getErrInfo());
			return;
		}
		catch (EInauthenticBroker eiauthB)
		{
			killConnection(connection0);
			connection0.connectFailed(
				-26, 0);
			return;
		}
		catch (EInauthenticClient eiauthC)
		{
			killConnection(connection0);
			connection0.connectFailed(
				-25, 0);
			return;
		}
		catch (EMgramVersionMismatch e)
		{
			if (DEBUG)
			{
				debug("got mgram version mismatch");
			}
			killConnection(connection0);
			connection0.connectFailed(
				-15, 
				e.getVersion());
			return;
		}
		catch (EClientUnexpectedMgram e)
		{
			if (DEBUG)
			{
				debug("got unexpected mgram");
			}
			killConnection(connection0);
			connection0.connectFailed(
				-19, 0);
			return;
		}
		catch (EMgramFormatError e)
		{
			if (DEBUG)
			{
				debug("got mgram format error");
			}
			killConnection(connection0);
			connection0.connectFailed(
				-20, 0);
			return;
		}
		catch (IOException e) 
		{
			killConnection(connection0);
			connection0.connectFailed(
				-5, 0);
			return;
		}
		catch (Exception e)
		{
			killConnection(connection0);
			connection0.connectFailed(
				-22, 0);
			throw e;
		}
		catch (Error e)
		{
			connection0.connectFailed(
				-22, 0);
			killConnection(connection0);
			throw e;
		}

		// Main loop - This function is the only thing executed
		// by the zclient ClientListener thread
		try
		{
			receiveLoop();
		} 
		catch (IOException e) 
		{
			if (DEBUG) 
			{
				debug("caught " + e);
			}
			shutdownConnections(true);
			if (DEBUG)
			{
				debug("cleanup done, thread exiting");
			}
		} 
		catch (InterruptedException e) 
		{
			if (DEBUG)
			{
				debug("interrupted");
			}
			shutdownConnections(true);
		}
		catch (Exception e)
		{
			shutdownConnections(true);
			throw e;
		}
		catch (Error e)
		{
			// ThreadDeath skips every shutdown, including the one in finally.
			if (e instanceof ThreadDeath) {
				threadDead = true;
			} else {
				shutdownConnections(true);
			}
			throw e;
		}
		finally
		{
			if (! threadDead) {
				shutdownConnections(false);
			}
		}
	}
	
}
