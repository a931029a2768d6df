package fenriria.laygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProtocolDeviceTest {

  private DeviceDatabase mDatabase;
  /**
   * JUnit 4 creates a new instance for each test, so each test gets fresh, still unnamed devices.
   */
  private ProtocolDevice mCaller = new ProtocolDevice();
  private ProtocolDevice mListener = new ProtocolDevice();

  @Before
  public void start() throws Exception {
    // The cast selects the overload that takes a single String, so the null argument is not
    // ambiguous.
    ProtocolStack.start((String)null);
    // Each section is a device name, and each Layer entry adds one layer, lowest first, with its
    // protocol given by name or number and its line as the second value.
    mDatabase = new DeviceDatabase(LaygoTesting.file(".ini",
        "[Zero]", "Layer=X.21 bis,0,0", "Layer=HDLC LAPB,0,0",
        "[One]", "Layer=X.21 bis,1,0", "Layer=5,1,0",
        "[Packets]", "Layer=X.21 bis,2,0", "Layer=X.25 major device,2,0"));
  }

  @After
  public void stop() {
    // Dispose runs on both devices even when a test never named or opened them.
    mCaller.Dispose();
    mListener.Dispose();
    ProtocolStack.stop();
  }

  @Test
  public void twoDevicesConnectCarryAFrameAndDisconnect() throws Exception {
    assertTrue(mDatabase.IsInitialized());
    assertTrue(mCaller.New("Zero"));
    assertTrue(mListener.New("One"));
    assertEquals("One", mListener.GetName());
    assertTrue(mCaller.Open());
    assertTrue(mListener.Open());
    assertEquals(Laygo.PROTOCOL_X21_BIS, Laygo.Protocol(mListener.GetProtocolCid(0)));
    assertEquals(Laygo.PROTOCOL_HDLC_LAPB, Laygo.Protocol(mListener.GetProtocolCid(1)));
    // An index past the device's two layers returns an error code in place of a CID.
    assertEquals(LaygoDevice.ERROR_INVALID_PARAMETER, mListener.GetProtocolCid(2));

    // The order is significant: before Listen, ListenCheck reports that the device is not
    // listening; after Listen but before a call arrives, it reports that the device is not
    // connected.
    assertFalse(mListener.ListenCheck());
    assertEquals(LaygoDevice.ERROR_DEVICE_NOT_LISTENING, mListener.GetLastError());
    assertTrue(mListener.Listen());
    assertFalse(mListener.ListenCheck());
    assertEquals(LaygoDevice.ERROR_DEVICE_NOT_CONNECTED, mListener.GetLastError());

    assertTrue(mCaller.Connect("CALL".getBytes(), 4));
    // The wait is bounded at 300 polls of 10 ms, so it lasts at most three seconds.
    for (int i = 0; i < 300 && !(mListener.ListenCheck() && mCaller.IsConnected()); i++) {
      Thread.sleep(10);
    }
    assertTrue(mListener.IsConnected());
    assertEquals(Laygo.STATE_DATA_TRANSFER_XON, mCaller.Check());

    ProtocolService out = mCaller.GetReadWriteService(), in = mListener.GetReadWriteService();
    // The listener's read/write service is its top layer, index 1.
    assertEquals(mListener.GetProtocolCid(1), in.getCid());
    assertEquals("CALL", new String(LaygoTesting.await(in).getData()));
    assertTrue(out.write("FRAME".getBytes(), 5));
    // The status has one entry for each of the device's two layers.
    assertEquals(2, in.getStatus().length());
    DataEvent frame = null;
    for (int i = 0; i < 300 && (frame = in.read()) == null; i++) {
      Thread.sleep(10);
    }
    assertEquals("FRAME", new String(frame.getData(), 0, frame.getDataSize()));

    // a call on a connected device fails with the stack's error behind it
    assertFalse(mCaller.Connect());
    // The device reports its own connect error, and GetLastProtocolError returns 0 while it writes
    // the stack's code into the Result.
    assertEquals(LaygoDevice.ERROR_CONNECT_FAILURE, mCaller.GetLastError());
    Result error = new Result(0);
    assertEquals(0, mCaller.GetLastProtocolError(error));
    assertEquals(Laygo.ERROR_INVALID_COMMAND, error.value);
    assertFalse(mCaller.Unblock());
    assertEquals("Device not blocked", mCaller.GetLastErrorMessage());

    assertTrue(mCaller.Disconnect());
    // Disconnect leaves the caller waiting for the remote side to confirm; Fix then puts it back
    // into the open state without that confirmation.
    assertEquals(Laygo.STATE_WAITING_FOR_REMOTE_CONFIRMATION, mCaller.Check());
    assertTrue(mCaller.Fix());
    assertEquals(Laygo.STATE_OPEN, mCaller.Check());
    assertTrue(mListener.Reopen());
    assertEquals(Laygo.STATE_OPEN, mListener.Check());

    ProtocolDevice attached = new ProtocolDevice();
    // A second device named "One" attaches to the channels the listener already has open, so both
    // report the same read/write CID; a second Detach fails.
    assertTrue(attached.New("One"));
    assertTrue(attached.Attach());
    assertEquals(mListener.GetReadWriteCid(), attached.GetReadWriteCid());
    assertTrue(attached.Detach());
    assertFalse(attached.Detach());
    assertEquals(LaygoDevice.ERROR_DETACH_FAILURE, attached.GetLastError());
    attached.Dispose();

    assertTrue(mCaller.Close());
    assertFalse(mCaller.Close());
    assertEquals("Device not open", mCaller.GetLastErrorMessage());
    // Once the caller is closed and the attached device has been disposed, Attach on the disposed
    // device fails as an invalid device.
    assertFalse(attached.Attach());
    assertEquals(LaygoDevice.ERROR_INVALID_DEVICE, attached.GetLastError());
  }

  /**
   * Packets ends in an X.25 major device, which multiplexes and so has no single read/write
   * service; its lines then stay taken.
   */
  @Test
  public void aMultiplexingDeviceHasNoReadWriteService() {
    assertTrue(mCaller.New("Packets"));
    assertTrue(mCaller.Open());
    assertNull(mCaller.GetReadWriteService());
    assertEquals("Multiplex device", mCaller.GetLastErrorMessage());

    // its lines are taken, so a second device on them cannot open
    assertTrue(mListener.New("Packets"));
    assertFalse(mListener.Open());
    assertEquals(LaygoDevice.ERROR_SERVICE_OPEN_FAILURE, mListener.GetLastError());
  }

  @Test
  public void unknownNamesAndMissingFiles() throws Exception {
    assertFalse(mCaller.New("Nowhere"));
    assertEquals("Device not found", mCaller.GetLastErrorMessage());
    try {
      new DeviceDatabase("missing.ini");
      fail();
    } catch (FileNotFoundException e) {
      assertEquals("Cannot open database", e.getMessage());
    }
    // After Uninitialize, even a name that is in the file cannot be found, because New fails on
    // the database itself.
    mDatabase.Uninitialize();
    assertFalse(mDatabase.IsInitialized());
    assertFalse(mCaller.New("Zero"));
    assertEquals(LaygoDevice.ERROR_CANNOT_OPEN_DATABASE, mCaller.GetLastError());

    // LaygoTesting.file appends a newline, and LoadCallData returns the file's bytes including it.
    assertEquals("CALL DATA\n", new String(new X25().LoadCallData(LaygoTesting.file(".txt", "CALL DATA"))));
    try {
      new X25().LoadCallData("missing.txt");
      fail();
    } catch (FileNotFoundException e) {
      // The exception message is the path that was given.
      assertEquals("missing.txt", e.getMessage());
    }
  }
}
