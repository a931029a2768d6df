package fenriria.laygo;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Helpers of the library tests: temporary files and waiting for a channel's next event.
 */
public class LaygoTesting {

  /**
   * Every line ends in a newline, including the last one. The file is deleted when the JVM exits,
   * and the path is returned.
   */
  public static String file(String suffix, String... lines) throws IOException {
    File file = File.createTempFile("laygo", suffix);
    file.deleteOnExit();
    Files.writeString(file.toPath(), String.join("\n", lines) + "\n");
    return file.getPath();
  }

  /** The next event of the channel, within three seconds. */
  public static ProtocolEvent await(ProtocolService service) throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      ProtocolEvent event = service.event();
      if (event != null) {
        return event;
      }
      Thread.sleep(10);
    }
    // Fails the test and names the channel; the return after it is never reached.
    assertNotNull("no event on " + service, null);
    return null;
  }
}
