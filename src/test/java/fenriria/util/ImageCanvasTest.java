package fenriria.util;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ImageCanvasTest {

  @Test
  public void theImagesSizeIsKeptHoweverFastItLoads() throws Exception {
    byte[] gif = getClass().getResourceAsStream("ledred.gif").readAllBytes();

    // each image is new to the toolkit, so the observer races the canvas's first size query
    for (int i = 0; i < 100; i++) {
      File file = File.createTempFile("image", ".gif");
      file.deleteOnExit();
      Files.write(file.toPath(), gif);
      ImageCanvas canvas = new ImageCanvas(file.getPath());
      for (int wait = 0; wait < 200 && canvas.getPreferredSize().width != 17; wait++) {
        Thread.sleep(5);
      }
      assertEquals(new Dimension(17, 17), canvas.getPreferredSize());
    }
  }
}
