/*
 * Tests for Vtx frames. One instance produces frames through getTx and advances with nextTx, while
 * a second checks them with validateRx. The receiver is expected to follow the sender's sequence
 * and report each kind of mismatch.
 */
package fenriria.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VtxTest {

  private static byte[] frame(Vtx tx, int size) {
    // Cloning gives each check its own copy, so changing a test frame leaves the array returned by
    // getTx untouched.
    return tx.getTx(size).clone();
  }

  @Test
  public void goodFramesInBothDirectionsValidate() {
    Vtx tx = new Vtx(4096), rx = new Vtx(4096);

    for (int i = 0; i < 9; i++) {
      // Each frame comes from the next step of the sender, so the receiver must accept all nine in
      // a row.
      assertEquals(Vtx.ERROR_NONE, rx.validateRx(frame(tx, 300), 300));
      tx.nextTx();
    }
  }

  @Test
  public void eachDiscrepancyIsReported() {
    Vtx tx = new Vtx(128), rx = new Vtx(128);

    // A length of 129 is larger than the 128-byte capacity. A 1-byte frame is too small.
    assertEquals(Vtx.ERROR_INVALID_BUFFER_SIZE, rx.validateRx(frame(tx, 128), 129));
    assertEquals(Vtx.ERROR_INVALID_BUFFER_SIZE, rx.validateRx(frame(tx, 1), 1));

    // the size in the header differs from the length received
    assertEquals(Vtx.ERROR_SIZE_DISCREPANCY, rx.validateRx(frame(tx, 64), 32));
    tx.nextTx();

    byte[] bad = frame(tx, 64);
    // Flipping one bit at index 10 keeps the size and sequence intact, so only the data check can
    // fail.
    bad[10] ^= 1;
    assertEquals(Vtx.ERROR_DATA_DISCREPANCY, rx.validateRx(bad, 64));
    tx.nextTx();

    // a lost frame: one sequence error, then the receiver follows again
    tx.nextTx();
    assertEquals(Vtx.ERROR_SEQUENCE_NUMBER_DISCREPANCY, rx.validateRx(frame(tx, 64), 64));
    tx.nextTx();
    assertEquals(Vtx.ERROR_NONE, rx.validateRx(frame(tx, 64), 64));

    // Resetting both ends puts them back in step, so the next frame validates again.
    tx.reset();
    rx.reset();
    assertEquals(Vtx.ERROR_NONE, rx.validateRx(frame(tx, 64), 64));
  }
}
