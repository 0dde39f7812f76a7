package progress.message.zclient;

import progress.message.util.PriorityQueue;

/**
 * Priority queue used by the client.
 */

public
class ClientOutQueue extends PriorityQueue
{	
	
	public
	ClientOutQueue(int numPriorities)
	{
		super(numPriorities);
	}

	/** 
	 * Returns the number of priorities in this
	 * queue which can be used to insert objects into
	 */
	public int
	getNumPriorities()
	{
		return numPriorities;
	}
}
