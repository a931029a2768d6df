package fenriria.util;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

/**
 * This class implements an <CODE>About</CODE> dialog for the
 * <CODE>fenriria</CODE> application.
 * <P>
 * The following table describes the dialog's layout:<BR>
 * <P>
 * <TABLE ALIGN="CENTER" CELLPADDING="0" CELLSPACING="0">
 *   <TR>
 *     <TD>Image Canvas</TD>
 *     <TD>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>
 *     <TD>Panel containing lines of text</TD>
 *   </TR>
 *   <TR>
 *     <TD ALIGN="CENTER" COLSPAN="3">[OK] Button</TD>
 *   </TR>
 * </TABLE>
 *
 */
public class AboutDialog extends Dialog {

  /**
   *   Creates a new <CODE>About</CODE> dialog.
   *   @param owner the <CODE>Frame</CODE> owner.
   *   @param title the dialog's title.
   *   @param message array of lines to be displayed.
   *   @param image_url the logo's <CODE>URL</CODE>.
   */
  public AboutDialog(Frame owner, String title, String[] message, URL image_url) {
    // Non-modal, so the constructor returns as soon as the dialog is shown and the owner stays
    // usable.
    super(owner, title, false);

    // One grid row per message line; an empty array gives zero rows, which GridLayout rejects when
    // both rows and columns are zero.
    Panel text = new Panel(new GridLayout(message.length, 1));
    ImageCanvas image = new ImageCanvas(image_url);
    Button ok = new Button("OK");

    GridBagLayout base = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();

    this.setLayout(base);

    for (int i = 0; i < message.length; i++)
      text.add(new Label(message[i], Label.LEFT));

    ok.addActionListener(new AboutOkButton());

    // The 20-pixel right inset is the gap between the logo and the text column.
    cons.insets = new Insets(0, 0, 0, 20);
    base.setConstraints(image, cons);
    this.add(image);

    cons.insets = new Insets(0, 0, 0, 0);
    // REMAINDER ends the row after the text panel, so the OK button, added with the same
    // constraints, falls onto a row of its own.
    cons.gridwidth = GridBagConstraints.REMAINDER;
    base.setConstraints(text, cons);
    this.add(text);

    base.setConstraints(ok, cons);
    this.add(ok);

    this.addWindowListener(new DialogWindowListener());
    // Packing first sizes the dialog to its components; the extra 10 pixels each way are then
    // added on top of that preferred size.
    this.pack();

    Dimension dimension = this.getPreferredSize();
    dimension.height += 10;
    dimension.width += 10;
    this.setSize(dimension);

    Point origin = owner.getLocation();
    Dimension owner_dim = owner.getSize();
    Dimension own_dim = this.getSize();

    // Centres the dialog over the owner; if the dialog is larger than the owner the offset is
    // negative and it extends past the owner's top-left corner.
    origin.translate((owner_dim.width - own_dim.width) / 2, (owner_dim.height - own_dim.height) / 2);
    this.setLocation(origin);
    this.show();
  }

  /**
   *   This class implements the <CODE>ActionListener</CODE> interface used
   *   to handle the Ok button within the <CODE>AboutDialog</CODE> class.
   */
  class AboutOkButton implements ActionListener {

    /**
     *   Disposes this dialog.
     *   @param unused the <CODE>ActionEvent</CODE> object.
     */
    public void actionPerformed(ActionEvent unused) {
      // Disposing releases the native window; the dialog cannot be shown again after this.
      AboutDialog.this.dispose();
    }
  }
}
