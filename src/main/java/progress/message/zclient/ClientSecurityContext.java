package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.util.EAssertFailure;
import progress.message.util.StringUtil;

/**
 *
 * This is a Client's security context. It holds the Client's uid, app id,
 * Client's id, parent id, directed address, security flags and the keys
 * used for encryption & hashing.
 *
 */
public final class ClientSecurityContext
		implements Cloneable
{

	/**
	 * Transient, like the keys: none of them is written by serialize or writeToStream.
	 */
	public transient Principal m_principal;
	private String uid;
	private String appid;
	private long clientId;
	private byte[] directedAddr;
	private String directedAddrString;
	private long parentId;
	public static final long NO_PARENT = -1;
	/**
	 * Legacy flag, serialized together with the uid and app id.
	 */
	private boolean legacyFlag = false;
	/**
	 * A flag that indicates anonymous connection.
	 */
 	private boolean anonymous = false;
	/**
	 * If TRUE, the Client communicates with security. Otherwise, it communicates
	 * as usual.
	 */
 	private boolean securityEnabled;
	/**
	 * If TRUE, the Client will sign/encrypt a packet. Otherwise, 
	 * it will send packet as usual.
	 */
 	private boolean qopSecurityEnabled;
	/**
	 * A digest key.
	 */
 	private transient byte[] digestKey;
	/**
	 * A session key.
	 */
 	private transient byte[] sessionKey;
	
 	private transient boolean pending = false;
 	private transient boolean cleared = false;
	
	protected ClientSecurityContext()
	{
	}

	public ClientSecurityContext(Principal principal, String uid, String appid,
	                             long clientId, boolean securityEnabled, 
	                             boolean qopSecurityEnabled, 
	                             byte[] digestKey, byte[] sessionKey,
	                             long parentId)
	{
		this.m_principal = principal;
		this.uid = uid;
		this.appid = appid;
		this.clientId = clientId;
			
		this.securityEnabled = securityEnabled;
		this.qopSecurityEnabled = qopSecurityEnabled;
		this.digestKey = digestKey;
		this.sessionKey = sessionKey;	
		this.parentId = parentId;
	}
	
	/**
	 * Clones this ClientSecurityContext.
	 */
	public Object clone()
	{
		try
		{
			// Shallow clone: the key and address arrays are shared with the original.
			return (ClientSecurityContext) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new EAssertFailure(e.toString(), e);
		}
	}
		
	void printLine(String msg)
	{
		System.out.println(msg);
	}
	
	/**
	 * Returns app id.
	 *
	 * @return	app id.
	 */
	public String getAppid()
	{		
		return appid;
	}
		
	/**
	 * Returns client id.
	 *
	 * @return	client id.
	 */
	public long getClientId()
	{		
		return clientId;
	}
	
	/**
	 * returns ClientSecurityContext, including all fields
	 */
	public static ClientSecurityContext getClientSecurityContext(DataInput din, 
								short protos) throws IOException
	{
	    ClientSecurityContext csc = new ClientSecurityContext();
	
	    csc.readFromStream(din, protos);
	    
	    return csc;
    }
		
	public byte[] getDigestKey()
	{
		return digestKey;
	}

	/**
	 * Returns DirectedAddress.
	 *
	 * @return	DirectedAddress.
	 */
	public byte[] getDirectedAddr()
	{		
		return directedAddr;
	}
	
	/**
	 * Returns DirectedAddress.
	 *
	 * @return	DirectedAddress.
	 */
	public String getDirectedAddrString()
	{
		return directedAddrString;
	}
	
	/**
	 * Returns parent id.
	 *
	 * @return	parent id.
	 */
	public long getParentId()
	{		
		return parentId;
	}
	
	/**
	 * Returns session key.
	 *
	 * @return	session key.
	 */
	public byte[] getSessionKey()
	{
		return sessionKey;
	}
	
	/**
	 * Returns uid.
	 *
	 * @return	uid.
	 */
	public String getUid()
	{
		return uid;
	}
	
	/**
	 * Returns <code>true</code> if the Client communicates anonymously
	 * with the Broker.
	 *
	 * @return	<code>true</code> if the Client communicates anonymously
	 *			with the Broker.
	 */
	public boolean isAnonymous()
	{
		return anonymous;
	}
	
	/**
	 * Returns <code>true</code> if the Client will sign/encrypt packet.
	 *
	 * @return	<code>true</code> if the Client will sign/encrypt packet.
	 */
	public boolean isQopSecurityEnabled()
	{
		return qopSecurityEnabled;
	}
	
	/**
	 * Returns <code>true</code> if the Client communicates with security.
	 *
	 * @return	<code>true</code> if the Client communicates with security.
	 */
	public boolean isSecurityEnabled()
	{
		return securityEnabled;
	}

	/**
	 * Returns the size of the serialized version of this context in bytes.
	 *
	 * @return The size of the serialized version of this context in bytes.
	 */
	public int length()
	{
		// Covers only the fields written by serialize, not the longer writeToStream layout.
		// Example: uid "ab" and appid "c" give (2+2)+(2+1)+1+1 = 9, assuming lengthUTF counts the
		// 2-byte length prefix.
		int len = 0;
		
		// uid UTF.
		len = StringUtil.lengthUTF(uid);
		// appid UTF.
		len += StringUtil.lengthUTF(appid);	
		// Legacy flag.
		len++;
		// Anonymous flag.
		len++;
		
		return len;
	}
	
	/**
	 * Reads itself from an input stream.
	 * 
	 * @param din	The data input stream  to read from.
	 * @param protos The protocol version being used .
	 */
	public void readFromStream(DataInput din, short protos)
		throws IOException
	{
		//read uid
		uid = din.readUTF();
		//read appid
		appid = din.readUTF();
		//read clientId
		clientId = din.readLong();
		
		//read directed address
		int dirLength = din.readUnsignedShort();
		// The length is read as an unsigned short, so the address is 0 to 65535 bytes;
		// writeToStream writes the length as a short and must stay within that range.
		directedAddr = new byte[dirLength];
		din.readFully(directedAddr, 0, dirLength);
		
		//read directed string
		directedAddrString = din.readUTF();
		
		//read parentId
		parentId = din.readLong();
		
		//read anonymous flag
		anonymous = din.readBoolean();
		
		//read securityEnabled
		securityEnabled = din.readBoolean();		
		
		//read qopSecurityEnabled
		qopSecurityEnabled = din.readBoolean();		
	}
	/**
	 * Clears the QOP keys.
	 */
	public void reset()
	{
		// reset QOP parms
		digestKey = null;
		// Only the keys are cleared; flags and ids stay, so isQopSecurityEnabled can still be true
		// with null keys.
		sessionKey = null;
	}

	/**
	 * Serializes this object to an output stream.
	 *
	 * @param writer	The output to serialize to.
	 */
	public void serialize(DataOutput writer)
		throws IOException
	{		
		// Short form matching unserialize and length; its order must stay uid, appid, legacy flag,
		// anonymous flag.
		writer.writeUTF(uid);
		writer.writeUTF(appid);
		writer.writeBoolean(legacyFlag);
		writer.writeBoolean(anonymous);
	}

	/**
	 * Sets app id.
	 *
	 * @param	appid App id.
	 */
	public void setAppid(String appid)
	{
		this.appid = appid;
		// Reset clientId.
		this.clientId = SessionConfig.stringToClientId(uid, 
						this.appid);
	}
		
	/**
	 * Sets DigestKey
	 *
	 * @param	digestKey.
	 */
	public void setDigestKey(byte[] digestKey)
	{		
		this.digestKey = digestKey;
	}
	
	/**
	 * Sets directedAddress
	 *
	 * @param	directedAddress.
	 */
	public void setDirectedAddr(byte[] aDirectedAddr)
	{		
		directedAddr = aDirectedAddr;
	}
	
	/**
	 * Sets directedAddressString
	 *
	 * @param	directedAddress String.
	 */
	public void setDirectedAddrString(String aDirectedAddrString)
	{
		directedAddrString = aDirectedAddrString;
	}
	
	public void setSessionKey(byte[] sessionKey)
	{		
		this.sessionKey = sessionKey;
	}
	
	/**
	 * Sets uid and appid.
	 *
	 * @param	uid Uid.
	 * @param	appid App id.
	 */
	public void setUidAppid(String uid, String appid)
	{
		this.uid = uid;
		this.appid = appid;
		// Reset clientId.
		this.clientId = SessionConfig.stringToClientId(this.uid, 
						this.appid);
	}
	
	public static ClientSecurityContext unserialize(DataInput reader)
		throws IOException
	{
		// Fields that are not read keep their defaults, such as clientId 0 and no directed
		// address.
		ClientSecurityContext sc = new ClientSecurityContext();
		
		sc.uid = reader.readUTF();
		sc.appid = reader.readUTF();
		sc.legacyFlag = reader.readBoolean();
		sc.anonymous = reader.readBoolean();			

		return sc;
	}
			
	/**
	 * Writes itself to an output stream.
	 *
	 * @param output	The data output stream to write to.
	 */
	public void writeToStream(DataOutput output, short protos)
		throws IOException
	{
		//write uid
		output.writeUTF(uid);
		//write appid
		output.writeUTF(appid);		
		//write clientId
		output.writeLong(clientId);
		
		//write directedAddr
		output.writeShort(directedAddr.length);
		output.write(directedAddr, 0, directedAddr.length);
		
		//write directedAddrString
		output.writeUTF(directedAddrString);
		
		//write parent id
		output.writeLong(parentId);
		
		//writeAnonymous flag
		output.writeBoolean(anonymous);
		
		//write securityEnabled
		output.writeBoolean(securityEnabled);
		
		//write qopSecurityEnabled
		output.writeBoolean(qopSecurityEnabled);
	}
	
}
