package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * QOP (Quality Of Protection) is a subscription object that is used to
 * indicate the quality of protection required for messages of this
 * subscription.
 */
public class QOP implements Serializable, IQop, ISubjectMatchObject {

    private short protection;

    /**
     * Constuctor.
     */
    public  QOP( int protection ) {
	// The narrowing cast keeps only the low 16 bits, so 65537 becomes 1.
	this.protection = ( short )protection;
    }

    /**
     * Nothing is done after matching, whatever the limit flag says.
     */
    public final void doneMatch( SearchResults mq_results, boolean max_exceeded ) {}
    
    /**
     * Equivalent to this.protection == o
     */
    public boolean equals( short o ) {
	// An overload taking a short, not an override of Object.equals.
	return protection == o;
    }

    /**
     * Get the key that is part of QOP
     */
    public short getProtection() {
        return protection;
    }

    /**
     * QOP objects are added to a SearchResults state and therefore have
     * localEffect false.
     */
    public final boolean localEffect() {
        return false;
    }

    public final void prefixMatch( SearchResults rslts ) {
        // Telling the results the QOP objects must match.
        rslts.setQOP( this );
    }

    /**
     * Method for serializing an object to a client.
     */
    public void serialize(DataOutput dataoutput)
      throws IOException
    {
        // Writes exactly two bytes, which unserialize reads back.
        dataoutput.writeShort(getProtection());
    }

    /**
     * Set the key value.
     */
    public short setProtection( short value ) {
        // Returns the previous value, so setting 3 over 1 returns 1.
        short oldValue = protection;
        protection = value;
        return  oldValue;
    }
    
    /**
     * Method for serializing an object from a client.
     */
    public static QOP unserialize(DataInput datainput)
      throws IOException
    {
        return new QOP(datainput.readShort());
    }
}
