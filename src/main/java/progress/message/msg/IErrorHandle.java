package progress.message.msg;

/**
 * The error code and error information of an error mgram.
 */
public interface IErrorHandle
{
  public int getErrCode();
  public int getErrInfo();
  public void setErrCode(int errCode);
  public void setErrInfo(int errInfo);
}
