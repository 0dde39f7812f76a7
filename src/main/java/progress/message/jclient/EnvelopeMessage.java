/*
 * Wraps an envelope as a Message and exposes its raw byte body, destination and reply addresses
 * with their formats, tracking numbers, request and reply state, and label fields such as reply
 * priority and route limit. Each accessor delegates to the envelope held by the Message
 * superclass. Checked exceptions from the envelope are rethrown as JMSException with the original
 * linked.
 */
package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ENonrepudiationFailed;
import progress.message.client.EPrivacyCompromised;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.Envelope;
import progress.message.zclient.SubjectUtil;

/**
 * A message backed directly by an envelope, giving access to its raw
 * byte body, addresses, tracking and label fields.
 *
 * @see progress.message.jclient.Message
 */

class EnvelopeMessage extends Message
{
    /**
     * Body type codes; of these, this class sets only BODY_TYPE_0.
     */
    static final int BODY_TYPE_0  = 0;
    static final int BODY_TYPE_1  = 1;
    static final int BODY_TYPE_2  = 2;
    static final int BODY_TYPE_3  = 3;

    /**
     * Construct an EnvelopeMessage instance.
     * @see progress.message.zclient.Envelope
     */
    EnvelopeMessage()
    {
        super((short) 0);
    }

    EnvelopeMessage(Envelope e)
    {
        super(e);
        // Set after super(e), so the wrapped envelope is marked BODY_TYPE_0 whatever body type it
        // carried before.
        envelope.setBodyType((short) BODY_TYPE_0);
    }

    /**
     * Parse the destination address (<code>destAddr</code>)
     * of a message.
     * @return                   the parsed destAddr
     * @param destAddr             the destination address to parse
     * @param destAddrFmt          the destination address format
     */
    static String parseDestAddr(byte[] destAddr, int destAddrFmt)
    {
        // SubjectUtil.crackDestAddr reads the bytes according to destAddrFmt; the method is
        // static, so it needs no message instance.
        return SubjectUtil.crackDestAddr(destAddr, destAddrFmt);
    }

    /** Returns the message body. */
    byte[] getBody2() throws JMSException
    {
        // Each of the four envelope exceptions is wrapped the same way: its message text is copied
        // and the original is linked, so callers can reach it through getLinkedException.
        try
        {
            return (envelope.getMessage().getBody());
        }
        catch (EPrivacyCompromised e)
        {
            JMSException jmse = new JMSException(e.getMessage());
            jmse.setLinkedException(e);
            throw jmse;
        }
        catch (ENonrepudiationFailed e)
        {
            JMSException jmse = new JMSException(e.getMessage());
            jmse.setLinkedException(e);
            throw jmse;
        }
        catch (EIntegrityCompromised e)
        {
            JMSException jmse = new JMSException(e.getMessage());
            jmse.setLinkedException(e);
            throw jmse;
        }
        catch (EGeneralException e)
        {
            JMSException jmse = new JMSException(e.getMessage());
            jmse.setLinkedException(e);
            throw jmse;
        }
    }

    byte[] getDestAddr()
    {
        return envelope.getDestAddr();
    }

    int getDestAddrFmt()
    {
        return envelope.getDestAddrFmt();
    }

    long getGuarTracking()
    {
        return envelope.getGuarTracking();
    }

    byte getReplyPriority2()
    {
        return envelope.getLabel().getReplyPriority();
    }

    byte[] getReplyToAddr()
    {
        return envelope.getReplyToAddr();
    }

    int getReplyToAddrFmt()
    {
        return envelope.getReplyToAddrFmt();
    }

    /**
     * @return -1 if no tracking number
     */
    int getReplyTracking()
    {
        try
        {
            return envelope.getReplyTracking();
        }
        catch (ENoTrackingNum e)
        {
            // Callers must check for -1, which marks a missing reply tracking number.
            return -1;
        }
    }

    int getRouteLimit2()
    {
        return envelope.getLabel().getRouteLimit();
    }

    boolean isReply()
    {
        return envelope.isReply();
    }

    boolean isRequest()
    {
        return envelope.isRequest();
    }

    void setBody2(byte[] body) // reset body
    {
        // Replaces the body on the envelope's message; unlike getBody2, this declares no checked
        // exception.
        envelope.getMessage().setBody(body);
    }

    void setDestAddr(byte[] destAddr, int destAddrFmt)
    {
        envelope.setDestAddr(destAddr, destAddrFmt);
    }

    void setReply(Message r) throws JMSException
    {
        try
        {
            // EEnvelopeIsNotRequest from the envelope is rethrown as a JMSException that links it.
            envelope.setReply(r.envelope);
        }
        catch (EEnvelopeIsNotRequest e)
        {
            JMSException jmse = new JMSException(e.getMessage());
            jmse.setLinkedException(e);
            throw jmse;
        }
    }

    void setReplyPriority2(byte priority)
    {
        envelope.getLabel().setReplyPriority(priority);
    };

    void setRouteLimit2(int hops) {
        // The label's route limit is given as a hop count.
        envelope.getLabel().setRouteLimit(hops);
    }
}
