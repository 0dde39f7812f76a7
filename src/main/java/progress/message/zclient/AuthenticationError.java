package progress.message.zclient;

public class AuthenticationError
{

  private byte error; // the authentication error


  /**
   * Construct a new AuthenticationError message from the given argument.
   *
   * @param   bytes                 Used to get the data needed to construct
   *                                this message
   */
  public AuthenticationError(byte[] bytes)
  {
    // Byte 0 holds the message type code that getMsg writes, so the array must hold at least two
    // bytes.
    error = bytes[1];
  }

  public AuthenticationError(byte err)
  {
    error = err;
  }

  /**
   * The error stays 0 until one is given.
   */
  public AuthenticationError ()
  {
  }

  /**
   * Accessor for the authentication error.
   *
   * @return   the authentication error identifier
   */
  public byte getError()
  {
    return error;
  }

  public Message getMsg()
  {
    byte data[] = new byte[2];
    data[0] = 13;
    data[1] = error;     // the error for the header
    return (new Message(data));
  } /* getMsg() */

  /**
   * Matches the two-byte array built by getMsg.
   */
  public int length()
  {
    return (2);
  }

  public String toString()
  {
    return (new StringBuffer().append(" m_errorno: ").append(error).toString());
  }

} /* End class: AuthenticationError.java */
