package progress.message.jclient;

import java.util.Vector;

import javax.jms.JMSException;

/**
 * This class maintains a queue of unacknowledged messages.
 * 
 * @see progress.message.util.Queue
 */

public class UnacknowledgedMessagesQueue extends progress.message.util.Queue {
	/**
	 * Every message added here is marked redelivered first. An InternalError is thrown if setting
	 * the flag fails.
	 */
	public void addMessage(Message msg) {
		try {
			msg.setJMSRedelivered(true);
		} catch (JMSException ex) {
			throw new InternalError();
		}
		synchronized (this) {
			enqueue(msg);
		}
	}

	/**
	 * Walks the circular buffer from head to tail, wrapping at the array end. A match needs both
	 * equals and the same consumer instance, since equal messages can belong to different
	 * consumers.
	 */
	boolean containsMessage(Message msg) {
		int qPtr = head;
		while (qPtr < elements.length && qPtr != tail) {
			if (msg.equals((Message) elements[qPtr])
					&& msg.getConsumer() == ((Message) elements[qPtr])
							.getConsumer())
				return true;
			qPtr++;
			if (qPtr == elements.length)
				qPtr = 0;
		}
		return false;
	}

	/**
	 * This method removes all messages from the queue and returns them one by
	 * one in an array.
	 */
	public synchronized Message[] removeAllMessages() {
		int num = size();
		Message[] msgs = new Message[num];
		for (int i = 0; i < num; i++)
			msgs[i] = (Message) dequeue();
		return msgs;
	}

	/**
	 * This method removes all messages from the queue till it finds the first
	 * occurence of msg, using the equals method, and returns true. If msg is
	 * not found, false is returned.
	 */
	public synchronized boolean removeMessage(Message msg) {
		Message curMessage = null;
		if (!containsMessage(msg))
			return false;

		do {
			curMessage = (Message) dequeue();
		} while (!(msg.equals((Message) curMessage) && (curMessage.getConsumer() == msg
				.getConsumer())));
		return true;
	}

	/**
	 * Removes all messages up to and including msg, adding each of them to
	 * the given vector.
	 */
	public synchronized boolean removeMessage(Message msg, Vector vector) {
		Message curMessage = null;
		Vector vec = vector;
		if (!containsMessage(msg))
			return false;
		do {
			curMessage = (Message) (dequeue());
			if (!(msg.equals((Message) (curMessage)) && (curMessage
					.getConsumer() == msg.getConsumer())))
				vec.addElement(curMessage);
		} while (!(msg.equals((Message) (curMessage)) && (curMessage
				.getConsumer() == msg.getConsumer())));
		
		vec.addElement(msg);
		return true;
	}

	/**
	 * This method removes a single instance of msg in the queue if it exists.
	 */

	public synchronized boolean removeSingleMessage(Message msg) {
		boolean removed = false;
		Message[] msgs = removeAllMessages();
		for (Message msgs1 : msgs) {
			if ((!removed) && ((msgs1).equals((Message) (msg)))
					&& ((msgs1).getConsumer() == (msg).getConsumer())) {
				removed = true;
				continue; // Don't put it back into the queue.
			}
			enqueue(msgs1);
		}
		return removed;
	}
}
