package fenriria.laygo;

/**
 * <p>
 * The <code>FrameRelay</code> class contains constants used to manipulate a
 * Frame Relay protocol.
 * </p>
 */
public final class FrameRelay {
	
	/** Timer identifiers; value 0 */
	public final static int TIMER_T1_KEEP_ALIVE = 0;

	/** value 1 */
	public final static int TIMER_T2_VERIFICATION = 1;

	/** value 2 */
	public final static int TIMER_MAX = 2;

	/** value 3 */
	public final static int TIMER_VC_CONGESTION = 3;

	/** value 4 */
	public final static int TIMER_VC_MAX = 4;

	/*
	 * Management signaling values.
	 */

	/** value 0 */
	public final static int MGMT_SIGNALING_NONE = 0;

	/** value 1 */
	public final static int MGMT_SIGNALING_LMI = 1;

	/** value 2 */
	public final static int MGMT_SIGNALING_ANNEX_D = 2;

	/** value 3 */
	public final static int MGMT_SIGNALING_MAX = 3;

	/**
	 * These IOCTL function codes are used with EVENT_IOCTL; value 0
	 */
	public final static int IOCTL_VC_SET_DE_BIT = 0;

	/** value 1 */
	public final static int IOCTL_VC_CLEAR_DE_BIT = 1;

	/** value 0 */
	public final static int IOCTL_MAX = 0;

	/** value 2 */
	public final static int IOCTL_VC_MAX = 2;

	/*
	 * Statistic values of the major device.
	 */

	/** value 0 */
	public final static int STAT_FRAME_TOO_SHORT = 0;

	/** value 1 */
	public final static int STAT_FRAME_TOO_LONG = 1;

	/** value 2 */
	public final static int STAT_FRAME_INVALID_HEADER = 2;

	/** value 3 */
	public final static int STAT_FRAME_ON_UNASSIGNED_DLCI = 3;

	/** value 4 */
	public final static int STAT_HEARTBEATS_SENT = 4;

	/** value 5 */
	public final static int STAT_HEARTBEATS_RECEIVED = 5;

	/** value 6 */
	public final static int STAT_LINK_INTEGRITY_ERRORS = 6;

	/** value 7 */
	public final static int STAT_LINK_INTEGRITY_ALARMS = 7;

	/** value 8 */
	public final static int STAT_LINK_INTEGRITY_INVALID_FRAMES = 8;

	/** value 9 */
	public final static int STAT_MAX = 9;

	/*
	 * Statistic values of a virtual circuit channel.
	 */

	/** value 1 */
	public final static int STAT_VC_FRAMES_SENT = 1;

	/** value 2 */
	public final static int STAT_VC_FRAMES_RECEIVED = 2;

	/** value 3 */
	public final static int STAT_VC_BECN_BIT_SET = 3;

	/** value 4 */
	public final static int STAT_VC_FECN_BIT_SET = 4;

	/** value 5 */
	public final static int STAT_VC_CONGESTION_CONTROL = 5;

	/** value 6 */
	public final static int STAT_VC_MAX = 6;

	/** Upper limit of the Frame Relay message codes. */
	public final static int MSG_MAX = 0; // value 0
}
