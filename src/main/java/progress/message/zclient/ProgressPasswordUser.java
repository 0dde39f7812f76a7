package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.crypto.MessageDigest;
import progress.message.crypto.SHA;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

//////////////////////////////////////////////////////////////
//	Class:	ProgressPasswordUser
//
//  Description:  Represents a password-authenticated user.
//				Implements the Principal interface.
//
//////////////////////////////////////////////////////////////

public final class ProgressPasswordUser extends ProgressPrincipal
	implements Principal, Serializable {

//////////////////////////////////////////////////////////////
//					PRIVATE DATA
//////////////////////////////////////////////////////////////

//////////////////////////////////////////////////////////////
//	Variable:  userName
//
//  Description:  The user's name.
//////////////////////////////////////////////////////////////
private String		userName;

/**
  * This user's node name 
  */
private String m_routingNodeName;			


//////////////////////////////////////////////////////////////
//	Variable:  passwordHash
//
//  Description:  The hash of the user's password.
//////////////////////////////////////////////////////////////
private byte[]		passwordHash;


//////////////////////////////////////////////////////////////
//	Variable:  logOperation
//
//  Description:  Determines which record type is 
//					logged with this entry
//////////////////////////////////////////////////////////////
private short	logOperation;

//////////////////////////////////////////////////////////////
//	Variable:  groups
//
//  Description:  This Vector contains the groups of which
//					this user is a member.
//////////////////////////////////////////////////////////////
private Vector	groups;

/**
 * Static final determines that this is a user has just been read from db
 * and has not yet been touched
 */
public static final short DB_CTOR 			= 0;

/**
 * Static final determines that this is a user has just been created
 * and never been in db (other things may be done to user though)
 */
public static final short OTHER_CTOR		= 1;

/**
 * Static final determines that a group been added
 */
public static final short GROUP_ADD 			= 2;

/**
 * Static final determines that a group is to be removed
 */
public static final short GROUP_DELETE 		= 3; 


//////////////////////////////////////////////////////////////
//					CONSTRUCTORS
//////////////////////////////////////////////////////////////

//////////////////////////////////////////////////////////////
//	Method:  ProgressPasswordUser
//
//  Description:  The constructor.  It takes in a plain text
//					password, hashes it in SHA, and stores 
//					the hash in the object.
//////////////////////////////////////////////////////////////
public ProgressPasswordUser(String name, String plainTextPassword){

	super(DebugState.GLOBAL_DEBUG_ON ? "ProgressPasswordUser" : null);

	userName = name;
	passwordHash = hashPassword(plainTextPassword);
	// OTHER_CTOR: the user was created here and has never been in the db.
	logOperation = 1;
	groups = new Vector();
	m_routingNodeName = null;
}



//////////////////////////////////////////////////////////////
//	Method:  ProgressPasswordUser
//
//  Description:  The constructor.  It takes in an already
//				computed password hash.
//////////////////////////////////////////////////////////////
public ProgressPasswordUser(String name, byte[] passwordHash){

	super(DebugState.GLOBAL_DEBUG_ON ? "ProgressPasswordUser" : null);

	this.userName = name;
	this.passwordHash = passwordHash;
	// DB_CTOR, as for a user just read from the db; unserialize then overwrites it with the stored
	// value.
	this.logOperation = DB_CTOR;
	this.groups = new Vector();
	this.m_routingNodeName = null;
}

//////////////////////////////////////////////////////////////
//					PUBLIC INTERFACE
//////////////////////////////////////////////////////////////


//////////////////////////////////////////////////////////////
//	Method:  addGroup
//
//  Description:  This method adds a group to this users
//				group list.
//////////////////////////////////////////////////////////////
public void addGroup( ProgressGroup newGroup ){

	// No duplicate check is made, so the same group can be listed twice.
	groups.addElement(newGroup);
}



//////////////////////////////////////////////////////////////
//	Method:  authenticate
//
//  Description:  This method determines if the password
//					passed in is equal to this user's 
//					password.
//////////////////////////////////////////////////////////////
public boolean authenticate(String attemptedPlainTextPassword){

	// The attempt is hashed the same way as the stored password, then compared byte by byte. A
	// length mismatch fails first.
	byte[] attempt = hashPassword(attemptedPlainTextPassword);

	if ( attempt.length != passwordHash.length )
		return false;

	for (int i=0; i < passwordHash.length; ++i){
		if ( attempt[i] != passwordHash[i] ){
			return false;
		}
	}
	return true;
}

//////////////////////////////////////////////////////////////
//	Method:  hashPassword
//
//  Description:  This method hashes a plaintext password
//				as a byte array.
//////////////////////////////////////////////////////////////
private byte[] hashPassword(String password){

	byte[] hash = null;
	try {
		// Any failure from the digest becomes an EAssertFailure, which callers do not have to
		// declare.
		hash = MessageDigest.hash(password, new SHA() );
	}
	catch (Exception e){
		throw new EAssertFailure(
			MessageFormat.format(
				prAccessor.getString("STR189"), 
					new Object[] { e.toString() } ));
	}
	return hash;
}

//////////////////////////////////////////////////////////////
//	Method:  equals
//
//  Description:  This code returns true if the objects are
//					equal.   Two users are defined as equal
//					if they have the same user name.
//	Interface Reference:  java.lang.Object
//////////////////////////////////////////////////////////////
public boolean equals(Object input){

	if ( debugOn ) debug("in equals(...)");

	// Users are equal by name alone, matching hashCode, so Vector.contains and hash lookups treat
	// same-named users as one.
	if (input instanceof ProgressPasswordUser){
		if ( userName.equals( ((ProgressPasswordUser)input).getName() ) )
			return true;	
		else
			return false;
	}
	else return false;
}


//////////////////////////////////////////////////////////////
//	Method:  getGroups
//
//  Description:  returns the groups of which this user
//				is a member.
//////////////////////////////////////////////////////////////
public Vector getGroups(){

	return groups;
}

//////////////////////////////////////////////////////////////
//	Method:  getName
//
//  Description:  This method returns the user name.
//	Interface Reference:  Principal
//
//////////////////////////////////////////////////////////////
public String getName(){

	if ( debugOn ) debug("in getName()");

	return userName;
}

/**
 * @return the node name.
 */
public String getRoutingNodeName() {
	return m_routingNodeName;
}

/**
 * @return the password hash.
 */
public byte[] getTestPattern() {
	// Returns the stored array itself; changes made by the caller alter the hash this user
	// authenticates against.
	return passwordHash;
}

//////////////////////////////////////////////////////////////
//	Method:  getlogOperation
//
//  Description:  This method returns the log operation 
//					associated with this user for commit 
//					time processing.
//////////////////////////////////////////////////////////////
public short getlogOperation(){

	return logOperation;
}

//////////////////////////////////////////////////////////////
//	Method:  hashCode
//
//  Description:  This method returns a hash value for this 
//					user.   Users are unique by name, so we
//					return the hash of the String UserName field.
//	Interface Reference:  java.lang.Object
//
//////////////////////////////////////////////////////////////
public int hashCode(){

	if ( debugOn ) debug("in hashCode()");
	return userName.hashCode();
}


//////////////////////////////////////////////////////////////
//	Method:  removeGroup
//
//  Description:  This method removes a particular
//				group from the user's group list.
//////////////////////////////////////////////////////////////
public void removeGroup( ProgressGroup oldGroup){

	// removeElement uses ProgressGroup.equals, so it removes the first group with the same name.
	groups.removeElement(oldGroup);
}


/**
 * Record layout after tag byte 1: user name, a flag byte (0 means no node name, 1 means a UTF node
 * name follows), hash length as int, hash bytes, then logOperation as short. unserialize reads the
 * fields in exactly this order.
 */
public void serialize(
	ISecurityCache cache, DataOutput out, int serVersion)
throws IOException {

	// class tag

	out.writeByte(1);
	
	out.writeUTF(userName);
	if ( m_routingNodeName == null ) {
		out.writeByte(0);
	}
	else {
		out.writeByte(1);
		out.writeUTF(m_routingNodeName);
	}
	out.writeInt(passwordHash.length);
	out.write(passwordHash);
	out.writeShort(logOperation);

	// register self in stream handle array and update serialization version

	streamHandle = cache.assignStreamHandle();
	// Stamping serVersion is what lets ProgressGroup.serialize skip this user when another group
	// in the same pass also lists it.
	m_serVersion = serVersion;
}

/**
 * Set the passwordHash for this user.
 * @param passHash the hash to be set in the user
 */
public void setPasswordHash(byte[] passHash) {
	passwordHash = passHash;
}

/**
 * Set the node name for this user
 * @param nodeName name of node for user
 */
public void setRoutingNodeName(String nodeName) {
	m_routingNodeName = nodeName;
}

//////////////////////////////////////////////////////////////
//	Method:  setlogOperation
//
//  Description:  This method sets the log operation
//					associated with this user
//////////////////////////////////////////////////////////////
public void setlogOperation(short logOp){

	logOperation = logOp;
}


//////////////////////////////////////////////////////////////
//	Method:  toString
//
//  Description:  This method returns a String representation
//					of this object.
//////////////////////////////////////////////////////////////
public String toString(){

	if ( debugOn ) debug("in toString()");

	String prout = MessageFormat.format(prAccessor.getString("STR188"),
		new Object[] { userName, Integer.toString(logOperation) } );

	return prout;
}


/**
 * Reads the record after its class tag, which this method does not consume.
 */
public static ProgressPasswordUser unserialize(
		DataInput in, Hashtable userList, ProgressPrincipal[] globalSHVec)
throws IOException {

	int i = 0;

	String uname = in.readUTF();
	String nname;

	// Any nonzero flag byte means a node name follows.
	if ( in.readByte() == 0 ) {
		nname = null;
	}
	else {
		nname = in.readUTF();
	}

	int lph = in.readInt();

	// A negative length throws NegativeArraySizeException; a short stream makes readFully throw
	// EOFException.
	byte[] ph = new byte[lph];
	in.readFully(ph);
	
	ProgressPasswordUser ppu = new ProgressPasswordUser(uname, ph);

	ppu.setRoutingNodeName(nname);
	// Replaces the DB_CTOR value set by the constructor with the stored operation.
	ppu.logOperation = in.readShort();

	// The user is registered by name; a later entry with the same name replaces it.
	userList.put(uname, ppu);

	return ppu;
}
}
