package fenriria.util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class implements an text dialog for the <CODE>fenriria</CODE>
 * application.
 *
 */
public class JTextDialog extends JDialog {
  private JTextArea mTextArea;

  /**
   *   Creates a new text dialog.
   *   @param owner the <CODE>Frame</CODE> owner.
   *   @param title title of the dialog.
   *   @param label the dialog's label.
   */
  public JTextDialog(JFrame owner, String title, String label) {
    // Non-modal, and unlike the other dialogs this one is not shown here: callers fill it and then
    // show it.
    super(owner, title, false);

    // 20 rows by 65 columns sets the preferred size of the text area, and so of the packed dialog.
    mTextArea = new JTextArea(20, 65);
    JPanel panel = new JPanel();
    JScrollPane text = new JScrollPane(mTextArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    JButton ok = new JButton("OK");
    JLabel label_label = new JLabel(label);

    GridBagLayout base = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();

    panel.setLayout(base);

    ok.addActionListener(new TextOkButton());

    // REMAINDER stacks the label, the scroll pane and the button in one column, 5 pixels apart.
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.insets = new Insets(5, 0, 5, 0);

    // Read-only, so text comes in only through insertString and insertFile.
    mTextArea.setEditable(false);

    base.setConstraints(label_label, cons);
    base.setConstraints(text, cons);

    panel.add(label_label);
    panel.add(text);

    base.setConstraints(ok, cons);
    panel.add(ok);

    this.setContentPane(panel);
    this.addWindowListener(new DialogWindowListener());
    this.pack();

    Dimension dimension = this.getPreferredSize();
    dimension.height += 10;
    dimension.width += 10;
    this.setSize(dimension);

    Point origin = owner.getLocation();
    Dimension owner_dim = owner.getSize();
    Dimension own_dim = this.getSize();

    // Centres over the owner; the owner must already have its final size and location.
    origin.translate((owner_dim.width - own_dim.width) / 2, (owner_dim.height - own_dim.height) / 2);
    this.setLocation(origin);
  }

  /**
   *   Appends a line of text to the text area.
   *   @param string the string to insert.
   */
  public void insertString(String string) {
    // A newline is appended after each call, so every call adds one line.
    mTextArea.append(string);
    mTextArea.append("\n");
  }

  /**
   *   Appends the text read from the specified <CODE>URL</CODE>.
   *   @param url the <CODE>URL</CODE> of the text to insert.
   *   @return <I>true</I> if the file was successfully opened and
   *           the text was inserted or <I>false</I> if not.
   */
  public boolean insertFile(URL url) {
    if (url != null) {
      // Reads with the platform default charset.
      try (BufferedReader in = new BufferedReader(new InputStreamReader(new BufferedInputStream(url.openStream())))) {
        String temp_line;

        while ((temp_line = in.readLine()) != null) {
          mTextArea.append(temp_line);
          mTextArea.append("\n");
        }
      } catch (IOException e) {
        // Lines read before the failure stay in the text area.
        return false; }

      // Revalidate makes the scroll pane pick up the new text size.
      mTextArea.revalidate();
    } else
      return false;

    return true;
  }

  /**
   *   This class implements the <CODE>ActionListener</CODE> interface used
   *   to handle the Ok button within the <CODE>JTextDialog</CODE> class.
   */
  class TextOkButton implements ActionListener {

    /**
     *   Disposes this dialog.
     *   @param unused the <CODE>ActionEvent</CODE> object.
     */
    public void actionPerformed(ActionEvent unused) {
      JTextDialog.this.dispose();
    }
  }
}
