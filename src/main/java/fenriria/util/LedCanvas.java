package fenriria.util;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

/**
 * This class implements a <CODE>Canvas</CODE> that emulates a LED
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
public class LedCanvas extends Canvas {
  private final static int DARK = 0;
  private final static int GRAY = 1;
  private final static int OFF = 2;
  private final static int ON = 3;
  private final static int WIDTH = 17;
  private final static int HEIGHT = 17;
  private final static String[] GIF = { "leddark.gif", "ledgray.gif", "ledred.gif", "ledgreen.gif" };
  /**
   * Shared by every instance and loaded by the first constructor; the null check is not
   * synchronized.
   */
  private static Image[] LED = null;
  private int mImage;

  /**
   *   Creates a new <CODE>LedCanvas</CODE> in a dark state.
   */
  public LedCanvas() {
    super();

    if (LED == null) {
      Toolkit toolkit = Toolkit.getDefaultToolkit();

      LED = new Image[GIF.length];
      for (int i = 0; i < GIF.length; i++)
        LED[i] = toolkit.getImage(getClass().getResource(GIF[i]));
    }

    // Starts dark; mImage must stay a valid index into LED.
    mImage = DARK;
  }

  /**
   *   Draws the <CODE>LedCanvas</CODE> using the current image.
   */
  public void paint(Graphics graphics) {
    int width = this.getSize().width;
    int height = this.getSize().height;

    // The image is centred at a fixed 17x17 whatever the canvas size, and the canvas is its own
    // observer, so the LED repaints once loading completes.
    graphics.drawImage(LED[mImage], (width - WIDTH) / 2, (height - HEIGHT) / 2, WIDTH, HEIGHT, this);
  }

  /**
   *   Returns the <CODE>LedCanvas</CODE>'s minimum size: 17x17.
   *   @return the <CODE>LedCanvas</CODE>'s minimum size.
   */
  public Dimension getMinimumSize() {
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
   *   Sets the <CODE>LedCanvas</CODE>'s current image and repaints
   *   it.
   *   @param image the image to use.
   */
  private void setImage(int image) {
    mImage = image;
    // A Canvas does not repaint itself on state changes, so the new image appears only after this
    // request.
    repaint();
  }

  /**
   *   Paints this <CODE>LedCanvas</CODE> as dark.
   */
  public void setDark() {
    setImage(DARK);
  }

  /**
   *   Paints this <CODE>LedCanvas</CODE> as gray.
   */
  public void setGray() {
    setImage(GRAY);
  }

  /**
   *   Paints this <CODE>LedCanvas</CODE> as red.
   */
  public void setOff() {
    // OFF is drawn red, which is a separate state from DARK.
    setImage(OFF);
  }

  /**
   *   Paints this <CODE>LedCanvas</CODE> as green.
   */
  public void setOn() {
    setImage(ON);
  }
}
