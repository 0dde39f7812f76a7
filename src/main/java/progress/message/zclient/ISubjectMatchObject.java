package progress.message.zclient;

/**
 * A value held in the subject match tree. Local values are handed to the results when their
 * level matches; global values are told of each match themselves.
 */
public interface ISubjectMatchObject
{
   /**
    * This decides whether the results receive the value, or the value itself receives doneMatch.
    */
   boolean localEffect();
   void prefixMatch(SearchResults results);
   void doneMatch(SearchResults results, boolean local);
}
