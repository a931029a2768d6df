/*
 * Tests starting and stopping ProtocolStack with configuration files and service databases written
 * to temporary files, and stops the stack after each test. startFails expects the start to throw
 * with the given result code and message, and expects the stack to be left stopped. Channels are
 * shown to need a started stack.
 */
package fenriria.laygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class ProtocolStackTest {

  @After
  public void stop() {
    ProtocolStack.stop();
  }

  private static void startFails(String config, String database, int result, String message) {
    try {
      ProtocolStack.start(config, database);
      fail();
    } catch (ProtocolStackException e) {
      assertEquals(result, e.getResult());
      assertEquals(message, e.getMessage());
    }
    assertFalse(ProtocolStack.isStarted());
  }

  @Test
  public void startsWithConfigurationAndServiceDatabaseAndStops() throws Exception {
    // The section name becomes a service name that open(String) accepts, and toString shows that
    // name with its protocol.
    String database = LaygoTesting.file(".ini", "[Here]", "Protocol=X.21 bis", "Major=2", "Minor=0");
    ProtocolStack.start(LaygoTesting.file(".cfg", "[X.21 bis]", "MaxFrame=512"), database);
    assertTrue(ProtocolStack.isStarted());

    ProtocolService service = new ProtocolService();
    assertTrue(service.open("Here"));
    assertEquals("LayGO ProtocolService Here (X.21 bis)", service.toString());
    // The MaxFrame from the stack's configuration file shows up in the opened service's
    // configuration.
    assertTrue(new String(service.getConfiguration()).contains("MaxFrame=512\n"));
    assertFalse(new ProtocolService().open("Elsewhere"));

    // Stopping the stack closes services that are still open, and channels cannot be opened
    // afterwards.
    ProtocolStack.stop();
    assertFalse(ProtocolStack.isStarted());
    assertEquals(Laygo.STATE_CLOSED, service.state());
    assertFalse(new ProtocolService().open(Laygo.PROTOCOL_X21_BIS, 2));
  }

  @Test
  public void failuresCarryTheStacksText() throws Exception {
    // Each message is the stack's error text, then " - ", then the file that caused it.
    startFails("missing.cfg", null, Laygo.ERROR_CONFIGURATION_FILE_NOT_FOUND,
        "Configuration file not found - missing.cfg");
    startFails(null, "missing.ini", Laygo.ERROR_SERVICE_DATABASE_NOT_FOUND,
        "Service database not found - missing.ini");
    String noProtocol = LaygoTesting.file(".cfg", "[Nothing]", "MaxFrame=1");
    // A section that names no protocol is an unknown protocol, while a section the stack accepts
    // fails on its MaxFrame=5000 as an invalid configuration.
    startFails(noProtocol, null, Laygo.ERROR_UNKNOWN_PROTOCOL, "Unknown protocol - " + noProtocol);
    String badValue = LaygoTesting.file(".cfg", "[4]", "MaxFrame=5000");
    startFails(badValue, null, Laygo.ERROR_INVALID_STACK_CONFIGURATION, "Invalid stack configuration - " + badValue);
  }

  @Test
  public void channelsNeedAStartedStack() {
    ProtocolService service = new ProtocolService();

    // With no stack started, open fails with service not available and the matching text.
    assertFalse(service.open(Laygo.PROTOCOL_X21_BIS, 0));
    assertEquals(Laygo.ERROR_SERVICE_NOT_AVAILABLE, service.getLastError());
    assertEquals("Service not available", service.getLastErrorMessage());
  }
}
