package progress.message.jclient;

final class DeliveryThread extends Thread {

    /** The session whose messages this thread delivers. */
    private final Session session;

    /** Construct the thread with the given session. */
    DeliveryThread(Session session) {
        // Runs the session loop on its own named thread.
        super("JMS Session Delivery Thread");

        this.session = session;
    }

    /** The Thread run method. */
    public void run() {
        session.run();
    }

    public void setStopped() {
        // Stopping goes through Session, which marks this session as stopped.
        Session.markStopped(session);
    }
}
