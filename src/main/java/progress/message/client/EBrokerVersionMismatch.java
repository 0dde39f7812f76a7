/*
 * Exception whose message is the STR003 template, filled with the caller's text and both version
 * numbers as decimal strings; the two-argument form passes an empty text.
 */
package progress.message.client;

import progress.message.resources.prMessageFormat;

/**
 * The broker speaks another session version than this client.
 */
public class EBrokerVersionMismatch extends EGeneralException {

    public EBrokerVersionMismatch(String msg, int brokerVersion, int clientVersion) {
        super(prMessageFormat.format(prAccessor.getString("STR003"),
              new Object[] {msg, Integer.toString(brokerVersion), Integer.toString(clientVersion)}));
    }

    public EBrokerVersionMismatch(int brokerVersion, int clientVersion) {
        this("", brokerVersion, clientVersion);
    }
}
