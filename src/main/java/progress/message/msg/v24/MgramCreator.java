package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import progress.message.msg.IAckHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.MgramConstants;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.prAccessor;

/**
 * Builds version 24 mgrams. Most message kinds are cloned from static templates so each builder
 * only sets per-message fields. The security objects stored by initializeConverter are used only
 * when parsing from a stream.
 */
public class MgramCreator implements IMgramConverter
  {
    /**
     * These stay null until initializeConverter runs. createMgram(InputStream) passes them on as
     * they stand.
     */
    private byte[] securityBuffer                 = null;
    private ISecureInputStream secureInputStream  = null;
    private ClientSecurityContext clientSecurityContext = null;
    private IMessageProtection messageProtection  = null;
    private IMgramStatusListener statusListener   = null;

    /**
     * Templates are shared by every instance and set up once in the static block. After that, this
     * class only clones them, so a builder's changes never reach the template.
     */
    private static Mgram ackTemplate             = null;
    private static Mgram guaranteedAckTemplate   = null;
    private static Mgram pingRequestTemplate     = null;
    private static Mgram pingReplyTemplate       = null;
    private static Mgram flowControlTemplate     = null;
    
    /**
     * 18 bytes = 2 (commit flag short) + 4 (new txn int) + 4 (old txn int) + 8 (argID long). Keep
     * this in step with the writes in buildTxnRequest.
     */
    private static int txnBodySize               = 18;

    /**
     * Each template gets its header, frame and body before its type and priority are set, and sync
     * runs last. Clones therefore start from a fully synced state.
     */
    static
      {
        // build the template acknowledgement
        ackTemplate = new Mgram(false);
        ackTemplate.replaceHeader(new MgramHeader());
        ackTemplate.replaceFrame(new PlainFrame(ackTemplate));
        ackTemplate.replaceBody(new AckPayload(ackTemplate));
        ackTemplate.setType((byte) 3);
        ackTemplate.setPriority((byte) 11);
        ackTemplate.sync();

        // build the template guaranteed acknowledgement
        guaranteedAckTemplate = new Mgram(false);
        guaranteedAckTemplate.replaceHeader(new MgramHeader());
        guaranteedAckTemplate.replaceFrame(new PlainFrame(guaranteedAckTemplate));
        guaranteedAckTemplate.replaceBody(new AckPayload(guaranteedAckTemplate));
        // This guaranteed value is the only difference from ackTemplate. buildAck overwrites it
        // with the real value.
        guaranteedAckTemplate.setGuarenteed(0);
        guaranteedAckTemplate.setType((byte) 3);
        guaranteedAckTemplate.setPriority((byte) 11);
        guaranteedAckTemplate.sync();

        // build the template ping request
        pingRequestTemplate = new Mgram(false);
        pingRequestTemplate.replaceHeader(new MgramHeader());
        pingRequestTemplate.replaceFrame(new PlainFrame(pingRequestTemplate));
        // The ping bodies start with no reply-to format. The real body is supplied later through
        // setBody.
        DefaultBody tmp = new DefaultBody(pingRequestTemplate);
        tmp.setReplyToAddressFormat(0);
        pingRequestTemplate.replaceBody(tmp);
        pingRequestTemplate.setType((byte) 0);
        pingRequestTemplate.setPriority((byte) 12);
        // The ping request and reply templates differ only in request-reply type, 2 versus 3.
        pingRequestTemplate.setRequestReplyType(2);
        pingRequestTemplate.sync();

        // build the template ping reply
        pingReplyTemplate = new Mgram(false);
        pingReplyTemplate.replaceHeader(new MgramHeader());
        pingReplyTemplate.replaceFrame(new PlainFrame(pingReplyTemplate));
        tmp = new DefaultBody(pingReplyTemplate);
        tmp.setReplyToAddressFormat(0);
        pingReplyTemplate.replaceBody(tmp);
        pingReplyTemplate.setType((byte) 0);
        pingReplyTemplate.setPriority((byte) 12);
        pingReplyTemplate.setRequestReplyType(3);
        pingReplyTemplate.sync();

        // Uses BytesBody, whose one-byte body carries the minimum priority set in
        // buildFlowControlMgram.
        flowControlTemplate = new Mgram(false);
        flowControlTemplate.replaceHeader(new MgramHeader());
        flowControlTemplate.replaceFrame(new PlainFrame(flowControlTemplate));
        flowControlTemplate.replaceBody(
                       new BytesBody(flowControlTemplate));
        flowControlTemplate.setType((byte) 6);
        flowControlTemplate.setPriority((byte) 12);
        flowControlTemplate.setRequestReplyType(0);
        flowControlTemplate.sync();
      }


    /**
     * Create a mgram on the selected channel with the specified
     * tracking number ID and error code 
     * 
     * @param trackingID the tracking ID for the message
     * @param clientID the client ID for the message
     * @param errValue the error value
     * @param channel the channel for the mgram
     *
     * @return the generated message
     */
    public static IMgram buildAck(long trackingID, long clientID, short errValue, int channel)
      {
        // call the main build ack
        return 
          MgramCreator.buildAck(trackingID, clientID, errValue, false, 0, false, 0, channel);
      }


    /**
     * Create a mgram on the selected channel with the specified
     * tracking number ID and error code and guaranteed message value
     * 
     * @param trackingID the tracking ID for the message
     * @param clientID the client ID for the message
     * @param errValue the error value
     * @param hasGuaranteed a flag indicating whether the guaranteed value is set
     * @param guaranteedValue the guaranteed value for guaranteed messages
     * @param hasTxn true if a transaction id is provided
     * @param txn the transaction id if present
     * @param channel the channel for the mgram
     * 
     * @return the generated message
     */
    public static IMgram buildAck(long     trackingID,
                                  long     clientID,
                                  short    errValue,
                                  boolean  hasGuaranteed, 
                                  long     guaranteedValue,
                                  boolean  hasTxn,
                                  int      txn,
                                  int      channel)
      {
        // create the mgram
        IMgram result = null;
        // The template choice follows hasGuaranteed, which also decides below whether
        // guaranteedValue is applied.
        if (hasGuaranteed)
          {
            try
              {
                result = (IMgram)guaranteedAckTemplate.clone();
              }
            catch(CloneNotSupportedException e)
              { 
                /* don't do anything, this shouldn't ever happen */ 
              }
          }
        else
          {
            try
              {
                result = (IMgram)ackTemplate.clone();
              }
            catch(CloneNotSupportedException e)
              { 
                /* don't do anything, this shouldn't ever happen */ 
              }
          }

        // set the value of the new acknowledgement
        result.setChannel(channel);

        // set the guaranteed and transaction values if necessary
        if (hasGuaranteed) 
          {
            // guaranteedValue and txn are ignored unless their has-flags are true.
            result.setGuarenteed(guaranteedValue);
          }
        if (hasTxn)
          {
            result.setTxn(txn);
          }

        // set the values for the acknowledgement
        IAckHandle ack = (IAckHandle)result.getAckHandle();
        // These handle setters go to the AckPayload body chosen in the template. sync runs after
        // them so the encoding holds the new values.
        ack.setTrackingNumber(trackingID);
        ack.setErr(errValue);
        ack.setClientID(clientID);
        result.sync();

        // return the generated mgram
        return result;
      }

    /**
     * Constructor.
     */
    public MgramCreator()
      {
      }


    /**
     * Create a connect request message
     * 
     * @param body the body of the request
     * @param channel the channel for the request
     * 
     * @return the generated message
     */
    public IMgram buildConnectMgram(byte[] body, int channel)
      {
        // A connect request is built fresh as an outbound mgram rather than cloned. Its body is
        // the caller's bytes.
        Mgram cmgram = new Mgram(true);
        cmgram.setType((byte) 1);
        cmgram.setRequestReplyType(0);
        cmgram.setChannel(channel);
        cmgram.setBody(body);
        cmgram.sync();

        // return the connect message
        return cmgram;
      }

    /**
     * The method is used to build a disconnect request
     * 
     * @param channel the channel for the request
     * @param wantAck a flag indicating whether we want an acknowledgement
     * 
     * @return the generated message
     */
    public IMgram buildDisconnectRequest(int channel, boolean wantAck)
      {
        // The disconnect body is a single byte: 1 when an acknowledgement is wanted, otherwise 0.
        Mgram mgram = new Mgram(true);
        mgram.setType((byte) 7);
        mgram.setPriority((byte) 0);
        mgram.setRequestReplyType(2);
        mgram.setChannel(channel);
        mgram.setReplyToAddressFormat(0);
        byte[] body = new byte[1];
        body[0] = (byte) (wantAck ? 1 : 0);
        mgram.setBody(body);
        mgram.sync();

        return mgram;
      }

    /**
     * Construct an error message on the specified message channel
     * using the information from the original message and the
     * type of error that has occurred
     * 
     * @param errCode error code for the error
     * @param msgType message type for the error
     * @param origMgram the original message
     * @param channel the channel for the error message
     * 
     * @return the generated error message
     */
    public IMgram buildErrorMgram(int errCode, int msgType, IMgram origMgram, int channel)
      {
        // create our probable return mgram
        Mgram errMgram = new Mgram(false);
        // Built with inbound flag false and an UnknownTypeBody, like the templates. A null
        // origMgram is accepted and simply leaves the ID unset.
        errMgram.replaceHeader(new MgramHeader());
        errMgram.replaceFrame(new PlainFrame(errMgram));
        errMgram.replaceBody(new UnknownTypeBody(errMgram));

        // copy the id if one was assigned
        if ((origMgram != null) && origMgram.hasID()) 
          {
            errMgram.setID(origMgram.getID());
          }

        // set message type to error message
        errMgram.setType((byte) -1);
        errMgram.setChannel(channel);

        // set the error values
        errMgram.getErrorHandle().setErrCode(errCode);
        // The failing message type travels as the error info, next to the error code.
        errMgram.getErrorHandle().setErrInfo(msgType);
        errMgram.sync();
        return errMgram;
      }


    /**
     * This message builds a flow control message on the specified channel
     * 
     * @param minPriority the minimum priority allowable
     * @param channel the channel for the request
     * 
     * @return the generated message
     */
    public IMgram buildFlowControlMgram(byte minPriority, int channel)
      {
        IMgram fmgram = null;
        try
          {
            fmgram = (IMgram) flowControlTemplate.clone();
          }
        catch(CloneNotSupportedException e)
          {
            // ignore this exception, should never happen
          }

        // The template's min priority is replaced on the clone only, then synced.
        fmgram.getFlowControlHandle().setMinPriority(minPriority);
        fmgram.setChannel(channel);
        fmgram.sync();
        return fmgram;
      }


    /**
     * Build the reply message for the specified ping request
     * 
     * @param request the ping request mgram
     * 
     * @return the generated reply mgram
     */
    public IMgram buildPingReply(IMgram request)
      {
        // The reply takes the request's channel and raw body, so it echoes the ping payload.
        // request must not be null.
        IMgram reply = null;
        try
          {
            reply = (IMgram)pingReplyTemplate.clone();
          }
        catch(CloneNotSupportedException e)
          { 
            /* don't do anything, this shouldn't ever happen */ 
          }

        // make sure that we match the channel of the request
        reply.setChannel(request.getChannel());

        // copy the body of the request into the reply
        reply.setBody(request.getRawBody());
        
        reply.sync();
        
        // return our result message
        return reply;
      }


    /**
     * Build a ping request with the specified body on the specified
     * channel
     * 
     * @param body the body of the mgram
     * @param channel the channel for the mgram
     * 
     * @return the generated message
     */
    public IMgram buildPingRequest(byte[] body, int channel)
      {
        IMgram request = null;
        try
          {
            request = (IMgram)pingRequestTemplate.clone();
          }
        catch(CloneNotSupportedException e)
          { 
            /* don't do anything, this shouldn't ever happen */ 
          }
        request.setChannel(channel);
        request.setBody(body);
        request.sync();
        return request;
      }


    /**
     * This method builds an acknowledgement message with the specified tracking
     * number for a queued delivery mgram.
     * 
     * @param trackingID the tracking ID for the message
     * @param clientID the client ID for the message
     * @param errValue the error value
     * @param hasGuaranteed a flag indicating whether the guaranteed value is set
     * @param guaranteedValue the guaranteed value for guaranteed messages
     * @param hasTxn true if a transaction id is provided
     * @param txn the transaction id if present
     * @param channel the channel for the mgram
     * 
     * @return the generated message
     */
    public IMgram buildQAck(long trackingID, 
                            long  clientID,
                            short errValue, 
                            boolean hasGuaranteed, 
                            long guaranteedValue,
                            boolean hasTxn,
                            int txn,
                            int channel)
      {
        // create the mgram
        IMgram result = null;
        if (hasGuaranteed)
          {
            try
              {
                result = (IMgram)guaranteedAckTemplate.clone();
              }
            catch(CloneNotSupportedException e)
              { 
                /* don't do anything, this shouldn't ever happen */ 
              }
          }
        else
          {
            try
              {
                result = (IMgram)ackTemplate.clone();
              }
            catch(CloneNotSupportedException e)
              { 
                /* don't do anything, this shouldn't ever happen */ 
              }
          }

        // set the value of the new acknowledgement
        result.setType((byte) 14);
        // A queued ack differs from buildAck only in this type 14, which overrides the template's
        // type 3 after cloning.
        result.setChannel(channel);

        // set the guaranteed and transaction values if necessary
        if (hasGuaranteed)
          {
            result.setGuarenteed(guaranteedValue);
          }
        if (hasTxn)
          {
            result.setTxn(txn);
          }

        // set the values for the acknowledgement
        IAckHandle ack = (IAckHandle)result.getAckHandle();
        ack.setTrackingNumber(trackingID);
        ack.setErr(errValue);
        ack.setClientID(clientID);
        result.sync();

        // return the generated mgram
        return result;

      }


    /**
     * Build the mgram that is used for a transaction request
     * 
     * @param isCommit a flag indicating whether this is a commit or rollback 
     * request
     * @param oldUserTxn the old user transaction value
     * @param newUserTxn the new user transaction value
     * @param argID the unique argument ID for the transaction
     * @param channel the channel for the message
     * 
     * @return the generated message
     */
    public IMgram buildTxnRequest(
                                  boolean isCommit,
                                  int oldUserTxn, 
                                  int newUserTxn, 
                                  long argID, 
                                  int channel
                                 )
      {
        Mgram txnMgram = new Mgram(true);
        txnMgram.setType((byte) 8);
        txnMgram.setRequestReplyType(0);
        txnMgram.setPriority((byte) 0);
        txnMgram.setChannel(channel);
        // Layout: offset 0 commit flag, 2 new txn, 6 old txn, 10 argID, ending at 18.
        byte[] txnBody = new byte[txnBodySize];

        // write the type of transaction request
        int index = 0;
        // 1 means commit and 0 means rollback.
        ArrayUtil.writeShort(txnBody, index, (short)(isCommit ? 1 : 0));
        index += 2;

        // write the new transaction value
        ArrayUtil.writeInt(txnBody, index, newUserTxn);
        index += 4;

        // write the old transaction
        ArrayUtil.writeInt(txnBody, index, oldUserTxn);
        index += 4;

        // write the argument value...
        ArrayUtil.writeLong(txnBody, index, argID);
        txnMgram.setBody(txnBody);
        txnMgram.sync();
        
        // return the mgram
        return txnMgram;
      }

    /**
     * Build the version mgram for the specified channel over raw stream
     * 
     * @param channel the channel for the message
     * @param rawType the raw type of the mgram
     * 
     * @return the generated message
     */
    public IMgram buildVersionMgram(int channel, byte rawType)
      {
        // for version 24, we always build the version mgram in post
        // 22 style
        Mgram vmgram = new Mgram(true);
        // Version mgrams are always marked post-V22 here, whatever the raw type.
        vmgram.setType((byte) 4);
        vmgram.setRawType(rawType);
        vmgram.setChannel(channel);
        vmgram.setPostV22();
        vmgram.sync();
        return vmgram;
      }

    /**
     * @see progress.message.msg.IMgramConverter#createMgram(java.io.InputStream)
     */
    public IMgram createMgram(InputStream is) 
            throws IOException, EMgramVersionMismatch, EMgramFormatError
      {
        // Passes the security state from initializeConverter, which is null for any key that was
        // not supplied.
        return Mgram.createMgram(is,
                                 securityBuffer, 
                                 secureInputStream, 
                                 messageProtection, 
                                 clientSecurityContext);
      }

    /**
     * @see progress.message.msg.IMgramConverter#createMgram(progress.message.msg.IMgram)
     */
    public IMgram createMgram(IMgram value)
            throws IOException, EMgramVersionMismatch, EMgramFormatError
      {
        // make sure that we are ready to process this version of message
        switch(value.getVersion())
          {
            // Only version 24 passes through, unchanged. Any other version raises the runtime
            // EAssertFailure, not EMgramVersionMismatch.
            case 24 :
              {
                return value;
              }

            default :
              {
                throw new EAssertFailure(prAccessor.getString("UNABLE_TO_CONVERT"));
              }
          }
      }


    /**
     * Create an empty mgram of the given message indicating whether the message
     * will be sent or received on the channel
     * 
     * @param outbound a flag indicating whether the mgram is outbound or inbound
     * 
     * @return an empty mgram which can be populated with data
     */
    public IMgram createMgram(boolean outbound)
      {
        return new Mgram(outbound);
      }

    /**
     * Construct a mgram from the byte buffer. This method will read the byte
     * buffer without consuming it and will construct a mgram of the appropriate
     * type from the information.
     * 
     * @param buf the data to be converted into a mgram
     *
     * @return a mgram consuming the byte buffer
     *
     * @throws IOException when bad things happen
     * @throws EMgramVersionMismatch when the version of the mgram does not match
     *           the version processed by this converter
     * @throws EMgramFormatError if the format of the message is incorrect
     */
    public IMgram createMgram(byte[] buf) 
            throws IOException, EMgramVersionMismatch, EMgramFormatError
      {
        return new Mgram(buf);
      }


    /**
     * Initialize the mgram converter with the information necessary
     * for the converter to work between byte buffers and mgrams
     * 
     * @param params a collection of key-value pairs of initialization data
     *          used by the converter
     */
    public void initializeConverter(Hashtable params)
      {
        // Every call replaces all five fields. A missing key sets its field to null, and a value
        // of the wrong type fails the cast with ClassCastException.
        clientSecurityContext    = (ClientSecurityContext)  params.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
        secureInputStream        = (ISecureInputStream)   params.get(MgramConstants.SECURE_INPUT_STREAM);
        securityBuffer           = (byte[])               params.get(MgramConstants.SECURITY_BUFFER);
        messageProtection        = (IMessageProtection)   params.get(MgramConstants.MESSAGE_PROTECTION);
        statusListener           = (IMgramStatusListener) params.get(MgramConstants.MGRAM_STATUS_LISTENER);
      }
  }
