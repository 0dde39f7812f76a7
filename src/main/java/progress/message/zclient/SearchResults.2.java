package progress.message.zclient;

import java.util.Vector;

/**
 * Tool to assist multiple subscriber matches. An abstract class to be 
 * customized by descendant.
 */
public abstract class SearchResults {

    /**
     * Add the Vector objects to the internal list.
     */
    public abstract void addLocalObjects(Vector v);

    /**
     * Descendant must copy its state into the given results object.
     */
    public abstract void copyInto( SearchResults mq_dest );

    /**
     * new SearchResults must be of the same runtime type.
     */
    public abstract SearchResults newResults();

    /**
     * Does nothing here. QOP.prefixMatch calls it, so a subclass overrides it to record the
     * required protection.
     */
    public void setQOP( QOP qop ) {}
    
}
