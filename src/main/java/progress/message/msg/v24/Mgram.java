/*
 * Holds a message as three parts, a header, a frame and a body, and moves it to and from byte
 * streams. On read, initMgramFromStream parses the header, stops there for type 4, picks a body
 * class by type code, then reads a plain or secure frame followed by the body, decrypting and
 * mac-checking secure messages. On write, writeMgramToNetworkStream emits the same parts in the
 * same order, filling in the mac and pad for secure messages first. protectedClone lets two mgrams
 * share one header and frame, and the header and frame setters call ensureHeaderOwned or
 * ensureFrameOwned to take a private copy before changing a shared part.
 */
package progress.message.msg.v24;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.util.ArrayUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.MacInfoLinkedList;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SidebandData;

/**
 * A message made of a header, a frame and a body.
 */
public final class Mgram implements Cloneable, IMgram
{
  /**
   * 16 is the default route limit value.
   */
  static final int defaultRouteLimit = 16;


  static final int formatNone = 0;
  static final int formatOne = 1;
  static final int formatTwo = 2;
  static final int formatThree = 3;

  static final int statusZero = 0;
  static final int statusOne = 1;
  static final int statusTwo = 2;
  static final int statusThree = 3;

  /**
   * Count of leading header bytes covered by the mac when the message key macs the header, as
   * checked in verifyIntegrity.
   */
  static final int macLength = 8;

  /* request/reply vals */
  static final int replyTypeZero = 0;

  /**
   * Specifies a message as a request.
   */
  static final int replyTypeRequest = 2;

  /**
   * Specifies a message as a reply.
   */
  static final int replyTypeReply = 3;

   /**
    * Used to track the current 'status' of this mgram.
    */
  private int status = 0;

  /**
   * passed to the header when it is read from a stream.
   */
  private IMgramStatusListener statusListener = null;

  /**
   * Null until set up by the constructor or by initMgramFromStream; may be the same object as
   * another mgram's header while headerShared is set.
   */
  private MgramHeader header = null;

  /**
   * Stays null for a type 4 mgram read from a stream, because reading stops after the header.
   */
  private MgramFrame frame = null;

  /**
   * Also stays null for a type 4 mgram read from a stream, which is why getPayload and
   * getPayloadLength test for null.
   */
  private MgramBody body = null;

  // set while header or frame are shared with the mgram this was cloned from
  private boolean headerShared = false;
  private boolean frameShared = false;

  /**
   * With createParts true the mgram gets an empty header, a plain frame and a default body; with
   * false all three stay null so that initMgramFromStream can fill them. Either way the status
   * starts at 3.
   */
  Mgram(boolean createParts)
  {
    statusListener = null;
    if (createParts)
    {
      header = new MgramHeader();
      frame = new PlainFrame(this);
      body = new DefaultBody(this);
    }
    setStatus(3);
  }

  /**
   * Parses a whole mgram from an in-memory buffer through the overload that passes no key, streams
   * or protection objects.
   */
  Mgram(byte[] buf)
    throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    statusListener = null;
    initMgramFromStream(new ByteArrayInputStream(buf));
  }

  public void clearAddresses()
  {
    // The header is copied first if it is shared, so that clearing it cannot change a
    // protectedClone partner.
    ensureHeaderOwned();
    header.clearAddressFields();
    body.clearAddresses();
  }

  public void clearID()
  {
    // Only the body's id is cleared; the header's has-id mark set by setID is left as it is.
    body.clearID();
  }

  /**
   * Deep copy of header, frame and body.
   */
  public Object clone()
    throws CloneNotSupportedException
  {
    Mgram copy;
    copy =(Mgram)super.clone();
    // Unlike protectedClone, every part is copied, and the frame and body clones are handed the
    // new mgram so they refer to it rather than to this one.
    copy.header = (MgramHeader)header.clone();
    copy.frame = (MgramFrame)frame.clone(copy);
    copy.body = (MgramBody)body.clone(copy);
    // The copy owns its own parts, so it starts unshared even if this mgram is still sharing with
    // a third one.
    copy.headerShared = false;
    copy.frameShared = false;
    return copy;
  }

  /**
   * The body's mac info is the input to both computeMac on write and verifyIntegrity on read.
   */
  private MacInfoLinkedList macInfoList()
  {
    return body.getMacInfoList();
  }

  public static Mgram createMgram(InputStream is,
                                  byte[] digestKey,
                                  ISecureInputStream sis,
                                  IMessageProtection mp,
                                  ClientSecurityContext ctx)
    throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    // Built with no parts, so nothing exists until the stream has been read.
    Mgram mgram = new Mgram(false);
    mgram.initMgramFromStream(is, digestKey, sis, mp, ctx);
    return mgram;
  }

  public void createSidebandDataIfNeeded()
  {
    body.createSidebandDataIfNeeded();
  }

  /**
   * Picks the stream the body is read from. If a message-key digest or header mac is in use, the
   * frame's message key is decrypted with the session key, and when message-key encryption is also
   * set that key decrypts the body. Otherwise session-key encryption reads the body through the
   * default key. Every other case reads the body straight from the raw stream.
   */
  private void unwrapBody(InputStream is,
                          byte[] digestKey,
                          ISecureInputStream sis,
                          IMessageProtection mp,
                          ClientSecurityContext ctx)
    throws ESecurityGeneralException,
      IOException, EMgramFormatError
  {
    ctx.getSessionKey();
    byte sec = getSecurity();
    if (SecurityLogic.isMKeyDigest(sec) || SecurityLogic.isMKeyMacHeader(sec))
    {
      // The decrypted key is read back out of the frame's message key array right after this call.
      mp.decryptWithSessionKey(frame.getMessageKey(),
                              0,
                              frame.getMessageKeyLength());
      if (SecurityLogic.isMKeyEncryption(sec))
      {
        // the decrypted message key is the key of the body stream
        byte[] newbuf = new byte[frame.getMessageKeyLength()];
        System.arraycopy(frame.getMessageKey(), 0, newbuf, 0, newbuf.length);
        sis.setKey(newbuf);
        // The secure stream must expect the body plus its pad; for example a length of 100 with a
        // pad of 4 means 104 bytes.
        sis.bytesExpected(getMessageLength() + getMessagePad());
        body.readFrom(sis.getInputStream());
        return;
      }
    }
    else if (SecurityLogic.isSKeyEncryption(sec))
    {
      sis.useDefaultKey();
      sis.bytesExpected(getMessageLength() + getMessagePad());
      body.readFrom(sis.getInputStream());
      return;
    }
    // Reached when no encryption applies, including the case where a message-key digest is in use
    // without encryption.
    body.readFrom(is);
  }

  public IAckHandle getAckHandle()
  {
    return body.getAckHandle();
  }
  public int getChannel()
  {
    return header.getChannel();
  }
  public byte[] getDestinationAddress()
  {
    return body.getDestinationAddress();
  }
  public int getDestinationAddressFormat()
  {
    return header.getDestinationAddressFormat();
  }

  public IErrorHandle getErrorHandle()
  {
    return body.getErrorHandle();
  }

  public IFlowControlHandle getFlowControlHandle()
  {
    return body.getFlowControlHandle();
  }

  public long getGuarenteedTrackingNum()
  {
    return body.getGuarenteedTrackingNum();
  }

  public byte[] getID()
  {
    return body.getID();
  }
  public int getMessageLength()
  {
    return frame.getMessageLength();
  }
  public int getMessagePad()
  {
    return frame.getMessagePad();
  }

  /**
   * Get the serialized body, or null if there is no body.
   */
  public byte[] getPayload()
  {
    // For example, a type 4 mgram read from a stream has no body, so this returns null.
    byte[] newbody = null;
    if (body != null) newbody = body.toByteArray();
    return newbody;
  }
  public int getPayloadLength()
  {
    // Answers -1 rather than 0 when there is no body, so an empty body can be told apart from a
    // missing one.
    int length = -1;
    if (body != null) length = body.length();
    return length;
  }
  public byte getPriority()
  {
    // The header's int priority is narrowed to a byte.
    return (byte) header.getPriority();
  }

  public IQueueFlowControlHandle getQueueFlowControlHandle()
  {
    return body.getQueueFlowControlHandle();
  }

  public byte[] getRawBody()
  {
    return body.getRawBody();
  }

  public int getReplyPriority()
  {
    return body.getReplyPriority();
  }
  public byte[] getReplyToAddress()
  {
    return body.getReplyToAddress();
  }
  public int getReplyToAddressFormat()
  {
    return body.getReplyToAddressFormat();
  }
  public String getReplyToAddressString()
  {
    return body.getReplyToAddressString();
  }
  public int getReplyToAddressTracking()
    throws ENoTrackingNum
  {
    byte[] buf = body.getReplyToAddress();
    // Reads the last four bytes of the reply-to address, where setRequest puts the tracking
    // number; a 20 byte address gives the int at offset 16.
    return ArrayUtil.readInt(buf, buf.length - 4);
  }

  /**
   * Get the tracking number at the end of the destination address.
   *
   * @returns Return the tracking number.
   */
  public int getReplyTracking()
    throws ENoTrackingNum
  {
    // Only a reply whose destination carries tracking has the number. setReply copies the
    // request's reply-to address, tracking number included, into the destination, so the last four
    // bytes are read the same way as in getReplyToAddressTracking.
    if (header.isReply() &&
        body.hasDestinationTracking())
    {
      byte[] buf = body.getDestinationAddress();
      return ArrayUtil.readInt(buf, buf.length - 4);
    }
    else
    {
      throw new ENoTrackingNum();
    }
  }

  /**
   * Get the request/reply type of the Mgram.
   *
   * @returns Return the request/reply type.
   */
  public int getRequestReplyFieldType()
  {
    return header.getDeliveryMode();
  }

  /**
   * getRouteLimit
   *
   * @return int
   */
  public int getRouteLimit()
  {
    return header.getRouteLimit();
  }

  public byte getSecurity()
  {
    return frame.getSecurity();
  }
  public byte getSessionVersion()
  {
    return header.getExtension();
  }
  public SidebandData getSidebandData()
  {
    return body.getSidebandData();
  }
  public int getSourceAddressFormat()
  {
    return header.getSourceAddressFormat();
  }
  public int getStatus()
  {
    return status;
  }
  public String getSubject()
  {
    return body.getSubject();
  }
  public long getTTE()
  {
    return header.getTTE();
  }
  public byte getType()
  {
    return header.getType();
  }

  public byte getVersion()
  {
    return header.getVersion();
  }
  public boolean hasBody()
  {
    return body.hasBody();
  }
  public boolean hasID()
  {
    return header.hasID();
  }
  public boolean hasSubject()
  {
    return body.hasSubject();
  }
  public boolean hasTxn()
  {
    return header.hasTxn();
  }

  /**
   * Reads an mgram without security parameters.
   */
  public void initMgramFromStream(InputStream is) throws IOException,
      EMgramVersionMismatch, EMgramFormatError
  {
    initMgramFromStream(is, null, null, null, null);
  }

  /**
   * Reads header, frame and body; secure mgrams are decrypted and
   * their macs verified.
   */
  public void initMgramFromStream(InputStream is,
                                  byte[] digestKey,
                                  ISecureInputStream sis,
                                  IMessageProtection mp,
                                  ClientSecurityContext ctx)
    throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    // read the header
    header = new MgramHeader(is, statusListener,this);

    //
    // Type 4 has no frame or body.
    //
    if (getType() == 4)
    {
      // A type 4 mgram is header only, so the frame and body are left as they were.
      return;
    }

    //
    // pick the body for the type.
    //
    switch(getType())
    {
    // Each type code selects the body class that parses its bytes, and codes that are not listed
    // fall back to DefaultBody.
    case -1:
      body = new UnknownTypeBody(this);
      break;
    case 3:
    case 14:
      body = new AckPayload(this);
      break;
    case 4:
      return;
    case 6:
      body = new BytesBody(this);
      break;
    case 18:
    case 19:
      body = new ControlBody(this);
      break;
    case 20:
      body = new StreamBody(this);
      break;
    default:
      body = new DefaultBody(this);
    }
    // The frame must be read before the body because getSecurity, getMessageLength and
    // getMessagePad all come from the frame. The integrity check runs last because it needs the
    // body's mac info and the decrypted message key.
    if (isSecure())
    {
      frame = new SecureFrame(this, mp);
      frame.readFrom(is);
      unwrapBody(is, digestKey, sis, mp, ctx);
      verifyIntegrity(mp, ctx);
    }
    else
    {
      // An unsecured mgram has a plain frame and a body read straight from the same stream.
      frame = new PlainFrame(this);
      frame.readFrom(is);
      body.readFrom(is);
    }
  }

  /**
   * isDiscardable
   *
   * @return boolean
   */
  public boolean isDiscardable()
  {
    return header.isDiscardable();
  }

  public boolean isGuarenteed()
  {
    return header.isGuarenteed();
  }

  /**
   * Specifies if this message is persistent or non-persistent as
   * described by JMS.
   *
   * @return  true for a persistent message.
   */
  public boolean isJMSPersistent()
  {
    return header.isJMSPersistent();
  }

  /**
   * Is the Mgram a Reply?
   * @return Returns a boolean value, where True signifies the Mgram is a repy;
   *  False otherwises.
   */
  public boolean isReply()
  {
    return header.isReply();
  }
  /**
   * Is the Mgram a Request?
   * @return Returns a boolean value, where True signifies the Mgram is a Request;
   *  False otherwises.
   */
  public boolean isRequest()
  {
    return header.isRequest();
  }
  public boolean isSecure()
  {
    return header.isSecure();
  }

  public boolean isSuccessor()
  {
    return header.isSuccessor();
  }
  public boolean isTTE()
  {
    return header.getTTE() != 0L;
  }

  /**
   * A uniform means of getting the byte length of an mgram without having
   * to deep parse.
   */
  public int length()
  {
    // Adds up the three stored lengths without walking the body's fields.
    return header.getHeaderLength() + frame.length() + body.length();
  }

  public void protectSideband()
  {
    body.protectSideband();
  }

  /**
   * Shares header and frame until one of them is modified.
   */
  public Object protectedClone()
    throws CloneNotSupportedException
  {
    // The copy gets the same header and frame objects, and both this mgram and the copy are marked
    // as sharing them. Each side clones the part on its own first write, even if the other side
    // has already done so. Only the body is copied here, through its own protectedClone.
    Mgram copy;
    copy =(Mgram) super.clone();
    copy.headerShared = copy.frameShared = true;
    headerShared = frameShared = true;
    copy.body = (MgramBody)body.protectedClone(copy);
    return copy;
  }

  private void reservePadding(IMessageProtection mp)
  {
    // The pad is the protection's output size minus the body length; if mp turns a 13 byte body
    // into 16 bytes, the pad is 3.
    int bl = body.length();
    int ns = mp.getOutputSize(bl);
    frame.setMessagePad(ns - bl);
  }

  /**
   * removeTTE
   */
  public void removeTTE()
  {
    ensureHeaderOwned();
    header.setHasTTE(false);
  }

  /**
   * removeTxn
   */
  public void removeTxn()
  {
    ensureHeaderOwned();
    header.setHasTxn(false);
  }

  public void setBody(byte[] newbody)
  {
    // A null body is passed on with length 0.
    if(newbody != null)
      setBody(newbody,newbody.length);
    else
      setBody(newbody,0);
  }

  public void setBody(byte[] newbody, int length)
  {
    body.setBody(newbody, length);
  }

  /**
   * setChannel
   */
  public void setChannel(int channel)
  {
    ensureHeaderOwned();
    header.setChannel(channel);
  }

  public void setDestinationAddress(byte[] dest)
  {
    body.setDestinationAddress(dest);
  }

  public void setDestinationAddressFormat(int dstaddrfmt)
  {
    ensureHeaderOwned();
    header.setDestinationAddressFormat(dstaddrfmt);
  }

  /**
   * setDiscardable
   *
   * @param discardable
   *                   whether this mgram may be discarded
   */
  public void setDiscardable(boolean discardable)
  {
    ensureHeaderOwned();
    header.setDiscardable(discardable);
  }

  /**
   * A frame installed here belongs to this mgram alone, so the shared mark is cleared.
   */
  void replaceFrame(MgramFrame frame)
  {
    this.frame = frame;
    frameShared = false;
  }

  public void setGuarenteed(long id)
  {
    ensureHeaderOwned();
    // The header's guaranteed flag and the body's tracking number are set together.
    header.setGuarenteed(true);
    body.setGuarenteedTrackingNum(id);
  }

  /**
   * Marks the header as having an id and stores the id in the body.
   */
  public void setID(byte[] id)
  {
    // The header mark and the id in the body are kept in step.
    ensureHeaderOwned();
    header.markHasID();
    body.setID(id);
  }

  public void setJMSPersistent(boolean persistant)
  {
    ensureHeaderOwned();
    header.setJMSPersistent(persistant);
 }

  public void setMgramSecure(IMessageProtection mp)
  {
    // Both parts are made private first so that neither the secure flag nor the frame swap reaches
    // a partner mgram; toSecure then builds the secure frame with mp.
    ensureHeaderOwned();
    ensureFrameOwned();
    header.setSecure(true);
    frame = frame.toSecure(mp);
  }

  /**
   * Body sharing is not tracked, so there is no flag to clear.
   */
  void replaceBody(MgramBody body)
  {
    this.body = body;
  }

  public void setPostV22()
  {
    header.markExtended();
  }

  public void setPriority(byte priority)
  {
    ensureHeaderOwned();
    header.setPriority(priority);
  }
 /**
   * Set Mgram to be a reply to the given request.
   *
   * @param mg request to reply to.
   */
  public void setReply(IMgram mg)
  {
    ensureHeaderOwned();
    header.setRequestReplyType(replyTypeReply);

    // The request's reply-to address and its format become this reply's destination, which is
    // where getReplyTracking finds the tracking number.
    body.setDestinationAddress(mg.getReplyToAddress()); // where the reply is to go
    header.setDestinationAddressFormat(mg.getReplyToAddressFormat()); // its format
  }

  public void setReplyPriority(int priority)
  {
    body.setReplyPriority(priority);
  }

  public void setReplyToAddressFormat(int replytoaddrformat)
  {
    body.setReplyToAddressFormat(replytoaddrformat);
  }

  public void setReplyToString(String rts)
  {
    body.setReplyToString(rts);
  }

  /**
   * Builds the reply-to address as a copy of repto with four extra bytes. It overwrites bytes 10
   * to 13 of the copy with a fixed value, stores the low 32 bits of trknum in the last four bytes,
   * and increments the first two bytes as one 16 bit counter. For a 16 byte repto the result is 20
   * bytes long with the tracking number at offset 16.
   */
  public void setRequest(long trknum, byte[] repto, String reptostr)
  {
      ensureHeaderOwned();
      int reptolen = repto.length;
      // room for the tracking number after the reply address
      byte[] newto = new byte[reptolen + 4];

      System.arraycopy(repto, 0, newto, 0, repto.length);

      ArrayUtil.writeInt(newto, 10, -1836570336);
      ArrayUtil.writeInt(newto, repto.length, (int) trknum);

      // bump the 2 byte stamp, carrying into the high byte
      if (++newto[1] == 0)
      {
        newto[0]++;
      }

      // The body takes the extended address, and the header is only marked as a request after
      // that.
      body.setReplyTo(newto, reptostr);
      header.setRequestReplyType(replyTypeRequest);
  }

  public void setRequestReplySend()
  {
    ensureHeaderOwned();
    header.setRequestReplyType(replyTypeZero);
  }

  public void setRequestReplyType(int type)
  {
    ensureHeaderOwned();
    header.setRequestReplyType(type);
  }

  public void setRouteLimit(int routelimit)
  {
    ensureHeaderOwned();
    header.setRouteLimit(routelimit);
  }

  public void setSecurityAttribute(byte sec)
  {
    frame.setSecurity(sec);
  }

  public void setSidebandData(SidebandData sideband)
  {
    body.setSidebandData(sideband);
  }

  void replaceHeader(MgramHeader header)
  {
    // As with replaceFrame, a header installed here belongs to this mgram alone.
    this.header = header;
    headerShared = false;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public void setSubject(String subject)
  {
    body.setSubject(subject);
  }

  public void setSuccessor(boolean successor)
  {
    ensureHeaderOwned();
    header.setSuccessor(successor);
  }

  public void setTTE(long timetlive)
  {
    ensureHeaderOwned();
    header.setTTE(timetlive);
  }

  public void setTxn(int txn)
  {
    ensureHeaderOwned();
    header.setHasTxn(true);
    body.setTxn(txn);
  }

  public void setType(byte type)
  {
    ensureHeaderOwned();
    header.setType(type);
  }

  void setRawType(byte type)
  {
    ensureHeaderOwned();
    header.setRawType(type);
  }

  /**
   * Shallow copies of header, frame and body.
   */
  public Object shallowClone()
    throws CloneNotSupportedException
  {
    Mgram copy;
    copy = (Mgram) super.clone(); // clone mgram.class fields
    copy.header = (MgramHeader)header.shallowClone();
    copy.frame = (MgramFrame)frame.shallowClone(copy);
    copy.body = (MgramBody)body.shallowClone(copy);
    return copy;
  }

  public void sync()
  {
    // Both shared parts are made private first, because refreshing their bytes must not alter a
    // partner mgram.
    ensureHeaderOwned();
    ensureFrameOwned();
    header.refreshBytes();
    frame.sync();
    body.sync();
  }

  /**
   * Make an mgram.
   *
   * @return the header, frame and body bytes
   */
  public byte[] toByteArray()
  {
    // Concatenates the three serialized parts; a 12 byte header, an 8 byte frame and a 30 byte
    // body give 50 bytes, with the frame at offset 12 and the body at offset 20.
    byte[] header_bytes = header.copyBytes();
    byte[] frame_bytes = frame.toByteArray();
    byte[] body_bytes = body.toByteArray();
    int headerlength = header_bytes.length;
    int framelength = frame_bytes.length;
    int bodylength = body_bytes.length;
    byte[] result = new byte[headerlength + framelength + bodylength];
    System.arraycopy(header_bytes, 0, result, 0, headerlength);
    System.arraycopy(frame_bytes, 0, result, headerlength, framelength);
    System.arraycopy(body_bytes, 0, result, headerlength + framelength,
                     bodylength);
    return result;
  }

  private void ensureFrameOwned()
  {
    if (frameShared)
    {
      // The clone is handed this mgram as its owner, as clone does for the copy.
      try { frame = (MgramFrame)frame.clone(this); } catch (CloneNotSupportedException cnse) { cnse.printStackTrace(); }
      frameShared = false;
    }
  }

  private void ensureHeaderOwned()
  {
    if (headerShared)
    {
      // Takes a private copy of a header that a protectedClone partner still refers to.
      try { header = (MgramHeader) header.clone(); } catch (CloneNotSupportedException cnse) { cnse.printStackTrace(); }
      headerShared = false;
    }
  }

  public void unprotectSuccessor()
  {
    ensureHeaderOwned();

  }

  /**
   * Checks the mac in the frame with one of three keys chosen by the security byte. A session-key
   * digest uses the context's digest key over the body mac info. A message-key digest uses the
   * decrypted message key over the same info. A message-key header mac uses the message key over
   * the first macLength header bytes. A mismatch throws EIntegrityCompromised, and if none of the
   * three flags is set nothing is checked.
   */
  private void verifyIntegrity(IMessageProtection mp,
                               ClientSecurityContext ctx)
    throws ESecurityGeneralException, EIntegrityCompromised
  {
    MacInfoLinkedList pl = null;
    // The session-key digest is tested first, so it wins if more than one flag is set.
    byte sec = getSecurity();
    // the body mac info is only needed when a digest is in use
    if (SecurityLogic.isSKeyDigest(sec) || SecurityLogic.isMKeyDigest(sec))
      pl = macInfoList();
    if (SecurityLogic.isSKeyDigest(sec))
    {
      byte[] digestKey = ctx.getDigestKey();
      if (mp.verifyMac(digestKey,
                       0, digestKey.length,
                       pl,
                       frame.getMac(),
                       0,
                       frame.getMacLength()) == false)
      {
        throw new EIntegrityCompromised();
      }
    }
    else if (SecurityLogic.isMKeyDigest(sec))
    {
      if (mp.verifyMac(frame.getMessageKey(),
                       0,
                       frame.getMessageKeyLength(),
                       pl,
                       frame.getMac(),
                       0,
                       frame.getMacLength()) == false)
      {
        throw new EIntegrityCompromised();
      }
    }
    else if (SecurityLogic.isMKeyMacHeader(sec))
    {
      if (mp.verifyMac(frame.getMessageKey(),
                       0,
                       frame.getMessageKeyLength(),
                       header.getBytes(),
                       0,
                       macLength,
                       frame.getMac(),
                       0,
                       frame.getMacLength()) == false)
      {
        throw new EIntegrityCompromised();
      }

    }
  }

  public void writeMgramToNetworkStream(OutputStream os,
                                        ClientSecurityContext ctx,
                                        ISecureOutputStream sos,
                                        IMessageProtection mp)
    throws IOException
  {
    final boolean donewithframe = true;
    // The header always goes out first, and type 4 mgrams stop here, matching the read side.
    header.writeHeader(os, donewithframe);
    //
    // Type 4 has no frame or body.
    //
    if (header.getType() == 4)
    {
      return;
    }

    if (isSecure())
    {
      byte sec = getSecurity();
      // The mac has to be computed and stored in the frame before the frame is written.
      if (SecurityLogic.isSKeyDigest(sec))
      {
        byte[] seskey = ctx.getSessionKey();

        byte[] dummykey = new byte[seskey.length];
        System.arraycopy(seskey, 0, dummykey, 0, seskey.length);
        // store the mac in the frame
        byte[] digestKey = ctx.getDigestKey();
        byte[] digest = computeMac(digestKey, mp);
        frame.setMac(digest);
      }
      // The pad is reserved before the frame is written because the frame carries the pad length
      // that the reader uses to size the body.
      reservePadding(mp);
      frame.writeSecure(os, mp);
      // Session-key encryption sends the body through the secure stream with the default key, and
      // the flush pushes out any encrypted bytes still held in that stream. Otherwise the body
      // goes straight to os after the frame.
      if (SecurityLogic.isSKeyEncryption(getSecurity()))
      {
        sos.useDefaultKey();
        OutputStream out = sos.getOutputStream();
        body.writeTo(out);
        out.flush();
      }
      else
      {
        body.writeTo(os);
      }
    }
    else
    {
      // An unsecured mgram writes its frame and body as they are.
      frame.writeTo(os);
      body.writeTo(os);
    }
  }

  /**
   * Computes the mac of the body mac info with the given key.
   */
  private byte[] computeMac(byte[] digestKey, IMessageProtection mp)
    throws ESecurityGeneralException
  {
    MacInfoLinkedList pldata = macInfoList();
    byte[] macout;
    int hashlen;

    // Locking mp stops other threads that also lock it from using it between reading the hash size
    // and writing the mac.
    synchronized(mp)
    {
      // The output buffer is sized to the protection's hash size, and the whole buffer is filled.
      macout = new byte[hashlen=mp.getHashSize()];
      mp.mac(digestKey,
                    0,
                    digestKey.length,
                    pldata,
                    macout,
                    0,
                    hashlen);
    }
    return macout;
  }

}
