/*
 * Checks that the about dialog has its logo component sized as soon as the dialog is built, even
 * when the image data is slow to arrive. The slowness comes from a custom URL scheme whose stream
 * waits 300 ms before returning a bundled GIF.
 */
package fenriria.util;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;

public class ImageCanvasTest {

  @Test
  public void theAboutDialogLaysOutALogoThatLoadsSlowly() throws Exception {
    byte[] gif = getClass().getResourceAsStream("ledred.gif").readAllBytes();
    // The handler is passed to this URL directly, so the "slow" scheme works without registering a
    // protocol for the whole JVM.
    URL logo = new URL(null, "slow:logo.gif", new URLStreamHandler() {
      protected URLConnection openConnection(URL url) {
        return new URLConnection(url) {
          public void connect() {
          }

          public InputStream getInputStream() {
            try {
              // The pause makes the image bytes arrive well after the dialog has started its
              // layout.
              Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return new ByteArrayInputStream(gif);
          }
        };
      }
    });
    Frame owner = new Frame();
    AboutDialog[] about = new AboutDialog[1];
    // The dialog is built on the event thread. The one-element array carries it out of the lambda.
    EventQueue.invokeAndWait(() -> about[0] = new AboutDialog(owner, "About", new String[] { "text" }, logo));
    // The first child is expected to be 17 by 17 once construction returns, despite the delayed
    // stream.
    assertEquals(new Dimension(17, 17), about[0].getComponent(0).getSize());
    // Both windows are disposed to release their native resources.
    about[0].dispose();
    owner.dispose();
  }
}
