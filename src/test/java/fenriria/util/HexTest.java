/*
 * Tests for the Hex helper: hex text for numbers and byte dumps, integer reads from byte arrays in
 * native order, and filling arrays with letters. Each test builds its input with standard library
 * calls and compares the result with literal values.
 */
package fenriria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class HexTest {

  @Test
  public void stringForms() {
    assertEquals("FF", Hex.toString((byte)-1));
    assertEquals("1A2B", Hex.toString((short)0x1A2B));
    assertEquals("0012ABCD", Hex.toString(0x12ABCD));

    byte[] data = { 'A', ' ', 0x01, 'z' };
    // Offset 0, length 2, width 4. The two missing bytes are padded with spaces so the '#' column
    // lines up with a full row. The space byte and 0x01 both show as '.'.
    assertEquals("41 20       # A.  ", Hex.toString(data, 0, 2, 4));
    assertEquals("41 20 01 7A # A..z", Hex.toString(data, 4, 4));
    // A width of 3 splits four bytes over two rows joined by a newline. The last row is padded
    // like a full one.
    assertEquals("41 20 01 # A..\n7A       # z  ", Hex.toString(data, 4, 3));
    // Here the length is 0, so no row is produced at all.
    assertEquals("", Hex.toString(data, 0, 3));
  }

  @Test
  public void bytesAreReadInTheNativeOrder() {
    // Writing in native order keeps the expected values the same on either byte order.
    byte[] buffer = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putInt(0x12345678).putInt(-2).array();

    assertEquals(0x12345678, Hex.toInteger(buffer, 0));
    assertEquals(-2, Hex.toInteger(buffer, 4));
    assertEquals(0x12345678L, Hex.toLong(buffer, 0));
    // The four bytes at offset 4 hold -2, which comes back as -2L. So toLong is expected to read
    // the same four bytes as toInteger and sign-extend them.
    assertEquals(-2L, Hex.toLong(buffer, 4));
    assertEquals((short)(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? 0x5678 : 0x1234), Hex.toShort(buffer, 0));

    assertArrayEquals(new byte[] { buffer[0], buffer[1] }, Hex.newByteArray(buffer, 2));
    // A length of 0 gives null, not an empty array.
    assertNull(Hex.newByteArray(buffer, 0));
  }

  @Test
  public void fillCountsUpOrDownAndWraps() {
    byte[] buffer = new byte[30];

    // The end index is exclusive, so indices 1 to 28 get A to Z and then wrap to A, B. Indices 0
    // and 29 stay zero.
    Hex.fill(buffer, 1, 29, true);
    assertEquals("\0ABCDEFGHIJKLMNOPQRSTUVWXYZAB\0", new String(buffer));

    // Counting down runs Z to A and then wraps to Z, Y over indices 0 to 27.
    Hex.fill(buffer, 0, 28, false);
    assertEquals("ZYXWVUTSRQPONMLKJIHGFEDCBAZY", new String(buffer, 0, 28));
  }
}
