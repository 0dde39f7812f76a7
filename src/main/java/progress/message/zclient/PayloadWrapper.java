package progress.message.zclient;

import progress.message.msg.IMgram;

/*
 * Wraps a payload queued for sending together with its priority,
 * destination, tracking number, length and expiration time.
 */
public class PayloadWrapper {

	public Object		m_payload = null;
	public boolean 	m_isNackable;
	public int 		m_priority;
	public long 		m_trackingNum;	
	public String 		m_dest;  // either queue name or topic dest
	public int 		m_length;
	// expiration time in milliseconds
	public long 		m_expTm;  
	public boolean 	m_asyncDelivery;

	/**
	 * PayloadWrapper constructor
	 * @param payload the payload to wrapper. Can
	 *	be an IMgram, a byte array or an Envelope.
	 * @param priority
	 * @param trackingNum the tracking number (if applicable, otherwise 0).
	 *	Only used when it is not taken from the payload
	 * @param expTm the expiration time of the message, if the payload
	 * 	is an IMgram/Envelope, then this is an extracted value.
	 * @param dest the dest of the message.  If the payload is
	 *	an IMgram, then this value is extracted from 
	 *	IMgram.getSubject()
	 * @param asyncDelivery true if the message is known to be 
	 *		asynchronously delivered, false otherwise
	 */
	public PayloadWrapper(Object payload, int priority, long trackingNum,
		long expTm,	String dest, boolean asyncDelivery) {

		m_payload = payload;

		// general form is 
		//	subscriber dest = routingqueuename :: subjectname;
		//			 if pubq == routingq, then dest = subjectname
		//	receiver dest = queuename
		if ( payload instanceof IMgram ) {
			// get the subject, so add it to the dest list
			IMgram mgram = (IMgram)payload;
		
			// the payload is nackable
			if ( mgram.getType() == 12 ||
				mgram.getType() == 11 ) {

				m_isNackable = true;
			}
			else {
				m_isNackable = false;
			}

			m_priority = mgram.getPriority();
			if ( mgram.getType() == 2 || 
				mgram.getType() == 12 ||
				mgram.getType() == 11 ) {
	
				String subject = mgram.getSubject();

				if ( subject == null ) {
					m_dest = dest;
				}
				else {
					String routingQId = null;

					SidebandData sd = mgram.getSidebandData();
					if ( sd != null ) {
						routingQId = sd.getRouting();
					}

					if ( routingQId != null ) {

						if ( routingQId.equals("") == true ) {
							// Destination is "routingQ::subject", "::subject" for an empty routing
							// id, or the bare subject when there is none. For example, routing
							// "RQ" and subject "orders" give "RQ::orders".
							m_dest = new StringBuffer("::").append(subject).toString();
						}
						else {
							m_dest = new StringBuffer(routingQId).append("::").append(subject).toString();
						}						
					}
					else {
						m_dest = subject;
					}
				}
			
				// m_asyncDelivery stays false on this path and for envelopes; only the branches
				// using caller values set it.
				m_trackingNum = mgram.getGuarenteedTrackingNum();

				if ( mgram.isTTE() ) {
					m_expTm = mgram.getTTE();
				}
				else {
					m_expTm = expTm;
				}
			}
			else {
				m_priority = priority;
				m_dest = dest;
				m_trackingNum = trackingNum;
				m_expTm = expTm;
				m_asyncDelivery = asyncDelivery;
			}
			
			// set the length
			m_length = mgram.length();
		}
		else if ( payload instanceof Envelope ) {

			Envelope ev = (Envelope)payload;
			Label label = ev.getLabel();
			Message message = ev.getMessage();

			// Envelopes are nackable only when they are queue messages.
			if ( ev.isQueueMessage() ) {
				m_isNackable = true;
			}
			else {
				m_isNackable = false;
			}

			if ( label != null ) {
				m_priority = label.getPriority();
			}
			else {
				m_priority = priority;
			}

			// get the subject, so add it to the dest list
			if ( message != null ) {

				String subject = message.getSubject();
				if ( subject == null ) {
					m_dest = dest;
				}
				else {

					// pick up the routing queue from the envelope
					String routingDest = ((Envelope)m_payload).getRouting();

					if ( routingDest != null ) {
						if ( routingDest.equals("") == true ) {
							m_dest = new StringBuffer("::").append(subject).toString();
						}
						else {
							m_dest = new StringBuffer(routingDest).append("::").append(subject).toString();
						}
					}
					else {
						m_dest = subject;
					}
				}	// end if not null subject
			}	// end if not null message

			else {
				m_dest = dest;
			}

			// get the length, tracking number and expiration
			m_length = ev.length();
			m_trackingNum = ev.getGuarTracking();
			if ( label != null ) {
				// Whenever a label is present, its expiration wins over expTm.
				m_expTm = label.getExpiration().getTime();
			}
			else {
				m_expTm = expTm;
			}

		} // end if it's an envelope
		// otherwise assume payload is a serialized IMgram
		else if ( payload instanceof byte[] ) {

			byte[] pl = (byte[])payload;

			// the payload is nackable
			if ( pl[1] == 12 ||
				pl[1] == 11 ) {
				m_isNackable = true;
			}
			else {
				m_isNackable = false;
			}

			m_priority = priority;
			m_dest = dest;
			m_length = pl.length;
			m_trackingNum = trackingNum;
			m_expTm = expTm;
			m_asyncDelivery = asyncDelivery;
		}
		// by default, assume payload is not nackable
		else {
			m_isNackable = false;
			m_priority = priority;
			m_dest = dest;
			// Length 0 means these payloads add nothing to the queue limiter's size.
			m_length = 0;
			m_trackingNum = trackingNum;
			m_expTm = expTm;
			m_asyncDelivery = asyncDelivery;
		}
	}

	public String getDestination() {
		return m_dest;
	}

	public long getExpirationTime() {
		return m_expTm;
	}

	public int getLength() {
		return m_length;
	}

	public Object getPayload() {
		return m_payload;
	}

	public int getPriority() {
		return m_priority;
	}

	public long getTrackingNum() {
		return m_trackingNum;
	}

	public boolean isAsyncDelivery() {
		return m_asyncDelivery;
	}

	public boolean isNackable() {
		return m_isNackable;
	}
}
