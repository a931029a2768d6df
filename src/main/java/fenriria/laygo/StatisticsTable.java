package fenriria.laygo;

import fenriria.util.Hex;

/**
 * Representation of protocol specific statistics
 */
public class StatisticsTable {

  private int mProtocol;
  private long mRxCount;
  private long mTxCount;
  private long mStatistic[];
  private byte mData[];

  /**
   * Create a new statistics table
   * 
   * @param buffer the buffer that contains the statistics table packet
   * @param length the number of bytes of the packet
   * @param protocol the protocol number
   */
  public StatisticsTable(byte buffer[], int length, int protocol) {

    int i, o;

    mProtocol = protocol;

    // The packet starts at index 0; its length bytes are kept in mData for formatting.
    mRxCount = Hex.toLong(buffer, 0);
    mTxCount = Hex.toLong(buffer, 4);
    // The 32-bit value at byte 8 gives the number of 4-byte statistics that follow from byte 12.
    mStatistic = new long[Hex.toInteger(buffer, 8)];

    mData = Hex.newByteArray(buffer, length);

    // Item i sits at byte 12 + 4*i, so 3 items occupy bytes 12 to 23.
    for (i = 0, o = 12; i < mStatistic.length; i++, o += 4) {
      mStatistic[i] = Hex.toLong(buffer, o);
    }

  }

  /**
   * Retrieve the number of elements in this protocol specific statistics table
   * 
   * @return the number of elements 
   */
  public int length() {
    return mStatistic.length;
  }

  /** 
   * Retrieve the protocol number
   * 
   * @return the protocol
   */
  public int getProtocol() {
    return mProtocol;
  }

  /**
   * Retrieve the number of bytes received
   * 
   * @return the number of bytes received
   */
  public long getRxCount() {
    return mRxCount;
  }

  /**
   * Retrieve the number of bytes sent
   * 
   * @return the number of bytes sent
   */
  public long getTxCount() {
    return mTxCount;
  }

  /**
   * Retrieve one of the protocol specific statistics items
   * 
   * @param item the item to retrieve
   * 
   * @return the value of the queried item
   */
  public long getStatistic(int item) {
    // Items past the end read as 0; a negative item throws ArrayIndexOutOfBoundsException.
    return item < mStatistic.length ? mStatistic[item] : 0;
  }

  /**
   * Returns a string representation of the statistics table
   * 
   * @return the string representation of the statistics table
   */
  public String toString() {
    // Formatting is done by the stack from the raw bytes, not from the parsed fields.
    return Laygo.FormatStatisticsTable(mData, mProtocol, "\n");
  }

}
