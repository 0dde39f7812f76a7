package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IErrorHandle;
import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * This class represents an Mgram body holding an error code and its information
 */
final class UnknownTypeBody
  extends MgramBody
  implements IErrorHandle
{
// STATIC VARIABLES ---------------------------------------------------------------------------------

  private static final int ERROR_LENGTH = 8;   // errCode(4) + errInfo(4)

// INSTANCE VARIABLES -------------------------------------------------------------------------------

  private int errCode;
  /**
   * Encoded as two 4-byte ints, code then info, giving ERROR_LENGTH of 8.
   */
  private int errInfo;

// CONSTRUCTORS -------------------------------------------------------------------------------------

/**
   * Constructs an empty error body for the given Mgram
   * 
   * @param mgram  the owning Mgram
   */
  public UnknownTypeBody(Mgram mgram)
  {
    super(mgram);
  }

// ACCESSORS ----------------------------------------------------------------------------------------

  public int getErrCode()
  {
    return (errCode);
  }

  public int getErrInfo()
  {
    return (errInfo);
  }

// PUBLIC METHODS -----------------------------------------------------------------------------------

  public IErrorHandle getErrorHandle()
  {
    // The body acts as its own error handle.
    return (this);
  }

  void readFrom(InputStream inputStream) throws IOException,
    EMgramFormatError
  {
    // the error code followed by its additional information

    errCode = StreamUtil.readInt(inputStream);
    errInfo = StreamUtil.readInt(inputStream);
  }

  public int length()
  {
    return (ERROR_LENGTH);
  }

  public void setErrCode(int errCode)
  {
    this.errCode = errCode;
  }

  public void setErrInfo(int errInfo)
  {
    this.errInfo = errInfo;
  }

  /**
   * This body holds nothing extra, so there is nothing to clear.
   */
  void sync()
  {
  }

  byte[] toByteArray()
  {
    // Same layout as writeTo: errCode at offset 0 and errInfo at offset 4.
    final byte[] buf = new byte[ERROR_LENGTH];
    ArrayUtil.writeInt(buf, 0, errCode);
    ArrayUtil.writeInt(buf, 4, errInfo);
    return (buf);
  }

  void writeTo(OutputStream outputStream) throws IOException
  {
    // write out the error code
    StreamUtil.writeInt(errCode, outputStream);

    // write out error info
    StreamUtil.writeInt(errInfo, outputStream);
  }
}
