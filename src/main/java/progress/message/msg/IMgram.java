/*
 * A wire-protocol message as the client handles it, with header accessors (type, version, channel,
 * priority, subject, addresses, time to expire), body access, request and reply links, guaranteed
 * tracking, and typed handles for the ack, error and flow-control fields. Instances are read from
 * a stream by an IMgramConverter and written out by writeMgramToNetworkStream.
 */
package progress.message.msg;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.SidebandData;

/**
 * A message of the wire protocol: a header, a frame and a body.
 */
public interface IMgram
{
  public byte getType();
  public void setType(byte type);
  public byte getVersion();
  public byte getSessionVersion();
  public int getChannel();
  public void setChannel(int channel);
  public byte getPriority();
  public int length();
  public int getMessageLength();
  public byte[] getPayload();
  public byte[] getRawBody();
  public void setBody(byte[] body);
  public void setBody(byte[] body, int length);
  public String getSubject();
  public SidebandData getSidebandData();
  public boolean isRequest();
  public boolean isReply();
  public void setRequestReplyType(int type);
  public byte[] getReplyToAddress();
  public int getReplyToAddressFormat();
  public boolean isTTE();
  public long getTTE();
  public long getGuarenteedTrackingNum();
  public void setGuarenteed(long id);
  public void setTxn(int txn);
  public boolean hasID();
  public byte[] getID();
  /**
   * These four handles give the fields of the ack, error, flow control and queue flow control
   * kinds of mgram.
   */
  public IAckHandle getAckHandle();
  public IErrorHandle getErrorHandle();
  public IFlowControlHandle getFlowControlHandle();
  public IQueueFlowControlHandle getQueueFlowControlHandle();
  public void sync();
  public void setPriority(byte priority);
  public int getReplyPriority();
  public void setReplyPriority(int priority);
  public int getRouteLimit();
  public void setRouteLimit(int routelimit);
  public boolean isJMSPersistent();
  public void setJMSPersistent(boolean persistent);
  public void setTTE(long timetlive);
  public boolean isGuarenteed();
  public boolean isSuccessor();
  public void setSubject(String subject);
  public byte[] getDestinationAddress();
  public void setDestinationAddress(byte[] dest);
  public int getDestinationAddressFormat();
  public void setDestinationAddressFormat(int format);
  /**
   * A request carries its tracking number and the reply-to address both as bytes and as a string;
   * setReply links a reply to the request it answers.
   */
  public void setRequest(long tracking, byte[] replyTo, String replyToString);
  public void setReply(IMgram request);
  /**
   * Declares ENoTrackingNum for the case where there is no reply tracking number to return.
   */
  public int getReplyTracking() throws ENoTrackingNum;
  public void setID(byte[] id);
  public void setMgramSecure(IMessageProtection mp);

  /**
   * Writes the mgram to the stream, with the security context, secure stream and message
   * protection passed in for the write.
   */
  public void writeMgramToNetworkStream(OutputStream os,
                                        ClientSecurityContext ctx,
                                        ISecureOutputStream sos,
                                        IMessageProtection mp)
    throws IOException;
}
