package fenriria.laygo;

import static fenriria.laygo.LaygoTesting.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fenriria.util.Hex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProtocolServiceTest {

  private ProtocolService mA = new ProtocolService();
  private ProtocolService mB = new ProtocolService();

  @Before
  public void start() throws Exception {
    // aCallNobodyAnswersTimesOut expects the connect timeout within await's three seconds, so this
    // Timeout has to expire within that window.
    ProtocolStack.start(LaygoTesting.file(".cfg", "[X.21 bis]", "Timeout=300", "[X.25 SVC]", "Timeout=300"));
  }

  @After
  public void stop() {
    ProtocolStack.stop();
  }

  /**
   * The type is checked by comparing the event's text with Laygo.EventMessage; a null data
   * argument skips the payload check, and otherwise only the first getDataSize bytes are compared.
   */
  private void assertEvent(ProtocolService service, int type, String data) throws Exception {
    ProtocolEvent event = await(service);
    assertEquals(Laygo.EventMessage(type), event.toString());
    if (data != null) {
      assertEquals(data, new String(event.getData(), 0, event.getDataSize()));
    }
  }

  /** Opens a pair of channels of the protocol on lines 0 and 1, B listening and A calling. */
  private void connect(int protocol) throws Exception {
    assertTrue(mA.open(protocol, 0, 1));
    assertTrue(mB.open(protocol, 1, 1));
    assertTrue(mB.listen());
    assertEquals(Laygo.STATE_LISTENING, mB.state());
    // A waits for the remote accept until B's events are handled, as connected and the
    // switched-call test do.
    assertTrue(mA.connectRequest("CALL".getBytes(), 4));
    assertEquals(Laygo.STATE_WAITING_FOR_REMOTE_ACCEPT, mA.state());
  }

  private void connected() throws Exception {
    connect(Laygo.PROTOCOL_X21_BIS);
    assertEvent(mB, Laygo.EVENT_CONNECTED, "CALL");
    assertEvent(mA, Laygo.EVENT_CONNECTED, null);
  }

  /**
   * readSpecial returns null until a frame is queued and may throw ProtocolEventException instead,
   * as the MaxFrame test shows; after 300 empty polls the test fails.
   */
  private DataEvent readSpecial(ProtocolService service) throws Exception {
    for (int i = 0; i < 300; i++) {
      DataEvent data = service.readSpecial();
      if (data != null) {
        return data;
      }
      Thread.sleep(10);
    }
    fail("no frame");
    return null;
  }

  @Test
  public void connectSendReadCountAndDisconnect() throws Exception {
    connected();
    assertEquals(Laygo.STATE_DATA_TRANSFER_XON, mA.state());
    assertEquals(Laygo.STATE_DATA_TRANSFER_XON, mB.state());

    // The flags given to writeSpecial, 0x42 here, come back unchanged as getDataFlags on the
    // receiving side.
    assertTrue(mA.writeSpecial("FRAME".getBytes(), 5, 0x42));
    DataEvent data = readSpecial(mB);
    assertEquals("FRAME", new String(data.getData(), 0, data.getDataSize()));
    assertEquals(0x42, data.getDataFlags());

    // The sender counts 5 bytes and 1 frame sent, the receiver 5 bytes and 1 frame received; the
    // table text lists bytes received, bytes sent, frames sent and frames received, in that order.
    StatisticsTable sent = mA.getStatistics(), received = mB.getStatistics();
    assertEquals(X21bis.STAT_MAX, sent.length());
    assertEquals(5, sent.getTxCount());
    assertEquals(1, sent.getStatistic(X21bis.STAT_FRAMES_SENT));
    assertEquals(5, received.getRxCount());
    assertEquals(1, received.getStatistic(X21bis.STAT_FRAMES_RECEIVED));
    assertTrue(received.toString(), received.toString().startsWith("Bytes received: 5\nBytes sent: 0\nFrames sent: 0\nFrames received: 1\n"));
    assertTrue(mB.clearStatistics());
    assertEquals(0, mB.getStatistics().getStatistic(X21bis.STAT_FRAMES_RECEIVED));

    StatusReport status = mB.getStatus();
    assertEquals(1, status.length());
    // The pair in angle brackets repeats the two numbers that were given to open, here 1 and 1.
    assertTrue(status.toString(), status.toString().startsWith("X.21 bis <1,1> Data transfer XON - blocked no"));

    // the signal word: the states of all six signals in the high word, the monitored ones below
    byte[] word = new byte[4];
    Result size = new Result(0);
    assertTrue(mA.ioctl(X21bis.IOCTL_GET_SIGNALS, word, size));
    assertEquals(4, size.value);
    // 0x6F has six bits set, so here both halves show all six signals; after the disconnect at the
    // end of this test, the high half drops to 0 while the low half keeps 0x6F.
    assertEquals(0x006F006F, Hex.toInteger(word, 0));
    // The signals can be read but not set, and a 2-byte buffer is too small for the 4-byte word.
    assertFalse(mA.ioctl(X21bis.IOCTL_SET_SIGNALS, word, size));
    assertEquals(Laygo.ERROR_INVALID_IOCTL_FUNCTION, mA.getLastError());
    assertFalse(mA.ioctl(X21bis.IOCTL_GET_SIGNALS, new byte[2], size));
    assertEquals(Laygo.ERROR_INVALID_IOCTL_PARAMETERS, mA.getLastError());

    // A plain X.21 bis disconnect needs no answer: B is told it is disconnected, A gets the
    // confirmation, and both return to open.
    assertTrue(mA.disconnectRequest());
    assertEvent(mB, Laygo.EVENT_DISCONNECTED, null);
    assertEvent(mA, Laygo.EVENT_DISCONNECT_CONFIRMATION, null);
    assertEquals(Laygo.STATE_OPEN, mA.state());
    assertEquals(Laygo.STATE_OPEN, mB.state());
    assertTrue(mA.ioctl(X21bis.IOCTL_GET_SIGNALS, word, size));
    assertEquals(0x0000006F, Hex.toInteger(word, 0));
  }

  @Test
  public void aCallNobodyAnswersTimesOut() throws Exception {
    assertTrue(mA.open(Laygo.PROTOCOL_X21_BIS, 0));
    assertTrue(mA.connectRequest());
    // poll is non-blocking and returns null while no event is queued; the switched-call test shows
    // that it does not consume the event, since event() still returns it afterwards.
    assertNull(mA.poll());
    assertEvent(mA, Laygo.EVENT_CONNECT_TIMEOUT, null);
    assertEquals(Laygo.STATE_OPEN, mA.state());
  }

  @Test
  public void switchedCallsAreAcceptedRejectedAndConfirmed() throws Exception {
    // Unlike X.21 bis, an X.25 SVC call stops at B as a connect request that B must accept or
    // reject.
    connect(Laygo.PROTOCOL_X25_SVC);
    ProtocolEvent poll = null;
    for (int i = 0; i < 300 && poll == null; i++, Thread.sleep(10)) {
      poll = mB.poll();
    }
    assertEquals(Laygo.EVENT_CONNECT_REQUEST, poll.getType());
    assertEquals(4, poll.getDataSize());
    assertEvent(mB, Laygo.EVENT_CONNECT_REQUEST, "CALL");
    assertEquals(Laygo.STATE_WAITING_FOR_LOCAL_ACCEPT, mB.state());
    // The reject data reaches A in the refuse event; A returns to open while B keeps listening for
    // the next call.
    assertTrue(mB.connectReject("BUSY".getBytes(), 4));
    assertEvent(mA, Laygo.EVENT_CONNECT_REFUSE, "BUSY");
    assertEquals(Laygo.STATE_OPEN, mA.state());
    assertEquals(Laygo.STATE_LISTENING, mB.state());

    assertTrue(mA.connectRequest());
    assertEvent(mB, Laygo.EVENT_CONNECT_REQUEST, null);
    // The calling side cannot accept its own call, so only B's accept completes it.
    assertFalse(mA.connectAccept());
    assertEquals(Laygo.ERROR_INVALID_COMMAND, mA.getLastError());
    assertTrue(mB.connectAccept());
    assertEvent(mA, Laygo.EVENT_CONNECTED, null);

    // Disconnect data reaches B in a disconnect request, and B must confirm it before A gets the
    // confirmation and both return to open.
    assertTrue(mA.disconnectRequest("BYE".getBytes(), 3));
    assertEvent(mB, Laygo.EVENT_DISCONNECT_REQUEST, "BYE");
    assertEquals(Laygo.STATE_WAITING_FOR_LOCAL_CONFIRMATION, mB.state());
    assertTrue(mB.disconnectConfirm());
    assertEvent(mA, Laygo.EVENT_DISCONNECT_CONFIRMATION, null);
    assertEquals(Laygo.STATE_OPEN, mA.state());
    assertEquals(Laygo.STATE_OPEN, mB.state());
  }

  @Test
  public void xoffBlocksThePeerUntilXon() throws Exception {
    connected();
    // B's XOFF blocks A's writes until B's XON; meanwhile B's status shows it is blocking.
    assertTrue(mB.xoff());
    assertEvent(mA, Laygo.EVENT_XOFF_REQUEST, null);
    assertEquals(Laygo.STATE_DATA_TRANSFER_XOFF, mA.state());
    assertFalse(mA.write(new byte[8], 8));
    assertEquals(Laygo.ERROR_TRANSMISSION_BLOCKED, mA.getLastError());
    assertTrue(mB.getStatus().toString().contains("blocking yes"));

    assertTrue(mB.xon());
    assertEvent(mA, Laygo.EVENT_XON_REQUEST, null);
    assertTrue(mA.write(new byte[8], 8));
    // A 4097-byte write is refused as an invalid data size rather than sent.
    assertFalse(mA.write(new byte[4097], 4097));
    assertEquals(Laygo.ERROR_INVALID_WRITE_DATA_SIZE, mA.getLastError());
  }

  @Test
  public void resetDropsQueuedFramesOnBothSides() throws Exception {
    connected();
    // B queues a frame before A resets; after the reset completes, A has nothing to read, so the
    // queued frame was dropped.
    assertTrue(mB.write(new byte[8], 8));
    assertTrue(mA.resetRequest());
    assertEquals(Laygo.STATE_RESETTING, mA.state());
    assertEvent(mB, Laygo.EVENT_RESETTING, null);
    assertEvent(mA, Laygo.EVENT_RESET_COMPLETED, null);
    assertEquals(Laygo.STATE_DATA_TRANSFER_XON, mA.state());
    assertNull(mA.read());
  }

  @Test
  public void aFrameOverTheReceiversMaxFrameIsALengthError() throws Exception {
    connected();
    // 12 is the byte count of "MaxFrame=16\n", including the newline.
    assertTrue(mB.setConfiguration("MaxFrame=16\n".getBytes(), 12));
    assertTrue(mA.write(new byte[32], 32));
    // The 32-byte frame exceeds B's MaxFrame of 16, so readSpecial throws with the length-error
    // type and the full 32-byte size, and the receiver counts one length error.
    try {
      readSpecial(mB);
      fail();
    } catch (ProtocolEventException e) {
      assertEquals(Laygo.EVENT_DATA_LENGTH_ERROR, e.getType());
      assertEquals(32, e.getDataSize());
    }
    assertEquals(1, mB.getStatistics().getStatistic(X21bis.STAT_LENGTH_ERRORS));
  }

  @Test
  public void configurationIsLoadedSetAndRead() throws Exception {
    assertTrue(mA.open(Laygo.PROTOCOL_X21_BIS, 0));
    // Only the section for the channel's own protocol is applied; getConfiguration lists every
    // setting, including the Timeout from the stack's file, in a fixed order.
    assertTrue(mA.loadConfiguration(LaygoTesting.file(".cfg", "[HDLC LAPB]", "MaxFrame=9", "[X.21 bis]", "MaxFrame=100", "Signals=0x41")));
    assertEquals("Signals=0x41\nMaxFrame=100\nTimeout=300\n", new String(mA.getConfiguration()));

    // A file without an X.21 bis section fails yet leaves the last error at 0, unlike a missing
    // file or an unknown key such as Speed.
    assertFalse(mA.loadConfiguration(LaygoTesting.file(".cfg", "[HDLC LAPB]", "MaxFrame=9")));
    assertEquals(0, mA.getLastError());
    assertFalse(mA.loadConfiguration("missing.cfg"));
    assertEquals(Laygo.ERROR_CONFIGURATION_FILE_NOT_FOUND, mA.getLastError());
    assertFalse(mA.setConfiguration("Speed=9600".getBytes(), 10));
    assertEquals(Laygo.ERROR_INVALID_CONFIGURATION, mA.getLastError());
  }

  @Test
  public void openAttachPushAndPop() throws Exception {
    assertFalse(mA.open(Laygo.PROTOCOL_RESERVED_3, 0));
    assertEquals(Laygo.ERROR_INVALID_PROTOCOL, mA.getLastError());
    assertFalse(mA.open(Laygo.PROTOCOL_X21_BIS, 32));
    assertEquals(Laygo.ERROR_INVALID_BOARD_ID, mA.getLastError());
    assertTrue(mA.open(Laygo.PROTOCOL_X21_BIS, 0));
    // Opening an open channel again is an invalid command, and a second channel on the same
    // protocol and line conflicts with it.
    assertFalse(mA.open(Laygo.PROTOCOL_X21_BIS, 0));
    assertEquals(Laygo.ERROR_INVALID_COMMAND, mA.getLastError());
    assertFalse(mB.open(Laygo.PROTOCOL_X21_BIS, 0));
    assertEquals(Laygo.ERROR_HARDWARE_CONFIGURATION_CONFLICT, mB.getLastError());
    // Opening by name fails because this stack was started without a service database.
    assertFalse(mB.open("Line0"));
    assertEquals(Laygo.ERROR_SERVICE_DATABASE_NOT_FOUND, mB.getLastError());

    ProtocolService attached = new ProtocolService();
    // Attaching reuses mA's open channel and its CID; a service built from that CID but never
    // attached cannot detach.
    assertTrue(attached.attach(Laygo.PROTOCOL_X21_BIS, 0, 0));
    assertEquals(mA.getCid(), attached.getCid());
    assertTrue(attached.detach());
    assertFalse(new ProtocolService(mA.getCid()).detach());
    assertFalse(attached.attach(Laygo.PROTOCOL_X21_BIS, 5, 0));
    assertEquals(Laygo.ERROR_SERVICE_NOT_AVAILABLE, attached.getLastError());

    assertTrue(mB.open(Laygo.PROTOCOL_HDLC_LAPB, 0));
    // After push, mA's status lists both layers, mA's own first; pop removes mB again, leaving it
    // open on its own, and a second pop fails with nothing to remove.
    assertTrue(mA.push(mB));
    StatusReport stack = mA.getStatus();
    assertEquals(2, stack.length());
    assertTrue(stack.toString(), stack.toString().matches("X.21 bis <0,0> Open .*\nHDLC LAPB <0,0> Open .*"));
    assertTrue(mA.pop());
    assertEquals(1, mA.getStatus().length());
    assertEquals(Laygo.STATE_OPEN, mB.state());
    assertFalse(mA.pop());

    assertTrue(mA.close());
    // A service that was never opened reports the closed state.
    assertEquals(Laygo.STATE_CLOSED, new ProtocolService().state());
    // Once closed, the channel's CID is no longer valid, so a second close fails.
    assertFalse(mA.close());
    assertEquals(Laygo.ERROR_INVALID_CID, mA.getLastError());
  }
}
