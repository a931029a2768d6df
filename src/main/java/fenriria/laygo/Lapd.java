package fenriria.laygo;

/**
 * <p>
 * The <code>Lapd</code> class contains constants needed to control the LAPD
 * protocol device.
 * </p>
 */
public final class Lapd {
	
	/** IOCTL that assigns a Terminal Endpoint Identification (TEI). */
	public final static int IOCTL_ASSIGN_TEI = 0;

	/** IOCTL that releases an assigned TEI. */
	public final static int IOCTL_RELEASE_TEI = 1;

	/** IOCTL that requests a continuity check. */
	public final static int IOCTL_CONTINUITY_CHECK = 2;

	/** value 3 */
	public final static int IOCTL_MAX = 3;

	/** Identifies the T200 no-response timer. */
	public final static int TIMER_T200_NO_RESPONSE = 1;

	/** Identifies the T201 TEI check timer. */
	public final static int TIMER_T201_TEI_CHECK = 2;

	/** Identifies the T202 TEI request timer. */
	public final static int TIMER_T202_TEI_REQUEST = 3;

	/** Identifies the T203 no-traffic timer. */
	public final static int TIMER_T203_NO_TRAFFIC = 4;

	/** Identifies the acknowledge timer. */
	public final static int TIMER_ACKNOWLEDGE = 5;

	/** value 6 */
	public final static int TIMER_MAX = 6;

	/** Identifies statistics for invalid received frames. */
	public final static int STAT_INVALID_FRAME = 0;

	/** Identifies statistics for invalid TEI usage. */
	public final static int STAT_INVALID_TEI = 1;

	/** Identifies statistics for continuity report messages. */
	public final static int STAT_CONTINUITY_MESSAGE = 2;

	/** value 3 */
	public final static int STAT_MAX = 3;

	/** Identifies statistics for T200 time-outs. */
	public final static int STAT_TEI_T200_TIMEOUTS = 0;

	/** Identifies statistics for T203 time-outs. */
	public final static int STAT_TEI_T203_TIMEOUTS = 1;

	/** Identifies statistics for invalid SAPI usage. */
	public final static int STAT_TEI_INVALID_SAPI = 2;

	/** Identifies statistics for information frames sent. */
	public final static int STAT_TEI_TX_I = 3;

	/** Identifies statistics for receive ready packets sent. */
	public final static int STAT_TEI_TX_RR = 4;

	/** Identifies statistics for receive not ready packets sent. */
	public final static int STAT_TEI_TX_RNR = 5;

	/** Identifies statistics for reject packets sent. */
	public final static int STAT_TEI_TX_REJ = 6;

	/**
	 * Identifies statistics for asynchronous balanced mode extended packets
	 * sent.
	 */
	public final static int STAT_TEI_TX_SABME = 7;

	/** Identifies statistics for disconnect packets sent. */
	public final static int STAT_TEI_TX_DISC = 8;

	/** Identifies statistics for disconnected mode packets sent. */
	public final static int STAT_TEI_TX_DM = 9;

	/** Identifies statistics for unnumbered acknowledgements sent. */
	public final static int STAT_TEI_TX_UA = 10;

	/** Identifies statistics for unnumbered information packets sent. */
	public final static int STAT_TEI_TX_UI = 11;

	/** Identifies statistics for unnumbered XID packets sent. */
	public final static int STAT_TEI_TX_XID = 12;

	/** Identifies statistics for frame reject packets sent. */
	public final static int STAT_TEI_TX_FRMR = 13;

	/** Identifies statistics for information frames received. */
	public final static int STAT_TEI_RX_I = 14;

	/** Identifies statistics for receive ready packets received. */
	public final static int STAT_TEI_RX_RR = 15;

	/** Identifies statistics for receive not ready packets received. */
	public final static int STAT_TEI_RX_RNR = 16;

	/** Identifies statistics for reject packets received. */
	public final static int STAT_TEI_RX_REJ = 17;

	/**
	 * Identifies statistics for asynchronous balanced mode extended packets
	 * received.
	 */
	public final static int STAT_TEI_RX_SABME = 18;

	/** Identifies statistics for disconnect packets received. */
	public final static int STAT_TEI_RX_DISC = 19;

	/** Identifies statistics for disconnected mode packets received. */
	public final static int STAT_TEI_RX_DM = 20;

	/** Identifies statistics for unnumbered acknowledgements received. */
	public final static int STAT_TEI_RX_UA = 21;

	/** Identifies statistics for unnumbered information packets received. */
	public final static int STAT_TEI_RX_UI = 22;

	/** Identifies statistics for unnumbered XID packets received. */
	public final static int STAT_TEI_RX_XID = 23;

	/** Identifies statistics for frame reject packets received. */
	public final static int STAT_TEI_RX_FRMR = 24;

	/**
	 * Identifies the upper limit of all statistics recorded for the TEI
	 * channel.
	 */
	public final static int STAT_TEI_MAX = 25; // value 25
}
