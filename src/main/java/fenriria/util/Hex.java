package fenriria.util;

/**
 * This class contains hex string conversion algorithms and byte
 * buffer manipulation algorithms.
 *
 */
public class Hex {
  private final static String mHexChar = "0123456789ABCDEF";
  /**
   * Chooses the byte order that toShort, toInteger and toLong use for every buffer in this
   * process: the platform's native order, in which the native library fills its buffers.
   */
  private static boolean mBigEndian = true;

  static { if (java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN) mBigEndian = false; }

  /**
   *   Returns a two-character string representing a byte
   *   value in hexadecimal.
   *   @param value the value to convert.
   *   @return a two-character hex string representing <I>value</I>.
   */
  public static String toString(byte value) {
    // Only the low 8 bits are printed, so a negative byte such as -1 gives "FF", not a sign.
    return toHexString(value, 2);
  }

  /**
   *   Returns a four-character string representing a short
   *   value in hexadecimal.
   *   @param value the value to convert.
   *   @return a four-character hex string representing <I>value</I>.
   */
  public static String toString(short value) {
    return toHexString(value, 4);
  }

  /**
   *   Returns an eight-character string representing an integer value
   *   in hexadecimal.
   *   @param value the value to convert.
   *   @return an eight-character hex string representing <I>value</I>.
   */
  public static String toString(int value) {
    return toHexString(value, 8);
  }

  /**
   *   Returns a numeric string of the specified width representing an integer
   *   value in hexadecimal.
   *   @param value the integer value to convert.
   *   @param width the string width I.E. the number of digits.
   *   @return a numeric string of width <I>width</I> representing <I>value</I>.
   */
  private static String toHexString(int value, int width) {
    StringBuffer string = new StringBuffer(width);
    int index = 0;
    // Starts at the highest nibble; for width 4 the shifts are 12, 8, 4, 0, so 0x1A2B gives
    // "1A2B".
    int shift = (width - 1) * 4;

    while (index < width) {
      // Masking with 0xF drops sign-extended bits, so bits above the width are ignored.
      string.append(mHexChar.charAt((value >> shift) & 0xF));
      index++;
      shift -= 4;
    }

    return string.toString();
  }

  /**
   *   Returns a string representing the specified number of bytes from
   *   the buffer in hexadecimal and then as textual characters.
   *   @param buffer the byte buffer to convert to hexadecimal.
   *   @param index the index of the first byte to convert.
   *   @param length the number of bytes to convert.
   *   @param width the maximum number of bytes to convert per line.
   *   @return a string representing <I>length</I> bytes from <I>buffer</I> in
   *           hexadecimal.
   */
  public static String toString(byte[] buffer, int index, int length, int width) {
    // Each byte takes three hex characters plus one text character, so four per byte plus the "# "
    // separator.
    StringBuffer string = new StringBuffer(length * 4 + 4);
    int offset;

    // A call renders at most one line; longer lengths are cut to width.
    if (length > width) length = width;

    for (offset = index; offset < index + length; offset++) {
      string.append(toString(buffer[offset]));
      string.append(' ');
    }

    /* Pad the hex column up to the full line width */
    for (; offset < index + width; offset++)
      string.append("   ");

    // Separates the hex column from the character column.
    string.append("# ");

    for (offset = index; offset < index + length; offset++) {
      // Only ASCII letters and digits are printed as they are; every other byte, including spaces,
      // punctuation and bytes with the high bit set, shows as a dot.
      if (buffer[offset] >= 0 && Character.isLetterOrDigit((char)buffer[offset])) string.append((char)buffer[offset]);
      else string.append('.');
    }

    // Pads the character column so every line has the same length.
    for (; offset < index + width; offset++)
      string.append(' ');

    return string.toString();
  }

  /**
   *   Returns a string representing the entire specified buffer in
   *   hexadecimal and then as textual characters.
   *   @param buffer the byte buffer to convert to hexadecimal.
   *   @param length the number of bytes to convert.
   *   @param width the maximum of bytes to convert per line.
   *   @return a string representing <I>length</I> bytes from <I>buffer</I> in
   *           hexadecimal.
   */
  public static String toString(byte[] buffer, int length, int width) {
    String string = "";
    int offset = 0;
    int number = length;

    // Splits the buffer into lines of width bytes; 20 bytes at width 8 give lines of 8, 8 and 4. A
    // length of zero or less gives an empty string.
    while (number > 0) {
      int i = number;

      if (i > width) i = width;
      string = string + toString(buffer, offset, i, width);
      number -= i;
      offset += i;
      // No newline follows the last line.
      if (number > 0)
        string = string + "\n";
    }

    return string;
  }

  /**
   *   Returns a new buffer containing the first <I>length</I> bytes of the
   *   specified buffer.
   *   @param buffer the source buffer of bytes.
   *   @param length the number of bytes to include.
   *   @return a new buffer containing <I>length</I> bytes from <I>buffer</I>.
   */
  public static byte[] newByteArray(byte[] buffer, int length) {
    byte[] copy_buffer = null;

    // Returns null instead of an empty array when length is zero or buffer is null; length above
    // buffer.length throws.
    if ((length > 0) && (buffer != null)) {
      copy_buffer = new byte[length];
      for (int i = 0; i < length; i++)
        copy_buffer[i] = buffer[i];
    }

    return copy_buffer;
  }

  /**
   *   Returns a <CODE>Short</CODE> value contructed from two
   *   bytes in the buffer.
   *   @param buffer the byte buffer.
   *   @param index the index of the first byte to convert.
   *   @return a <CODE>Short</CODE> value constructed from the bytes
   *           <I>buffer[index]</I> and <I>buffer[index+1]</I>.
   */
  public static short toShort(byte[] buffer, int index) {
    // Each byte is masked to 8 bits so its sign extension does not spill into the other byte.
    if (mBigEndian)
      return (short)(((buffer[index + 0] << 8) & 0xFF00) |
                     ((buffer[index + 1] ) & 0x00FF));

    return (short)(((buffer[index + 1] << 8) & 0xFF00) |
                   ((buffer[index + 0] ) & 0x00FF));
  }

  /**
   *   Returns an <CODE>Integer</CODE> value constructed from four
   *   bytes in the buffer.
   *   @param buffer the byte buffer.
   *   @param index the index of the first byte to convert.
   *   @return an <CODE>Integer</CODE> value constructed from the bytes
   *           <I>buffer[index]</I>, <I>buffer[index+1]</I>,
   *           <I>buffer[index+2]</I> and <I>buffer[index+3]</I>.
   */
  public static int toInteger(byte[] buffer, int index) {
    if (mBigEndian)
      return (((buffer[index + 0] << 24) & 0xFF000000) |
                   ((buffer[index + 1] << 16) & 0x00FF0000) |
                   ((buffer[index + 2] << 8) & 0x0000FF00) |
                   (buffer[index + 3] & 0x000000FF));

    return (((buffer[index + 3] << 24) & 0xFF000000) |
                 ((buffer[index + 2] << 16) & 0x00FF0000) |
                 ((buffer[index + 1] << 8) & 0x0000FF00) |
                 (buffer[index + 0] & 0x000000FF));
  }

  /**
   *   Returns a <CODE>Long</CODE> value contructed from four bytes in
   *   the buffer, sign-extended from the most significant byte.
   *   @param buffer the byte buffer.
   *   @param index the index of the first byte to convert.
   *   @return a <CODE>Long</CODE> value constructed from the bytes
   *           <I>buffer[index]</I>, <I>buffer[index+1]</I>,
   *           <I>buffer[index+2]</I> and <I>buffer[index+3]</I>.
   */
  public static long toLong(byte[] buffer, int index) {
    if (mBigEndian)
      return ((((long)buffer[index + 0] << 24) & ~0xFFFFFFL) |
                    (((long)buffer[index + 1] << 16) & 0x00FF0000L) |
                    (((long)buffer[index + 2] << 8) & 0x0000FF00L) |
                    (buffer[index + 3] & 0x000000FFL));

    return ((((long)buffer[index + 3] << 24) & ~0xFFFFFFL) |
                  (((long)buffer[index + 2] << 16) & 0x00FF0000L) |
                  (((long)buffer[index + 1] << 8) & 0x0000FF00L) |
                  (buffer[index + 0] & 0x000000FFL));
  }

  /**
   *   Fills the buffer with textual values beginning with 'A' and counting
   *   up for ascending fills or beginning with 'Z' and counting down for
   *   descending fills.
   *   @param buffer the byte buffer to fill.
   *   @param index the first byte in the buffer to fill.
   *   @param end the index just past the last byte to fill.
   *   @param upper <I>true</I> to do an ascending fill or <I>false</I>
   *                to do a descending fill.
   */
  public static void fill(byte[] buffer, int index, int end, boolean upper) {
    int count = 0;
    byte i;

    if (upper) {
      i = 'A';
      while (index < end) {
        buffer[index++] = i;
        count++;
        // Wraps after 26 letters, so an ascending fill runs A to Z and then starts again at A.
        count %=  26;
        i = (byte)('A' + count);
      }
    } else {
      i = 'Z';
      while (index < end) {
        buffer[index++] = i;
        count++;
        count %=  26;
        // Descending fill runs Z down to A and then wraps back to Z.
        i = (byte)('Z' - count);
      }
    }
  }
}
