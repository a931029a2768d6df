package fenriria.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * This class implements a <CODE>Panel</CODE> given the appearance of a
 * drop shadow.
 *
 */
public class DropPanel extends Panel {

  /**
   *   Creates a new standard <CODE>DropPanel</CODE>.
   */
  public DropPanel() {
    super();

    // A 1x1 grid makes a single child fill the whole area inside the insets.
    this.setLayout(new GridLayout(1, 1, 0, 0));
  }

  /**
   *   Creates a new <CODE>DropPanel</CODE> containing the specified component.
   *   @param component the <CODE>Component</CODE> to add.
   */
  public DropPanel(Component component) {
    super();

    this.setLayout(new GridLayout(1, 1, 0, 0));
    this.add(component);
  }

  /**
   *   Creates a new <CODE>DropPanel</CODE> with the specified layout.
   *   @param layout the <CODE>LayoutManager</CODE> to use.
   */
  public DropPanel(LayoutManager layout) {
    super();

    this.setLayout(layout);
  }

  /**
   *   Returns the standard insets.
   *   @return the standard insets.
   */
  public Insets getInsets() {
    // The 5-pixel insets keep children clear of the border drawn at offset 2 in paint.
    return new Insets(5, 5, 5, 5);
  }

  /**
   *   Draws a sunken three-dimensional border.
   *   @param graphics the graphics context to use.
   */
  public void paint(Graphics graphics) {
    graphics.setColor(this.getBackground());
    // Width and height minus 5 leave a margin of about 2 pixels on every side; false draws the
    // rectangle raised-in, that is sunken.
    graphics.draw3DRect(2, 2, this.getSize().width - 5, this.getSize().height - 5, false);
  }
}
