package fenriria.laygo;

/**
 * Connection to protocol stack RPC server
 */
public class ProtocolStackServer {

  /**
   * Volatile because the heartbeat thread reads it while other threads connect and disconnect.
   */
  private volatile boolean mConnected = false;

  /**
   * Connect to protocol stack RPC server on local host
   * 
   * @see [Laygo.ConnectServerLocal]
   * 
   * @throw ProtocolStackException when an error occurs
   */
  public void connect() throws ProtocolStackException {
    int result;
    if ((result = Laygo.ConnectServerLocal()) < 0) {
      throw new ProtocolStackException(result, "LayGO RPC server on the local host");
    }
    // Set before the thread starts, otherwise its loop would see false and exit at once.
    mConnected = true;
    // Each successful connect starts another heartbeat thread; it ends on its own once disconnect
    // clears the flag.
    new HeartbeatThread(this).start();
  }

  /**
   * Connect to protocol stack RPC server on specified stack
   * 
   * @param stack the number of the stack
   * 
   * @see [Laygo.ConnectServer]
   * 
   * @throw ProtocolStackException when an error occurs
   */
  public void connect(int stack) throws ProtocolStackException {
    int result;
    if ((result = Laygo.ConnectServer(stack)) < 0) {
      throw new ProtocolStackException(result, "LayGO RPC server Stack" + stack);
    }
    mConnected = true;
    new HeartbeatThread(this).start();
  }

  /**
   * Connect to protocol stack RPC server on specified IP address
   * 
   * @param ipv4Address the IP address
   * 
   * @see [Laygo.ConnectServerIp]
   * 
   * @throw ProtocolStackException when an error occurs
   */
  public void connect(String ipv4Address) throws ProtocolStackException {
    int result;
    if ((result = Laygo.ConnectServerIp(ipv4Address)) < 0) {
      throw new ProtocolStackException(result, "LayGO RPC server at IP address " + ipv4Address);
    }
    mConnected = true;
    new HeartbeatThread(this).start();
  }

  /**
   * Heartbeat to protocol stack RPC server
   * 
   * @see [Laygo.HeartbeatServer]
   */
  public synchronized void heartbeat() {
    // Synchronized with disconnect so a heartbeat is never sent while a disconnect is in progress.
    if (mConnected) {
      Laygo.HeartbeatServer();
    }
  }
  
  /**
   * Disconnect from protocol stack RPC server
   * 
   * @see [Laygo.DisconnectServer]
   * 
   * @throw ProtocolStackException when an error occurs
   */
  public synchronized void disconnect() throws ProtocolStackException {
    if (mConnected) {
      int result;
      // On failure the flag stays true and the heartbeat thread keeps running.
      if ((result = Laygo.DisconnectServer()) < 0) {
        throw new ProtocolStackException(result, "LayGO RPC server");
      }
      mConnected = false;
    }
  }

  /**
   * Is connected to protocol stack RPC server
   * 
   * @return true when connected to protocol stack RPC server
   */
  public synchronized boolean isConnected() {
    return mConnected;
  }
  
  /*
   * Heartbeat thread: sends a heartbeat about every 10 seconds while connected
   */
  static class HeartbeatThread extends Thread {
    private final ProtocolStackServer server;
    HeartbeatThread(ProtocolStackServer server) {
      this.server = server;
    }
    public void run() {
      while (server.isConnected()) {
        try {
          // 100 sleeps of 100 ms give about 10 seconds between heartbeats, while a disconnect is
          // noticed within about 0.1 s.
          int i = 100;
          while (server.isConnected() && i-- > 0) {
            Thread.sleep(100);
          }
        }
        catch(InterruptedException e) {
        }
        server.heartbeat();
      }
    }
  }
  
}
