package fenriria.util;

/**
 * <p>Class <b>Vtx</b> creates and verifies sequenced test data buffers.</p>
 * <p>When sending data, this class returns a pointer to an internal buffer with data formatted in the following form:</p>
 * <p>byte 0 : size (low nibble) - seq - dir<br>
 * byte 1 : size (high bits)<br>
 * bytes 2 and up : data</p>
 * <p>The seq field cycles through modulus 7 on successive calls to {@link #nextTx}.<br>
 * The seq field is verified when {@link #validateRx} is called and any discrepancy is reported.<br>
 * The dir field alternates on successive calls to {@link #nextTx}.<br>
 * No validation of dir is implemented.<br>
 * The size field allows values up to {@link #BUFFER_MAX} bytes.<br>
 * The size saved internally is one more than the value sent.<br>
 * The size field is also verified when {@link #validateRx} is called and any discrepancy is reported.<br>
 * the data field is verified when {@link #validateRx} is called and any discrepancy is reported.</p>
 * <p>Constants {@link #ERROR_INVALID_BUFFER_SIZE}, 
 * {@link #ERROR_SEQUENCE_NUMBER_DISCREPANCY}, {@link #ERROR_SIZE_DISCREPANCY}
 * and {@link #ERROR_DATA_DISCREPANCY} define error types returned by {@link #validateRx}.</p>
 */
public class Vtx {

	/** ERROR_SEQUENCE_NUMBER_DISCREPANCY */
	public static final int ERROR_SEQUENCE_NUMBER_DISCREPANCY = -3;
	/** ERROR_SIZE_DISCREPANCY */
	public static final int ERROR_SIZE_DISCREPANCY            = -4;
	/** ERROR_PATTERN_TYPE_DISCREPANCY */
	public static final int ERROR_PATTERN_TYPE_DISCREPANCY    = -5;
	/** ERROR_DATA_DISCREPANCY */
	public static final int ERROR_DATA_DISCREPANCY            = -6;
	/** ERROR_NONE */
	public static final int ERROR_NONE                        = 0;
	/** ERROR_INVALID_BUFFER_SIZE */
	public static final int ERROR_INVALID_BUFFER_SIZE         = -1;
	/** ERROR_INVALID_VTX_REFERENCE */
	public static final int ERROR_INVALID_VTX_REFERENCE       = -2;

	private static final int SIZEOF_HEADER = 2;  
	private static final int BUFFER_MIN = 2;
	private static final int BUFFER_MAX = 4096;
	private static final int PAD = 4;
	private static final int DIRECTION_BIT = 0x01;
	private static final int SEQUENCE_BITS = 0x0E;
	private static final int SIZE_LOW_BITS = 0xF0;
	private static final int SIZE_LOW_NIBBLE = 0x0F;

	/**
	 * Modulus is 7 (0x0E >> 1), so sequence numbers run from 0 to 6 in the three bits above the
	 * direction bit.
	 */
	private static final int MODULUS = SEQUENCE_BITS >> 1;
	private static final int SIZE_HIGH_BITS = 0xFF;

	private int mMax;
	private byte[] mForward;
	private byte[] mReverse;

	private int mTxSequence;
	private boolean mTxForward;
	private int mRxSequence;

	/**
	 * <p>Constructor for Vtx creates a new Vtx instance suitable for the maximum buffer size requested.</p>
	 * @param max The maximum size of buffer to be handled by this Vtx instance.
	 */
	public Vtx(int max) {
		if ( max < BUFFER_MIN ) {
			mMax = BUFFER_MIN;
		} else if ( max > BUFFER_MAX ) {
			mMax = BUFFER_MAX;
		} else {
			mMax = max;
		}

		// PAD leaves spare bytes past mMax in each pattern buffer.
		mForward = new byte[mMax + PAD];
		mReverse = new byte[mMax + PAD];

		// The forward and reverse buffers get different patterns, so a receiver can check data
		// against the buffer chosen by the direction bit.
		Hex.fill(mForward, SIZEOF_HEADER, mMax, true);
		Hex.fill(mReverse, SIZEOF_HEADER, mMax, false);

		mTxSequence = 0;
		mTxForward = true;

		mRxSequence = 0;
	}

	/**
	 * <p>Method <b>getTx</b> returns a pointer to an internal buffer which has been prepared with formatted data.</p>
	 * <p>The buffer will have the correct sequence number and direction indication for Vtx data.
	 * The data pattern will be correct for the current direction.</p>
	 * @param size The size of buffer to be formatted.  A value in the range BUFFER_MIN to the maximum of this instance is expected.
	 * @return byte[] a pointer to an internal buffer with data formatted as described above, {@link #mForward}, or {@link #mReverse}.
	 */
	public byte[] getTx(int size) {
		byte[] local;

		if ( mTxForward ) {
			local = mForward;
		} else {
			local = mReverse;
		}

		// The header stores size-1 across 12 bits. For size 300: 299 = 0x12B, so byte 0 holds 0xB
		// in its high nibble and byte 1 holds 0x12. Size is not checked here, and sizes above 4096
		// do not fit in the 12 bits.
		local[0] = (byte)(((size-1)&SIZE_LOW_NIBBLE)<<4 | (mTxSequence%MODULUS)<<1&SEQUENCE_BITS | (mTxForward?0:DIRECTION_BIT));
		local[1] = (byte)(((size-1)>>4)&SIZE_HIGH_BITS);

		return local;
	}

	/**
	 * <p>Method <b>nextTx</b> advances the internal data pointer to the next set of data.</p>
	 * <p>The direction and the sequence is changed.</p>
	 */
	public void nextTx() {
		// mTxSequence is reduced modulo 7 only when it is used in getTx, so it keeps growing until
		// reset.
		mTxSequence++;
		mTxForward = !mTxForward;
	}

	/**
	 * <p>Method <b>reset</b> resets the sequence of this instance.</p>
	 */
	public void reset() {
		resetRx();
		resetTx();
	}

	/**
	 * <p>Method <b>resetRx</b> resets the receive sequence.</p>
	 */
	public void resetRx() {
		mRxSequence = 0;
	}

	/**
	 * <p>Method <b>resetTx</b> resets the transmission sequence.</p>
	 */
	public void resetTx() {
		mTxSequence = 0;
		mTxForward = true;
	}

	/**
	 * <p>Method <b>validateRx</b> compares received data to the expected sequence and pattern.</p> 
	 * <p>If the sequence number differs, the receive sequence is realigned to follow it; otherwise the receive sequence is advanced.</p>
	 * @param buffer The buffer of data to be validated against this instance.
	 * @param size  The size of buffer to be validated.  A value in the range BUFFER_MIN to the maximum of this instance is expected.
	 * @return ERROR_NONE if the data was valid, another error constant if invalid.
	 */
	public int validateRx(byte[] buffer, int size) {
		if ( size < BUFFER_MIN || size > mMax ) {
			return ERROR_INVALID_BUFFER_SIZE;
		}

		int sequence;

		// On a sequence mismatch, the next expected number follows the received one. This way a
		// single lost frame reports one error, not an error on every later frame.
		if ( ((sequence = (buffer[0]&SEQUENCE_BITS)>>1) != mRxSequence) ) {
			mRxSequence = (sequence + 1) % MODULUS;
			// Returns before the size and data checks, so a frame that is out of sequence is never
			// checked for content.
			return ERROR_SEQUENCE_NUMBER_DISCREPANCY;
		} else {
			mRxSequence = (mRxSequence + 1) % MODULUS;
		}

		// Rebuilds size-1 from the header and adds 1; it must equal the length given by the
		// caller.
		if ( (((buffer[1]&SIZE_HIGH_BITS)<<4)+((buffer[0]&SIZE_LOW_BITS)>>4)+1) != size ) {
			return ERROR_SIZE_DISCREPANCY;
		}

		// A direction bit of 0 means forward, which matches the 0 that getTx writes when
		// mTxForward is true.
		byte[] local = ((buffer[0]&DIRECTION_BIT) == 0)?mForward:mReverse;

		for ( int ii = SIZEOF_HEADER; ii < size; ii++ ) {
			if ( buffer[ii] != local[ii] ) {
				return ERROR_DATA_DISCREPANCY;
			} 
		}

		return ERROR_NONE;
	}
}
