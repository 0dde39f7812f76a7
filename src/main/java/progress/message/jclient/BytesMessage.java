/*
 * Implements a JMS bytes message whose body is a stream reached through body.getMessage(), with
 * the inherited readable flag deciding the mode. Each reader requires readable to be true and each
 * writer requires it to be false, so a body is filled first and then read. reset() is the only
 * method here that changes the mode: it sets readable and rewinds the stream. Most readers convert
 * checked failures from the body into JMSSecurityException or JMSException, keeping only the
 * message text. writeObject maps supported boxed values onto the matching typed writer.
 */
package progress.message.jclient;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

//----------------------------------------------------------------------------
//
//	BytesMessage
//
//----------------------------------------------------------------------------
public class BytesMessage extends Message implements javax.jms.BytesMessage
{
//----------------------------------------------------------------------------
//	jclient stuff
//----------------------------------------------------------------------------

	public BytesMessage()
		{
		super((short) 2);
		}

	/**
	 * Package-private, so only code in this package can build a BytesMessage around an existing
	 * Envelope instead of starting from the no-argument constructor.
	 */
	BytesMessage(Envelope env)
		{
		super(env);
		}

	/**
	 * The self-test writes one string and reads it back from the same instance after reset. Any
	 * failure is printed as a stack trace rather than thrown.
	 */
	public static void main(String argv[])
		{
		BytesMessage bm = new BytesMessage();
		System.out.println("Successfully instantiated BytesMessage.");

		try {
			// The reset() between the write and the read is required, because readUTF throws
			// MessageNotReadableException unless readable is true, and in this class only reset()
			// sets it.
			bm.writeUTF("It is time for all good men to run");
			bm.reset();
			String s = bm.readUTF();
			System.out.println("Marshalled and Unmarshalled Message String: " + s);
			}
		catch(Exception e)
			{
			e.printStackTrace();
			}
		}

//----------------------------------------------------------------------------
//	javax.jms.BytesMessage
//----------------------------------------------------------------------------
	public boolean readBoolean()     throws JMSException
		{
		// Every typed reader follows this pattern. The mode check comes before any body access,
		// and the security exception is caught first so that a security failure becomes
		// JMSSecurityException rather than a plain JMSException.
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		try
			{
			return(body.getMessage().readBoolean());
			}
		catch (ESecurityGeneralException se)
			{
			throw new JMSSecurityException(se.getMessage());
			}
		catch (EGeneralException e)
			{
			throw new JMSException(e.getMessage());
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	public byte readByte()   throws JMSException
		{
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		try
			{
			return(body.getMessage().readByte());
			}
		catch (ESecurityGeneralException se)
			{
			throw new JMSSecurityException(se.getMessage());
			}
		catch (EGeneralException e)
			{
			throw new JMSException(e.getMessage());
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	public int readBytes(byte[] value)      throws JMSException
		{
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		// A body with nothing left unread returns -1 instead of 0. Otherwise the call asks for up
		// to value.length bytes from the current position, so 10 unread bytes read into a 4-byte
		// array take four of them. The returned count is whatever the body's read reports.
		if(body.getMessage().countUnread() == 0)
			return(-1);
		return(body.getMessage().read(value, 0, value.length));
		}

	public int readBytes(byte[] value, int length)      throws JMSException
		{
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		// The length must lie in 0..value.length. For an 8-byte array, length 9 or -1 throws
		// IndexOutOfBoundsException before the body is touched, while length 0 passes and reaches
		// read with a zero count if unread bytes remain.
		if((length < 0) || (length > value.length))
			throw new IndexOutOfBoundsException();
		if(body.getMessage().countUnread() == 0)
			return(-1);
		return(body.getMessage().read(value, 0, length));
		}

	public char readChar()  throws JMSException
		{
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		try
			{
			return(body.getMessage().readChar());
			}
		catch (ESecurityGeneralException se)
			{
			throw new JMSSecurityException(se.getMessage());
			}
		catch (EGeneralException e)
			{
			throw new JMSException(e.getMessage());
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	public double readDouble() throws JMSException
		{
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		try
			{
			return(body.getMessage().readDouble());
			}
		catch (ESecurityGeneralException se)
			{
			throw new JMSSecurityException(se.getMessage());
			}
		catch (EGeneralException e)
			{
			throw new JMSException(e.getMessage());
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	public float readFloat() throws JMSException
		{
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		try
			{
			return(body.getMessage().readFloat());
			}
		catch (ESecurityGeneralException se)
			{
			throw new JMSSecurityException(se.getMessage());
			}
		catch (EGeneralException e)
			{
			throw new JMSException(e.getMessage());
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	public int readInt() throws JMSException
		{
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		try
			{
			return(body.getMessage().readInt());
			}
		catch (ESecurityGeneralException se)
			{
			throw new JMSSecurityException(se.getMessage());
			}
		catch (EGeneralException e)
			{
			throw new JMSException(e.getMessage());
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	public long readLong() throws JMSException
		{
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		try
			{
			return(body.getMessage().readLong());
			}
		catch (ESecurityGeneralException se)
			{
			throw new JMSSecurityException(se.getMessage());
			}
		catch (EGeneralException e)
			{
			throw new JMSException(e.getMessage());
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	public short readShort() throws JMSException
		{
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		try
			{
			return(body.getMessage().readShort());
			}
		catch (ESecurityGeneralException se)
			{
			throw new JMSSecurityException(se.getMessage());
			}
		catch (EGeneralException e)
			{
			throw new JMSException(e.getMessage());
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	/**
	 * This is how main reads back the string written by writeUTF once reset() has switched the
	 * message to reading.
	 */
	public String readUTF()   throws JMSException
		{
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		try
			{
			return(body.getMessage().readUTF());
			}
		catch (ESecurityGeneralException se)
			{
			throw new JMSSecurityException(se.getMessage());
			}
		catch (EGeneralException e)
			{
			throw new JMSException(e.getMessage());
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	/**
	 * The value comes back as an int rather than a byte, so callers receive it widened.
	 */
	public int readUnsignedByte()   throws JMSException
		{
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		try
			{
			return(body.getMessage().readUnsignedByte());
			}
		catch (ESecurityGeneralException se)
			{
			throw new JMSSecurityException(se.getMessage());
			}
		catch (EGeneralException e)
			{
			throw new JMSException(e.getMessage());
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	/**
	 * As with readUnsignedByte, the result is returned as an int.
	 */
	public int readUnsignedShort()  throws JMSException
		{
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		try
			{
			return(body.getMessage().readUnsignedShort());
			}
		catch (ESecurityGeneralException se)
			{
			throw new JMSSecurityException(se.getMessage());
			}
		catch (EGeneralException e)
			{
			throw new JMSException(e.getMessage());
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	public void reset()   throws JMSException
		{
		try
			{
			// The flag is set before the rewind, so a failure thrown by gotoByte still leaves the
			// message in read mode.
			this.readable = true;
			// When cap() reports zero, the gotoByte(0) call is skipped and only the mode changes.
			// Unlike the readers, this method has no separate security-exception branch.
			if(body.getMessage().cap() != 0)
				{
				body.getMessage().gotoByte(0);
				}
			}
		catch (EGeneralException e)
			{
			throw new JMSException(e.getMessage());
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	/* ------------------ Write Methods ------------------------------- */

	public void writeBoolean(boolean value) throws JMSException
		{
		// Every writer rejects a message in read mode. Because no method in this class clears
		// readable, each write after reset() throws MessageNotWriteableException until the flag is
		// cleared elsewhere.
		if(readable)
			throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
		body.getMessage().writeBoolean(value);
		}

	public void writeByte(byte value) throws JMSException
		{
		if(readable)
			throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
		body.getMessage().writeByte(value);
		}

	public void writeBytes(byte[] value) throws JMSException
		{
		if(readable)
			throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));

		// The mode check runs before this null check, so a null array on a read-only message
		// reports not-writeable rather than NullPointerException.
		if(value == null)
			throw new NullPointerException();
		body.getMessage().write(value);
		}

	public void writeBytes(byte[] value, int offset, int length)  throws JMSException
		{
		if(readable)
			throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
		// A null array is rejected as NullPointerException, and a zero length writes nothing.
		// Offset and length are otherwise passed straight to the body writer.
		if(value == null)
			throw new NullPointerException();
		// This return comes before the write, so writeBytes(new byte[10], 50, 0) succeeds even
		// though offset 50 lies past the array.
		if(length == 0)
			return;
		body.getMessage().write(value, offset, length);
		}

	public void writeChar(char value) throws JMSException
		{
		if(readable)
			throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
		body.getMessage().writeChar(value);
		}

	public void writeDouble(double value) throws JMSException
		{
		if(readable)
			throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
		body.getMessage().writeDouble(value);
		}

	public void writeFloat(float value) throws JMSException
		{
		if(readable)
			throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
			body.getMessage().writeFloat(value);
		}

	public void writeInt(int value) throws JMSException
		{
		if(readable)
			throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
		body.getMessage().writeInt(value);
		}

	public void writeLong(long value) throws JMSException
		{
		if(readable)
			throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
		body.getMessage().writeLong(value);
		}

	public void writeObject(Object value) throws JMSException
		{
		// The mode is checked here once before dispatch, and each typed writer then checks it
		// again. A null value fails every instanceof test and reaches the NullPointerException
		// branch. Any other class, for example java.util.Date, gets MessageFormatException. A
		// String goes through writeUTF and a byte[] through writeBytes, so both carry those
		// methods' null and error handling.
		if(readable)
			throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));

		    // depending on the boxed type, call the appropriate primitive
			// type write method
		if(value instanceof Boolean)
			writeBoolean(((Boolean)value).booleanValue());
		else if(value instanceof Byte)
			writeByte(((Byte)value).byteValue());
		else if(value instanceof byte[])
			writeBytes((byte[])value);
		else if(value instanceof Short)
			writeShort(((Short)value).shortValue());
		else if(value instanceof Integer)
			writeInt(((Integer)value).intValue());
		else if(value instanceof Long)
			writeLong(((Long)value).longValue());
		else if(value instanceof Float)
			writeFloat(((Float)value).floatValue());
		else if(value instanceof Double)
			writeDouble(((Double)value).doubleValue());
		else if(value instanceof String)
			writeUTF(value.toString());
		else if(value == null)
			throw new NullPointerException();
		else
			throw new MessageFormatException(prAccessor.getString("INVALID_OBJECT_TYPE"));
		}

	public void writeShort(short value) throws JMSException
		{
		if(readable)
			throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
		body.getMessage().writeShort(value);
		}

	public void writeUTF(String value)  throws JMSException
		{
		if(readable)
			throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
		// Null is rejected explicitly before reaching the body. Only IOException from the body's
		// writeUTF is converted here into JMSException.
		if(value == null)
			throw new NullPointerException();
		try
			{
			body.getMessage().writeUTF(value);
			}
		catch (IOException ie)
			{
			throw new JMSException(ie.getMessage());
			}
		}

	public long getBodyLength() throws JMSException
		{
		// Like the readers, the length is only available in read mode, after reset(). It comes
		// from count(), not from countUnread() as used in readBytes, so it does not depend on the
		// separate unread tally.
		if(!readable)
			throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
		return body.getMessage().count();
		}
}
