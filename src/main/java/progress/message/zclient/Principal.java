package progress.message.zclient;

/**
 * A named security principal, such as a user or a group.
 */
public interface Principal {

	/**
	 * Compares this Principal to another object.
	 * @param another an object to use for comparison
	 * @return true if another is an equal Principal
	 */
	public boolean equals(Object another);

	/**
	 * Returns the name of this Principal -- which is the user name
	 * or the group name, depending upon the instantiated subclass.
	 * @return the Principal's name
	 */
	public String getName();

	/**
	 * This is an override of Object.hashCode.
	 * @return a hashcode for this Principal
	 */
	public int hashCode(); 

	/**
	 * Returns a string representation of this Principal.
	 * @return a string representation of this Principal
	 */
	public String toString();
}
