/*
 * Tests for Tdat, which loads records from a text file. Each record has a bracketed label, an
 * optional braced flag, and data bytes given as quoted text or numbers, with '#' comments. Loading
 * stops at a line that begins with ']'.
 */
package fenriria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TdatTest {

  @Test
  public void loadsLabelsFlagsCommentsQuotedTextAndStopsAtTheEndLine() throws Exception {
    File file = File.createTempFile("tdat", ".dat");
    file.deleteOnExit();
    // Expected decoding: "AB" gives 'A', 'B'; 0x0D gives 13; 0%101 gives 5, which is binary 101;
    // ff gives 0xFF; the 99 after '#' is skipped.
    Files.writeString(file.toPath(), String.join("\n",
        "# a comment line",
        "[First {0x3}]",
        "\"AB\" 0x0D, 0%101 # the rest is a comment 99",
        "ff",
        "[Second]",
        "01 02",
        "] end of data",
        "[Ignored]",
        "03"));

    Tdat tdat = new Tdat();

    // The count is 2 because [Ignored] comes after the "]" end line.
    assertEquals(2, tdat.loadFile(file.getPath()));
    assertEquals(2, tdat.sizeOf());
    assertEquals(file.getPath(), tdat.fileName());
    assertEquals("First", tdat.getLabel(0));
    assertEquals(3, tdat.getFlag(0));
    assertArrayEquals(new byte[] { 'A', 'B', 0x0D, 5, (byte)0xFF }, tdat.getData(0));
    assertEquals("Second", tdat.getLabel(1));
    // A label with no braced flag gives flag 0.
    assertEquals(0, tdat.getFlag(1));
    assertArrayEquals(new byte[] { 1, 2 }, tdat.getData(1));
    // An index past the last record gives null.
    assertNull(tdat.getLabel(2));
  }

  @Test
  public void anUnreadableFileLoadsNothing() {
    Tdat tdat = new Tdat();

    // A missing file yields a count of 0, no records and an empty file name.
    assertEquals(0, tdat.loadFile("no/such/file.dat"));
    assertEquals(0, tdat.sizeOf());
    assertEquals("", tdat.fileName());
  }
}
