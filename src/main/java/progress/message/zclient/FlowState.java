/*
 * Pairs a fixed ClientSender with a blocked flag and a timestamp; both of those fields are
 * package-visible, so they change through the setters or by direct access.
 */
package progress.message.zclient;

class FlowState {

    private final ClientSender sender;
    boolean blocked;
    long timestamp;

    FlowState(ClientSender sender, boolean blocked, long timestamp) {
        this.sender = sender;
        this.blocked = blocked;
        this.timestamp = timestamp;
    }

    void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    long getTimestamp() {
        return timestamp;
    }

    boolean isBlocked() {
        return blocked;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
