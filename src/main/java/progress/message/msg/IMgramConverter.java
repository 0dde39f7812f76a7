package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;

/**
 * Reads mgrams of one version from a stream, with the security helpers given
 * in initializeConverter (keys in MgramConstants).
 */
public interface IMgramConverter
{
  public void initializeConverter(Hashtable params);

  public IMgram createMgram(InputStream is)
    throws IOException, EMgramVersionMismatch, EMgramFormatError;
}
