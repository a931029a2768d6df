package fenriria.util;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * This class implements a generic <CODE>WindowListener</CODE> for a dialog.
 *
 */
public class DialogWindowListener extends WindowAdapter {

  /**
   *   Disposes a dialog.
   *   @param event the <CODE>WindowEvent</CODE> object.
   */
  public void windowClosing(WindowEvent event) {
    // Works for any window, so one listener class serves all the dialogs here.
    Window dialog = event.getWindow();

    dialog.dispose();
  }
}
