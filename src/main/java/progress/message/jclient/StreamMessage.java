/*
 * Gives a JMS stream message its typed body: values are appended through a
 * StreamMessageOutputStream and later read back in the same order through a
 * StreamMessageInputStream, both built over the message obtained from messageHolder. The readOnly
 * flag inherited from Message picks the mode: every read method requires it true and every write
 * method requires it false. The no-argument constructor and clearBody set up a writer only, while
 * reset turns writing into reading by setting readOnly, dropping the writer, rewinding and
 * building a reader. Stream I/O failures are rethrown as JMSException with the cause linked, and
 * running out of data on a read becomes MessageEOFException.
 */
package progress.message.jclient;

import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.EGeneralException;
import progress.message.util.jclient.StreamMessageInputStream;
import progress.message.util.jclient.StreamMessageOutputStream;
import progress.message.zclient.Envelope;

public class StreamMessage extends Message implements javax.jms.StreamMessage
{
    /**
     * Reader over the body; set by the Envelope constructor, by reset, and by clone or copyMessage
     * of a reading message, and cleared by clearBody.
     */
    private StreamMessageInputStream  inputStream = null;
    /**
     * Writer over the body; a null value here is what clone and copyMessage take to mean the
     * message is in read mode.
     */
    private StreamMessageOutputStream outputStream = null;

    public StreamMessage()
    {
        super((short) 5);
        inputStream = null;
        // A new message gets a writer only, so values can be appended straight away.
        outputStream = new StreamMessageOutputStream(messageHolder.getMessage());
    }
    StreamMessage(Envelope envelope)
    {
        super(envelope);
        outputStream = null;
        // A message built from a received envelope gets a reader over its body and no writer.
        inputStream = new StreamMessageInputStream(messageHolder.getMessage());
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        // Dropping the reader and making a new writer puts the message back into write mode after
        // the superclass has cleared the body.
        inputStream = null;
        outputStream = new StreamMessageOutputStream(messageHolder.getMessage());
    }
    public Object clone()
    {
        StreamMessage newMsg = (StreamMessage)super.clone();
        // Streams are not reused from this message; a fresh one of the same mode is built over the
        // copy's own message, chosen by outputStream: null means read mode, so the copy gets a
        // reader, otherwise a writer.
        if (outputStream == null)
            newMsg.inputStream = new StreamMessageInputStream(newMsg.messageHolder.getMessage());
        else
            newMsg.outputStream = new StreamMessageOutputStream(newMsg.messageHolder.getMessage());
        return newMsg;
    }
    Object copyMessage()
    {
        StreamMessage newMsg = (StreamMessage)super.copyMessage();
        // Same mode-preserving stream rebuild as clone, applied to the object returned by the
        // superclass copyMessage.
        if (outputStream == null)
            newMsg.inputStream = new StreamMessageInputStream(newMsg.messageHolder.getMessage());
        else
            newMsg.outputStream = new StreamMessageOutputStream(newMsg.messageHolder.getMessage());
        return newMsg;
    }

///////////////////////////////////////////////////////////////////////////////////
// stream message accessors
///////////////////////////////////////////////////////////////////////////////////
    public boolean readBoolean() throws JMSException
    {
        // Reads are refused until readOnly is true, which reset sets; each read method below
        // repeats this check and the same exception mapping.
        if (readOnly == false)
            throw new MessageNotReadableException("");
        try
        {
            return inputStream.readBoolean();
        }
        catch (EOFException eofex)
        {
            // Running out of data becomes MessageEOFException with the original linked; this catch
            // has to come before the IOException one because EOFException is its subclass.
            JMSException ex = new MessageEOFException(eofex.getMessage());
            ex.setLinkedException(eofex);
            throw ex;
        }
        catch (IOException ioe)
        {
            // Any other I/O failure is wrapped in a JMSException with empty text, so the cause is
            // reachable only through the linked exception.
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public byte readByte() throws JMSException
    {
        if (readOnly == false)
            throw new MessageNotReadableException("");
        try
        {
            return inputStream.readByte();
        }
        catch (EOFException eofex)
        {
            JMSException ex = new MessageEOFException(eofex.getMessage());
            ex.setLinkedException(eofex);
            throw ex;
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public int readBytes(byte[] bytes) throws JMSException
    {
        if (readOnly == false)
            throw new MessageNotReadableException("");
        try
        {
            // The count returned is passed through unchanged from
            // StreamMessageInputStream.readBytes.
            return inputStream.readBytes(bytes);
        }
        catch (EOFException eofex)
        {
            JMSException ex = new MessageEOFException(eofex.getMessage());
            ex.setLinkedException(eofex);
            throw ex;
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public char readChar() throws JMSException
    {
        if (readOnly == false)
            throw new MessageNotReadableException("");
        try
        {
            return inputStream.readChar();
        }
        catch (EOFException eofex)
        {
            JMSException ex = new MessageEOFException(eofex.getMessage());
            ex.setLinkedException(eofex);
            throw ex;
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public double readDouble() throws JMSException
    {
        if (readOnly == false)
            throw new MessageNotReadableException("");
        try
        {
            return inputStream.readDouble();
        }
        catch (EOFException eofex)
        {
            JMSException ex = new MessageEOFException(eofex.getMessage());
            ex.setLinkedException(eofex);
            throw ex;
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public float readFloat() throws JMSException
    {
        if (readOnly == false)
            throw new MessageNotReadableException("");
        try
        {
            return inputStream.readFloat();
        }
        catch (EOFException eofex)
        {
            JMSException ex = new MessageEOFException(eofex.getMessage());
            ex.setLinkedException(eofex);
            throw ex;
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public int readInt() throws JMSException
    {
        if (readOnly == false)
            throw new MessageNotReadableException("");
        try
        {
            return inputStream.readInt();
        }
        catch (EOFException eofex)
        {
            JMSException ex = new MessageEOFException(eofex.getMessage());
            ex.setLinkedException(eofex);
            throw ex;
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public long readLong() throws JMSException
    {
        if (readOnly == false)
            throw new MessageNotReadableException("");
        try
        {
            return inputStream.readLong();
        }
        catch (EOFException eofex)
        {
            JMSException ex = new MessageEOFException(eofex.getMessage());
            ex.setLinkedException(eofex);
            throw ex;
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public Object  readObject() throws JMSException
    {
        if (readOnly == false)
            throw new MessageNotReadableException("");
        try
        {
            // The input stream alone decides which value type the next field comes back as; it is
            // returned without conversion.
            return inputStream.readObject();
        }
        catch (EOFException eofex)
        {
            JMSException ex = new MessageEOFException(eofex.getMessage());
            ex.setLinkedException(eofex);
            throw ex;
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public short readShort() throws JMSException
    {
        if (readOnly == false)
            throw new MessageNotReadableException("");
        try
        {
            return inputStream.readShort();
        }
        catch (EOFException eofex)
        {
            JMSException ex = new MessageEOFException(eofex.getMessage());
            ex.setLinkedException(eofex);
            throw ex;
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public String readString() throws JMSException
    {
        if (readOnly == false)
            throw new MessageNotReadableException("");
        try
        {
            return inputStream.readString();
        }
        catch (EOFException eofex)
        {
            JMSException ex = new MessageEOFException(eofex.getMessage());
            ex.setLinkedException(eofex);
            throw ex;
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public void reset() throws JMSException
    {
        // Body and properties both become read-only, so every write method now throws
        // MessageNotWriteableException.
        readOnly = true;
        propertiesReadOnly = true;

        // discard the output stream
        outputStream = null;

        try
        {
            // Rewinds the underlying message so the new reader starts at the first written value;
            // the seek is skipped when cap() returns 0.
            if (messageHolder.getMessage().cap() != 0)
                messageHolder.getMessage().gotoByte(0);
        }
        catch (EGeneralException egx)
        {
            // Failures while rewinding keep only the message text; unlike the read and write
            // methods, no linked exception is set.
            throw new JMSException(egx.getMessage());
        }
        catch (IOException ioe)
        {
            throw new JMSException(ioe.getMessage());
        }
        // The reader is created after the rewind, so each reset call restarts reading from byte 0
        // of the body.
        inputStream = new StreamMessageInputStream(messageHolder.getMessage());
    }

    public void writeBoolean(boolean v) throws JMSException
    {
        // Writes are refused once reset has set readOnly; each write method below repeats this
        // check.
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            outputStream.writeBoolean(v);
        }
        catch (IOException ioe)
        {
            // Writers have no EOF case; every IOException is wrapped with the cause linked.
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public void writeByte(byte v) throws JMSException
    {
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            outputStream.writeByte(v);
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public void writeBytes(byte[] v)  throws JMSException
    {
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            // A null array is handed to writeObject as a null value, which runs the readOnly check
            // again before the writer records it.
            if (v != null)
                outputStream.writeBytes(v);
            else
                writeObject(v);
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    /**
     * A null array or a zero length goes to writeObject. With a non-null array and len 0, an
     * empty array is passed there, as the empty slice.
     */
    public void writeBytes(byte[] v, int off, int len) throws JMSException
    {
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            // off is not examined when len is 0, so writeBytes(buf, 99, 0) writes an empty array
            // even when buf holds fewer than 99 bytes.
            if (v != null && len != 0)
                outputStream.writeBytes(v, off, len);
            else
                writeObject(v == null ? v : new byte[0]);
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public void writeChar(char v) throws JMSException
    {
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            outputStream.writeChar(v);
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public void writeDouble(double v) throws JMSException
    {
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            outputStream.writeDouble(v);
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public void writeFloat(float v) throws JMSException
    {
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            outputStream.writeFloat(v);
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public void writeInt(int v) throws JMSException
    {
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            outputStream.writeInt(v);
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public void writeLong(long v) throws JMSException
    {
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            outputStream.writeLong(v);
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public void writeObject(Object v) throws JMSException
    {
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            // How each value type, including null, is encoded is decided by
            // StreamMessageOutputStream.writeObject; writeBytes and writeString send their null
            // arguments here.
            outputStream.writeObject(v);
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public void writeShort(short v) throws JMSException
    {
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            outputStream.writeShort(v);
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public void writeString(String v) throws JMSException
    {
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            // A null string goes through writeObject, the same route a null array takes in
            // writeBytes.
            if (v != null)
                outputStream.writeString(v);
            else
                writeObject(v);
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }
}
