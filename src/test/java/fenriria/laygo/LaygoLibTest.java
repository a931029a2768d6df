/*
 * Checks how LaygoLib picks and loads its native library type: a tag selects a type without
 * loading it, load uses the selected type, and loadStandard switches to the standard type.
 */
package fenriria.laygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LaygoLibTest {

  @Test
  public void tagsChooseTheTypeThatIsLoaded() {
    assertTrue(LaygoLib.tagToType("RPC"));
    assertEquals(LaygoLib.DLL_RPC, LaygoLib.getLib());
    assertEquals("RPC", LaygoLib.getDescription());

    // A tag that names no library type returns false and leaves the selected type unchanged.
    assertFalse(LaygoLib.tagToType("stack.cfg"));
    assertEquals(LaygoLib.DLL_RPC, LaygoLib.getLib());

    assertTrue(LaygoLib.tagToType("exp"));
    LaygoLib.load();
    assertEquals(LaygoLib.DLL_EXP, LaygoLib.getLib());
    LaygoLib.loadStandard();
    assertEquals(LaygoLib.DLL_STD, LaygoLib.getLib());
    LaygoLib.unload();
  }

  @Test
  public void aTypeThatCannotBeLoadedIsAnError() {
    try {
      // 7 matches no known type, so load throws UnsatisfiedLinkError with the 'Unknown'
      // description.
      LaygoLib.load(7);
      fail();
    } catch (UnsatisfiedLinkError e) {
      assertEquals("Could not load Unknown LayGO API Library 'Unknown': Driver module file not found.", e.getMessage());
    }
    // The test expects the standard type to be current after the failed load.
    assertEquals(LaygoLib.DLL_STD, LaygoLib.getLib());
  }
}
