package fenriria.laygo;

import fenriria.util.Hex;

/**
 * Status summary of one of the stacks
 */
public class StatusSummary {

    /**
     * Field indexes in the order the packet holds them; field n is read from byte offset + 4*n.
     */
    private static final int PROTOCOL = 0;
    private static final int MAJOR = 1;
    private static final int MINOR = 2;
    private static final int STATE = 3;
    private static final int ISBLOCKED = 4;
    private static final int ISBLOCKING = 5;
    private static final int UPCOUNT = 6;
    private static final int DOWNCOUNT = 7;
    private static final int CONTROLCOUNT = 8;
    /**
     * Count of fields, used for both the array size and sizeOf; adding a field changes the packet
     * stride.
     */
    private static final int SUMMARYMAX = 9;

    private int mSummary[] = new int[SUMMARYMAX];

    /**
     * Create a new status summary from a buffer
     * 
     * @param buffer the buffer that contains the status summary of a stack
     * @param offset the offset of the first byte of the buffer
     */
    public StatusSummary(byte buffer[], int offset) {
        int i, o;
        // Reads 9 consecutive 4-byte integers, so the buffer needs 36 bytes from offset.
        for (i = 0, o = offset; i < mSummary.length; i++, o += 4) {
            mSummary[i] = Hex.toInteger(buffer, o);
        }
    }

    /**
     * Retrieve the number of bytes of the status summary
     * 
     * @return the number of bytes
     */
    public static int sizeOf() {
        // 9 fields * 4 bytes = 36, the stride StatusReport uses between summaries.
        return SUMMARYMAX * 4;
    }

    /**
     * Retrieve the protocol number associated with the status summary
     * 
     * @return the protocol number  
     */
    public int getProtocol() {
        return mSummary[PROTOCOL];
    }

    /**
     * Retrieve the major version of the protocol
     * 
     * @return the major version of the protocol 
     */
    public int getMajor() {
        return mSummary[MAJOR];
    }

    /**
     * Retrieve the minor version of the protocol
     * 
     * @return the minor version of the protocol 
     */
    public int getMinor() {
        return mSummary[MINOR];
    }

    /**
     * Retrieve the current state of the protocol
     * 
     * @return the current state of the protocol 
     */
    public int getState() {
        return mSummary[STATE];
    }

    /**
     * Determine if the protocol stack is blocking up protocol data
     * 
     * @return true if the protocol stack is blocked and cannot receive
     *         data from the upper protocol
     */
    public boolean getIsBlocked() {
        // Any nonzero value counts as true.
        return (mSummary[ISBLOCKED] != 0);
    }

    /**
     * Determine if the protocol stack is blocking down protocol data
     * 
     * @return true if the protocol stack is blocking and cannot receive
     *         data from the lower protocol
     */
    public boolean getIsBlocking() {
        return (mSummary[ISBLOCKING] != 0);
    }

    /**
     * Retrieve the number of up messages currently queued on the protocol stack
     * 
     * @return the number of queued up protocol messages
     */
    public int getUpCount() {
        return mSummary[UPCOUNT];
    }

    /**
     * Retrieve the number of down messages currently queued on the protocol stack
     * 
     * @return the number of queued down protocol messages
     */
    public int getDownCount() {
        return mSummary[DOWNCOUNT];
    }

    /**
     * Retrieve the number of control messages currently queued on the protocol stack
     * 
     * @return the number of queued control protocol messages
     */
    public int getControlCount() {
        return mSummary[CONTROLCOUNT];
    }

}
