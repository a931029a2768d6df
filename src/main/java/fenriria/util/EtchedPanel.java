package fenriria.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * This class implements a <CODE>Panel</CODE> given the appearance of an
 * etched border.
 *
 */
public class EtchedPanel extends Panel {

  /**
   *   Creates a new standard <CODE>EtchedPanel</CODE>.
   */
  public EtchedPanel() {
    super();

    this.setLayout(new GridLayout(1, 1, 0, 0));
  }

  /**
   *   Creates a new <CODE>EtchedPanel</CODE> containing the specified component.
   *   @param component the <CODE>Component</CODE> to add.
   */
  public EtchedPanel(Component component) {
    super();

    this.setLayout(new GridLayout(1, 1, 0, 0));
    this.add(component);
  }

  /**
   *   Creates a new <CODE>EtchedPanel</CODE> with the specified layout.
   *   @param layout the <CODE>LayoutManager</CODE> to use.
   */
  public EtchedPanel(LayoutManager layout) {
    super();

    this.setLayout(layout);
  }

  /**
   *   Returns the standard insets.
   *   @return the standard insets.
   */
  public Insets getInsets() {
    // The 7-pixel insets keep children inside the two-pixel etched border drawn from offset 2.
    return new Insets(7, 7, 7, 7);
  }

  /**
   *   Draws an etched border.
   *   @param graphics the graphics context to use.
   */
  public void paint(Graphics graphics) {

    /* Paint border in Gray */
    graphics.setColor(Color.darkGray);
    // Dark lines at offsets 2 and size-4 and white lines one pixel further in or out pair up to
    // give the etched look; changing one offset breaks the pairing.
    graphics.drawLine(2, 2, this.getSize().width - 3, 2);
    graphics.drawLine(2, 2, 2, this.getSize().height - 4);
    graphics.drawLine(2, this.getSize().height - 4, this.getSize().width - 4, this.getSize().height - 4);
    graphics.drawLine(this.getSize().width - 4, 2, this.getSize().width - 4, this.getSize().height - 4);

    /* Paint border in white */
    graphics.setColor(Color.white);
    graphics.drawLine(3, 3, this.getSize().width - 5, 3);
    graphics.drawLine(3, 3, 3, this.getSize().height - 5);
    // The bottom and right white lines sit one pixel outside the dark ones, at size-3, so they
    // show as a highlight.
    graphics.drawLine(2, this.getSize().height - 3, this.getSize().width - 4, this.getSize().height - 3);
    graphics.drawLine(this.getSize().width - 3, 2, this.getSize().width - 3, this.getSize().height - 3);
  }
}
