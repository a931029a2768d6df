/*
 * Groups of int constants for an X.21bis line: single-bit signal flags, then numbered clock modes,
 * timer indices, ioctl codes and statistic indices. Each group except the signal flags ends with a
 * _MAX value equal to the number of entries before it, so it can size an array or bound a loop
 * over that group.
 */
package fenriria.laygo;

/**
 * Constants for X21bis
 */
public final class X21bis {

  /**
   * Each signal is a distinct bit, so several can be held in one mask; for example CTS plus DSR is
   * 0x0001 | 0x0004 = 0x0005, and mask & SIGNAL_DCD is non-zero only when that bit is set.
   */
  public final static int SIGNAL_CTS    = 0x0001; // From DCE: Clear to send
  public final static int SIGNAL_DCD    = 0x0002; // From DCE: Data carrier detect
  public final static int SIGNAL_DSR    = 0x0004; // From DCE: Data set ready
  public final static int SIGNAL_FLAG   = 0x0008; //           Flag used by some devices
  public final static int SIGNAL_RI     = 0x0010; // From DCE: Ring indicator
  public final static int SIGNAL_RTS    = 0x0020; //           Request to send
  public final static int SIGNAL_DTR    = 0x0040; //           Data terminal ready

  /**
   * Clock modes are consecutive values 0 to 9 rather than bits, so one value selects one mode and
   * they cannot be ORed together.
   */
  public final static int CLOCK_SINK  = 0; /* Data far-end clocked. (RX=TX=Sink.) */
  public final static int CLOCK_SOURCE = 1; /* RX=TX=Source. */
  public final static int CLOCK_SYMMETRIC  = 2; /* RX=DCE Source, TX=DTE Source */
  public final static int CLOCK_SINK_RX  = 3; /* RX=Sink, TX=DCE Source. */
  public final static int CLOCK_SINK_TX  = 4; /* RX=DTE Source, TX=Sink. */
  public final static int CLOCK_SINK_NOISE_SUPPRESS  = 5;
  public final static int CLOCK_NRZI_ENCODING  = 6;
  public final static int CLOCK_FM0_ENCODING  = 7;
  public final static int CLOCK_FM1_ENCODING  = 8;
  public final static int CLOCK_MANCHESTER_ENCODING  = 9;
  public final static int CLOCK_MAX = 10;

  public final static int TIMER_CONNECT             = 0;
  public final static int TIMER_DISCONNECT          = 1;
  public final static int TIMER_RESET               = 2;
  public final static int TIMER_RECONNECT           = 3;
  public final static int TIMER_IDLE                = 4;
  public final static int TIMER_MAX                 = 5;

  public final static int IOCTL_SWITCH_LINES           = 0x0000;
  public final static int IOCTL_MODEM_CONTROL          = 0x0001;
  public final static int IOCTL_GET_SIGNALS            = 0x0002;
  public final static int IOCTL_SET_SIGNALS            = 0x0003;
  public final static int IOCTL_CLEAR_SIGNALS          = 0x0004;
  public final static int IOCTL_GET_TX_QUEUE_COUNT     = 0x0005;
  public final static int IOCTL_MAX                    = 0x0006;

  /**
   * Statistic indices run 0 to 8; StatisticsTable.getStatistic returns 0 for any index at or past
   * its own table length rather than failing.
   */
  public final static int STAT_FRAMES_SENT         = 0;
  public final static int STAT_FRAMES_RECEIVED     = 1;
  public final static int STAT_CRC_ERRORS          = 2;
  public final static int STAT_LENGTH_ERRORS       = 3;
  public final static int STAT_ABORTED_FRAMES      = 4;
  public final static int STAT_IDLE_TIMEOUTS       = 5;
  public final static int STAT_HARDWARE_ANOMALIES  = 6;
  public final static int STAT_HARDWARE_NO_BUFFERS = 7;
  public final static int STAT_SYSTEM_NO_BUFFERS   = 8;
  public final static int STAT_MAX                 = 9;
  
}
