package fenriria.util;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class implements a Yes/No warning dialog for the <CODE>fenriria</CODE>
 * application.
 *
 */
public class JYesNoDialog {
  private boolean mAnswer;

  /**
   *   Creates a new <CODE>Warning</CODE> dialog.
   *   @param owner the <CODE>Frame</CODE> owner.
   *   @param message array of lines to be displayed.
   */
  public JYesNoDialog(JFrame owner, String[] message) {
    mAnswer = false;

    // Only Yes counts as yes; No, Cancel or closing the window all leave the answer false. The
    // call is modal, so the answer is known when the constructor returns.
    if (JOptionPane.showConfirmDialog(owner, message, "Warning!", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
      mAnswer = true;
  }

  /**
   *   Returns the answer yielded by the dialog.
   *   @return <I>true</I> if the user answered yes or <I>false</I> otherwise.
   */
  public boolean getAnswer() {
    // The answer is fixed at construction; each question needs a new instance.
    return mAnswer;
  }
}
