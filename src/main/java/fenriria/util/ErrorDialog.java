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

/**
 * This class implements an error dialog for the <CODE>fenriria</CODE>
 * application.
 * <P>
 * The following table describes the dialog's layout:<BR>
 * <P>
 * <TABLE ALIGN="CENTER" CELLPADDING="0" CELLSPACING="0">
 *   <TR>
 *     <TD>Panel containing lines of text</TD>
 *   </TR>
 *   <TR>
 *     <TD ALIGN="CENTER">[OK] Button</TD>
 *   </TR>
 * </TABLE>
 *
 */
public class ErrorDialog extends Dialog {

  /**
   *   Creates a new <CODE>Error</CODE> dialog.
   *   @param owner the <CODE>Frame</CODE> owner.
   *   @param message array of lines to be displayed.
   */
  public ErrorDialog(Frame owner, String[] message) {
    // Non-modal: callers are not blocked and get no result back.
    super(owner, "Error!", false);

    // Zero message lines give a GridLayout with zero rows and one column.
    Panel text = new Panel(new GridLayout(message.length, 1));
    Button ok = new Button("OK");

    GridBagLayout base = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();

    this.setLayout(base);

    ok.addActionListener(new ErrorOkButton());

    // REMAINDER puts the text panel and the OK button on separate rows; the 5-pixel top and bottom
    // insets space them apart.
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.insets = new Insets(5, 0, 5, 0);

    for (int i = 0; i < message.length; i++)
      text.add(new Label(message[i], Label.LEFT));

    base.setConstraints(text, cons);
    this.add(text);

    base.setConstraints(ok, cons);
    this.add(ok);

    this.addWindowListener(new DialogWindowListener());
    // The dialog is packed, then grown by 10 pixels each way and centred over the owner, as in
    // AboutDialog.
    this.pack();

    Dimension dimension = this.getPreferredSize();
    dimension.height += 10;
    dimension.width += 10;
    this.setSize(dimension);

    Point origin = owner.getLocation();
    Dimension owner_dim = owner.getSize();
    Dimension own_dim = this.getSize();

    origin.translate((owner_dim.width - own_dim.width) / 2, (owner_dim.height - own_dim.height) / 2);
    this.setLocation(origin);
    this.show();
  }

  /**
   *   This class implements the <CODE>ActionListener</CODE> interface used
   *   to handle the Ok button within the <CODE>ErrorDialog</CODE> class.
   */
  class ErrorOkButton implements ActionListener {

    /**
     *   Disposes this dialog.
     *   @param unused the <CODE>ActionEvent</CODE> object.
     */
    public void actionPerformed(ActionEvent unused) {
      ErrorDialog.this.dispose();
    }
  }
}
