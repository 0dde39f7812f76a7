package progress.message.msg.v24;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SecurityLogic;

/**
 * This class defines the security frame for the mgram body
 */
final class SecureFrame extends MgramFrame
  {
    /**
     * Stored as shorts. readFrom rejects negative lengths.
     */
    private byte      attribs;
    private short     secretKeyLength;
    private short     hashLength;
    /**
     * Set by readFrom as output size minus message length. For example, an output size of
     * 112 for a length of 100 gives 12. setMessagePad also stores into it.
     */
    private int       paddingSize       = 0;
    private IMessageProtection messageProtection    = null;

    private byte[]    secretKey         = null;
    private byte[]    hash              = null;
    private byte[]    encodedBytes      = null;
    private MgramFrame payload            = null;
    /**
     * While dirty, encodedBytes is stale and the next sync re-encodes.
     */
    private boolean   dirty                         = true;

    /**
     * Default constructor for the secure frame
     *
     * @throws  IOException  when a problem reading the stream data
     */
    private SecureFrame()
            throws IOException
      {
        super(null);
        this.attribs     = SecurityLogic.getQueryAttribs();
        messageProtection        = null;
        paddingSize      = 0;
        secretKey        = null;
        hashLength       = 0;
        secretKeyLength  = 0;
        hash             = null;
        dirty            = true;
        payload          = new PlainFrame(null);
      }


    /**
     * Constructor for the secure frame
     *
     * @param  argimgram  the mgram that owns this frame
     * @param  messageProtection  the protection for the mgram
     *
     * @throws  IOException  when a problem reading the stream data
     */
    SecureFrame(Mgram argimgram, IMessageProtection messageProtection)
            throws IOException
      {
        super(argimgram);
        this.attribs = SecurityLogic.getQueryAttribs();
        this.messageProtection = null;
        paddingSize = 0;
        secretKey = null;
        hashLength = 0;
        secretKeyLength = 0;
        hash = null;
        dirty = true;
        // The inner plain frame belongs to the same mgram and carries the payload length.
        payload = new PlainFrame(argimgram);
        this.messageProtection = messageProtection;
      }


    /**
     * Constructor for the secure frame
     *
     * @param  messageProtection  protection for encryption/decryption
     * @param  plainFrame  the plain frame to secure
     */
    SecureFrame(IMessageProtection messageProtection, MgramFrame plainFrame)
      {
        // Wraps the given frame instead of creating one. This is the path
        // PlainFrame.toSecure uses.
        super(plainFrame.mgram);
        this.attribs = SecurityLogic.getQueryAttribs();
        this.messageProtection = null;
        paddingSize = 0;
        secretKey = null;
        hashLength = 0;
        secretKeyLength = 0;
        hash = null;
        dirty = true;
        this.messageProtection = messageProtection;
        payload = plainFrame;
        dirty = true;
      }


    /**
     * Clone the mgram
     *
     * @param argimgram the cloned mgram container
     * 
     * @return the generated clone object
     * @exception CloneNotSupportedException if there is a problem cloning
     */
    public Object clone(Mgram argimgram) throws CloneNotSupportedException
      {
        // The payload is cloned against the new container too. Cached bytes are copied only when
        // current, and the copy gets its own array.
        SecureFrame next = (SecureFrame) super.clone(argimgram);
        next.payload = (MgramFrame) payload.clone(argimgram);
        // we can copy the clear bytes if still clear
        if (!dirty)
          {
            next.encodedBytes = new byte[encodedBytes.length];
            System.arraycopy(encodedBytes, 0, next.encodedBytes, 0, encodedBytes.length);
          }
        return next;
      }

    /**
     * Get the protected hash bytes
     * 
     * @return the protected hash bytes
     */
    byte[] getMac()
      {
        return hash;
      }

    /**
     * Get the length of the protected hash data
     * 
     * @return the length of the protected hash
     */
    int getMacLength()
      {
        return hashLength;
      }


    /**
     * Get the secret key bytes
     * 
     * @return the secret key bytes
     */
    byte[] getMessageKey()
      {
        return secretKey;
      }


    /**
     * Get the length of the message body, as held by the inner plain frame
     * 
     * @return the message length
     */
    int getMessageLength()
      {
        return payload.getMessageLength();
      }


    /**
     * Get the amount of padding (in bytes) at the end of this frame
     * 
     * @return the padding size
     */
    int getMessagePad()
      {
        return paddingSize;
      }

    /**
     * Return the plain text frame contents
     * 
     * @return the plain text frame
     */
    MgramFrame withoutProtection()
      {
        return payload;
      }


    /**
     * Apply the specified security protection to this frame
     * 
     * @param mp the protection for the mgram
     * 
     * @return this frame, which is already protected
     */
    MgramFrame toSecure(IMessageProtection mp)
      {
        // Already protected, so mp is not used.
        return this;
      }


    /**
     * Return the protection type for the security frame
     * 
     * @return the protection type
     */
    byte getSecurity()
      {
        return attribs;
      }


    /**
     * Return the length of the secret key
     * 
     * @return the secret key length
     */
    int getMessageKeyLength()
      {
        return secretKeyLength;
      }


    /**
     * Read the security frame from the input stream
     * 
     * @param is the input stream
     * 
     * @throws IOException when bad things happen
     */
    void readFrom(InputStream is)
            throws IOException
      {
        // Read order: attribs byte, key length short, key bytes, hash length short, hash bytes,
        // then the payload header. writeSecure writes the same order.
        this.attribs = StreamUtil.readByte(is);
        secretKeyLength = StreamUtil.readShort(is);
        // A negative length is rejected before allocation. Zero gives an empty key array.
        if (secretKeyLength < 0)
          {
            throw new IOException("Invalid secret key length: " + secretKeyLength);
          }
        secretKey = new byte[secretKeyLength];
        StreamUtil.readBytes(is, secretKey, 0, secretKeyLength);
        hashLength = StreamUtil.readShort(is);
        if (hashLength < 0)
          {
            throw new IOException("Invalid hash length: " + hashLength);
          }
        // A zero hash length leaves hash null rather than an empty array.
        if (hashLength > 0)
          {
            hash = new byte[hashLength];
            StreamUtil.readBytes(is, hash, 0, hashLength);
          }
        else
          {
            hash = null;
          }
        payload.readFrom(is);
        // Needs the messageProtection passed to the constructor to be non-null.
        paddingSize = messageProtection.getOutputSize(payload.getMessageLength())
                - payload.getMessageLength();
        // Status 2 is set here as in PlainFrame.readFrom, after the whole frame has been
        // consumed.
        mgram.setStatus(2);
      }


    /**
     * Return the protected frame length
     * 
     * @return the length of the protected frame
     */
    int length()
      {
        // Makes sure encodedBytes reflects the current fields before its length is read.
        sync();
        return encodedBytes.length;
      }


    /**
     * Set the mac (hash) bytes
     * 
     * @param mac the mac bytes
     */
    void setMac(byte[] mac)
      {
        hash = mac;
        // The length is cast to short, so an array of 40000 bytes would give -25536.
        hashLength = (short) mac.length;
        dirty = true;
      }


    /**
     * Set the message key
     * 
     * @param newKey the new message key
     */
    void setMessageKey(byte[] newKey)
      {
        secretKey = newKey;
        if (newKey != null)
          {
            secretKeyLength = (short) newKey.length;
          }
        dirty = true;
      }


    /**
     * Set the pad size for the mgram
     * 
     * @param newValue the number of padding bytes
     */
    void setMessagePad(int newValue)
      {
        // Padding is not part of the encoded bytes, so dirty is left unchanged.
        paddingSize = newValue;
      }


    /**
     * Allow the caller to change the protection type. This will be done when 
     * the mgram has not yet been encrypted but will be changed later. This 
     * method assumes that the sync of the mgram is happening at some later 
     * time.
     * 
     * @param pt the protection type for the mgram
     */
    void setSecurity(byte pt)
      {
        // dirty is set only on a real change, which avoids needless re-encoding.
        if (this.attribs != pt)
          {
            this.attribs = pt;
            dirty = true;
          }
      }

    /**
     * Clone the data of this mgram with the selected container
     *
     * @param argimgram  the object that needs the body linked to
     * 
     * @return a shallow cloned copy of the data
     * @throws CloneNotSupportedException thrown if the class does not implement
     *         interface Cloneable
     */
    public Object shallowClone(Mgram argimgram) throws CloneNotSupportedException
      {
        // Unlike clone, this never copies the cached encoded bytes.
        SecureFrame next = (SecureFrame) super.clone(argimgram);
        next.payload = (MgramFrame) payload.clone(argimgram);
        return next;
      }


    /**
     * Encode the frame again if it changed since the last encoding
     */
    void sync()
      {
        if (dirty)
          {
            encode();
          }
      }

    /**
     * Encode the frame into the cached byte array
     */
    private void encode()
      {
        // Presizes the buffer from the previous encoding when there is one.
        ByteArrayOutputStream d = null;
        if (encodedBytes != null)
          {
            d = new ByteArrayOutputStream(encodedBytes.length);
          }
        else
          {
            d = new ByteArrayOutputStream();
          }
        try
          {
            // dirty must still be true during this call so the full field encoding is written. The
            // cached branch would read the encodedBytes being rebuilt. A write IOException leaves
            // dirty true and the old bytes in place.
            writeSecure(d, messageProtection);
            d.flush();
            dirty = false;
            encodedBytes = d.toByteArray();
          }
        catch (IOException e)
          {
            e.printStackTrace();
          }
      }


    /**
     * @see MgramFrame#toByteArray()
     */
    byte[] toByteArray()
      {
        // The result is a copy of the whole encoded frame. copyEncodedBytes does not use its
        // argument.
        return copyEncodedBytes(null);
      }


    /**
     * Allocate a new array of bytes holding a copy of the encoded
     * frame. Nothing is encrypted.
     * 
     * @param mp not used
     * 
     * @return the copy of the encoded frame
     */
    byte[] copyEncodedBytes(IMessageProtection mp)
      {
        // make sure that we are ready to go
        sync();

        // create the return buffer
        byte[] result = new byte[encodedBytes.length];

        // copy our value and return it
        System.arraycopy(encodedBytes, 0, result, 0, encodedBytes.length);
        // A copy is returned, so callers cannot change the cache.
        return result;
      }
    

    /**
     * Write the security frame to the stream, encoding it anew when it changed
     * and otherwise reusing the cached bytes with the current payload length.
     *
     * @param out the stream to write to
     * @param mp the protection used for default key and hash sizes
     * @throws IOException on write error
     */
    void writeSecure(OutputStream out, IMessageProtection mp) throws IOException
      {
        if (dirty)
          {
            out.write(attribs);
            // A zero key length is filled from mp and kept, so later encodes reuse it even when mp
            // is null.
            if (secretKeyLength == 0 && mp != null)
              {
                secretKeyLength = (short) mp.getSecretKeyLength();
              }
            StreamUtil.writeShort(secretKeyLength, out);
            // Without a key, placeholder bytes of secretKeyLength keep the key field as long as
            // the length written.
            if (secretKey != null)
              {
                out.write(secretKey);
              }
            else if (secretKeyLength > 0)
              {
                // set to zeros
                out.write(new byte[secretKeyLength]);
              }
            if (hashLength == 0 && mp != null)
              {
                hashLength = (short) mp.getHashSize();
              }
            StreamUtil.writeShort(hashLength, out);
            if (hash != null)
              {
                out.write(hash);
              }
            else if (hashLength > 0)
              {
                // write the empty proctection
                out.write(new byte[hashLength]);
              }
            // The payload's 4-byte length comes last, which the cached branch below relies on.
            payload.writeTo(out);
          }
        else
          {
            // Reuses the cache but replaces its last 4 bytes with the current payload length. A
            // 30-byte cache writes its first 26 bytes and then the new int.
            int payloadLen = payload.getMessageLength();
            out.write(encodedBytes, 0, encodedBytes.length - 4);
            StreamUtil.writeInt(payloadLen, out);
          }

      }


  }
