/*
 * Pings the broker whenever a shared FlowState monitor reports itself blocked, sending a ping
 * request that carries a new tracking number. It then waits for the acknowledgment for up to the
 * monitor's timestamp in milliseconds. On a timeout with no stop requested it closes all
 * connections and stops its own thread. The session's ping flag is set for the loop's whole life
 * and cleared in the finally block.
 */
package progress.message.zclient;

import progress.message.client.ETimeout;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;

class PingThread implements Runnable {
  private final ClientSender      sender;
  boolean                         debug;
  FlowState                       pingMonitor;
  
  PingThread(ClientSender xsender, FlowState pingMonitor) {
    sender = xsender;
    debug = false;
    this.pingMonitor = null;
    this.pingMonitor = pingMonitor;
  }

  public void run() {
    if (debug)
      System.out.println("starting the ping thread ...");
    Connection conn;
    {
      // Element 0 of the sender's channels supplies the connection, so at least one channel must
      // exist before run starts.
      SendQueueManager e = (SendQueueManager) ClientSender.getChannels(sender).elementAt(0);
      conn = e.m_connection;
    }
    
    // set the ping flag on the session
    //
    conn.getClientListener().setPingState(true);

    long waitTimestamp;
    try {
      while (true) {
        synchronized (pingMonitor) {
          // The wait is looped so a wakeup while the monitor is not blocked sends no ping.
          while (!pingMonitor.isBlocked())
            pingMonitor.wait();
          if (debug)
            System.out.println("pinging the broker");
          
          // get a tracking number
          //
          long me = conn.nextTrackingNumber();
          if (debug)
            System.out.println("ping tracking number is " + me);

          // get the ack tracker
          //
          Publication ack = new Publication(conn, null);

          // register the ack tracker
          //
          conn.addJob(me, ack);

          // build the ping mgram
          //
          byte b[] = new byte[8];
          // The 8-byte payload is just the tracking number, written at offset 0.
          ArrayUtil.writeLong(b, 0, me);

          // send the mgram
          //
          ClientSender.setStopRequested(sender, false);
          sender.send(MgramFactory.getMgramFactory().buildPingRequest(b, 0));

          // wait,
          //
          if (debug)
            System.out.println("waiting for ping response from the broker");
          waitTimestamp = System.currentTimeMillis() + pingMonitor.getTimestamp();
          try {
            ack.joinMillis(pingMonitor.getTimestamp());
            if (debug)
              System.out.println("received ping response from the broker");
          }
          catch (progress.message.client.ETimeout e) {
            if (debug)
              System.out.println("ping request timed out after " + pingMonitor.getTimestamp() + " milliseconds");
            if (!ClientSender.isStopRequested(sender)) {
              // close all connections
              //
              ClientSender.closeAll(sender);
              // stop throws ThreadDeath, which still runs the finally block and clears the ping
              // flag.
              Thread.currentThread().stop();
            }
          }
          catch (Exception e) {
            if (debug) {
              e.printStackTrace();
            }
          }
        }
        // The thread sleeps outside the monitor until the deadline. With a 5000 ms timestamp and
        // an ack after 1000 ms it sleeps about 4000 ms, so pings start at least 5000 ms apart.
        long sleepTimestamp = waitTimestamp - System.currentTimeMillis();
        if (sleepTimestamp > 0)
          Thread.sleep(sleepTimestamp);
      }
    }
    catch (InterruptedException e) {
    }
    finally {
      // clear the ping flag on the session
      //
      conn.getClientListener().setPingState(false);
    }
  }
}
