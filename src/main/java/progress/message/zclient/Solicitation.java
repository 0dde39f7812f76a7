package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.ENotImplemented;
import progress.message.client.EParameterIsNull;
import progress.message.client.EUnusableConnection;

/**
 * A <code>Solicitation</code> job that delivers envelopes to its registered
 * message handler.
 */
public class Solicitation extends Job {

    private Connection connection;

    private Envelope envelope;

    private MessageHandler messageHandler;

    private String solicitId;

    private int tracking;

    Solicitation(Connection connection, Envelope envelope,
            MessageHandler messageHandler) {

        this.connection = connection;
        this.envelope = envelope;
        this.messageHandler = messageHandler;
        jobType = 1;
    }

    /**
     * changes the existing message handler associated with this instance of a
     * Solicitation.
     */
    public void assignMessageHandler(MessageHandler messageHandler)
            throws EParameterIsNull, EUnusableConnection, EGeneralException {
        // The connection registers the new handler first. If that throws, the old handler stays
        // assigned.
        connection.addMessageHandler(messageHandler);
        this.messageHandler = messageHandler;
    }

    public synchronized void cancel() {
        // Widens tracking as unsigned, so -1 becomes 4294967295.
        connection.cancelSolicit(tracking & 0xffffffffL);
        setStatus(0);
    }

    public String getSolicitId() {
        return solicitId;
    }

    public int getTracking() {
        return tracking;
    }

    void dispatchEnvelope(Envelope thisEnvelope) {
        messageHandler.handleEnvelope(thisEnvelope);
    }

    void setTracking(int tracking) {
        this.tracking = tracking;
        // solicitId is the signed decimal form, so tracking -1 gives "-1", not the unsigned value
        // cancel passes.
        this.solicitId = Integer.toString(tracking);
    }

    public void start() {
        throw new ENotImplemented("Solicitation.start()");
    }

    /**
     * Stop the Solicitation from adding more Envelopes to a message handler
     * associated with the Solicitation.
     */
    public void suspend() {
        throw new ENotImplemented("Solicitation.stop()");
    }

} // end Solicitation
