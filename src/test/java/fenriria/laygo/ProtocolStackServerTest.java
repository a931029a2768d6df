/*
 * Tests ProtocolStackServer against a laygosrv process that each test starts itself and stops
 * afterwards. The RPC library type is loaded before each test so channel calls go through the
 * server. The tests check connecting and disconnecting, that channels work only while a server is
 * connected, the error codes and texts of failures, and that a server that goes away drops the
 * connection.
 */
package fenriria.laygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProtocolStackServerTest {

  /**
   * DriverTesting's child processes use this port plus 100, so their server does not collide with
   * these.
   */
  static final int PORT = Integer.parseInt(System.getenv().getOrDefault("LAYGO_PORT", "47400"));

  private Process mServer;
  private BufferedReader mOutput;

  @Before
  public void load() {
    LaygoLib.loadRpc();
  }

  @After
  public void stop() {
    if (mServer != null) {
      mServer.destroy();
    }
  }

  /** Starts laygosrv on the port and waits until it listens. */
  private void serve(int port) throws Exception {
    // Standard error is merged into the output, so every line the server prints can be read here;
    // its first line, the listening announcement, serves as the signal that it is ready.
    mServer = new ProcessBuilder("target/native/laygosrv", Integer.toString(port)).redirectErrorStream(true).start();
    mOutput = new BufferedReader(new InputStreamReader(mServer.getInputStream()));
    assertEquals("laygosrv listening on 127.0.0.1:" + port, mOutput.readLine());
  }

  @Test
  public void connectWithoutAServerFails() {
    try {
      // connect with no argument targets the local host, where no server runs in this test.
      new ProtocolStackServer().connect();
      fail();
    } catch (ProtocolStackException e) {
      assertEquals(Laygo.ERROR_SERVER_NOT_FOUND, e.getResult());
      assertEquals("Server not found - LayGO RPC server on the local host", e.getMessage());
    }
  }

  @Test
  public void channelsWorkWhileConnected() throws Exception {
    serve(PORT);
    ProtocolStackServer server = new ProtocolStackServer();
    ProtocolService service = new ProtocolService();

    // Before the server is connected, opening a channel fails as service not available.
    assertFalse(service.open(Laygo.PROTOCOL_X21_BIS, 0));
    assertEquals(Laygo.ERROR_SERVICE_NOT_AVAILABLE, service.getLastError());

    server.connect();
    assertTrue(server.isConnected());
    // The server prints one line per client event; reading them confirms that each call reached
    // it.
    assertTrue(mOutput.readLine().matches("client \\d+ comes"));
    server.heartbeat();
    assertTrue(mOutput.readLine().matches("client \\d+ beats"));
    assertTrue(service.open(Laygo.PROTOCOL_X21_BIS, 0));
    assertTrue(service.listen());
    try {
      // Connecting while already connected throws rather than replacing the connection.
      server.connect("127.0.0.1");
      fail();
    } catch (ProtocolStackException e) {
      assertEquals(Laygo.ERROR_SERVER_CONNECTED, e.getResult());
    }

    server.disconnect();
    assertFalse(server.isConnected());
    assertTrue(mOutput.readLine().matches("client \\d+ goes"));
    // A second disconnect does not throw; channel calls then fail again, as they did before
    // connect.
    server.disconnect();
    assertFalse(service.listenCancel());
    assertEquals(Laygo.ERROR_SERVICE_NOT_AVAILABLE, service.getLastError());
  }

  @Test
  public void connectsByStackNumberAndAddress() throws Exception {
    serve(PORT + 2);
    ProtocolStackServer server = new ProtocolStackServer();

    // connect(2) is expected to reach the server that listens on PORT + 2.
    server.connect(2);
    assertTrue(server.isConnected());
    server.disconnect();
    try {
      // Connecting by address uses PORT, where nothing listens yet, so the error text names the
      // address.
      server.connect("127.0.0.1");
      fail();
    } catch (ProtocolStackException e) {
      assertEquals("Server not found - LayGO RPC server at IP address 127.0.0.1", e.getMessage());
    }
    mServer.destroy();
    serve(PORT);
    server.connect("127.0.0.1");
    assertTrue(server.isConnected());

    // a server that is gone drops the connection
    mServer.destroy();
    // waitFor ensures the server process has ended before disconnect is tried, so disconnect
    // reports the connection as gone.
    mServer.waitFor();
    try {
      server.disconnect();
      fail();
    } catch (ProtocolStackException e) {
      assertEquals(Laygo.ERROR_SERVER_NOT_CONNECTED, e.getResult());
    }
  }
}
