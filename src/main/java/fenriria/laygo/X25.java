/*
 * Constants for X.25 packet bits, timers, ioctl codes, statistics and message types, plus one
 * method that reads a whole file into a byte array. Numbering restarts at 0 in each group, so the
 * same number names different items, such as TIMER_T20_RESTART and TIMER_T21_CALL, and the group
 * decides the meaning. Each numbered group ends with a _MAX or _VC_MAX entry equal to its count.
 */
package fenriria.laygo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/* 
 * Constants for X25
 */
public final class X25 {

  /**
   * D, M and Q are separate bits and can be ORed together, for example D_BIT | Q_BIT = 0x0005.
   */
  public final static int D_BIT = 0x0001;
  public final static int M_BIT = 0x0002;
  public final static int Q_BIT = 0x0004;

  public final static int TIMER_T20_RESTART         = 0;
  public final static int TIMER_T28_REGISTRATION    = 1;
  public final static int TIMER_MAX                 = 2;

  public final static int TIMER_T21_CALL                = 0;
  public final static int TIMER_T22_RESET               = 1;
  public final static int TIMER_T23_CLEAR               = 2;
  public final static int TIMER_T24_WINDOW_STATUS       = 3;
  public final static int TIMER_T25_WINDOW_ROTATION     = 4;
  public final static int TIMER_VC_MAX                  = 5;

  public final static int IOCTL_DEBUG_WRITE            = 0x0000;
  public final static int IOCTL_MAX                    = 0x0001;

  public final static int IOCTL_SEND_INTERRUPT         = 0x0000;
  public final static int IOCTL_SEND_INTERRUPT_CONFIRMATION = 0x0001;
  public final static int IOCTL_REQUEST_RESTART        = 0x0002;
  public final static int IOCTL_VC_MAX                 = 0x0003;

  public final static int STAT_PACKET_TOO_SHOR                      = 0x0000;
  public final static int STAT_INVALID_GFI                          = 0x0001;
  public final static int STAT_PACKET_ON_UNASSIGNED_LOGICAL_CHANNEL = 0x0002;
  public final static int STAT_MAX                                  = 0x0003;
  /**
   * A second statistic group starts again at 0 and ends at STAT_VC_MAX = 9, so its first three
   * numbers overlap those of the STAT_MAX group above.
   */
  public final static int STAT_DATA_SENT                            = 0x0000;
  public final static int STAT_RR_SENT                              = 0x0001;
  public final static int STAT_RNR_SENT                             = 0x0002;
  public final static int STAT_RESETS_SENT                          = 0x0003;
  public final static int STAT_DATA_RECEIVED                        = 0x0004;
  public final static int STAT_RR_RECEIVED                          = 0x0005;
  public final static int STAT_RNR_RECEIVED                         = 0x0006;
  public final static int STAT_RESETS_RECEIVED                      = 0x0007;
  public final static int STAT_UNKNOWN_PACKETS                      = 0x0008;
  public final static int STAT_VC_MAX                               = 0x0009;

  public final static int MSG_DIAGNOSTIC                = 0x0000;
  public final static int MSG_INTERRUPT                 = 0x0001;
  public final static int MSG_INTERRUPT_CONFIRMATION    = 0x0002;
  public final static int MSG_MAX                       = 0x0003;

  /**
   * Reads the named file into a new array sized from file.length(); a null name throws
   * FileNotFoundException with an empty message, and a name that does not exist throws it with
   * that name. It is an instance method, so a caller needs an X25 object.
   */
  public byte[] LoadCallData(String fileName) throws IOException {
    if (fileName != null) {
      File file = new File(fileName);
      if (file.exists()) {
        byte[] data = new byte[(int)file.length()];
        FileInputStream in = null;
        try {
          in = new FileInputStream(file);
          in.read(data);
        }
        finally {
          // Errors on close are ignored, so once the read has run the data is still returned.
          if (in != null) {
            try {
              in.close();
            }
            catch (IOException e) {
            }
          }
        }
        return data;
      }
      throw new FileNotFoundException(fileName);
    }
    throw new FileNotFoundException("");
  }
  
}
