package fenriria.util;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class implements an error dialog for the <CODE>fenriria</CODE>
 * application.
 *
 */
public class JErrorDialog {

  /**
   *   Creates a new <CODE>Error</CODE> dialog.
   *   @param owner the <CODE>Frame</CODE> owner.
   *   @param message array of lines to be displayed.
   */
  public JErrorDialog(JFrame owner, String[] message) {
    // Passing the array as one Object makes the option pane show each string on its own line. The
    // call is modal and returns only after the user closes the dialog.
    JOptionPane.showMessageDialog(owner, message, "Error!", JOptionPane.ERROR_MESSAGE);
  }
}
