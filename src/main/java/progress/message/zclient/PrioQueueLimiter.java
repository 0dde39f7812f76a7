package progress.message.zclient;

import progress.message.util.EAssertFailure;

/**
 * This class keeps track of the flow control of messages on a queue that
 * has priority levels.  Priority 10 messages have a separate limit.
 */
final public class PrioQueueLimiter {

	////////////////////
	////		Members for normal priority levels
	////////////////////

	/**
	 * the total size of messages currently enqueued.
	 */
	public int m_normSize;   

	/**
	 * per priority level: when queue size is >= this, enqueuing at that
	 * level stops
	 */
	public final int m_normStopSize[] = new int[10];

	/**
	 * per priority level: when queue size drops below this, enqueuing at
	 * that level resumes
	 */
	public final int m_normStartSize[] = new int[10];

	////////////////////
	////		Members for priority 10 messages
	////////////////////

	/**
	 * the total size of the priority 10 messages currently enqueued.
	 */
	public int m_hiSize;   

	/**
	 * when priority 10 message size is >= m_hiStopSize then priority 10
	 * enqueuing stops
	 */
	public final int m_hiStopSize;

	/**
	 * when hiSize < m_hiStartSize (or queuesize is small enough)
	 * then priority 10 enqueuing resumes
	 */
	public final int m_hiStartSize;

	/**
	 *  the least priority for messages that we currently are concerned
	 *  with for flow control/counting purposes.  Note that when the queue
	 *  is running unstopped, this is always set to zero.
	 *
	 *  A value of 11 means priority 10 messages are stopped as well.
	 */
	public int m_minPriority = 0;

	/**
	 * the quencher this queue limiter controls
	 */
	public IQuencher m_quencher;				 

	private boolean negativeSizeLogged;

	/** Construct a normal priority queue limiter
	 * @param stopSize the stop size for priority 9
	 * @param deltaSize subtracted once per level below 9 to derive each
	 *	level's stop size
	 */
	public PrioQueueLimiter(int stopSize, int deltaSize, int hiStopSize, 
		IQuencher quencher) {

		// Worked example: stopSize 1000 and deltaSize 50 give stop sizes from 550 for priority 0
		// up to 1000 for priority 9, so lower priorities stop first. Each start size sits
		// FLOW_CONTROL_RESTART_THRESHOLD below its stop size, so a level does not flip on every
		// message.
		for ( int i = 0; i <= 9; ++i ) {
			m_normStopSize[i] = stopSize - (9-i) * deltaSize;
			m_normStartSize[i] = m_normStopSize[i] -
				SessionConfig.FLOW_CONTROL_RESTART_THRESHOLD;

			// Bad parameters only print a warning; construction still succeeds.
			if ( m_normStopSize[i] < 0 || m_normStartSize[i] < 0 ) {
				System.out.println(
					"WARNING: PrioQueueLimiter constructed with incorrectly chosen parameters.");
			    new Exception().printStackTrace();
			}						
		}

		m_hiStopSize = hiStopSize;

		m_hiStartSize = hiStopSize - 
			SessionConfig.FLOW_CONTROL_RESTART_THRESHOLD;

		m_quencher = quencher;
	}

	/**
	 * Add the delta to queue's size
	 * Also check if queue should stop (until next resume())
	 * @param delta the change in size of the queue
	 * @param priority the priority level of the message being added
	 */
	public void add(int delta, int priority) {

		m_normSize += delta;

		// Priority 10 sizes count in both totals.
		if ( priority == 10 ) {
			m_hiSize += delta;
		}

		int minPrioWas = m_minPriority;  // save so we can detect change

		// Same general procedure regardless of delta > 0:
		//
		//  increase (decrease) the minThreshold level to minPriority+1 
		//  (minPriority-1) if the normSize >= m_normStopSize[minPriority] 
		//  (normSize < m_normStartSize[minPriority-1]) and minPriority <= 9

		// Special cases for priority 10 messages:
		//
		//	 stop priority 10 messages when their size >= m_hiStopSize
		//	 start them when their size < m_hiStartSize or the normal
		//	 size drops below m_normStartSize[9].

		if ( delta > 0 ) {

			// handle max qsize constraint
			while (m_minPriority <= 9 &&
				m_normSize >= m_normStopSize[m_minPriority]) {

				// Raised one level at a time. The loop stops at 10, and only m_hiSize can push it
				// to 11. A delta of zero takes the decreasing branch instead.
				m_minPriority++;
			}

			// handle priority 10 transition
			if ( m_minPriority == 10 ) {
				if ( m_hiSize >= m_hiStopSize ){
					m_minPriority++;
				}
			}
		}
		else {

			// handle priority 10 restart first
			if ( m_minPriority == 11 ) {
				// Priority 10 restarts when its own size falls under m_hiStartSize or the whole
				// queue falls under priority 9's start size.
				if ( m_hiSize < m_hiStartSize ||
					m_normSize < m_normStartSize[9] ) {
					m_minPriority--;
				}
			}

			// handle normal priority resume thresholds
			if ( m_minPriority <= 10) {
				while (m_minPriority > 0 &&
					m_normSize < m_normStartSize[m_minPriority-1]) {
						
					m_minPriority--;
				}
			}
		}

		if (m_minPriority != minPrioWas) {

			m_minPriority = m_minPriority;
			// The quencher is told only when the level actually changed.
			m_quencher.setMinEnqueuePriority(m_minPriority);

		}

		// The sizes are already updated and the quencher notified before this check. Outside the
		// broker a negative size throws; inside, it is logged once per limiter.
		if( m_normSize < 0 || m_hiSize < 0 ) { 

			if ( !SessionConfig.IN_BROKER ) {
				throw new EAssertFailure("negative queue size"); 
			}
			else if ( !negativeSizeLogged ) {
				SessionConfig.logln(
					new StringBuffer("Negative queue size: ").append(delta)
					.append(" ").append(m_normStopSize[9]).toString());
				negativeSizeLogged=true;
			}
		}

	}

	/**
	 * Does the queue have room to stand one more message of the given size
	 * at the given priority level?
	 * @param size size of new message
	 * @param priority the priority level of the message
	 * @return true if the queue has room for the given message at
	 * the specified priority level
	 */
	public boolean hasRoom(int size, int priority) {

		if ( priority == 10 ) {

			// An empty queue always has room, so a message larger than any stop size can still go
			// alone. Priority 10 fits under either its own limit or priority 9's.
			return ( ( m_hiSize + size <= m_hiStopSize ) || 
				( m_normSize == 0 || m_normSize + size <= m_normStopSize[9] ) ); 
		}
		else if ( priority <= 9 ) {
			return ( m_normSize == 0 || 
				m_normSize+size <= m_normStopSize[priority] );
		}
		else {
			return true;		// pri 11 messages not restricted
		}
	}

	/**
	 * Reset the queue limiter to the initial state where counts are 0 and
	 * enqueuing is unblocked.
	 */
	public void reset() {

		m_normSize = 0;
		m_hiSize = 0;
		// The quencher is notified only if enqueuing was restricted.
		if ( m_minPriority != 0 ) {
			m_minPriority = 0;
			m_quencher.setMinEnqueuePriority(m_minPriority);
		}
	}

	/**
	 * What is the size of the queue for purposes of flow control?
	 * @return enqueued size
	 */
	public int size() {

		return m_normSize;
	}
}
