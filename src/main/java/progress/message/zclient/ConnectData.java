package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Contains additional data from the connect processing on the broker:
 * the broker and collective names, the socket id and the
 * ClientSecurityContext.
 */
public final class ConnectData
{
  /**
   * Default constructor used by getConnectData()
   */
  protected ConnectData() {}
  
  public ConnectData(ClientSecurityContext securityContext, String broker,
                     String collective, long socketId)
  {
    m_securityContext = securityContext;
    m_broker = broker;
    m_collective = collective;
    m_socketId = socketId;
  }

  public String getBrokerName()
  {
    return m_broker;
  }

  public String getCollectiveName()
  {
    return m_collective;
  }

  /**
   * Reads a ConnectData object from the given DataInput.
   *
   * @param in The DataInput from which the object is read.
   * @param protocolNum The protocol version number.
   *
   * @return The ConnectData object read from the DataInput.
   *
   * @throws IOException When reading from the stream fails.
   */  
  public static ConnectData getConnectData(DataInput in, short protocolNum)
    throws IOException
  {
    // Fields stay null and zero until readFromStream fills them.
    ConnectData cd = new ConnectData();
    cd.readFromStream(in, protocolNum);
    return cd;
  }

  /**
   * Gets the ClientSecurityContext received from the broker.
   *
   * @return The ClientSecurityContext received from the broker.
   */  
  public ClientSecurityContext getSecurityContext()
  {
    return m_securityContext;
  }

  public long getSocketId()
  {
    return m_socketId;
  }

  /**
   * Reads the broker name, collective name, socket id and
   * ClientSecurityContext from the given DataInput.
   *
   * @param in The DataInput to read from.
   * @param protocolNum The protocol version number.
   *
   * @throws IOException When reading from the stream fails.
   */  
  public void readFromStream(DataInput in, short protocolNum) throws IOException
  {
    // Field order must match writeToStream exactly: broker, collective, socket id, then security
    // context.
    m_broker = in.readUTF();
    m_collective = in.readUTF();
    m_socketId = in.readLong();
    // protocolNum is passed through so the security context's layout can vary by protocol version.
    m_securityContext = ClientSecurityContext.getClientSecurityContext(in, protocolNum);
  }
  
  /**
   * Writes the broker name, collective name, socket id and
   * ClientSecurityContext to the given DataOutput.
   *
   * @param out The DataOutput to write to.
   * @param protocolNum The protocol version number.
   *
   * @throws IOException When writing to the stream fails.
   */  
  public void writeToStream(DataOutput out, short protocolNum) throws IOException
  {
    // writeUTF rejects a null name and any string longer than 65535 encoded bytes.
    out.writeUTF(m_broker);
    out.writeUTF(m_collective);
    out.writeLong(m_socketId);
    m_securityContext.writeToStream(out, protocolNum);
  }

  /**
   * The ClientSecurityContext object received from the broker.
   */  
  private ClientSecurityContext m_securityContext;

  /**
   * The name of our broker.
   */
  private String  m_broker;

  /**
   * The name of the collective which our broker belongs to.
   */
  private String  m_collective;

  /**
   * The socket identifier.
   */
  private long m_socketId;
  
}
