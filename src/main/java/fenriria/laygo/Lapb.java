package fenriria.laygo;

/**
 * <p>
 * The <code>Lapb</code> class contains constants needed to control the LAPB
 * protocol device.
 * </p>
 */
public final class Lapb {
	
	/** Identifies the retransmit or repeat timer. */
	public final static int TIMER_T1_RETRANSMIT = 0;

	/** Identifies the alternate retransmit timer. */
	public final static int TIMER_T1_ALTERNATE = 1;

	/** Identifies the acknowledge timer. */
	public final static int TIMER_T2_ACKNOWLEDGE = 2;

	/** Identifies the no-traffic timer. */
	public final static int TIMER_T4_NO_TRAFFIC = 3;

	/** value 4 */
	public final static int TIMER_MAX = 4;

	/** Identifies statistics for T1 timeouts. */
	public final static int STAT_T1_TIMEOUTS = 0;

	/** Identifies statistics for T2 timeouts. */
	public final static int STAT_T2_TIMEOUTS = 1;

	/** Identifies statistics for T4 timeouts. */
	public final static int STAT_T4_TIMEOUTS = 2;

	/** Identifies statistics for I frames sent. */
	public final static int STAT_I_FRAME_SENT = 3;

	/** Identifies statistics for RR frames sent. */
	public final static int STAT_RR_SENT = 4;

	/** Identifies statistics for RNR frames sent. */
	public final static int STAT_RNR_SENT = 5;

	/** Identifies statistics for REJ frames sent. */
	public final static int STAT_REJ_SENT = 6;

	/** Identifies statistics for SABM frames sent. */
	public final static int STAT_SABM_SENT = 7;

	/** Identifies statistics for DISC frames sent. */
	public final static int STAT_DISC_SENT = 8;

	/** Identifies statistics for DM frames sent. */
	public final static int STAT_DM_SENT = 9;

	/** Identifies statistics for UA frames sent. */
	public final static int STAT_UA_SENT = 10;

	/** Identifies statistics for FRMR frames sent. */
	public final static int STAT_FRMR_SENT = 11;

	/** Identifies statistics for I frames received. */
	public final static int STAT_I_FRAME_RECV = 12;

	/** Identifies statistics for RR frames received. */
	public final static int STAT_RR_RECV = 13;

	/** Identifies statistics for RNR frames received. */
	public final static int STAT_RNR_RECV = 14;

	/** Identifies statistics for REJ frames received. */
	public final static int STAT_REJ_RECV = 15;

	/** Identifies statistics for SABM frames received. */
	public final static int STAT_SABM_RECV = 16;

	/** Identifies statistics for DISC frames received. */
	public final static int STAT_DISC_RECV = 17;

	/** Identifies statistics for DM frames received. */
	public final static int STAT_DM_RECV = 18;

	/** Identifies statistics for UA frames received. */
	public final static int STAT_UA_RECV = 19;

	/** Identifies statistics for FRMR frames received. */
	public final static int STAT_FRMR_RECV = 20;

	/** Identifies statistics for invalid frames. */
	public final static int STAT_INVALID_FRAMES = 21;

	/** Identifies statistics for impossible frames. */
	public final static int STAT_IMPOSSIBLE_FRAMES = 22;

	/** Identifies statistics for the number of retransmit failures. */
	public final static int STAT_RETRANSMIT_FAILURES = 23;

	/** value 24 */
	public final static int STAT_MAX = 24;

	/** value 0 */
	public final static int IOCTL_MAX = 0;

	/** value 0 */
	public final static int MSG_MAX = 0;
}
