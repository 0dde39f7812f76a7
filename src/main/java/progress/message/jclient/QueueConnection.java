/*
 * Manages a point-to-point connection: it keeps lists of its sessions and receivers and a lazily
 * built table of temporary queues, and passes start, stop and close calls on to them. start and
 * stop walk a snapshot of the sessions, then the receivers, then switch delivery on the underlying
 * connection. Each of these steps runs even if an earlier one failed, and only the first failure
 * is rethrown at the end. Temporary queues are created and deleted through admin request messages;
 * the broker's reply starts with a success boolean, and on failure it is followed by an error text
 * and an int code. QueueBrowser's constructor calls incrementBrowserCount and registerConnection
 * on this class before it opens its own internal connection.
 */
package progress.message.jclient;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.SessionConfig;

public class QueueConnection extends Connection
    implements javax.jms.QueueConnection {

    /**
     * Sessions are added by addSession and removed by removeSession. Loops over this list iterate
     * a clone, so a session removed during the walk does not cause the one after it to be skipped.
     */
    Vector sessions = new Vector();
    private int receiverCount = 0;
    private int browserCount = 0;
    private Hashtable tempQueues = null;
    Vector receivers = new Vector();
    /**
     * A one-element array gives start and stop both a lock object and a flag that can change. The
     * flag is read and written under that lock, together with the delivery switch it describes.
     */
    boolean started[]= new boolean[1];


    // Create a queue connection.
    public QueueConnection(String url,
            String user,
            String password,
            String clientId)
        throws JMSException {
        super(url, user, password, clientId, null, null, null);
    }


    // Create a queue connection.
    public QueueConnection(String url,
            String user,
            String password,
            String clientId,
            Applet applet)
        throws JMSException {
        super(url, user, password, clientId, applet, null, null);
    }

    public QueueConnection(String url,
            String user,
            String password,
            String clientId,
            Applet applet,
            String logName,
            Hashtable ctxEnv)
        throws JMSException {
        super(url, user, password, clientId, applet, logName, ctxEnv);
    }

    synchronized void addReceiver(QueueReceiver receiver) {
        receivers.addElement(receiver);
    }


    synchronized void addSession(QueueSession session) {
        sessions.addElement(session);
    }

    /**
     * Builds the table on first use. It then sends a ".setTempQueue" request under the admin
     * prefix for this connection's user and application, and waits for the broker's reply before
     * recording anything locally.
     */
    synchronized void registerTempQueue(String qName, TemporaryQueue tq)
        throws JMSException {
        if (tempQueues == null)
            tempQueues = new Hashtable();
        // register this temp queue with the parent
        progress.message.zclient.Message request = null;
        progress.message.zclient.Message reply = null;
        try {
            String prefix = SessionConfig.getAdminPrefix(
                    connection.getEffectiveUid(),
                    connection.getApplicationId());
            request = new progress.message.zclient.Message(new StringBuffer().append(prefix).append(
                        ".setTempQueue").toString());
            try {
                request.writeUTF(qName);  // the queue name
                request.writeInt(0);
            } catch (Exception e) {
                throw new JMSException(e.getMessage());
            }

            // Any failure, whether building the prefix or the request or waiting for the reply,
            // reaches the caller as a plain JMSException carrying only the original message text.
            reply = connection.getInternalSession().request(request);
        } catch (Exception e) {
            throw new JMSException(e.getMessage());
        }
        boolean success;
        try {
            success = reply.readBoolean();
        } catch (Exception e) {
            throw new JMSException(e.getMessage());
        }
        // The queue is put in the table only on success, so after a refused registration
        // getTempQueue returns null for that name.
        if (success)
            // now we add the temp queue
            tempQueues.put(qName, tq);
        else {
            // The broker's error text becomes the message of the JMSException the caller sees. A
            // reply too short to read also ends as a JMSException.
            try {
                String exceptionString = reply.readUTF();
                int exceptionCode = reply.readInt();   // not used
                throw new JMSException(exceptionString);
            } catch (Exception e) {
                throw new JMSException(e.getMessage());
            }
        }
    }

    /**
     * Action codes: 1 enables delivery, 2 disables it, 3 closes the receiver, and any other value
     * does nothing. The first exception leaves the loop, so the receivers after it are not acted
     * on in that call.
     */
    private void dispatchReceiverAction(int action) throws JMSException {
        QueueReceiver receiver;
        // A clone is iterated because a receiver may leave receivers while the loop runs, for
        // example when action 3 closes it.
        for (Enumeration e = ((Vector)receivers.clone()).elements(); e.hasMoreElements();) {
            receiver = (QueueReceiver)e.nextElement();
            switch (action) {
            case 1:
                receiver.enableDelivery();
                break;
            case 2:
                receiver.disableDelivery();
                break;
            case 3:
                receiver.close();
                break;
            default:;
            }
        }
    }


    /**
     * Close keeps going after failures and rethrows only the first one. closed is set
     * only when no step failed, so a failed close can be tried again.
     */
    public synchronized void close() throws JMSException {
        // A second close after a fully successful one returns with no error.
        if (closed)
            return;

        JMSException jex = null;

        try {
            // stop() calls checkOpen() first, so it runs before closed is set.
            stop();
        } catch (JMSException x) {
            jex = x;
        }

        QueueSession s;
        // Each session is closed even if stopping or closing an earlier one failed.
        for (Enumeration e = ((Vector)sessions.clone()).elements(); e.hasMoreElements();) {
            s = (QueueSession)e.nextElement();
            try {
                s.close();
            } catch (JMSException x) {
                if (jex == null)
                    jex = x;
            }
        }

        // Close any remaining receivers.
        if (hasReceivers()) {
            try {
                // Because dispatchReceiverAction stops at its first failure, the remaining
                // receivers are left open in this pass. They are still in the list, so a retried
                // close reaches them.
                dispatchReceiverAction(3);
            } catch (JMSException x) {
                if (jex == null)
                    jex = x;
            }
        }

        // remove all the rest of the temporary queues (if any remain undeleted)
        clearTempQueues();

        try {
            super.close();
        } catch (JMSException x) {
            if (jex == null)
                jex = x;
        }

        if (jex != null)
            throw jex;

        closed = true;
    }


    /**
     * Delete all temporary queues registered on this connection.
     * This is used when we close a connection.
     */
    void clearTempQueues() {
        if (tempQueues != null && !tempQueues.isEmpty()) {
            synchronized (tempQueues) {
                TemporaryQueue tq;
                for (Enumeration e = tempQueues.elements(); e.hasMoreElements();) {
                    tq = (TemporaryQueue)e.nextElement();
                    try {
                        // A failure to delete one queue is swallowed, so the others are still
                        // tried and the table is still cleared.
                        tq.delete();
                    } catch (Exception ex) {
                    }
                }
                tempQueues.clear();
            }
        }
        // Dropping the table means a later registerTempQueue starts a fresh one.
        tempQueues = null;
    }


    public boolean contains(Session session) {
        return sessions.contains(session);
    }


    public ConnectionConsumer createConnectionConsumer(javax.jms.Queue queue,
            String selector,
            ServerSessionPool sessionPool,
            int maxMessages) throws JMSException {
        checkNotClosed();

        return new progress.message.jclient.aspi.ConnectionConsumer(this,
            queue, selector, sessionPool, maxMessages);
    }


    public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
        throws JMSException {
        checkOpen();

        return new QueueSession(this, transacted, acknowledgeMode);
    }

    /**
     * Get the number of browsers created on this Connection.
     * @return String the number of browsers
     */
    String getBrowserCount() {
        // browserCount is only ever incremented, once by each QueueBrowser constructor that gets
        // that far, so it counts browsers created, not browsers still open.
        return String.valueOf(browserCount);
    }


    /**
     * Get the number of receivers counted on this Connection.
     * @return String the number of receivers
     */
    String getReceiverCount() {
        return String.valueOf(receiverCount);
    }

    /**
     * retrieve a registered temporary queue for this connection
     * @param String the queue name
     * @return TemporaryQueue the registered temporary queue or null
     */
    synchronized TemporaryQueue getTempQueue(String qName) {
        // Returns null both when nothing has been registered and when the name is unknown.
        if (tempQueues == null || tempQueues.isEmpty()) {
            return null;
        }
        TemporaryQueue tq = (TemporaryQueue)tempQueues.get(qName);

        return tq;
    }


    private boolean hasReceivers() {
        if (receivers.isEmpty())
            return false;

        return true;
    }

    synchronized void incrementBrowserCount() {
        browserCount++;
    }


    synchronized void incrementReceiverCount() {
        receiverCount++;
    }


    synchronized void removeReceiver(QueueReceiver receiver) {
        receivers.removeElement(receiver);
    }


    synchronized void removeSession(QueueSession session) {
        sessions.removeElement(session);
    }


    /**
     * Delete the temporary queue on the broker and unregister it.
     *
     * @param String the name of the temp queue to delete
     * @throws JMSException if there is a server side error.
     */
    synchronized void deleteTempQueue(String qName) throws JMSException {
        // With nothing registered locally, no request is sent and the call returns without error.
        if (tempQueues == null || tempQueues.isEmpty())
            return;

        progress.message.zclient.Message request = null, reply = null;
        try {
            String prefix = SessionConfig.getAdminPrefix(
                    connection.getEffectiveUid(),
                    connection.getApplicationId());
            request = new progress.message.zclient.Message(new StringBuffer().append(prefix).append(
                        ".delTempQueue").toString());
            try {
                request.writeUTF(qName);  // the queue name
            } catch (Exception e) {
                throw new JMSException(e.getMessage());
            }
            reply = connection.getInternalSession().request(request);
        } catch (Exception e) {
            throw new JMSException(e.getMessage());
        }
        boolean succ;
        try {
            succ = reply.readBoolean();
        } catch (Exception e) {
            throw new JMSException(e.getMessage());
        }
        // The local entry is removed only after the broker confirms the delete. A refused delete
        // leaves it registered, so clearTempQueues will try it again on close.
        if (succ)
            tempQueues.remove(qName);
        else {
            try {
                String str = reply.readUTF();
                int code = reply.readInt();
                throw new JMSException(str);
            } catch (Exception e) {
                throw new JMSException(e.getMessage());
            }
        }
    }

    public void setClientID(String clientID) throws JMSException {
        checkOpen();

        // A client ID can be set only while no session exists. For example, after one
        // createQueueSession call the list is no longer empty and this throws
        // IllegalStateException.
        if (sessions.isEmpty())
            // Already checked for closed connection.
            super.setClientID(clientID);
        else
            throw new javax.jms.IllegalStateException(
                prAccessor.getString("CLIENT_ID_ALREADY_SET"));
    }


    public synchronized void start() throws JMSException {
        checkOpen();
        // checkOpen runs first, so a closed connection throws even when it is already started.
        if (started[0])
            return;

        JMSException jex = null;

        QueueSession s;
        // Sessions resume first, then receivers are enabled, then the underlying connection starts
        // delivery. A failing step does not stop the later ones.
        for (Enumeration e = ((Vector)sessions.clone()).elements(); e.hasMoreElements();) {
            s = (QueueSession)e.nextElement();
            try {
                s.resumeDelivery();
            } catch (JMSException x) {
                if (jex == null)
                    jex = x;
            }
        }

        if (hasReceivers()) {
            try {
                dispatchReceiverAction(1);
            } catch (JMSException x) {
                if (jex == null)
                    jex = x;
            }
        }

        try {
            // The flag is set only if startDelivery returns normally, so after a failure
            // started[0] stays false and a later start tries again.
            synchronized (started) {
                connection.startDelivery();
                started[0] = true;
            }
            deliveryRunning = true;
        } catch (EUnusableConnection cex) {
            if (jex == null) {
                jex = new JMSException(cex.getMessage());
                jex.setLinkedException(cex);
            }
        } catch (ENetworkFailure nfx) {
            if (jex == null) {
                jex = new JMSException(nfx.getMessage());
                jex.setLinkedException(nfx);
            }
        } catch (ESecurityPolicyViolation epvx) {
            if (jex == null) {
                jex = new JMSException(epvx.getMessage());
                jex.setLinkedException(epvx);
            }
        } catch (EGeneralException egx) {
            if (jex == null) {
                jex = new JMSException(egx.getMessage());
                jex.setLinkedException(egx);
            }
        }

        if (jex != null)
            throw jex;
    }


    public synchronized void stop() throws JMSException {
        checkOpen();
        // On a connection that was never started, stop returns at once, so the close that calls it
        // suspends nothing.
        if (!started[0])
            return;

        JMSException jex = null;

        QueueSession s;
        for (Enumeration e = ((Vector)sessions.clone()).elements(); e.hasMoreElements();) {
            s = (QueueSession)e.nextElement();
            try {
                s.suspendDelivery();
            } catch (JMSException x) {
                if (jex == null)
                    jex = x;
            }
        }

        if (hasReceivers()) {
            try {
                dispatchReceiverAction(2);
            } catch (JMSException x) {
                if (jex == null)
                    jex = x;
            }
        }

        try {
            // Mirrors start: the flag is cleared only if stopDelivery succeeds, so a failed stop
            // can be retried.
            synchronized (started) {
                connection.stopDelivery();
                started[0] = false;
            }
            deliveryRunning = false;
        } catch (EUnusableConnection uex) {
            if (jex == null) {
                jex = new JMSException(uex.getMessage());
                jex.setLinkedException(uex);
            }
        } catch (ENetworkFailure nfx) {
            if (jex == null) {
                jex = new JMSException(nfx.getMessage());
                jex.setLinkedException(nfx);
            }
        } catch (ESecurityPolicyViolation epvx) {
            if (jex == null) {
                jex = new JMSException(epvx.getMessage());
                jex.setLinkedException(epvx);
            }
        } catch (EGeneralException egx) {
            if (jex == null) {
                jex = new JMSException(egx.getMessage());
                jex.setLinkedException(egx);
            }
        }

        if (jex != null)
            throw jex;
    }

    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return createQueueSession(transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(javax.jms.Destination d, String selector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        // The destination must be a Queue; any other Destination makes the cast throw
        // ClassCastException.
        return createConnectionConsumer((javax.jms.Queue) d, selector, sessionPool, maxMessages);
    }

    /** durable subscriptions belong to topic connections */
    public ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic, String name, String selector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        // Always throws before any consumer is built; the exception message is empty.
        throw new javax.jms.IllegalStateException("");
    }
}
