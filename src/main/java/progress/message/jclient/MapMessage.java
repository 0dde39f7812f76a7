package progress.message.jclient;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.MessageFormatException;

import progress.message.client.prAccessor;
import progress.message.util.jclient.StreamMessageInputStream;
import progress.message.util.jclient.StreamMessageOutputStream;
import progress.message.zclient.Envelope;

/**
  * Map message.
  */
public  class MapMessage
   extends Message
   implements javax.jms.MapMessage
{


  // Instance Fields

  private transient Hashtable           map                  =new Hashtable();

  // Constructors

  /**
   * Construtor for MapMessage.
   */
  public MapMessage()
  {
    // The argument is passed to Message as the type tag of this kind of message.
    super((short)3);
  }



  /**
   * Body layout is an int entry count followed by that many key string and value object pairs.
   * This must stay in step with writeBody.
   */
  MapMessage(Envelope msg)
    throws
      IOException,
      MessageFormatException
  {
    super(msg);
    int n = envelope.getMessage().readInt();
    StreamMessageInputStream s = new StreamMessageInputStream(envelope.getMessage());

    for(int i = 0; i < n; ++i) {
      String key = s.readString();
      Object e = s.readObject();
      map.put(key,e);
    }
  }



  /**
   * Clones the message.
   */
  public Object clone()
  {
    MapMessage message = (MapMessage)super.clone();
    // The table is cloned shallowly. Stored byte arrays are therefore shared between copies.
    message.map = (Hashtable) map.clone();
    return message;
  }



  //---------------------------------------------------------------------
  // Implementation of the javax.jms.MapMessage interface.
  //---------------------------------------------------------------------

  /**
   * Gets a boolean.
   * @param key Get the values for this key.
   * @return Value.
   * @exception javax.jms.MessageFormatException Type conversion not valid.
   */
  public boolean getBoolean(String key)
    throws
      javax.jms.JMSException
  {
    Object e = map.get(key);

    if (e instanceof Boolean) {
      return ((Boolean)e).booleanValue();
    }

    if (e instanceof String) {
      // Any string other than "true" in any case reads as false, never as an error. A missing key
      // throws MessageFormatException.
      return ((String)e).equalsIgnoreCase("true");
    }

    throw new javax.jms.MessageFormatException("");
  }



  /**
   * Gets  a byte value.
   * @param key Get the values for this key.
   * @return Value.
   * @exception javax.jms.MessageFormatException Type conversion not valid.
   */
  public byte getByte(String key)
    throws javax.jms.JMSException
  {
    Object e = map.get(key);

    if (e instanceof Byte) {
      return ((Byte)e).byteValue();
    }

    if (e instanceof String) {
      // A bad or out-of-range string throws NumberFormatException, not MessageFormatException. The
      // same holds for the other numeric getters.
      return Byte.parseByte((String)e);
    }

    throw new javax.jms.MessageFormatException("");
  }



  /**
   * Gets a byte array value.
   * @param key Get the values for this key.
   * @return Value.
   * @exception javax.jms.MessageFormatException Type conversion not valid.
   */
  public byte[] getBytes(String key)
    throws
      javax.jms.JMSException
  {
    Object e = map.get(key);

    // A missing key gives null here, while the primitive getters throw.
    if(e == null) return null;

    if (e instanceof byte[]) {
      // The stored array is returned itself, so changes by the caller alter the message.
      return (byte[])e;
    }

    throw new javax.jms.MessageFormatException("");
  }



  /**
   * Gets a char value.
   * @param key Get the values for this key.
   * @return Value.
   * @exception javax.jms.MessageFormatException Type conversion not valid.
   */
  public char getChar(String key)
    throws
      javax.jms.JMSException
  {
    Object e = map.get(key);

    if (e instanceof Character) {
      return ((Character)e).charValue();
    }

    if (e instanceof String) {
      // An empty string reads as char 0, and a longer one yields only its first char.
      if (((String)e).length() == 0) {
        return (char)0;
      }
      else {
        return ((String)e).charAt(0);
      }
    }
    throw new javax.jms.MessageFormatException("");
  }



  /**
   * Gets a double value.
   * @param key Get the values for this key.
   * @return Value.
   * @exception javax.jms.MessageFormatException Type conversion not valid.
   */
  public double getDouble(String key)
    throws
      javax.jms.JMSException
  {
    Object e = map.get(key);

    if (e instanceof Double) {
      return ((Double)e).doubleValue();
    }

    // A Float widens to double, but a Double is not narrowed in getFloat.
    if (e instanceof Float) {
      return ((Float)e).doubleValue();
    }

    if (e instanceof String) {
      return Double.valueOf((String)e).doubleValue();
    }

    throw new javax.jms.MessageFormatException("");
  }



  /**
   * Gets a float value.
   * @param key Get the values for this key.
   * @return Value.
   * @exception javax.jms.MessageFormatException Type conversion not valid.
   */
  public float getFloat(String key)
    throws
      javax.jms.JMSException
  {
    Object e = map.get(key);

    if (e instanceof Float) {
      return ((Float)e).floatValue();
    }

    if (e instanceof String) {
      return Float.valueOf((String)e).floatValue();
    }

    throw new javax.jms.MessageFormatException("");
  }



  /**
   * Gets a int value.
   * @param key Get the values for this key.
   * @return Value.
   * @exception javax.jms.MessageFormatException Type conversion not valid.
   */
  public int getInt(String key)
    throws
      javax.jms.JMSException
  {
    Object e = map.get(key);

    // Only lossless widening is allowed: byte, short and int, never long or float.
    if (e instanceof Integer) {
      return ((Integer)e).intValue();
    }

    if (e instanceof Byte) {
      return ((Byte)e).intValue();
    }

    if (e instanceof Short) {
      return ((Short)e).intValue();
    }

    if (e instanceof String) {
      return Integer.parseInt((String)e);
    }

    throw new javax.jms.MessageFormatException("");
  }



  /**
   * Gets a long value.
   * @param key Get the values for this key.
   * @return Value.
   * @exception javax.jms.MessageFormatException Type conversion not valid.
   */
  public long getLong(String key)
    throws
      javax.jms.JMSException
  {
    Object e = map.get(key);

    if (e instanceof Long) {
      return ((Long)e).longValue();
    }

    if (e instanceof Byte) {
      return ((Byte)e).longValue();
    }

    if (e instanceof Short) {
      return ((Short)e).longValue();
    }

    if (e instanceof Integer) {
      return ((Integer)e).longValue();
    }

    if (e instanceof String) {
      return Long.parseLong((String)e);
    }

    throw new javax.jms.MessageFormatException("");
  }



  /**
   * Gets  an enumeration of MapNames.
   * @return Enumerator.
   */
  public java.util.Enumeration getMapNames()
    throws
      javax.jms.JMSException
  {
    // Map names come from the hashtable, so their order is not defined.
    return map.keys();
  }



  /**
   * Gets an object value.
   * @param key Get the values for this key.
   * @return The values assigned to this key.
   * @exception javax.jms.JMSException JMSException.
   */
  public Object getObject(String key)
    throws javax.jms.JMSException
  {
    return map.get(key);
  }



  /**
   * Gets a short value.
   * @param key Get the values for this key.
   * @return The values assigned to this key.
   * @exception javax.jms.MessageFormatException Type conversion not valid.
   */
  public short getShort(String key)
    throws
      javax.jms.JMSException
  {
    Object e = map.get(key);

    if (e instanceof Short) {
      return ((Short)e).shortValue();
    }

    if (e instanceof Byte) {
      return ((Byte)e).shortValue();
    }

    if (e instanceof String) {
      return Short.parseShort((String)e);
    }

    throw new javax.jms.MessageFormatException("");
  }



  /**
   * Gets a String value.
   * @param key Get the values for this key.
   * @return The values assigned to this key.
   * @exception javax.jms.MessageFormatException Type conversion not valid.
   */
  public String getString(String key)
    throws
      javax.jms.JMSException
  {
    Object e = map.get(key);

    if (e instanceof Boolean) {
      return String.valueOf(((Boolean)e).booleanValue());
    }

    if (e instanceof Byte) {
      return String.valueOf(((Byte)e).byteValue());
    }

    if (e instanceof Character) {
      return String.valueOf(((Character)e).charValue());
    }

    if (e instanceof Double) {
      return String.valueOf(((Double)e).doubleValue());
    }

    if (e instanceof Float) {
      return String.valueOf(((Float)e).floatValue());
    }

    if (e instanceof Integer) {
      return String.valueOf(((Integer)e).intValue());
    }

    if (e instanceof Long) {
      return String.valueOf(((Long)e).longValue());
    }

    if (e instanceof Short) {
      return String.valueOf(((Short)e).shortValue());
    }

    if (e instanceof String) {
      return (String)e;
    }

    // Only a missing key gives null. A byte array value throws.
    if (e == null) {
      return null;
    }

    throw new javax.jms.MessageFormatException("");
  }



  /**
   * Checks for an entry in the hashtable.
   * @param key Key.
   * @return true if item exists.
   */
  public boolean itemExists(String key)
    throws
      javax.jms.JMSException
  {
    return map.containsKey(key);
  }



  //---------------------------------------------------------------------
  // Implementation specific methods
  //---------------------------------------------------------------------
  /**
   * Writes message.
   * @exception javax.jms.JMSException JMSException.
   */
  void writeBody()
    throws
      javax.jms.JMSException
  {
    // make sure the old buffer is empty
    envelope.getMessage().setBody(null);
    envelope.getMessage().writeInt(map.size());
    StreamMessageOutputStream s = new StreamMessageOutputStream(envelope.getMessage());

    // Keys are written in hashtable order. The reader rebuilds a table, so order does not matter.
    for(Enumeration e = map.keys(); e.hasMoreElements(); ) {
      try {
	String key = (String)e.nextElement();
	s.writeString(key);
	s.writeObject(map.get(key));
      }
      catch(java.io.IOException exc) {
	javax.jms.JMSException jexc = new javax.jms.JMSException(exc.getMessage());
	jexc.setLinkedException(exc);
	throw jexc;
      }
    }
  }



  /**
   * Copy message.
   * @return Object.
   */
  Object copyMessage()
  {
    MapMessage message = (MapMessage)super.copyMessage();
    message.map = (Hashtable)map.clone();
    return message;
  }


  // setters

  /**
   * Sets boolean.
   * @param key Key.
   * @param _boolean Value.
   * @exception javax.jms.MessageNotWriteableException Message not in write mode.
   */
  public void setBoolean(String key, boolean _boolean)
    throws
      javax.jms.JMSException
  {
    if(bodyReadOnly == true) {
      throw new javax.jms.MessageNotWriteableException(prAccessor.getString("MAP_MSG_BODY_READ_ONLY"));
    }

    Boolean b = new Boolean(_boolean);
    map.put(key,b);
  }



  /**
   * Sets byte.
   * @param key Key.
   * @param _byte Value.
   * @exception javax.jms.MessageNotWriteableException Message not in write mode.
   */
  public void setByte(String key, byte _byte)
    throws
      javax.jms.JMSException
  {
    if(bodyReadOnly == true) {
      throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
    }

    map.put(key,new Byte(_byte));
  }



  /**
   * Sets a byte array.
   * @param key Key.
   * @param _bytes Value.
   * @exception javax.jms.MessageNotWriteableException Message not in write mode.
   */
  public void setBytes(String key, byte[] _bytes)
    throws
      javax.jms.JMSException
  {
    if(bodyReadOnly == true) {
      throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
    }

    // A null array removes the key instead of storing null, since Hashtable rejects null values.
    if(_bytes == null) {
      Object o = map.get(key);

      if(o != null) {
	map.remove(key);
      }
    }
    else {
      // The caller's array is stored itself, not a copy.
      map.put(key,_bytes);
    }
  }



  /**
   * Sets a byte array.
   * @param key Key.
   * @param _bytes Value.
   * @param offset offset.
   * @param length length.
   * @exception javax.jms.MessageNotWriteableException Message not in write mode.
   */
  public void setBytes(String key, byte[] _bytes, int offset, int length)
    throws
      javax.jms.JMSException
  {
    if(bodyReadOnly == true) {
      throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
    }

    // A zero length removes the key. Otherwise exactly length bytes from offset are copied, so
    // later changes to the source do not reach the message. Bad bounds throw
    // IndexOutOfBoundsException from arraycopy.
    if(_bytes == null || length == 0) {
      Object o = map.get(key);

      if(o != null) {
	map.remove(key);
      }
    }
    else {
      byte[] a = new byte[length];
      System.arraycopy(_bytes,offset,a,0,length);
      map.put(key,a);
    }
  }

    
    
  /**
   * Sets a char.
   * @param key Key.
   * @param _char Value.
   * @exception javax.jms.MessageNotWriteableException Message not in write mode.
   */
  public void setChar(String key, char _char)
    throws
      javax.jms.JMSException
  {
    if(bodyReadOnly == true) {
      throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
    }

    map.put(key,new Character(_char));
  }



  /**
   * Sets a double value.
   * @param key Key.
   * @param _double Value.
   * @exception javax.jms.MessageNotWriteableException Message not in write mode.
   */
  public void setDouble(String key, double _double)
    throws
      javax.jms.JMSException
  {
    if(bodyReadOnly == true) {
      throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
    }

    map.put(key,new Double(_double));
  }



  /**
   * Sets float value.
   * @param key Key.
   * @param _float Value.
   * @exception javax.jms.MessageNotWriteableException Message not in write mode.
   */
  public void setFloat(String key, float _float)
    throws
      javax.jms.JMSException
  {
    if(bodyReadOnly == true) {
      throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
    }

    map.put(key,new Float(_float));
  }



  /**
   * Sets int value.
   * @param key Key.
   * @param _int Value.
   * @exception javax.jms.MessageNotWriteableException Message not in write mode.
   */
  public void setInt(String key, int _int)
    throws
      javax.jms.JMSException
  {
    if(bodyReadOnly == true) {
      throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
    }

    Integer i = new Integer(_int);
    map.put(key,i);
  }



  /**
   * Sets a long value.
   * @param key Key.
   * @param _long Value.
   * @exception javax.jms.MessageNotWriteableException Message not in write mode.
   */
  public void setLong(String key, long _long)
    throws
      javax.jms.JMSException
  {
    if(bodyReadOnly == true) {
      throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
    }

    map.put(key,new Long(_long));
  }



  /**
   * Sets an object value
   * @param key Key.
   * @param value Value.
   * @exception javax.jms.MessageNotWriteableException Message not in write mode.
   */
  public void setObject(String key, Object value)
    throws
      javax.jms.JMSException
  {
    if(bodyReadOnly == true) {
      throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
    }

    // A null value removes the key instead of storing it. Other values are stored without any type
    // check.
    if(value == null) {
      Object o = map.get(key);

      if(o != null) {
	map.remove(key);
      }
    }
    else {
      map.put(key,value);
    }
  }



  /**
   * Sets a short value.
   * @param key Key.
   * @param _short Value.
   * @exception javax.jms.MessageNotWriteableException Message not in write mode.
   */
  public void setShort(String key, short _short)
    throws
      javax.jms.JMSException
  {
    if(bodyReadOnly == true) {
      throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
    }

    map.put(key,new Short(_short));
  }



  /**
   * Sets a String value.
   * @param key Key.
   * @param value Value.
   * @exception javax.jms.MessageNotWriteableException Message not in write mode.
   */
  public void setString(String key, String value)
    throws
      javax.jms.JMSException
  {
    if(bodyReadOnly == true) {
      throw new javax.jms.MessageNotWriteableException("Message body is Read-Only");
    }

    // A null string removes the key, so a later getString returns null.
    if(value == null) {
      Object o = map.get(key);

      if(o != null) {
	map.remove(key);
      }
    }
    else {
      map.put(key,value);
    }
  }
}
