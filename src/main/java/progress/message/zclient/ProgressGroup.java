package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.util.DebugState;

///////////////////////////////////////////////////////////////////
//	Class:	ProgressGroup
//
//  Description:  An implementation of the Group interface.
//		A group represents a collection of users.
//
///////////////////////////////////////////////////////////////////

public final class ProgressGroup extends ProgressPrincipal
	implements Group, Serializable { 


///////////////////////////////////////////////////////////////////
//					PRIVATE DATA
///////////////////////////////////////////////////////////////////

///////////////////////////////////////////////////////////////////
//	Variable:  groupName
//
//  Description:  The name of this group.
///////////////////////////////////////////////////////////////////
private String	groupName;

///////////////////////////////////////////////////////////////////
//	Variable:  members
//
//  Description:  A Vector containing the users in this group.
///////////////////////////////////////////////////////////////////
private Vector	members;

///////////////////////////////////////////////////////////////////
//	Variable: allMembers
//
//	Description: A second list of users that isMember also
//		accepts as members.
//
///////////////////////////////////////////////////////////////////
private Vector allMembers;

///////////////////////////////////////////////////////////////////
//	Variable: groupChanges
//
//	Description:  Tracks users added to or removed from this group.
//		Useful to stay consistent with cache in memory.
//
///////////////////////////////////////////////////////////////////
private Vector groupChanges;


///////////////////////////////////////////////////////////////////
//					CONSTRUCTORS
///////////////////////////////////////////////////////////////////

///////////////////////////////////////////////////////////////////
//	Method:  ProgressGroup
//
//  Description:  The constructor.   Takes in a group name and
//					creates an empty group.
//
///////////////////////////////////////////////////////////////////
	public ProgressGroup(String name) {

		// Both lists start as separate empty Vectors.
		this(name, new Vector(), new Vector() );
	}

///////////////////////////////////////////////////////////////////
//	Method:  ProgressGroup
//
//  Description:  The constructor.   Takes in a group name and
//					its user lists.
///////////////////////////////////////////////////////////////////
	public ProgressGroup(String name, Vector users, Vector all){
		
		super(DebugState.GLOBAL_DEBUG_ON ? "ProgressGroup" : null);

		if ( debugOn ) debug("in ctor");

		// users and all may be the same Vector, as unserialize passes; additions through addMember
		// then show in both.
		groupName = name;
		members = users;
		allMembers = all;
		groupChanges = new Vector();

		if ( debugOn ) debug("leaving ctor");
	}


///////////////////////////////////////////////////////////////////
//					PUBLIC INTERFACE
///////////////////////////////////////////////////////////////////


///////////////////////////////////////////////////////////////////
//	Method:  addMember
//
//  Description:  This method adds a member to this group (if the
//				 member is not already in the group.) It is only 
//				 responsible for adding password users to the group.
//				 If passed anything else, this method prints an error
//				 message and does nothing.
//	Interface Reference:  Group
//
//
///////////////////////////////////////////////////////////////////
	public boolean addMember(Principal m) {

		if ( debugOn ) debug("in addMember");

		// Only ProgressPasswordUser members are accepted; anything else prints a message and
		// returns false.
		if ( m instanceof ProgressPasswordUser ){

			// contains uses ProgressPasswordUser.equals, so another object with the same user name
			// counts as already present.
			if ( members.contains(m) ){
				if ( debugOn ) debug("User already in group.  About to return");
				return false;  
			}		// NOTE:  this means it is a no-op
			else {
				// groupChanges holds the user object itself, which is tagged GROUP_ADD. A user
				// changed again later carries only the last operation in every entry.
				members.addElement(m);
				((ProgressPasswordUser)m).setlogOperation((short)2);
				groupChanges.addElement((ProgressPasswordUser)m);
				if ( debugOn ) debug("Added user " + m.getName() +
					" to group " + groupName + ". About to return");
				return true;
			}
		}
		else {
			System.out.println(MessageFormat.format(prAccessor.getString("STR185"), new Object[] { m.getName() } ));
			return false;
		}	// end else
	}// end addMember


///////////////////////////////////////////////////////////////////
//	Method:  equals
//
//  Description: returns true if a group has the same name as this group.
//					Else returns false.
//	Interface Reference:  java.lang.Object
//
//
///////////////////////////////////////////////////////////////////
	public boolean equals(Object input){

		// Groups are equal by name alone; members are not compared.
		if (input instanceof ProgressGroup){
			if ( ((ProgressGroup)input).groupName.equals(groupName) )
				return true; 
			else
				return false;
		}
		else return false;
	}

	public Vector getGroupChanges() {

		// The live Vector is returned, so callers see later changes.
		return groupChanges;
	}


///////////////////////////////////////////////////////////////////
//	Method:  getName
//
//  Description:  This method returns the group name.   
//	Interface Reference:  Principal
//
//
///////////////////////////////////////////////////////////////////
	public String getName(){

		if ( debugOn ) debug("entering getName()");

		return groupName;
	}

///////////////////////////////////////////////////////////////////
//	Method:  isMember
//
//  Description:  This method returns true if the member in question
//				is a part of this group.   If you pass in anything
//				other than a password user, this code fails while
//				printing an error message.
//	Interface Reference:  Group
//
//
///////////////////////////////////////////////////////////////////
	public boolean isMember(Principal m){

		if ( debugOn ) debug("entering isMember.");

		if ( m instanceof ProgressPasswordUser ) {

			// Checked against members first, then allMembers.
			if ( members.contains(m) ){
				return true;
			}
			else if ( allMembers.contains(m) ) {
				// users in the second list count as members too
				return true;
			}
			else {
				return false;   // m not even in users list.
			}
		}
		else {
			System.out.println(MessageFormat.format(prAccessor.getString("STR187"), new Object[] {m.getName()} ));
			return false;
		}
	}


///////////////////////////////////////////////////////////////////
//	Method:  members
//
//  Description:  This method returns the members of the group
//	Interface Reference:  Group
//
//
///////////////////////////////////////////////////////////////////
	public Enumeration	members(){

		if ( debugOn ) debug("entering members()");

		// Enumerates the live members Vector.
		return members.elements();
	}


///////////////////////////////////////////////////////////////////
//	Method:  removeMember
//
//  Description:  This method removes the user passed in from this group.
//							 
//	Interface Reference:  Group
//
///////////////////////////////////////////////////////////////////
	public boolean removeMember(Principal m){

		if ( debugOn ) debug("in removeMember");

		if ( m instanceof ProgressPasswordUser ){

			if ( members.contains(m) ){
				// Tagged GROUP_DELETE and recorded only when an element was actually removed.
				if ( members.removeElement(m) ) {
					((ProgressPasswordUser)m).setlogOperation((short)3);
					groupChanges.addElement((ProgressPasswordUser)m);
					if ( debugOn ) debug("Removed user " + m.getName() +
						" from group " + groupName + ". About to return");
					return true;
				}
				else {
					if ( debugOn ) debug("User " + m.getName() +
						" not found in group " + groupName + ". About to return");
					return false;
				}
			}
			else {
				if ( debugOn ) debug("User " + m.getName() +
					" not found in group " + groupName + ". About to return");
				return false;
			}
		}
		else {
			System.out.println(MessageFormat.format(prAccessor.getString("STR186"), new Object[] {m.getName()} ) );
			return false;
		}	
	}

	/**
	 * Writes members first so each has a stream handle before the group refers to them. A user
	 * whose serVersion already equals serVersion was written earlier in this pass and is not
	 * written again.
	 */
	public void serialize(ISecurityCache cache, DataOutput out, int serVersion)
	throws IOException {

		// members must be serialized before self

		for (int i = 0; i < members.size(); i++) {

			ProgressPasswordUser ppu = 
				(ProgressPasswordUser)(members.elementAt(i));

			if ( ppu.getSerVersion() != serVersion ) {
				ppu.serialize(cache, out, serVersion);
			}
		}

        // class tag

        out.writeByte(2);

        // Record layout after tag byte 2: group name, member count, then one int stream handle per
        // member.
        out.writeUTF(groupName);
		
		out.writeInt(members.size());

		for (int i = 0; i < members.size(); i++) {

			out.writeInt(
					((ProgressPasswordUser)(members.elementAt(i))).
						getStreamHandle());
		}
        // register self in stream handle vector and update serialization
		// version tag
        streamHandle = cache.assignStreamHandle();
		// The handle is taken after writing, and the version stamp marks the group as done for
		// this pass.
		m_serVersion = serVersion;
	}



	/**
	 * Reads the record after its class tag, which this method does not consume. Member handles
	 * index globalSHVec, so those users must already have been read.
	 */
	public static ProgressGroup unserialize(
		DataInput in, Hashtable userList, ProgressPrincipal[] globalSHVec)
	throws IOException {

		int i = 0;

		String groupName = in.readUTF();
		int nmembers = in.readInt();

		// Initial capacity nmembers, growing by 10; a negative count throws
		// IllegalArgumentException.
		Vector members = new Vector(nmembers, 10);

		for (i = 0; i < nmembers; i++) {
			
			int sh = in.readInt();
			// The slot must hold a ProgressPasswordUser; a group in that slot throws
			// ClassCastException.
			ProgressPasswordUser ppu = 
				(ProgressPasswordUser)globalSHVec[sh];
			members.addElement(ppu);
		}

		// The same Vector serves as both members and allMembers.
		ProgressGroup pg =
			new ProgressGroup(groupName, members, members);

		// make sure that this group ends up on the group lists of all its
		// member users
		for (i = 0; i < nmembers; i++) {
			((ProgressPasswordUser)members.elementAt(i)).addGroup(pg);
		}

		// userList is keyed by name and also receives users; a later entry with the same name
		// replaces the earlier one.
		userList.put(groupName, pg);

		return pg;
	}
}
