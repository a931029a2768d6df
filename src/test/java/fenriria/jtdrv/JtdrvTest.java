/*
 * Runs the shared DriverTesting window jobs against the Jtdrv program.
 */
package fenriria.jtdrv;

import fenriria.util.DriverTesting;

public class JtdrvTest extends DriverTesting {

  protected Class<?> program() {
    return Jtdrv.class;
  }
}
