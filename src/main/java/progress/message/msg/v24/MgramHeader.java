package progress.message.msg.v24;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgramStatusListener;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.prAccessor;

/**
 * The Mgram header contains meta-information about the message.
 */

final class MgramHeader implements Cloneable
{
  /**
   * These defaults are captured once into DEFAULT_HEADER, so changing them changes every header
   * built with the no-argument constructor.
   */
  private byte version = 2;
  private byte mode = 0x00;
  private byte headerType = (byte)0x18;

  private byte flagsHigh;
  private byte flagsLow;
  /**
   * Packs qos into the high nibble and priority into the low nibble. For example, qos 2 and
   * priority 5 give 0x25.
   */
  private byte counts;  // priority and quality of service

  /**
   * All of these variables are "derived" from the byte array. They are
   * synchronized with the byte array on each modification
   */
  private int priority;
  private int qos;
  /**
   * Zero has two meanings here. While expires is set, getTTE treats zero as "not yet read
   * from the bytes". setTTE(0) clears expires.
   */
  private long expiration = 0;
  private int sizeLimit = Mgram.defaultRouteLimit;
  private int deliveryMode;
  private boolean reliable;
  private boolean compressed;
  private boolean transacted;
  private boolean retained = false;
  private boolean discardable = false;
  private boolean sequenced = false;
  private boolean expires = false;
  /**
   * Set by readHeader because the stored expiration is time remaining. The first getTTE
   * adds the current time to it and then clears this flag.
   */
  private boolean expiryPending = false;
  private boolean paused;
  private int channel;
  private boolean successor;
  private boolean jmsPersistent;


  private boolean extended;
  private byte extension = 0x16;
  private static final byte EXTENSION_FLAG = (byte)0x01;


  private static final byte EXTENSION_FLAG_SECOND = (byte)0x02;
  // Message size code
  private int sizeCode = 0x7;

  private long sequenceHint = 0;


  // flags
  private static final byte FLAG_BIT_4 = (byte)0x4;
  private static final byte FLAG_BIT_8 = (byte)0x8;
  private static final byte FLAG_BIT_16 = (byte)0x10;
  /**
   * Selects the two delivery-mode bits of flagsLow, giving values 0 to 3.
   */
  private static final int  FLAG_MASK_3 = (byte)0x3;
  private static final int  FLAG_MASK_1 = (byte)0x1;


  // second set of flags
  private static final byte FLAG_BIT_4_SECOND = (byte)0x4;
  private static final byte FLAG_BIT_8_SECOND = (byte)0x8;
  private static final int FLAG_BIT_16_SECOND = (byte)0x10;
  private static final byte FLAG_BIT_32 = (byte)0x20;
  private static final byte FLAG_BIT_64 = (byte)0x40;
  private static final byte FLAG_MASK_3_SECOND = (byte)0x3;
  private static final int FLAG_BIT_128 = 0x80;
  private static final int FLAG_MASK_7 = (byte)0x7;


  // header bytes
  private static final int HEADER_LENGTH = 20;

  /**
   * Layout as written by writeHeader: byte 0 header type, 1 version, 2 mode, 3-4 channel, 5
   * flagsHigh, 6 flagsLow, 7 counts, 8-15 expiration, 16-19 size limit (the route limit), and for
   * version 4 with mode bit 1 set a 21st byte, the extension. Mode bits 2-3 and 4-5 hold the
   * destination and source address formats, bit 6 has-ID and bit 7 secure; flagsHigh bit 5 is the
   * successor flag and bit 6 JMS-persistent.
   */
  private static final int OFFSET_VERSION = 0;
  private static final int OFFSET_MODE = 1;
  private static final int OFFSET_HEADER_TYPE = 2;
  private static final int OFFSET_VERSION_SECOND = 2;
  private static final int OFFSET_MODE_SECOND = 2;

  private static final int OFFSET_CHANNEL = 3;
  private static final int OFFSET_FLAGS_HIGH = 5;
  private static final int OFFSET_FLAGS_LOW = 6;
  private static final int OFFSET_COUNTS = 7;

  private static final int OFFSET_EXPIRATION = 8;
  private static final int OFFSET_SIZE_LIMIT = 16;
  private static final int OFFSET_END = HEADER_LENGTH;


  /**
   * When dirty is false, this array holds the current encoding and setters patch it in place. When
   * dirty is true, the fields are authoritative and refreshBytes rebuilds the array.
   */
  private byte[] bytes = null;
  private boolean dirty = false;

  /**
   * Filled by the static initializer before any default-constructed header exists. The template
   * itself uses MgramHeader(false) because the true path copies this array.
   */
  private static byte[] DEFAULT_HEADER = null;
  static {
    /**
     * Build a header with all of the default values to serve as a template
     */
    MgramHeader header = new MgramHeader(false);
    // since we created a fresh header and the byte array is dirty,
    // fill the byte array now so that it can be used as a template
    header.refreshBytes();
    // cache that template
    DEFAULT_HEADER = header.bytes;
  }

// CONSTRUCTORS -------------------------------------------------------------------------------------
  /**
   * Constructs a message header initialized from the default template.
   */
  MgramHeader() {
    this (true);
  }

  /**
   * Constructs and object from a input stream.
   * @param stream the source for the object.
   * @throws IOException thrown if a stream read error occurs.
   * @throws EMgramVersionMismatch if the version number does not match expected value.
   */
  MgramHeader(InputStream stream, IMgramStatusListener listener, Mgram mgram) throws IOException, EMgramVersionMismatch
  {
    if (listener != null) {
      listener.setStatus((byte) 0);
    }

    bytes = new byte[HEADER_LENGTH];
    // The first byte is read alone so the listener can report status 1 as soon as anything
    // arrives. The listener may be null; mgram may not.
    StreamUtil.readBytes(stream, bytes, OFFSET_VERSION, 1);

    if (listener != null) {
      listener.setStatus((byte) 1);
    }

    // Reads the remaining 19 of the 20 header bytes.
    StreamUtil.readBytes(stream, bytes, OFFSET_MODE, HEADER_LENGTH - 1);
    headerType = bytes[OFFSET_VERSION];
    version = bytes[OFFSET_MODE];
    channel = ArrayUtil.readShort(bytes, OFFSET_CHANNEL) & 0xFFFF;

    // The version-4 path decodes no flags or counts, so those fields keep their defaults.
    if (version == 4) {
      readExtendedHeader(stream);
    } else {
      readHeader(stream);
    }

    // Reached only after the whole header has been read and checked.
    mgram.setStatus(1);
  }

  /**
   * With false, bytes stays null and dirty forces refreshBytes to encode the field defaults.
   */
  private MgramHeader(boolean defaultInit) {
    if (defaultInit) {
      // initialize a header with the default values, copied of course,
      // from the static DEFAULT_HEADER.
      bytes = new byte[HEADER_LENGTH];
      System.arraycopy(DEFAULT_HEADER, 0, bytes, 0, HEADER_LENGTH);
    } else {
      dirty = true;
    }
  }

// PACKAGE METHODS ----------------------------------------------------------------------------------

  boolean isDefaultMode() {
    return (
      deliveryMode == 3 &&
      priority == 3
    );
  }

  void resetPriority() {
    this.setPriority(0);
  }

// PUBLIC METHODS -----------------------------------------------------------------------------------

  /**
   * Clones a Mgram header, copying its byte array
   */
  public Object clone() throws CloneNotSupportedException {
    // super.clone shares the bytes array. Copying it keeps the clone's in-place setters from
    // writing into this header.
    MgramHeader clone = (MgramHeader)super.clone();

    if (bytes != null) {
      // if we have cached bytes, copy them
      clone.bytes = new byte[clone.bytes.length];
      System.arraycopy(bytes, 0, clone.bytes, 0, clone.bytes.length);
    } else {
      // otherwise, leave them empty
      clone.bytes = null;
    }

    return clone;
  }

  /**
   * Sets the paused flag of this Mgram.
   */
  void pause() {
    paused = true;
    syncHeaderBytes();
  }

// INTERNAL METHODS ---------------------------------------------------------------------------------

  /**
   * Enables/disables the use of an expiration date
   */
  void setHasTTE(boolean expires) {
    // Only marks dirty. The bytes are rebuilt on the next getBytes or writeHeader.
    if (this.expires != expires) {
      this.expires = expires;
      dirty = true;
    }
  }

  int getRouteLimit() {
    return sizeLimit;
  }

  int getPriority() {
    return priority;
  }

  byte getMode() {
    return mode;
  }

  /**
   * Returns the internal array, not a copy. Use copyBytes when the caller may modify it.
   */
  byte[] getBytes() {
    refreshBytes();
    return bytes;
  }

  int getDeliveryMode() {
    return deliveryMode;
  }

  int getSizeCode() {
    return sizeCode;
  }

  byte getExtension() {
    if (this.version != 4) {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    return extension;
  }

  int getQos() {
    return qos;
  }

  /**
   * Returns this Mgram's expiration, if one is set. A value still pending
   * from the header bytes is read lazily and made absolute by adding the
   * current time.
   */
  long getTTE() {
    // bytes must be non-null here. If 5000 ms remained when read at time T, the result is T+5000,
    // computed only once.
    if (isExpires() && expiration == 0) {
      // restore the value of expiration from the header bytes before returning it
      expiration = ArrayUtil.readLong(bytes, OFFSET_EXPIRATION);

      if(expiryPending) {
        expiration += System.currentTimeMillis();
        expiryPending = false;
      }
    }

    return expiration;
  }

  byte getType() {
    return version;
  }

  byte getVersion() {
    return headerType;
  }

  boolean isPaused() {
    return paused;
  }

  /**
   * Returns true if an expiration is set for this Mgram
   */
  boolean isExpires() {
    return expires;
  }

  boolean isCompressed() {
    return compressed;
  }

  /**
   * The version must already be set from this Mgram's header when this method is called
   */
  void readHeader(InputStream stream) throws EMgramVersionMismatch {
    // For versions other than 4, only header type 0x18 is accepted. The fields are decoded from
    // bytes already filled in; the stream is not read.
    if (version != 4) {
      if (headerType != 0x18) {
        throw new EMgramVersionMismatch(headerType);
      }
    }

    mode = bytes[OFFSET_MODE_SECOND];

    // get the counts
    counts = bytes[OFFSET_COUNTS];
    // Counts 0x25 gives priority 5 and qos 2. The masks discard sign extension of the byte.
    priority = (int)(counts & 0x0f);
    qos = (int)((counts & 0xf0) >>> 4);
    flagsHigh = bytes[OFFSET_FLAGS_HIGH];
    flagsLow = bytes[OFFSET_FLAGS_LOW];
    sizeLimit = ArrayUtil.readInt(bytes, OFFSET_SIZE_LIMIT);

    // set flags
    deliveryMode = (flagsLow & FLAG_MASK_3) & 0xFF;
    reliable = (flagsLow & FLAG_BIT_4) > 0;
    compressed = (flagsHigh & FLAG_BIT_8) != 0;
    transacted = (flagsHigh & FLAG_BIT_16) != 0;
    retained = (flagsHigh & FLAG_BIT_4) != 0;
    expires = (flagsLow & FLAG_BIT_8) != 0;
    expiryPending = true;
    sequenced = (flagsLow & FLAG_BIT_16_SECOND) != 0;
    discardable = (flagsLow & FLAG_BIT_32) != 0;
    paused = (flagsLow & FLAG_BIT_64) != 0;
    successor = (flagsHigh & FLAG_BIT_32) != 0;
    jmsPersistent = (flagsHigh & FLAG_BIT_64) != 0;

    /*
     * The size code is bits 0-1 of flagsHigh and bit 7 of flagsLow.
     * Form the final size code value as flagsHigh's bits - ... - bit 7 of flagsLow
     */
    sizeCode = ((flagsHigh & FLAG_MASK_3) << 1) | ((flagsLow & FLAG_BIT_128) >>> 7);
  }

  void readExtendedHeader(InputStream stream) throws IOException {
    // Bit 0 of byte 2 marks the header as extended. Bit 1 means one extra extension byte follows
    // the 20 header bytes on the stream.
    extended = (bytes[OFFSET_HEADER_TYPE] & EXTENSION_FLAG) > 0;
    if ((bytes[OFFSET_HEADER_TYPE] & EXTENSION_FLAG_SECOND) > 0) {
      this.extension = StreamUtil.readByte(stream);
      byte[] withExtension = new byte[HEADER_LENGTH + 1];
      System.arraycopy(bytes, 0, withExtension, 0, HEADER_LENGTH);
      withExtension[HEADER_LENGTH] = this.extension;
      bytes = withExtension;
    }
  }

  public boolean isDiscardable() {
    return discardable;
  }

  boolean isReliable() {
    return reliable;
  }

  boolean isRetained() {
    return retained;
  }

  boolean isReply() {
    // The delivery mode holds the request/reply type; 3 is a reply.
    if (this.getDeliveryMode() == 3) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Delivery mode 2 is a request.
   */
  boolean isRequest() {
    // Message is a request.
    if (this.getDeliveryMode() == 2) {
      return true;
    } else {
      return false;
    }
  }

  boolean isGuarenteed() {
    return sequenced;
  }

  boolean hasTxn() {
    return transacted;
  }

  int getHeaderLength() {
    return HEADER_LENGTH;
  }

  void setRouteLimit(int sizeLimit) {
    // Writes into bytes even while dirty, so bytes must be non-null. A later rebuild reads the
    // field anyway.
    if (this.sizeLimit != sizeLimit) {
      this.sizeLimit = sizeLimit;
      ArrayUtil.writeInt(bytes, OFFSET_SIZE_LIMIT, this.sizeLimit);
    }
  }

  /**
   * Only the low 4 bits reach the bytes. Priority 17 is encoded as 1 while this field keeps 17.
   */
  void setPriority(int priority) {
    this.priority = priority;
    syncHeaderBytes();
  }

  void setDiscardable(boolean discardable) {
    if (discardable != this.discardable) {
      this.discardable = discardable;
      syncHeaderBytes();
    }
  }

  void setReliable(boolean reliable) {
    this.reliable = reliable;
    syncHeaderBytes();
  }

  void setRetained(boolean retained) {
    if (retained != this.retained) {
      this.retained = retained;
      syncHeaderBytes();
    }
  }

  void setGuarenteed(boolean sequenced) {
    if (sequenced != this.sequenced) {
      this.sequenced = sequenced;
      // Only marks dirty; the flag is encoded on the next rebuild.
      dirty = true;
    }
  }

  void markExtended() {
    if (this.version != 4) {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    extended = true;
    setMode((byte) (mode | EXTENSION_FLAG));
  }

  void setMode(byte mode) {
    if (mode != this.mode) {
      this.mode = mode;
      // While dirty, the rebuild takes mode from the field.
      if (!dirty) {
        bytes[OFFSET_MODE_SECOND] = this.mode;
      }
    }
  }

  void setRequestReplyType(int deliveryMode) {
    this.deliveryMode = deliveryMode;
    syncHeaderBytes();
  }

  void setSizeCode(int sizeCode) {
    if (sizeCode != this.sizeCode) {
      this.sizeCode = sizeCode;
      syncHeaderBytes();
    }
  }

  void setHasTxn(boolean transacted) {
    if (transacted != this.transacted) {
      this.transacted = transacted;
      syncHeaderBytes();
    }
  }

  /**
   * Resets the expiration of this Mgram. A value of zero clears the
   * expiration; any other value enables it.
   */
  void setTTE(long expiration) {
    if (this.expiration != expiration) {
      if (expiration == 0) {
        expires = false;
      } else {
        expires = true;
      }

      this.expiration = expiration;

      dirty = true;
      expiryPending = false;
    }
  }

  void setCompressed (boolean compressed) {
    this.compressed = compressed;
    syncHeaderBytes();
  }

  /**
   * Writes into bytes directly, so bytes must be non-null.
   */
  void setType(byte version) {
    if (this.version != version) {
      this.version = version;
      bytes[OFFSET_MODE] = this.version;
    }
  }

  void setHeaderType(byte headerType) {
    this.headerType = headerType;
    bytes[OFFSET_VERSION] = this.headerType;
  }

  int getChannel() {
    return channel;
  }

  void setChannel(int channel) {
    this.channel = channel;
    if (!dirty) {
      ArrayUtil.writeShort(bytes, OFFSET_CHANNEL, (short) channel);
    }
  }

  int getDestinationAddressFormat() {
    return (mode >> 2) & FLAG_MASK_3;
  }

  void setDestinationAddressFormat(int format) {
    setMode((byte) (mode & ~0x0C | (format & FLAG_MASK_3) << 2));
  }

  int getSourceAddressFormat() {
    return (mode >> 4) & FLAG_MASK_3;
  }

  void clearAddressFields() {
    setMode((byte) (mode & ~0x3C));
  }

  boolean hasID() {
    return (mode & FLAG_BIT_64) != 0;
  }

  void markHasID() {
    setMode((byte) (mode | FLAG_BIT_64));
  }

  boolean isSecure() {
    return (mode & FLAG_BIT_128) != 0;
  }

  void setSecure(boolean secure) {
    setMode((byte) (secure ? mode | FLAG_BIT_128 : mode & ~FLAG_BIT_128));
  }

  boolean isSuccessor() {
    return successor;
  }

  void setSuccessor(boolean successor) {
    this.successor = successor;
    syncHeaderBytes();
  }

  boolean isJMSPersistent() {
    return jmsPersistent;
  }

  void setJMSPersistent(boolean persistent) {
    this.jmsPersistent = persistent;
    syncHeaderBytes();
  }

  /**
   * Sets the extension byte of a version mgram, the session version, and flags it to be written.
   */
  void setRawType(byte rawType) {
    extension = rawType;
    mode |= EXTENSION_FLAG_SECOND;
    dirty = true;
  }

  /**
   * The result shares the bytes array with this header, so in-place setters on either one affect
   * both.
   */
  public Object shallowClone() throws CloneNotSupportedException {
    return (MgramHeader)super.clone();
  }

  /**
   * Refreshes the byte representation of the header if dirty.
   */
  void refreshBytes() {
    if(dirty) {
      final byte[] buf = new byte[HEADER_LENGTH];
      final ByteArrayOutputStream bos = new ByteArrayOutputStream(HEADER_LENGTH);

      try {
        // Passing false stores the absolute expiration. dirty stays true during the call, so
        // writeHeader takes the field-encoding path.
        writeHeader(bos, false);
        bos.flush();
      } catch (IOException e) {
        e.printStackTrace();
      }

      bytes = bos.toByteArray();
      dirty = false;
    }
  }

  /**
   * Size code 7 (binary 111) with every flag false gives flagsHigh 0x03 and flagsLow 0x80 plus the
   * delivery mode.
   */
  private void syncHeaderBytes() {
    /**
     * Size code bits 1-2 go into bits 0-1 of flagsHigh and size code
     * bit 0 goes into bit 7 of flagsLow
     */
    this.flagsHigh = (byte)((jmsPersistent ? 1 : 0) << 6 |
                            (successor  ? 1 : 0) << 5 |
                            (transacted ? 1 : 0) << 4 |
                            (compressed ? 1 : 0) << 3 |
                            (retained   ? 1 : 0) << 2 |
                            (sizeCode & 0x6) >> 1);

    /**
     * First bit of sizeCode is 0x1
     */
    this.flagsLow = (byte)((sizeCode & 0x1 ) << 7|
                           (paused ? 1 : 0) << 6 |
                           (discardable? 1 : 0) << 5 |
                           (sequenced ? 1 : 0) << 4 |
                           (expires ? 1 : 0) << 3 |
                           (reliable ? 1 : 0) << 2 |
                           (deliveryMode) & FLAG_MASK_3);
    this.counts = (byte)((qos & 0x0f) << 4 | (priority & 0x0f));

    // Patches the three bytes in place only when the array is current. Otherwise it leaves the
    // work to refreshBytes.
    if (!dirty && bytes != null) {
      // we have a byte array already
      bytes[OFFSET_FLAGS_HIGH] = this.flagsHigh;
      bytes[OFFSET_FLAGS_LOW] = this.flagsLow;
      bytes[OFFSET_COUNTS] = this.counts;
    } else {
      dirty = true;
    }
  }

/**
 * Returns a copy of the byte representation of this MgramHeader.
 */
  byte[] copyBytes () {
    refreshBytes();
    final byte[] clone = new byte[HEADER_LENGTH];
    System.arraycopy(bytes, 0, clone, 0, HEADER_LENGTH);
    return clone;
  }

  /**
   * Writes the header to the supplied OS
   * @param os outputstream to write header into
   * @throws IOException thrown if an error is encountered in writing the stream.
   */
  void writeHeader (OutputStream os, boolean updateExpiration) throws IOException {
    // 3 + 2 + 2 + 1 + 8 + 4 bytes make exactly HEADER_LENGTH (20).
    if (dirty) {
      // sync the original values with the newly assigned values
      syncHeaderBytes();

      os.write(headerType);
      os.write(version);
      os.write(mode);

      StreamUtil.writeShort((short) channel, os);
      // write header flags
      os.write(flagsHigh);
      os.write(flagsLow);

      // write the counts
      os.write(counts);

      // At time T, an expiration of T+5000 is written as 5000. The reader adds its own clock to
      // it.
      if(updateExpiration && this.expires) {
        // write the expiration as the time remaining from now
	    StreamUtil.writeLong(this.expiration - System.currentTimeMillis(), os);
      } else {
	    StreamUtil.writeLong(this.expiration, os);
      }
      StreamUtil.writeInt(sizeLimit, os);
      if (version == 4 && (mode & EXTENSION_FLAG_SECOND) != 0) {
        os.write(extension);
      }
    } else {
      // write the bytes of this header out to the output stream
      if(updateExpiration && expires) {
        // Offset 8 (HEADER_LENGTH - 12) is the expiration. This overwrites the cached array
        // itself, not just the output.
        ArrayUtil.writeLong(bytes, HEADER_LENGTH - 12, getTTE() - System.currentTimeMillis());
      }      
      os.write(bytes);
    }
  }
}
