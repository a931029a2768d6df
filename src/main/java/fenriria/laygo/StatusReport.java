package fenriria.laygo;

import fenriria.util.Hex;

/**
* Representation of a status report of the protocol stack
*/
public class StatusReport {

    private StatusSummary mSummary[];
    private byte mData[];

    /**
     * Create a new status report
     * 
     * @param buffer the buffer that contains the status report packet
     * @param length the number of bytes of the packet
     */
    public StatusReport(byte buffer[], int length) {

        int i, o;

        // The first 4 bytes hold the number of stack summaries that follow.
        mSummary = new StatusSummary[Hex.toInteger(buffer, 0)];

        mData = Hex.newByteArray(buffer, length);

        // Summary i starts at byte 4 + 36*i, because each summary has 9 fields of 4 bytes.
        for (i = 0, o = 4; i < mSummary.length; i++, o += StatusSummary.sizeOf()) {
            mSummary[i] = new StatusSummary(buffer, o);
        }

    }

    /**
     * Retrieve the number of elements in this status report
     * 
     * @return the number of elements 
     */
    public int length() {
        return mSummary.length;
    }

    /**
     * Returns a string representation of the status report
     * 
     * @return the string representation of the status report
     * 
     * @see [Laygo.FormatStatusReport]
     */
    public String toString() {
        // Lines are separated by "\n" and the text is built from the raw bytes.
        return Laygo.FormatStatusReport(mData, "\n");
    }

}
