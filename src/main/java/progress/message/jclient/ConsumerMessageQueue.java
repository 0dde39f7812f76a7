package progress.message.jclient;

/**
 * Queue of the messages received for a MessageConsumer. It keeps the
 * session's unacked count in step as messages enter and leave the queue.
 */
class ConsumerMessageQueue extends progress.message.util.Queue{

    /**
     * The consumer for whom this queue was created for.
     */
    private final MessageConsumer consumer;

    /**
     * Constructor for ConsumerMessageQueue.
     */
    ConsumerMessageQueue(MessageConsumer consumer){
        this.consumer = consumer;
    }

    /**
     * These counts let the session's unacked total track the queue size. The bulk versions adjust
     * the total without checking zConnection, unlike the single-message versions below.
     */
    synchronized void incrementUnackedForAll() {
		int size = size();
		for (int i = 0; i < size; i++) {
			consumer.session.incrementUnacked();
		}
	}

    private synchronized void decrementUnacked(){
        if (consumer.zConnection != null)
            consumer.session.decrementUnacked();
    }

    private synchronized void incrementUnacked(){
        if (consumer.zConnection != null)
            consumer.session.incrementUnacked();
    }

    /**
     * Blocks until a message arrives or the consumer closes. Returns null if delivery is not
     * allowed in the current mode.
     */
    public synchronized Message nextMessage() {
        //Block till we have an element
        while (true) {
            if (!isEmpty()) {
                if( canDeliver() ){
                    decrementUnacked();

                    return (Message) dequeue();
                } else
                    return null;
            } else {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // An interrupted wait is turned into an InternalError, not passed on as an
                    // interrupt.
                    throw new InternalError();
                }
            }

            if (consumer.isClosing())
                return null;
        }
    }

    public synchronized Message nextMessage(long timeout) {
        // Waits at most once; a notify with nothing queued still returns null. A timeout of 0
        // waits until notified.
        if (isEmpty()) {
            try {
                wait(timeout);
            } catch (InterruptedException ex) {
                throw new InternalError();
            }
        }

        //This could occur if the timeout occurs before a message comes in
        if (isEmpty()) {
            return null;
        } else {
            if( canDeliver() ){
                decrementUnacked();

                return (Message) dequeue();
            } else
                return null;
        }
    }

    public synchronized Message nextMessageIfAny() {
        if (isEmpty()) {
            return null;
        } else {
            if( canDeliver() ){
                decrementUnacked();

                return (Message) dequeue();
            } else
                return null;
        }
    }

    // in delivery mode 2 only a consumer with its own connection may deliver
    private boolean canDeliver(){
		// In delivery mode 2, only a consumer with its own connection may take messages from the
		// queue.
		if (consumer.session.getDeliveryMode() == 2) {
			if (consumer.zConnection != null)
                return true;
		} else {
			return true;
		}
		return false;
	}

    synchronized void requeue(Message message) {
		// A requeued message goes to the head, so it is delivered again before newer messages.
		this.prepend(message);
	}

	public synchronized void receiveMessage(Message message) {
		enqueue(message);
		incrementUnacked();

		// The waiting reader is woken only when it could actually dequeue the message.
		if (canDeliver())
			notify();
	}

    /**
     * This method removes all messages from the queue
     * and returns them one by one in an array.
     *
     * Updates unacked as well.
     */
	public synchronized Message[] removeAllMessages(){
        int num = size();

        Message[] msgs = new Message[num];

        for(int i=0; i<num; i++){
            decrementUnacked();

            msgs[i] = (Message) dequeue();
        }

        return msgs;
    }

    synchronized void decrementUnackedForAll() {
		int size = size();
		for (int i = 0; i < size; i++) {
			consumer.session.decrementUnacked();
		}
	}
}
