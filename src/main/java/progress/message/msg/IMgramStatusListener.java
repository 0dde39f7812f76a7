package progress.message.msg;

/**
 * Told how far the reading of an mgram header has got.
 */
public interface IMgramStatusListener
{
  public void setStatus(byte status);
}
