package fenriria.util;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This class implements an <CODE>About</CODE> dialog for the
 * <CODE>fenriria</CODE> application.
 * <P>
 * The following table describes the dialog's layout:<BR>
 * <P>
 * <TABLE ALIGN="CENTER" CELLPADDING="0" CELLSPACING="0">
 *   <TR>
 *     <TD>Label</TD>
 *     <TD>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>
 *     <TD>Panel containing lines of text</TD>
 *   </TR>
 *   <TR>
 *     <TD ALIGN="CENTER" COLSPAN="3">[OK] Button</TD>
 *   </TR>
 * </TABLE>
 *
 */
public class JAboutDialog extends JDialog {

  /**
   *   Creates a new <CODE>About</CODE> dialog.
   *   @param owner the <CODE>Frame</CODE> owner.
   *   @param title the dialog's title.
   *   @param message array of lines to be displayed.
   *   @param image_url the logo's <CODE>URL</CODE>.
   */
  public JAboutDialog(JFrame owner, String title, String[] message, URL image_url) {
    // Non-modal: this constructor returns once the dialog is shown.
    super(owner, title, false);

    // One row per message line; an empty array gives zero rows.
    JPanel text = new JPanel(new GridLayout(message.length, 1));
    // A JLabel with an icon shows the logo in place of ImageCanvas; the icon size is known when
    // the label is laid out.
    JLabel image = new JLabel(new ImageIcon(image_url));
    Button ok = new Button("OK");

    GridBagLayout base = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();

    // Components go into the content pane, not the JDialog itself, so the layout is set there.
    this.getContentPane().setLayout(base);

    for (int i = 0; i < message.length; i++)
      text.add(new JLabel(message[i], SwingConstants.LEFT));

    ok.addActionListener(new JAboutOkButton());

    // The 20-pixel right inset separates the logo from the text.
    cons.insets = new Insets(0, 0, 0, 20);
    base.setConstraints(image, cons);
    this.getContentPane().add(image);

    cons.insets = new Insets(0, 0, 0, 0);
    // REMAINDER ends the row after the text, so the OK button, using the same constraints, sits on
    // its own row below.
    cons.gridwidth = GridBagConstraints.REMAINDER;
    base.setConstraints(text, cons);
    this.getContentPane().add(text);

    base.setConstraints(ok, cons);
    this.getContentPane().add(ok);

    this.addWindowListener(new DialogWindowListener());
    this.pack();

    Dimension dimension = this.getPreferredSize();
    dimension.height += 10;
    dimension.width += 10;
    this.setSize(dimension);

    Point origin = owner.getLocation();
    Dimension owner_dim = owner.getSize();
    Dimension own_dim = this.getSize();

    // Centres over the owner; a dialog larger than the owner gets a negative offset.
    origin.translate((owner_dim.width - own_dim.width) / 2, (owner_dim.height - own_dim.height) / 2);
    this.setLocation(origin);
    this.show();
  }

  /**
   *   This class implements the <CODE>ActionListener</CODE> interface used
   *   to handle the Ok button within the <CODE>JAboutDialog</CODE> class.
   */
  class JAboutOkButton implements ActionListener {

    /**
     *   Disposes this dialog.
     *   @param unused the <CODE>ActionEvent</CODE> object.
     */
    public void actionPerformed(ActionEvent unused) {
      // The dialog cannot be shown again once it is disposed.
      JAboutDialog.this.dispose();
    }
  }
}
