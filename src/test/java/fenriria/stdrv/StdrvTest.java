/*
 * Runs the shared DriverTesting window jobs against the Stdrv program.
 */
package fenriria.stdrv;

import fenriria.util.DriverTesting;

public class StdrvTest extends DriverTesting {

  protected Class<?> program() {
    return Stdrv.class;
  }
}
