/*
 * Manages the client's outgoing queues: a PayloadSenderQueue built over an out queue, a limiter
 * for queued sends and a limiter for pending payloads awaiting ack or nack. An ack, or removal of
 * a nacked payload, takes the entry out of the pending list and subtracts its length from the
 * pending limiter at its priority. Senders call waitForBufferSpace, which waits on this object's
 * monitor until the minimum receive priorities drop to the sender's priority or below, the
 * connection drops, or a timeout or blocked destination ends the wait. The priority setters notify
 * all waiters so they recheck.
 */
package progress.message.zclient;

import progress.message.client.ENotConnected;
import progress.message.client.ETimeout;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;

class SendQueueManager implements IQuencher {
    public Connection m_connection;
    public ClientSender m_parent;
    private ClientOutQueue outQueue;
    public IndexedList m_pendingQmsgs;
    private PrioQueueLimiter senderLimiter;
    public PrioQueueLimiter m_pendingQmsgsLimiter;
    public PayloadSenderQueue m_senderQueue;
    public int m_minReceivePriority;
    public int m_minGuarReceivePriority;
    public int m_minSendPriority;

    SendQueueManager(Connection conn, ClientSender parent) {
        m_connection = conn;
        m_parent = parent;
        outQueue = new ClientOutQueue(13);

        m_pendingQmsgs = new IndexedList();
        senderLimiter = new PrioQueueLimiter(250000, 5000, 50000, this);

        // The pending limiter reports through a PriorityQuencher wrapping this object, while the
        // sender limiter calls this object directly.
        m_pendingQmsgsLimiter = new PrioQueueLimiter(250000, 5000, 50000, new PriorityQuencher(this));

        m_senderQueue = new PayloadSenderQueue(outQueue, senderLimiter, m_pendingQmsgs, m_pendingQmsgsLimiter);
    }

    public synchronized void ack(long id) {
        ListNode node;

        // An unknown or already removed id leaves the limiter untouched, so a duplicate ack never
        // subtracts twice.
        if ((node = m_pendingQmsgs.remove(id)) != null) {// ack for datagram
            PayloadWrapper pw = (PayloadWrapper) node.obj;
            m_pendingQmsgsLimiter.add(-pw.getLength(), pw.getPriority());
        }
    }

    PrioQueueLimiter getSenderLimiter() {
        return senderLimiter;
    }

    public synchronized boolean isAsyncDelivery(long id) {
        return m_senderQueue.isAsyncDelivery(id);
    }

    public synchronized boolean isDestinationBlocked(String destId) {
        return m_senderQueue.isDestinationBlocked(destId);
    }

    public synchronized void nack(long id) {
        try {
            m_senderQueue.nack(id);
        } catch (Exception e) {
        } // nack datagram
    }

    public synchronized void notifyBlockedSenders() {
        // Wakes every thread waiting in waitForBufferSpace so it rechecks its conditions,
        // including whether the destination is blocked.
        notifyAll();
    }

    public synchronized void onBlock(String destId, boolean isPublish) {
        try {
            m_senderQueue.onBlock(destId, isPublish);
        } catch (Exception e) {
        } // block destId
    }

    public synchronized void onResumeBegin(String destId, boolean isPublish) {
        m_senderQueue.onResumeBegin(destId, isPublish);
    }

    public synchronized void onResumeComplete(String destId, boolean isPublish) {
        m_senderQueue.onResumeComplete(destId, isPublish);
    }

    public synchronized void removeNackedMsg(long id) {
        ListNode node;

        // Same bookkeeping as ack: the entry's length is subtracted at the priority it was counted
        // with.
        if ((node = m_pendingQmsgs.remove(id)) != null) {
            PayloadWrapper pw = (PayloadWrapper) node.obj;
            m_pendingQmsgsLimiter.add(-pw.getLength(), pw.getPriority());
        }
    }

    public synchronized void setMinEnqueuePriority(int minSendPriority) {
        m_minReceivePriority = minSendPriority;
        // Waiters in waitForBufferSpace compare against this field, so all of them are woken to
        // recheck.
        notifyAll();
    }

    public synchronized void setMinGuarEnqueuePriority(int minSendPriority) {
        m_minGuarReceivePriority = minSendPriority;
        notifyAll();
    }

    public synchronized void setMinSendPriority(int minSendPriority) {
        // No waiter reads this field, so no notify is needed here.
        m_minSendPriority = minSendPriority;
    }

    public synchronized boolean waitForBufferSpace(byte priority) throws ENotConnected, InterruptedException {
        // Untimed, not guaranteed, no destination: returns only once priority is at or above
        // m_minReceivePriority, or throws.
        return waitForBufferSpace(priority, false, false, null);
    }

    public synchronized boolean waitForBufferSpace(byte priority, long timeout) throws ENotConnected, ETimeout,
            InterruptedException {
        // Guaranteed limits are ignored on this timed path; only the receive priority is checked.
        if (priority >= m_minReceivePriority) {
            return true;
        }

        if (m_parent.getConnDropped()) {
            throw new ENotConnected();
        }

        long startTimeMs = System.currentTimeMillis();
        long endTimeMs = startTimeMs + timeout;
        // Elapsed time is recomputed after each wake, so early notifies only shorten the next
        // wait; a timeout of 0 skips the loop and throws ETimeout at once.
        while (startTimeMs < endTimeMs) {
            wait(endTimeMs - startTimeMs);
            if (priority >= m_minReceivePriority) {
                return true;
            }

            if (m_parent.getConnDropped()) {
                throw new ENotConnected();
            }

            startTimeMs = System.currentTimeMillis();
        }

        throw new ETimeout();

    }

    public synchronized boolean waitForBufferSpace(byte priority, boolean isGuaranteed, boolean canBlock, String destId)
            throws ENotConnected, InterruptedException {
        // A guaranteed send must also meet m_minGuarReceivePriority; for example priority 4 with
        // minimums 3 and 5 passes only when it is not guaranteed.
        if (priority >= m_minReceivePriority) {
            if (!isGuaranteed || priority >= m_minGuarReceivePriority) {
                return true;
            }
        }

        if (m_parent.getConnDropped()) {
            throw new ENotConnected();
        }

        while (true) {
            // The only false result: the caller allows blocking and the named destination is
            // blocked, checked before each wait.
            if (canBlock && (destId != null) && isDestinationBlocked(destId)) {
                return false;
            }
            // Waits with no limit and is released by the priority setters or notifyBlockedSenders.
            wait();
            if (m_parent.getConnDropped()) {
                throw new ENotConnected();
            }
            if (priority >= m_minReceivePriority) {
                if (!isGuaranteed || priority >= m_minGuarReceivePriority) {
                    return true;
                }
            }
        }
    }

}
