package progress.message.zclient;

import java.util.Vector;

/**
 * Tool to assist multiple subscriber matches. An abstract class to be 
 * customized by descendant.
 */
public abstract class SearchResults
{
   /**
    * The default ignores the QOP; subclasses override it to use it.
    */
   public void setQOP(QOP qop) {}
   public abstract void addLocalObjects(Vector jvs);
   public abstract void copyInto(SearchResults results);
   public abstract SearchResults newResults();
}
