package progress.message.zclient;

import java.util.Vector;

class LocalObjectResults extends SearchResults 
{
    /**
     * copyInto shares this vector by reference, so later additions show in both results. dest must
     * be a LocalObjectResults.
     */
    FastVector nodes = new FastVector();
	
    public void addLocalObjects(Vector objs)
    {
	// The whole vector is added as one element, not item by item.
	nodes.addElement(objs);
    }

    /*
     * Shares these results' local objects with dest.
     * @param dest the results that receive the local objects.
     */
    public void copyInto(SearchResults dest) 
    {
	((LocalObjectResults)dest).nodes = nodes;
    }

    /*
     * A factory method that creates a new instance of a SearchResult
     * subclass.
     * @return the SearchResults to add results of a search
     */
    public SearchResults newResults()
    {
	return new LocalObjectResults();
    }
}
