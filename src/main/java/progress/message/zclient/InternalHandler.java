package progress.message.zclient;

import java.io.UTFDataFormatException;

import progress.message.client.EGeneralException;
import progress.message.util.ArrayUtil;
import progress.message.util.StringUtil;

/**
 * Handles internal messages, classified by the code of their first subject part.
 *
 */

class InternalHandler extends MessageHandler implements IMessageHandler {
    ReplyMessageHandler internalMessageHandler;

    InternalHandler() throws EGeneralException {
        super(null);
        // Registers itself as the handler so envelopes come straight to handleMessage.
        replaceHandler(this);
        setGuaranteed(true);
        // Internal messages must reach this handler rather than be filtered away.
        filterInternal(false);
        internalMessageHandler = new ReplyMessageHandler();
    }

    /**
     * Accepts every envelope.
     */
    @Override
    boolean accepts(Envelope msg) {
        return true;
    }

    /**
     * classify internal messages by the code of the first subject part and invoke the appropriate handler.
     */
    public void handleMessage(Session ds, Envelope env) {
        // get the destination address in var format
        byte[] destAddr;
        switch (env.getDestAddrFmt()) {
        case 1:
            try {
                // Format 1 is a UTF string and is converted to var format so both cases share the
                // byte layout below.
                destAddr =
                        ArrayUtil.IntToByte(SubjectUtil.computeMatchVector(StringUtil.UTFToString(env.getDestAddr(), 0)));
            } catch (UTFDataFormatException e) {
                if (SessionConfig.DEBUG)
                    e.printStackTrace();
                return;
            }
            break;
        case 3:
            destAddr = env.getDestAddr();
            break;
        default:
            return;
        }

        // get first subject part
        int unpackCode;
        try {
            // Reads the 4-byte big-endian code at offset 10; a short address is caught and
            // ignored.
            int start = 10;
            unpackCode =
                    0 | (int) (0xff & destAddr[start++]) << 24 | (int) (0xff & destAddr[start++]) << 16
                            | (int) (0xff & destAddr[start++]) << 8 | (int) (0xff & destAddr[start++]);
        } catch (IndexOutOfBoundsException e) {
            if (SessionConfig.DEBUG)
                e.printStackTrace();
            return;
        }
        switch (unpackCode) {
        case -1836570336:
            internalMessageHandler.handleMessage(ds, env);
            break;

        // Each null check just skips the message when no QoP cache is available.
        case -434361444:
            if (ds != null) {
                Connection conn = ds.getConnection();
                if (conn != null) {
                    ClientQopCache cdserver = conn.getQopCache();
                    if (cdserver != null) {
                        cdserver.handleMessage(ds, env);
                    }
                }
            }
            break;

        case -54234532:
            try {
                // strip the leading parts from the destination address and
                // the matching elements from the subject, then redispatch
                int destElements = SubjectUtil.convertVarFmtToMatchVector(destAddr, 0).length;

                // Bytes stripped from the front of the address, keeping the 2-byte element count
                // slot.
                int OVERHEAD = 28;

                byte[] newDestination = new byte[destAddr.length - OVERHEAD];

                // copy the remaining parts behind the element count
                System.arraycopy(destAddr, OVERHEAD + 2, newDestination,
                        2, newDestination.length - 2);

                // number of remaining elements
                int elements = (newDestination.length - 2) >>> 2;

                // ok, now move the count into the first two bytes
                newDestination[0] = (byte) (elements >>> Byte.SIZE);
                newDestination[1] = (byte) elements;

                // skip the leading subject elements that are no longer
                // part of the destination
                int elemOffset = -1, oldElemOffset = 0;
                String subject = env.getMessage().getSubject();
                char c = '.';

                // Advances past one more dot than the number of dropped elements; if dots run out,
                // the last start found is kept.
                for (int k = 0; k <= destElements - elements; k++) {
                    oldElemOffset = elemOffset + 1;
                    if ((elemOffset = subject.indexOf(c, oldElemOffset)) == -1) {
                        elemOffset = subject.length();
                        break;
                    }
                }

                subject = subject.substring(oldElemOffset, subject.length());

                env.getMessage().setSubject(subject);

                // Assumes ds is non-null here; an exception other than IndexOutOfBounds
                // propagates.
                ds.getConnection().getRemoteEnvDispatcher().redispatch(env, newDestination, 3);
                break;
            } catch (IndexOutOfBoundsException e) {
                if (SessionConfig.DEBUG)
                    e.printStackTrace();
            }
            break;
        }
    }

    /**
     * This handler is not filterable
     *
     * @return false
     */
    @Override
    boolean isFilterable() {
        return false;
    }
}
