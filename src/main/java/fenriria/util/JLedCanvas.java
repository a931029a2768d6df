package fenriria.util;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * This class implements a <CODE>JLabel</CODE> that emulates a LED
 * that can be turned on and off similar to an LED displayed in
 * a hardware screen talking to fenriria.
 * <P>
 * The LED contains four colors:<BR>
 * <P>
 * <TABLE CELLPADDING="0" CELLSPACING="0">
 *   <TR>
 *     <TD>dark</TD>
 *     <TD>&nbsp;&nbsp;-&nbsp;</TD>
 *     <TD>LED off</TD>
 *   </TR>
 *   <TR>
 *     <TD>gray</TD>
 *     <TD>&nbsp;&nbsp;-&nbsp;</TD>
 *     <TD>LED requesting to be turned off</TD>
 *   </TR>
 *   <TR>
 *     <TD>red</TD>
 *     <TD>&nbsp;&nbsp;-&nbsp;</TD>
 *     <TD>LED off</TD>
 *   </TR>
 *   <TR>
 *     <TD>green</TD>
 *     <TD>&nbsp;&nbsp;-&nbsp;</TD>
 *     <TD>LED on</TD>
 *   </TR>
 * </TABLE>
 *
 */
public class JLedCanvas extends JLabel {
  private final static int DARK = 0;
  private final static int GRAY = 1;
  private final static int OFF = 2;
  private final static int ON = 3;
  private final static int WIDTH = 17;
  private final static int HEIGHT = 17;
  private final static String[] GIF = { "leddark.gif", "ledgray.gif", "ledred.gif", "ledgreen.gif" };
  /**
   * Shared by every instance and loaded by the first constructor; the null check is not
   * synchronized, so it should be called from one thread.
   */
  private static ImageIcon[] LED = null;

  /**
   *   Creates a new <CODE>JLedCanvas</CODE> in a dark state.
   */
  public JLedCanvas() {
    super();

    if (LED == null) {
      Toolkit toolkit = Toolkit.getDefaultToolkit();

      LED = new ImageIcon[GIF.length];
      for (int i = 0; i < GIF.length; i++)
        LED[i] = new ImageIcon(toolkit.getImage(this.getClass().getResource(GIF[i])));
    }

    // Every new LED starts dark.
    this.setIcon(LED[DARK]);
    this.setHorizontalAlignment(SwingConstants.CENTER);
  }

  /**
   *   Returns the <CODE>LedCanvas</CODE>'s minimum size: 17x17.
   *   @return the <CODE>LedCanvas</CODE>'s minimum size.
   */
  public Dimension getMinimumSize() {
    // Fixed at 17x17 to match the LED images, whatever the icon reports.
    return new Dimension(WIDTH, HEIGHT);
  }

  /**
   *   Returns the <CODE>LedCanvas</CODE>'s preferred size: 17x17.
   *   @return the <CODE>LedCanvas</CODE>'s preferred size.
   */
  public Dimension getPreferredSize() {
    return new Dimension(WIDTH, HEIGHT);
  }

  /**
   *   Paints this <CODE>LedCanvas</CODE> as dark.
   */
  public void setDark() {
    // JLabel repaints itself when its icon changes, so no explicit repaint is needed.
    this.setIcon(LED[DARK]);
  }

  /**
   *   Paints this <CODE>LedCanvas</CODE> as gray.
   */
  public void setGray() {
    this.setIcon(LED[GRAY]);
  }

  /**
   *   Paints this <CODE>LedCanvas</CODE> as red.
   */
  public void setOff() {
    // OFF is shown as red, and DARK also means off; these are two separate states.
    this.setIcon(LED[OFF]);
  }

  /**
   *   Paints this <CODE>LedCanvas</CODE> as green.
   */
  public void setOn() {
    this.setIcon(LED[ON]);
  }
}
