/*
 * Holds fixed int values: a default routing timeout of 300 seconds, and the codes 1 through 5 that
 * give the reason a connection was disconnected.
 */
package progress.message.zclient;

/**
 * Constants of the connection API.
 */
public final class Constants 
{
  public static final int  DEFAULT_ROUTING_TIMEOUT_SECS  = 300;

  // disconnect reasons
  public static final int  DISCONNECTING_PEER_REQUEST         = 1;
  public static final int  DISCONNECTING_PEER_IDLE_TIMEOUT    = 2;
  public static final int  DISCONNECTING_LOCAL_IDLE_TIMEOUT   = 3;
  public static final int  DISCONNECTING_GR_CONVERT           = 4;
  public static final int  DISCONNECTING_IB_CONVERT           = 5;

}
