/*
 * Drives a sample program's two windows as a user would, for both AWT and Swing versions:
 * components are found by label or by private field through reflection, and every action runs on
 * the AWT event thread through act. The two windows are started once, on the first test, and kept
 * in static fields. Each test therefore begins with the @Before step, which waits for both lines
 * to be idle and resets the Vtx sequence, size and logging settings, and @After reopens any line a
 * test left connected. Starts that end the program run in child JVMs, whose exit code and output
 * are checked.
 */
package fenriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.Menu;
import java.awt.MenuComponent;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the two sample programs, run the way a user runs them: each program is started
 * through its own main, twice, on lines 0 and 1 of one cable, and driven through its buttons and
 * menu items. StdrvTest and JtdrvTest run these tests on Stdrv and Jtdrv.
 */
public abstract class DriverTesting {

  /**
   * The shared files go under this relative folder, which file creates as needed.
   */
  static final String DIR = "target/gui/";
  /**
   * These are the values led returns, the index of the image each LED shows.
   */
  static final int DARK = 0, GRAY = 1, RED = 2, GREEN = 3;

  /**
   * Static fields keep both windows across test methods; a null sZero means they still have to be
   * started.
   */
  private static Frame sZero, sOne;

  /** The program's class. */
  protected abstract Class<?> program();

  private String name() {
    return program().getSimpleName();
  }

  /**
   * Overwrites any earlier file of the same name and returns its relative path, as the programs
   * and file dialogs take it.
   */
  static String file(String name, String... lines) throws Exception {
    new File(DIR).mkdirs();
    Files.writeString(new File(DIR + name).toPath(), String.join("\n", lines) + "\n");
    return DIR + name;
  }

  /**
   * Compares the frames before and after main, so main must create its window before it returns;
   * the cast to Object passes args as main's single parameter instead of spreading it as varargs.
   */
  static Frame start(Class<?> program, String... args) throws Exception {
    List<Frame> before = Arrays.asList(Frame.getFrames());
    program.getMethod("main", String[].class).invoke(null, (Object)args);
    for (Frame frame : Frame.getFrames()) {
      if (!before.contains(frame) && program.isInstance(frame)) {
        return frame;
      }
    }
    throw new AssertionError("no window");
  }

  @Before
  public void bothLinesOpen() throws Exception {
    if (sZero == null) {
      String config = file("stack.cfg", "[X.21 bis]", "Timeout=500");
      sZero = start(program(), config);
      sOne = start(program(), config);
      // Only the second window changes its line, to 1, before both lines are opened.
      select(sOne, "mLineChoice", "1");
      press(sZero, "Open");
      press(sOne, "Open");
    }
    for (Frame frame : new Frame[] { sZero, sOne }) {
      // Each window must be open and idle before its settings are reset; because the windows
      // persist, this step undoes whatever settings the previous test left behind.
      await("idle " + frame.getTitle(), () -> enabled(frame, "Connect") && state(frame).equals("Open"));
      // Vtx sequences start afresh, as in programs just started
      ((Vtx)field(frame, "mVtx")).reset();
      check(frame, "mVtxCheck", true);
      select(frame, "mSizeChoice", "128");
      logging(frame, "Normal");
    }
  }

  @After
  public void stopSessions() throws Exception {
    for (Frame frame : new Frame[] { sZero, sOne }) {
      // Only lines that a test left connected have Reopen enabled, and reopening them drops the
      // session before the next test.
      if (enabled(frame, "Reopen")) {
        press(frame, "Reopen");
      }
    }
  }

  // ---- finding and driving what the window shows ----

  static void act(Runnable action) throws Exception {
    // The empty task is queued behind the action, so invokeAndWait returns only after the action
    // has run; invokeAndWait throws if it is called on the event thread itself.
    EventQueue.invokeLater(action);
    EventQueue.invokeAndWait(() -> { });
  }

  /**
   * The wait is 500 polls of 20 ms, so each condition has ten seconds to become true.
   */
  static void await(String what, BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 500; i++) {
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(20);
    }
    fail("waited in vain for " + what);
  }

  /**
   * getText is tried before getLabel, which covers Swing and AWT components; null means neither
   * method exists.
   */
  static String text(Object component) {
    for (String getter : new String[] { "getText", "getLabel" }) {
      try {
        return (String)component.getClass().getMethod(getter).invoke(component);
      } catch (ReflectiveOperationException e) {
      }
    }
    return null;
  }

  /**
   * Searches depth first, testing each component before its children, and returns the first match.
   */
  static Component find(Container container, Predicate<Component> wanted) {
    for (Component component : container.getComponents()) {
      if (wanted.test(component)) {
        return component;
      }
      Component inner = component instanceof Container ? find((Container)component, wanted) : null;
      if (inner != null) {
        return inner;
      }
    }
    return null;
  }

  /** The text of every label and text area of the window, a line each. */
  static String texts(Container container) {
    StringBuilder all = new StringBuilder();
    // The predicate always returns false, so find visits every component and collects the texts of
    // all that are not buttons.
    find(container, c -> {
      if (text(c) != null && !(c instanceof AbstractButton || c instanceof Button)) {
        all.append(text(c)).append('\n');
      }
      return false;
    });
    return all.toString();
  }

  /**
   * The search walks up the superclass chain, so private fields declared in a superclass are found
   * too.
   */
  static Object field(Object object, String name) {
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
      } catch (ReflectiveOperationException e) {
      }
    }
    throw new AssertionError("no field " + name);
  }

  /**
   * A Swing button is clicked; an AWT component or menu item gets a synthesized action event that
   * carries the label as its command.
   */
  static void fire(Object source, String command) {
    if (source instanceof AbstractButton) {
      ((AbstractButton)source).doClick();
    } else if (source instanceof Component) {
      ((Component)source).dispatchEvent(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
    } else {
      ((MenuComponent)source).dispatchEvent(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
    }
  }

  static Component button(Container window, String label) {
    // Labels are compared after trimming, so padded button texts still match.
    Component button = find(window, c -> (c instanceof AbstractButton || c instanceof Button) && label.equals(text(c).trim()));
    assertTrue("no button " + label, button != null);
    return button;
  }

  static boolean enabled(Frame frame, String label) {
    return button(frame, label).isEnabled();
  }

  static void press(Container window, String label) throws Exception {
    Component button = button(window, label);
    act(() -> fire(button, label));
  }

  /**
   * Only the direct items of each top-level menu are searched, in the Swing or the AWT menu bar
   * depending on the window type.
   */
  static Object item(Frame frame, String label) {
    if (frame instanceof JFrame) {
      for (int m = 0; m < ((JFrame)frame).getJMenuBar().getMenuCount(); m++) {
        for (Component item : ((JFrame)frame).getJMenuBar().getMenu(m).getMenuComponents()) {
          if (item instanceof JMenuItem && label.equals(((JMenuItem)item).getText())) {
            return item;
          }
        }
      }
    } else {
      for (int m = 0; m < frame.getMenuBar().getMenuCount(); m++) {
        Menu menu = frame.getMenuBar().getMenu(m);
        for (int i = 0; i < menu.getItemCount(); i++) {
          if (label.equals(menu.getItem(i).getLabel())) {
            return menu.getItem(i);
          }
        }
      }
    }
    throw new AssertionError("no menu item " + label);
  }

  static void menu(Frame frame, String label) throws Exception {
    Object item = item(frame, label);
    act(() -> fire(item, label));
  }

  static boolean menuEnabled(Frame frame, String label) {
    Object item = item(frame, label);
    return item instanceof JMenuItem ? ((JMenuItem)item).isEnabled() : ((java.awt.MenuItem)item).isEnabled();
  }

  /**
   * The Swing item is clicked only when it is not yet selected, so a second call does not switch
   * it off; CheckboxMenuItem.setState notifies no listeners, so the AWT branch dispatches the item
   * event itself.
   */
  static void logging(Frame frame, String mode) throws Exception {
    Object item = item(frame, mode);
    act(() -> {
      if (item instanceof JCheckBoxMenuItem) {
        if (!((JCheckBoxMenuItem)item).isSelected()) {
          ((JCheckBoxMenuItem)item).doClick();
        }
      } else {
        ((CheckboxMenuItem)item).setState(true);
        ((CheckboxMenuItem)item).dispatchEvent(new ItemEvent((ItemSelectable)item, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
      }
    });
  }

  /**
   * Checkbox.setState notifies no listeners, so the AWT branch dispatches the item event, and only
   * when the state actually changes.
   */
  static void check(Frame frame, String name, boolean on) throws Exception {
    Object box = field(frame, name);
    act(() -> {
      if (box instanceof AbstractButton) {
        ((AbstractButton)box).setSelected(on);
      } else if (((Checkbox)box).getState() != on) {
        ((Checkbox)box).setState(on);
        ((Checkbox)box).dispatchEvent(new ItemEvent((Checkbox)box, ItemEvent.ITEM_STATE_CHANGED, box, on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
      }
    });
  }

  /**
   * Choice.select notifies no listeners, so the AWT branch dispatches the item event; the value
   * must be one of the choice's items.
   */
  static void select(Frame frame, String name, String value) throws Exception {
    Object choice = field(frame, name);
    act(() -> {
      if (choice instanceof JComboBox) {
        ((JComboBox<?>)choice).setSelectedItem(value);
      } else {
        ((Choice)choice).select(value);
        ((Choice)choice).dispatchEvent(new ItemEvent((Choice)choice, ItemEvent.ITEM_STATE_CHANGED, value, ItemEvent.SELECTED));
      }
    });
  }

  static String shown(Frame frame, String name) {
    return text(field(frame, name));
  }

  static String state(Frame frame) {
    return shown(frame, "mLabelState");
  }

  static String log(Frame frame) {
    return shown(frame, "mLogText");
  }

  /**
   * An AWT LED holds its image index in mImage; a Swing LED is mapped to its index through the
   * class's static LED icon array, and indexOf yields -1 for an icon outside that array.
   */
  static int led(Frame frame, int index) {
    Object led = Array.get(field(frame, "mLed"), index);
    if (led instanceof LedCanvas) {
      return (Integer)field(led, "mImage");
    }
    Object[] images;
    try {
      Field all = JLedCanvas.class.getDeclaredField("LED");
      all.setAccessible(true);
      images = (Object[])all.get(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    return Arrays.asList(images).indexOf(((JLedCanvas)led).getIcon());
  }

  /**
   * Passes only once all six LEDs show the given colour.
   */
  static void leds(Frame frame, int colour) throws Exception {
    await("LEDs " + colour, () -> {
      for (int i = 0; i < 6; i++) {
        if (led(frame, i) != colour) {
          return false;
        }
      }
      return true;
    });
  }

  static Dialog dialog(String title) throws Exception {
    // The one-element array lets the lambda hand the dialog it found back to the caller.
    Dialog[] found = new Dialog[1];
    await("dialog " + title, () -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog)window).getTitle())) {
          found[0] = (Dialog)window;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  /** The text a dialog shows; the dialog is closed. */
  static String read(String title) throws Exception {
    // The text is read before the dialog is disposed on the event thread.
    Dialog dialog = dialog(title);
    String text = texts(dialog);
    act(() -> dialog.dispose());
    return text;
  }

  /** Answers the modal file dialog with a file relative to the working directory. */
  static void choose(String path) throws Exception {
    // The dialog title depends on the path: a .dat file answers Load Test Data, any other file
    // answers Load Configuration. Hiding the modal dialog ends the program's blocking show, and
    // the program then takes the chosen file.
    FileDialog dialog = (FileDialog)dialog(path.endsWith(".dat") ? "Load Test Data" : "Load Configuration");
    dialog.setFile(path);
    dialog.setVisible(false);
  }

  // ---- the jobs ----

  void connect() throws Exception {
    // The listener goes first, and Connect is pressed only once Listen Cancel shows it is
    // listening; then both sides must reach data transfer.
    press(sOne, "Listen");
    await("listening", () -> enabled(sOne, "Listen Cancel"));
    press(sZero, "Connect");
    for (Frame frame : new Frame[] { sZero, sOne }) {
      await("connected", () -> enabled(frame, "Send") && state(frame).equals("Data transfer XON"));
    }
  }

  void disconnect() throws Exception {
    press(sZero, "Disconnect");
    for (Frame frame : new Frame[] { sZero, sOne }) {
      await("disconnected", () -> enabled(frame, "Connect") && state(frame).equals("Open"));
    }
  }

  /**
   * The frame uses the sender's current size and Vtx settings; the job is done once the receiver's
   * log contains the expected text.
   */
  void send(String expected) throws Exception {
    press(sZero, "Send");
    await(expected, () -> log(sOne).contains(expected));
  }

  @Test
  public void closeAndOpenTheLine() throws Exception {
    press(sOne, "Close");
    await("closed", () -> state(sOne).equals("Closed") && enabled(sOne, "Open"));
    assertEquals(name() + " - Closed", sOne.getTitle());
    leds(sOne, DARK);
    assertFalse(menuEnabled(sOne, "Statistics..."));

    press(sOne, "Open");
    // The pattern covers the whole log, so after reopening it must hold just this one line.
    await("open", () -> log(sOne).matches("(?s)Line 1 open - CID = \\d+\\.\n"));
    assertEquals("Open", state(sOne));
    assertEquals(name() + " - Line 1", sOne.getTitle());
    leds(sOne, GRAY);
  }

  @Test
  public void listenConnectAndDisconnect() throws Exception {
    connect();
    assertTrue(enabled(sZero, "Disconnect") && enabled(sZero, "Full Duplex") && !enabled(sZero, "Connect"));
    leds(sZero, GREEN);
    assertTrue(log(sOne), log(sOne).contains("Event received: Connected"));
    leds(sOne, GREEN);

    disconnect();
    await("events", () -> log(sOne).contains("Event received: Disconnected") && log(sZero).contains("Event received: Disconnect confirmation"));
    leds(sZero, RED);
  }

  @Test
  public void sendVtxAndPlainFrames() throws Exception {
    connect();
    // The receiver's log line gives the frame size, a bracketed field and the verdict of its
    // check.
    send("128 [00000000] : Good");
    await("counters", () -> shown(sZero, "mLabelTxFrames").equals("1") && shown(sOne, "mLabelRxBytes").equals("128"));
    assertEquals("128", shown(sZero, "mLabelTxBytes"));
    assertEquals("1", shown(sOne, "mLabelRxFrames"));

    // a plain A-Z frame fails the peer's Vtx check, and passes once the peer stops checking
    check(sZero, "mVtxCheck", false);
    select(sZero, "mSizeChoice", "32");
    // The receiver still checks Vtx sequences, so the plain frame is flagged; once it stops
    // checking, the same frame is shown as good with its first 16 bytes in hex.
    send("32 [00000000] : Vtx Error");
    check(sOne, "mVtxCheck", false);
    send("32 [00000000] : Good\n41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 50 # ABCDEFGHIJKLMNOP");
    disconnect();
  }

  @Test
  public void fullDuplexSendsWhileReceiving() throws Exception {
    connect();
    logging(sOne, "None");
    logging(sZero, "None");
    press(sZero, "Full Duplex");
    press(sOne, "Full Duplex");
    // Both sides must receive more than 20 frames, and during the run Send and Disconnect stay
    // disabled.
    await("frames both ways", () -> Integer.parseInt(shown(sZero, "mLabelRxFrames")) > 20 && Integer.parseInt(shown(sOne, "mLabelRxFrames")) > 20);
    assertFalse(enabled(sZero, "Send") || enabled(sZero, "Disconnect"));
    press(sZero, "Full Duplex");
    press(sOne, "Full Duplex");
    await("send again", () -> enabled(sZero, "Send") && enabled(sZero, "Disconnect"));

    // a session the peer ends in full duplex leaves none on for the next
    press(sOne, "Full Duplex");
    disconnect();
    connect();
    // After the next connection, the peer's full duplex flag is off.
    assertFalse((Boolean)field(sOne, "mFullDuplex"));
    disconnect();
  }

  @Test
  public void statisticsAndStatusDialogs() throws Exception {
    connect();
    send("Good");
    menu(sOne, "Statistics...");
    String statistics = read("Statistics");
    // The dialog shows the stack's counters: Clear statistics zeroes them, while the window's own
    // counter keeps showing 1 until Clear display resets it.
    assertTrue(statistics, statistics.contains("Frames received: 1\n"));
    menu(sOne, "Status...");
    String status = read("Status");
    // The pair in angle brackets matches the second window's line, 1.
    assertTrue(status, status.contains("X.21 bis <1,0> Data transfer XON - blocked no, blocking no, up 0"));

    menu(sOne, "Clear statistics");
    menu(sOne, "Statistics...");
    assertTrue(read("Statistics").contains("Frames received: 0\n"));
    assertEquals("1", shown(sOne, "mLabelRxFrames"));
    menu(sOne, "Clear display");
    await("display cleared", () -> shown(sOne, "mLabelRxFrames").equals("0") && shown(sOne, "mLabelRxBytes").equals("0"));
    disconnect();
  }

  @Test
  public void loggingModes() throws Exception {
    connect();
    logging(sOne, "Minimal");
    // Minimal logging shows only the verdict's first letter, while Verbose logs the whole frame
    // over many lines.
    send("G\n");
    logging(sOne, "Verbose");
    send("128 [00000000] : Good\n");
    await("whole frame", () -> log(sOne).split("\n").length >= 11);
    menu(sOne, "Clear");
    await("cleared", () -> log(sOne).isEmpty());
    logging(sOne, "None");
    press(sZero, "Send");
    // This is the third frame the receiver gets in this test; the pause gives any log output time
    // to appear before the log is checked for being empty.
    await("sent", () -> shown(sOne, "mLabelRxFrames").equals("3"));
    Thread.sleep(300);
    assertEquals("", log(sOne));
    disconnect();
  }

  @Test
  public void configureTheLine() throws Exception {
    press(sOne, "Configure");
    choose(file("short.cfg", "[X.21 bis]", "MaxFrame=16"));
    await("configured", () -> log(sOne).contains("Configuration set on CID LayGO ProtocolService X.21 bis <1,0>."));

    press(sOne, "Configure");
    choose(file("lapb.cfg", "[HDLC LAPB]", "MaxFrame=16"));
    assertTrue(read("Error!").contains("No configuration for X.21 bis protocol found."));

    connect();
    // The 128-byte frame now exceeds the receiver's MaxFrame of 16.
    send("128 [00000000] : Data Length Error");
    disconnect();
    press(sOne, "Configure");
    // The windows persist across tests, so MaxFrame is raised again for the 128-byte frames of
    // later tests.
    choose(file("long.cfg", "[X.21 bis]", "MaxFrame=4096"));
    await("configured again", () -> log(sOne).contains("Configuration set on CID"));
  }

  @Test
  public void sendTestData() throws Exception {
    menu(sZero, "Load Test Data...");
    // The file holds two frames: "HELLO" with {0x1} in its header, and the bytes 01 02; sending
    // stays disabled until a connection exists.
    choose(file("frames.dat", "[Hello {0x1}]", "\"HELLO\"", "[Two]", "01 02"));
    await("loaded", () -> log(sZero).contains("2 test data frames loaded from"));
    assertFalse(menuEnabled(sZero, "Send Test Data..."));

    connect();
    // The test data frames are not Vtx sequences, so the receiver stops checking for them.
    check(sOne, "mVtxCheck", false);
    await("send test data on", () -> menuEnabled(sZero, "Send Test Data..."));
    menu(sZero, "Send Test Data...");
    Dialog frames = dialog("Send Test Data");
    press(frames, "Send");
    // The first frame arrives as 5 bytes, its {0x1} shown as [00000001], and its bytes in hex.
    await("test frame", () -> log(sOne).contains("5 [00000001] : Good\n48 45 4C 4C 4F"));
    press(frames, "View");
    assertTrue(read("Test Data Frame").contains("48 45 4C 4C 4F"));
    press(frames, "Done");
    disconnect();
  }

  @Test
  public void reopenResetsBothSides() throws Exception {
    connect();
    // Reopen on the caller ends the session, and the peer logs it as a disconnect.
    press(sZero, "Reopen");
    for (Frame frame : new Frame[] { sZero, sOne }) {
      await("reopened", () -> enabled(frame, "Connect") && state(frame).equals("Open"));
    }
    assertTrue(log(sOne).contains("Event received: Disconnected"));
  }

  @Test
  public void listenCancel() throws Exception {
    press(sOne, "Listen");
    await("listening", () -> enabled(sOne, "Listen Cancel"));
    press(sOne, "Listen Cancel");
    await("cancelled", () -> state(sOne).equals("Open") && enabled(sOne, "Listen"));
  }

  @Test
  public void aCallWithNobodyListeningTimesOut() throws Exception {
    press(sZero, "Connect");
    await("timeout", () -> log(sZero).contains("Event received: Connect timeout"));
    await("reopened", () -> enabled(sZero, "Connect") && state(sZero).equals("Open"));
  }

  @Test
  public void help() throws Exception {
    menu(sZero, "Using " + name() + "...");
    assertTrue(read("Help!").contains("Using " + name() + "\n"));
    menu(sZero, "About " + name() + "...");
    Dialog about = dialog("About " + name());
    assertTrue(texts(about).contains("Version 3.10"));
    // The About dialog must show a 64 by 64 component, which the test takes for the logo.
    await("logo", () -> find(about, c -> c.getPreferredSize().width == 64 && c.getPreferredSize().height == 64) != null);
    act(() -> about.dispose());
  }

  // ---- starts that end the program: run as child processes ----

  static final int CHILD_PORT = Integer.parseInt(System.getenv().getOrDefault("LAYGO_PORT", "47400")) + 100;

  /** Runs a main class in a JVM of its own, on lines and a server port apart from this one's. */
  private Process child(String main, String... args) throws Exception {
    // The child gets this JVM's class path and the native library folder; LAYGO_PORT points it at
    // CHILD_PORT, where the RPC test's server listens.
    List<String> command = new ArrayList<>(List.of("java", "-Djava.library.path=target/native", "-cp",
        System.getProperty("java.class.path"), main));
    command.addAll(Arrays.asList(args));
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.environment().put("LAYGO_PORT", Integer.toString(CHILD_PORT));
    Process process = builder.start();
    // The child must exit within 30 seconds, or the test fails.
    assertTrue("still running", process.waitFor(30, TimeUnit.SECONDS));
    return process;
  }

  @Test
  public void failedStartsPrintTheErrorAndExit() throws Exception {
    Process missing = child(program().getName(), "missing.cfg");
    // A failed start exits with status 255 and prints the stack's error text to standard error.
    assertEquals(255, missing.exitValue());
    assertTrue(new String(missing.getErrorStream().readAllBytes()).contains("Configuration file not found - missing.cfg"));

    Process rpc = child(program().getName(), "rpc");
    assertEquals(255, rpc.exitValue());
    assertTrue(new String(rpc.getErrorStream().readAllBytes()).contains("Server not found - LayGO RPC server on the local host"));
  }

  @Test
  public void exitAndClosingTheWindowEndTheProgram() throws Exception {
    for (String how : new String[] { "exit", "close" }) {
      Process process = child(Launch.class.getName(), program().getName(), how);
      // Status 0 means the program ended the JVM itself; Launch's own exit would give 3.
      assertEquals(how, 0, process.exitValue());
    }
  }

  @Test
  public void anRpcStartUsesTheServerAndExitDisconnects() throws Exception {
    File said = new File(file("laygosrv.log"));
    // The server's output goes to a file, and the file growing beyond empty shows the server is
    // listening.
    Process server = new ProcessBuilder("target/native/laygosrv", Integer.toString(CHILD_PORT)).redirectOutput(said).start();
    try {
      await("server", () -> said.length() > 0);
      assertEquals(0, child(Launch.class.getName(), program().getName(), "exit", "rpc").exitValue());
      String lines = Files.readString(said.toPath());
      // The server saw the child's client come and go, so Exit disconnected from it.
      assertTrue(lines, lines.matches("(?s).*client \\d+ comes\n.*client \\d+ goes\n.*"));
    } finally {
      server.destroy();
    }
  }

  /**
   * Starts a program with the arguments after the first two, opens and connects line 0, then exits
   * (exit) or closes the window (close).
   */
  public static class Launch {
    /**
     * args[0] is the program class and args[1] is exit or close; the remaining arguments go to the
     * program's main.
     */
    public static void main(String[] args) throws Exception {
      try {
        Frame frame = start(Class.forName(args[0]), Arrays.copyOfRange(args, 2, args.length));
        press(frame, "Open");
        await("open", () -> state(frame).equals("Open"));
        press(frame, "Connect");
        if (args[1].equals("exit")) {
          menu(frame, "Exit");
        } else {
          act(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        }
        // The program has ten seconds to end the JVM on its own before finally forces status 3,
        // which also covers an exception thrown on the way.
        Thread.sleep(10000);
      } finally {
        System.exit(3);
      }
    }
  }
}
