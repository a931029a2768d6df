/*
 * An AWT test driver window for one X.21 bis protocol service of the Laygo library: the user picks
 * a line, opens it, can load a configuration, then connects or listens, and watches signals,
 * counters and a session log. main loads the library, starts the stack or connects a stack server,
 * creates the ProtocolService and fills the frame-size choice before the window is shown, so every
 * handler can use mCid. Start launches a LaygoThread, which polls service events, drains received
 * frames, sends queued or full-duplex frames, and finally calls OpenNotify. It also launches an
 * ElapsedThread, which ticks the clock until OpenNotify sets mIsDone. The UI thread and the worker
 * share flags (mStop, mStopNow, mSend, mFullDuplex, mUseVtx) and counters, and the synchronized
 * methods serialize their updates to labels and counters.
 */
package fenriria.jtdrv;

import fenriria.laygo.DataEvent;
import fenriria.laygo.Laygo;
import fenriria.laygo.LaygoLib;
import fenriria.laygo.ProtocolEvent;
import fenriria.laygo.ProtocolEventException;
import fenriria.laygo.ProtocolEventObject;
import fenriria.laygo.ProtocolService;
import fenriria.laygo.ProtocolStack;
import fenriria.laygo.ProtocolStackException;
import fenriria.laygo.ProtocolStackServer;
import fenriria.laygo.Result;
import fenriria.laygo.StatisticsTable;
import fenriria.laygo.StatusReport;
import fenriria.laygo.X21bis;
import fenriria.util.AboutDialog;
import fenriria.util.DialogWindowListener;
import fenriria.util.DropPanel;
import fenriria.util.ErrorDialog;
import fenriria.util.EtchedPanel;
import fenriria.util.Hex;
import fenriria.util.LedCanvas;
import fenriria.util.Tdat;
import fenriria.util.TextDialog;
import fenriria.util.Vtx;
import fenriria.util.YesNoDialog;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Main window that holds all session state; the static nested threads and the dialog reach into
 * its private fields and methods through an owner reference.
 */
public class Jtdrv extends Frame
{
  public Jtdrv()
  {
    // Builds the whole window; only Open starts enabled, and the statistics and send-data menu
    // items stay disabled until a line is open and connected. mCid is still null here and is
    // assigned by main before the frame is shown.
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 3, 0, 3);

    setTitle("Jtdrv - Closed");
    setLayout(gridbag);
 
    if (System.getProperty("os.name").startsWith("Windows"))
       setBackground(Color.lightGray);  // for Windows

    addWindowListener(new JtdrvWindowListener(this));

    MenuBar menubar = new MenuBar();

    // add File menu and items
    Menu fileMenu = new Menu("File");

    MenuItem fileItem = new MenuItem("Exit");
    fileItem.addActionListener(new ExitButton());
    fileMenu.add(fileItem);
    menubar.add(fileMenu);

    // add Logging menu and items
    Menu logMenu = new Menu("Logging");

    // Only "Normal" starts checked, and the loop below copies that index (2) into mLogMode, so it
    // matches NORMAL; LogModeCheckbox keeps these four items behaving as a single choice.
    String[] logMenuLabelTab = {"None", "Minimal", "Normal", "Verbose"};
    boolean[] logMenuEnableTab = {false, false, true, false};
    LogModeCheckbox logCb = new LogModeCheckbox();
    mLogModeItem = new CheckboxMenuItem[logMenuLabelTab.length];

    for (int j = 0; j < logMenuLabelTab.length; j++)
    {
      mLogModeItem[j] = new CheckboxMenuItem(logMenuLabelTab[j], logMenuEnableTab[j]);
      mLogModeItem[j].addItemListener(logCb);
      logMenu.add(mLogModeItem[j]);
      if (logMenuEnableTab[j]) mLogMode = j;
    }

    logMenu.addSeparator();
    MenuItem clearItem = new MenuItem("Clear");
    clearItem.addActionListener(new LogClearButton());
    logMenu.add(clearItem);
    menubar.add(logMenu);

    // add Statistics menu and items
    Menu statsMenu = new Menu("Statistics");

    MenuItem statsItem = new MenuItem("Statistics...");
    statsItem.addActionListener(new StatStatisticsButton());
    statsMenu.add(statsItem);
    // mItem is indexed by STATISTICS, STATUS, CLEAR and SENDDATA; "Clear display" is not stored
    // there, so it is never disabled.
    mItem[STATISTICS] = statsItem;
    mItem[STATISTICS].setEnabled(false);

    statsItem = new MenuItem("Status...");
    statsItem.addActionListener(new StatStatusButton());
    statsMenu.add(statsItem);
    mItem[STATUS] = statsItem;
    mItem[STATUS].setEnabled(false);
    statsMenu.addSeparator();

    statsItem = new MenuItem("Clear statistics");
    statsItem.addActionListener(new StatClearStatisticsButton());
    statsMenu.add(statsItem);
    mItem[CLEAR] = statsItem;
    mItem[CLEAR].setEnabled(false);
    statsMenu.addSeparator();

    statsItem = new MenuItem("Clear display");
    statsItem.addActionListener(new StatClearDisplayButton());
    statsMenu.add(statsItem);
    menubar.add(statsMenu);

    // add Data menu and items
    Menu dataMenu = new Menu("Data");

    MenuItem dataItem = new MenuItem("Load Test Data...");
    dataItem.addActionListener(new DataLoadButton());
    dataMenu.add(dataItem);
    dataMenu.addSeparator();

    dataItem = new MenuItem("Send Test Data...");
    dataItem.addActionListener(new DataSendButton());
    dataMenu.add(dataItem);
    mItem[SENDDATA] = dataItem;
    mItem[SENDDATA].setEnabled(false);
    menubar.add(dataMenu);

    // add Help menu and items
    Menu helpMenu = new Menu("Help");

    MenuItem helpItem = new MenuItem("Using Jtdrv...");
    helpItem.addActionListener(new HelpUsingButton());
    helpMenu.add(helpItem);
    helpMenu.addSeparator();

    helpItem = new MenuItem("About Jtdrv...");
    helpItem.addActionListener(new HelpAboutButton());
    helpMenu.add(helpItem);
    menubar.add(helpMenu);
    setMenuBar(menubar);

    // initialize and add header labels
    Panel headerPanel = new Panel(new GridLayout(1, 4, 5, 3));

    headerPanel.add(new Label(" Line Number", Label.LEFT));
    headerPanel.add(new Label(" Start",  Label.LEFT));
    headerPanel.add(new Label(" Elapsed", Label.LEFT));
    headerPanel.add(new Label(" State", Label.LEFT));

    gridbag.setConstraints(headerPanel, c);
    add(headerPanel);

    // add Line Number choice
    for (int k = 0; k < 32; k++)
    {
      // Items are the strings 0 to 31 in order, so LineNumberChoice can use the selected index
      // directly as the line number.
      mLineChoice.addItem(Integer.toString(k));
    }

    mLineChoice.addItemListener(new LineNumberChoice());
    // mLineNumber starts at 0, so the first item is preselected.
    mLineChoice.select(mLineNumber);

    // add Values to previously added Labels
    Panel valuePanel = new Panel(new GridLayout(1, 4, 5, 3));

    valuePanel.add(new EtchedPanel(mLineChoice));
    valuePanel.add(new EtchedPanel(mLabelStart));
    valuePanel.add(new EtchedPanel(mLabelElapsed));
    valuePanel.add(new EtchedPanel(mLabelState));

    gridbag.setConstraints(valuePanel, c);
    add(valuePanel);

    // add Signals LEDs
    Label signalsLabel = new Label("Signals");
    gridbag.setConstraints(signalsLabel, c);
    add(signalsLabel);

    // Order must match the DTR..FLG index constants (0..5), because PostSignalChange addresses
    // mLed by those indices.
    String[] ledLabel = {"DTR", "RTS", "DCD", "CTS", "DSR", "Flags"};
    // A 2x6 grid fills row by row, so the six LEDs added first form the top row and each label
    // lands under its LED.
    Panel ledPanel = new EtchedPanel(new GridLayout(2, 6, 3, 3));

    mLed = new LedCanvas[ledLabel.length];

    for (int n = 0; n < ledLabel.length; n++)
    {
      mLed[n] = new LedCanvas();
      ledPanel.add(mLed[n]);
    }

    for (int m = 0; m < ledLabel.length; m++)
    {
      ledPanel.add(new Label(ledLabel[m], Label.CENTER));
    }

    gridbag.setConstraints(ledPanel, c);
    add(ledPanel);

    // add Send and Receive Statistics
    GridBagLayout gridbag2 = new GridBagLayout();
    GridBagConstraints c2 = new GridBagConstraints();
    Panel statPanel = new Panel(gridbag2);

    Panel directionPanel = new Panel(new GridLayout(1, 4, 5, 2));

    directionPanel.add(new Label(" Send", Label.LEFT));
    directionPanel.add(new Label("", Label.LEFT));
    directionPanel.add(new Label(" Receive", Label.LEFT));
    directionPanel.add(new Label("", Label.LEFT));

    c2.gridwidth = GridBagConstraints.REMAINDER;
    c2.fill = GridBagConstraints.HORIZONTAL;
    gridbag2.setConstraints(directionPanel, c2);
    statPanel.add(directionPanel);

    Panel dataPanel = new EtchedPanel(new GridLayout(2, 4, 5, 2));

    dataPanel.add(new Label("Frames:", Label.RIGHT));
    dataPanel.add(new DropPanel(mLabelTxFrames));
    dataPanel.add(new Label("Frames:", Label.RIGHT));
    dataPanel.add(new DropPanel(mLabelRxFrames));
    dataPanel.add(new Label("Bytes:", Label.RIGHT));
    dataPanel.add(new DropPanel(mLabelTxBytes));
    dataPanel.add(new Label("Bytes:", Label.RIGHT));
    dataPanel.add(new DropPanel(mLabelRxBytes));

    c2.gridwidth = GridBagConstraints.REMAINDER;
    c2.fill = GridBagConstraints.HORIZONTAL;
    gridbag2.setConstraints(dataPanel, c2);
    statPanel.add(dataPanel);

    Panel labelPanel = new Panel(new GridLayout(1, 2, 2, 2));

    labelPanel.add(new Label(" Send Frame Size", Label.LEFT));
    labelPanel.add(new Label(" Vtx", Label.LEFT));

    gridbag2.setConstraints(labelPanel, c2);
    statPanel.add(labelPanel);

    // mSizeChoice is still empty here; main fills it once the service's maximum buffer size is
    // known.
    mSizeChoice.addItemListener(new FrameSizeChoice());
    mVtxCheck.addItemListener(new VtxCheckbox());
    Panel choicePanel = new Panel(new GridLayout(1, 2, 2, 2));

    choicePanel.add(new EtchedPanel(mSizeChoice));
    choicePanel.add(new EtchedPanel(mVtxCheck));

    gridbag2.setConstraints(choicePanel, c2);
    statPanel.add(choicePanel);

    // add session log
    Label logLabel = new Label(" Session Log");
    gridbag2.setConstraints(logLabel, c2);
    statPanel.add(logLabel);

    mLogText.setFont(new Font("Monospaced", Font.PLAIN, 12));
    mLogText.setEditable(false);

    EtchedPanel logPanel = new EtchedPanel(mLogText);
    gridbag2.setConstraints(logPanel, c2);
    statPanel.add(logPanel);

    c.gridwidth = 1;
    c.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(statPanel, c);
    add(statPanel);

    // add user operation buttons
    String[] buttonLabel = {"Open", "Configure", "Connect", "Disconnect",
      "Listen", "       Listen Cancel       ", "Send",
      "Full Duplex", "Reopen", "Close"};

    ActionListener[] buttonAction = {new OpenButton(), new ConfigureButton(),
      new ConnectButton(), new DisconnectButton(),
      new ListenButton(), new ListenCancelButton(),
      new SendButton(), new FullDuplexButton(),
      new ReopenButton(), new CloseButton()};

    GridBagLayout gridbag3 = new GridBagLayout();
    GridBagConstraints c3 = new GridBagConstraints();
    Panel userPanel = new Panel(gridbag3);
    mButton = new Button[buttonLabel.length];

    Label userLabel = new Label(" Operations");

    c3.gridwidth = GridBagConstraints.REMAINDER;
    c3.fill = GridBagConstraints.HORIZONTAL;
    gridbag3.setConstraints(userLabel, c3);
    userPanel.add(userLabel);

    Panel operPanel = new EtchedPanel(new GridLayout(10, 1, 5, 5));

    for (int i = 0; i < buttonLabel.length; i++)
    {
      mButton[i] = new Button(buttonLabel[i]);
      mButton[i].addActionListener(buttonAction[i]);
      // Every button starts disabled; Open is re-enabled just below and the other buttons follow
      // the session state.
      mButton[i].setEnabled(false);
      operPanel.add(mButton[i]);
    }

    mButton[OPEN].setEnabled(true);

    c3.gridwidth = GridBagConstraints.REMAINDER;
    c3.gridheight = GridBagConstraints.REMAINDER;
    c3.weighty = 1.0;
    c3.fill = GridBagConstraints.BOTH;
    gridbag3.setConstraints(operPanel, c3);
    userPanel.add(operPanel);

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(userPanel, c);
    add(userPanel);
  }

  // Press Clear on Jtdrv
  private synchronized void ClearLog()
  {
    // mLogLength must be reset together with the text, because Log decides when to trim from this
    // counter, not from the TextArea itself.
    mLogText.setText("");
    mLogLength = 0;
  }

  // Reset the statistics display
  private synchronized void ClearStatistics()
  {
    // Only resets the local display counters; the service's own statistics are cleared through
    // StatClearStatisticsButton.
    mRxBytes = 0;
    mRxFrames = 0;
    mLabelRxBytes.setText(Integer.toString(0));
    mLabelRxFrames.setText(Integer.toString(0));

    mTxBytes = 0;
    mTxFrames = 0;

    mLabelTxBytes.setText(Integer.toString(0));
    mLabelTxFrames.setText(Integer.toString(0));

    // The Start and Elapsed labels are reset only when no session thread is running, so clearing
    // the display during a session keeps the running clock.
    if (mIsDone)
    {
      mLabelStart.setText(Jtdrv.START);
      mLabelElapsed.setText(Jtdrv.ELAPSED);
    }
  }

  // Press Close Button
  private void Close()
  {
    // Close is only enabled while no session thread runs (Start disables it and OpenNotify
    // restores it), so the worker is never using mCid here.
    if(mCid.close())
    {
      for(int i = 0; i < mButton.length; i++)
        mButton[i].setEnabled(false);

      mButton[OPEN].setEnabled(true);
      mItem[STATISTICS].setEnabled(false);
      mItem[STATUS].setEnabled(false);
      mItem[CLEAR].setEnabled(false);

      mLineChoice.setEnabled(true);

      // Dark LEDs mark a closed line; Open turns them gray.
      for (int j = 0; j < mLed.length; j++)
        mLed[j].setDark();

      ClearLog();
      ClearStatistics();

      setTitle("Jtdrv - Closed");

      mIsOpen = false;
      // A null event only refreshes the state label from mCid.state().
      PostEvent(null);
    }
    else
    {
      String[] error = new String[2];
      error[0] = "Failure closing CID " + mCid.getCid() + ":";
      error[1] = mCid.getLastErrorMessage();

      // On failure the window stays in its open state, so the user can retry Close.
      new ErrorDialog(this, error);
    }
  }

  // Push Configure Button on Jtdrv
  private void Configure()
  {
    String name = null;

    // The dialog is created once, modal, and reused; show() blocks until the user picks a file or
    // cancels, and getFile() returns null on cancel.
    if (mDialogCfg == null)
    {
      mDialogCfg = new FileDialog(this, "Load Configuration", FileDialog.LOAD);
      mDialogCfg.setModal(true);
      mDialogCfg.setDirectory(".");
    }

    mDialogCfg.setFile("*.cfg");
    mDialogCfg.show();
    name = mDialogCfg.getFile();

    if (name != null)
    {
      String path = mDialogCfg.getDirectory() + name;

      if (mCid.loadConfiguration(path))
      {
        Log("Configuration set on CID " + mCid + ".");
      }
      else
      {
        String[] error = new String[2];
        error[0] = "Failure configuring with '" + path + "':";

        // A negative last error has its own message text; otherwise the load failed without a
        // service error, which is reported as a missing X.21 bis section.
        if (mCid.getLastError() < 0)
           error[1] = mCid.getLastErrorMessage() + ".";
        else
           error[1] = "No configuration for X.21 bis protocol found.";

        new ErrorDialog(this, error);
      }
    }
  }

  // Push Connect Button on Jtdrv
  private void Connect()
  {
    // Only the request is sent here; the worker started by Start(false) waits for EVENT_CONNECTED
    // before data transfer begins.
    if(mCid.connectRequest())
    {
      Start(false);
    }
    else
    {
      String[] error = new String[2];
      error[0] = "Failure connecting on CID " + mCid.getCid() + ":";
      error[1] = mCid.getLastErrorMessage();

      new ErrorDialog(this, error);
    }
  }

  // Receive Connect Confirm
  private synchronized void ConnectNotify()
  {
    // Called by the worker once the connect or listen phase succeeds; the test-data item is
    // enabled only if frames are loaded.
    mButton[LISTENCANCEL].setEnabled(false);
    mButton[DISCONNECT].setEnabled(true);
    mButton[SEND].setEnabled(true);
    mButton[FULLDUPLEX].setEnabled(true);

    if (mTdat != null)
    {
      mItem[SENDDATA].setEnabled(true);
    }
  }

  // Press Load Test Data on Jtdrv
  private void DataLoad()
  {
    // Asks for confirmation only when frames are already loaded; declining returns before any
    // dialog opens.
    if (mTdat != null)
    {
      String[] message = new String[5];

      message[0] = "Test data frames are currently loaded from";
      message[1] = mTdat.fileName();
      message[2] = "These frames will be unloaded if you load frames from";
      message[3] = "another file.";
      message[4] = "Are you sure you want to load frames from another file?";

      if (!new YesNoDialog(this, message).getAnswer())
        return;
    }

    String name = null;

    if (mDialogData == null)
    {
      mDialogData = new FileDialog(this, "Load Test Data", FileDialog.LOAD);
      mDialogData.setModal(true);
      mDialogData.setDirectory(".");
    }

    mDialogData.setFile("*.dat");
    mDialogData.show();
    name = mDialogData.getFile();

    if (name != null)
    {
      String path = mDialogData.getDirectory() + name;
      Tdat test = new Tdat();

      // The current set is replaced only when the new file yields a positive count; on failure
      // mTdat keeps the previous frames.
      if (test.loadFile(path) > 0)
      {
        Log(test.sizeOf() + " test data frames loaded from\n" + path + ".");
        mTdat = test;
        // The menu item follows the Send button, so it is enabled only while connected and not in
        // full duplex.
        mItem[SENDDATA].setEnabled(mButton[SEND].isEnabled());
      }
      else
      {
        String[] error = new String[1];
        error[0] = "Failure loading test data from '" + path + "'.";

        new ErrorDialog(this, error);
      }
    }
  }

  // Push Send Test Data on Jtdrv
  private void DataSend()
  {
    // The dialog is non-modal and queues frames through Send(byte[], int); the menu item that
    // leads here is enabled only when mTdat is non-null.
    new TdatDialog(this, this, mTdat);
  }

  // Press Disconnect Button on Jtdrv
  private synchronized void Disconnect()
  {
    // Sets mStop only, leaving mStopNow false, so MonitorDataTransfer leaves its loop and goes
    // through the disconnectRequest/MonitorDisconnect path.
    if (!mIsDone)
    {
      mStop = true;
      mButton[DISCONNECT].setEnabled(false);
    }
  }

  // Press Exit on Jtdrv
  private void Exit()
  {
    // Setting both flags makes the worker take its reopen path and skip the disconnect wait. The
    // loop then polls every 100 ms until OpenNotify sets mIsDone.
    if (!mIsDone)
    {
      mStopNow = true;
      mStop = true;
      
      while (!mIsDone)
      {
        try { Thread.sleep(100); } catch (InterruptedException e) { }
      }
    }

    // Teardown order is service, then stack or server, then the library; the server is
    // disconnected only when main connected one, otherwise the locally started stack is stopped.
    if (mIsOpen) mCid.close();

    if (mServer != null)
    {
      try { mServer.disconnect(); } catch (ProtocolStackException e) { }
    }
    else
    {
      ProtocolStack.stop();
    }
    LaygoLib.unload();

    System.exit(0);
  }

  // Push Full Duplex button on Jtdrv
  private synchronized void FullDuplex()
  {
    if (!mIsDone)
    {
      // While full duplex is on, Disconnect, Send, Reopen and Send Test Data are disabled, so the
      // mode is left by pressing Full Duplex again, or through Exit.
      mFullDuplex = !mFullDuplex;

      if (mFullDuplex)
      {
        mButton[FULLDUPLEX].setForeground(Color.green);
        mButton[DISCONNECT].setEnabled(false);
        mButton[SEND].setEnabled(false);
        mButton[REOPEN].setEnabled(false);
        mItem[SENDDATA].setEnabled(false);
      }
      else
      {
        mButton[FULLDUPLEX].setForeground(Color.black);
        mButton[DISCONNECT].setEnabled(true);
        mButton[SEND].setEnabled(true);
        mButton[REOPEN].setEnabled(true);

        // Send Test Data comes back only if frames are loaded, as in ConnectNotify.
        if (mTdat != null)
        {
          mItem[SENDDATA].setEnabled(true);
        }
      }
    }
  }

  // Push Request Statistics on Jtdrv
  private void GetStatistics()
  {
    StatisticsTable stats = null;

    // Three outcomes: a table is shown; a null with a negative last error shows the service error;
    // a null without one reports that no statistics exist.
    if ((stats = mCid.getStatistics()) != null)
    {
      TextDialog dialog = new TextDialog(this, "Statistics", 
        "Statistics for CID " + mCid.getCid());
      dialog.insertString("");
      dialog.insertString(stats.toString());
      dialog.show();
    }
    else if (mCid.getLastError() < 0)
    {
      String[] error = new String[2];
      error[0] = "Failure requesting statistics for CID " + mCid.getCid() + ":";
      error[1] = mCid.getLastErrorMessage();

      new ErrorDialog(this, error);
    }
    else
    {
      String[] error = new String[1];
      error[0] = "No statistics available for CID " + mCid.getCid();

      new ErrorDialog(this, error);
    }
  }

  // Push Request Status Report on Jtdrv
  private void GetStatus()
  {
    StatusReport report = null;

    // Unlike GetStatistics, any null report is treated as a failure and shows the last error
    // message.
    if ((report = mCid.getStatus()) != null)
    {
      TextDialog dialog = new TextDialog(this, "Status", 
        "Status Report on CID " + mCid.getCid());
      dialog.insertString(report.toString());
      dialog.show();
    }
    else
    {
      String[] error = new String[2];
      error[0] = "Failure requesting status report on CID " + mCid.getCid() + ":";
      error[1] = mCid.getLastErrorMessage();

      new ErrorDialog(this, error);
    }
  }

  // Press Listen Button on Jtdrv
  private void Listen()
  {
    // On success Start(true) runs the worker in listen mode, where any incoming event ends the
    // wait.
    if(mCid.listen())
    {
      Start(true);
    }
    else
    {
      String[] error = new String[2];
      error[0] = "Failure listening on CID " + mCid.getCid() + ":";
      error[1] = mCid.getLastErrorMessage();

      new ErrorDialog(this, error);
    }
  }

  // Push Listen Cancel button on Jtdrv
  private synchronized void ListenCancel()
  {
    // MonitorListen sees mStop, leaves its loop and calls listenCancel, falling back to reopen if
    // that fails.
    if (!mIsDone)
    {
      mStop = true;
      mButton[LISTENCANCEL].setEnabled(false);
    }
  }

  // Jtdrv session log information
  private synchronized void Log(String text)
  {
    // In NONE mode nothing is appended and mLogLength does not change.
    if (mLogMode == NONE) return;

    // When the new line would push the count past LOG_MAX (32768), the text is cut at the first
    // newline at or after position 16384. For example, with 32760 characters logged, a
    // 20-character line triggers a trim to roughly the newer half. If no newline follows that
    // point, indexOf gives -1 and substring(0) keeps the whole text.
    if (mLogLength + text.length() > LOG_MAX)
    {
      String data = mLogText.getText();
      String trim = data.substring(data.indexOf('\n', LOG_MAX / 2) + 1);

      mLogText.setText(trim);
      mLogLength = trim.length();
    }

    mLogText.append(text);
    mLogText.append("\n");
    // The extra 1 counts the newline appended above.
    mLogLength += text.length() + 1;
  }

  // Push Open Button on Jtdrv
  private void Open()
  {
    // The line number is fixed at open time; the Line Number choice is disabled below so it cannot
    // drift from the open line.
    if (mCid.open(Laygo.PROTOCOL_X21_BIS, mLineNumber))
    {
      mButton[OPEN].setEnabled(false);
      mButton[CONFIGURE].setEnabled(true);
      mButton[CONNECT].setEnabled(true);
      mButton[LISTEN].setEnabled(true);
      mButton[CLOSE].setEnabled(true);

      mItem[STATISTICS].setEnabled(true);
      mItem[STATUS].setEnabled(true);
      mItem[CLEAR].setEnabled(true);

      // Gray marks an unmonitored signal; PostSignalChange turns monitored ones off or on once a
      // session runs.
      for (int j = 0; j < mLed.length; j++)
        mLed[j].setGray();

      setTitle("Jtdrv - Line " + mLineNumber);
      mLineChoice.setEnabled(false);

      mIsOpen = true;
      Log("Line " + mLineNumber + " open - CID = " + mCid.getCid() + ".");
      PostEvent(null);
    }
    else
    {
      String[] error = new String[2];
      error[0] = "Failure opening Line " + mLineNumber + ": ";
      error[1] = mCid.getLastErrorMessage();

      new ErrorDialog(this, error);
    }
  }

  // Return the buttons to the open state when the session thread ends
  private synchronized void OpenNotify()
  {
    // Runs on the worker thread as its last step on every path. It restores the open-line button
    // set and sets mIsDone, which ends ElapsedThread and releases Exit's wait loop.
    mButton[OPEN].setEnabled(false);
    mButton[CONFIGURE].setEnabled(true);
    mButton[CONNECT].setEnabled(true);
    mButton[DISCONNECT].setEnabled(false);
    mButton[LISTEN].setEnabled(true);
    mButton[LISTENCANCEL].setEnabled(false);
    mButton[SEND].setEnabled(false);
    mButton[FULLDUPLEX].setEnabled(false);
    mButton[REOPEN].setEnabled(false);
    mButton[CLOSE].setEnabled(true);

    mItem[SENDDATA].setEnabled(false);
    mIsDone = true;
  }

  // Log a ProtocolService event and update the state label
  private synchronized void PostEvent(ProtocolEventObject event)
  {
    // The event is logged whatever the log mode, through Log, which itself drops text in NONE
    // mode.
    if (event != null)
    {
      Log("Event received: " + event.toString());
    }

    // The label is rewritten only when the service state differs from the cached mState.
    if (mState != mCid.state())
    {
      mLabelState.setText(Laygo.StateMessage(mCid.state()));
      mState = mCid.state();
    }
  }

  // Receive Data over LAYGO
  private void PostRxFrame(ProtocolEventObject event, int error)
  {
    String type;

    // MINIMAL logs one letter per frame, each on its own line: V for a Vtx mismatch on a good
    // frame, G good, L length error, C CRC error, A aborted. Other event types are not logged.
    switch (mLogMode)
    {
      case Jtdrv.NONE:
      {
        return;
      }

      case Jtdrv.MINIMAL:
      {
        switch (event.getType())
        {
          case Laygo.EVENT_DATA_OK:
          {
            // error is the Vtx validation result from ReceiveFrame; it is 0 when Vtx is off, so
            // with Vtx off every good frame logs as G.
            if (error != 0)
              type = "V";
            else
	      type = "G";

            break;
          }

          case Laygo.EVENT_DATA_LENGTH_ERROR:
          {
            type = "L";
            break;
          }

          case Laygo.EVENT_DATA_CRC_ERROR:
          {
            type = "C";
            break;
          }

          case Laygo.EVENT_DATA_ABORTED_FRAME:
          {
            type = "A";
            break;
          }

          default:
          {
            return;
          }
        }

        Log(type);
        break;
      }

      default:
      {
        // The flags column stays "00000000" except for good frames, whose event is cast to
        // DataEvent to read its data flags.
        String term = "00000000";

        switch (event.getType())
        {
          case Laygo.EVENT_DATA_OK:
          {
            if (error != 0)
              type = "Vtx Error";
            else
              type = "Good";

            term = Hex.toString(((DataEvent) event).getDataFlags());
            break;
          }

          case Laygo.EVENT_DATA_LENGTH_ERROR:
          {
	    type = "Data Length Error";
	    break;
          }

          case Laygo.EVENT_DATA_CRC_ERROR:
          {
	    type = "CRC Error";
	    break;
          }

          case Laygo.EVENT_DATA_ABORTED_FRAME:
          {
	    type = "Aborted frame";
	    break;
          }

          default:
          {
            return;
          }
        }

        // Header line has the form "size [flags] : type"; NORMAL and VERBOSE then add a hex dump,
        // each through a different Hex.toString overload.
        Log(event.getDataSize() + " [" + term + "] : " + type);

        switch (mLogMode)
        {
          case Jtdrv.NORMAL:
          {
	    Log(Hex.toString(event.getData(), 0, event.getDataSize(), 16));
	    break;
          }

          case Jtdrv.VERBOSE:
          {
	    Log(Hex.toString(event.getData(), event.getDataSize(), 16));
	    break;
          }

          default:
          {
	    break;
          }
        }
      }
    }
  }

  // Increment Jtdrv Receive Statistics counts.
  private synchronized void PostRxStatistics(int size)
  {
    // Counts every frame ReceiveFrame handles, bad ones included.
    mRxFrames++;
    mRxBytes += size;

    mLabelRxBytes.setText(Integer.toString(mRxBytes));
    mLabelRxFrames.setText(Integer.toString(mRxFrames));
  }

  // Set Jtdrv Signals LEDs based on signals changes
  private synchronized void PostSignalChange()
  {
    Result result;
    byte[] data = new byte[4];

    // Four bytes hold the packed ioctl result; the ioctl reports its byte count through Result.
    result = new Result(data.length);

    // read signal states (high word) and monitor configuration (low word)
    if (mCid.ioctl(X21bis.IOCTL_GET_SIGNALS, data, result))
    {
      // Low 16 bits are the monitor mask and the high bits the signal states; for example
      // 0x00050007 gives config 0x0007 and state 0x0005.
      long signals = Hex.toLong(data, 0);
      int config = (int) signals & ((1 << 16) - 1);
      int state = (int) (signals >>> 16);

      // set grey when signal is not being monitored
      if (mSignalsConfig != config)
      {
        // Runs only when the monitor mask differs from the last one seen. Start zeroes
        // mSignalsConfig, so the first read of a session with any monitored signal lands here.
        ProcessConfigChange(config, X21bis.SIGNAL_DTR, Jtdrv.DTR);
        ProcessConfigChange(config, X21bis.SIGNAL_RTS, Jtdrv.RTS);
        ProcessConfigChange(config, X21bis.SIGNAL_DCD, Jtdrv.DCD);
        ProcessConfigChange(config, X21bis.SIGNAL_CTS, Jtdrv.CTS);
        ProcessConfigChange(config, X21bis.SIGNAL_DSR, Jtdrv.DSR);
        ProcessConfigChange(config, X21bis.SIGNAL_FLAG, Jtdrv.FLG);
        mSignalsConfig = config;
      }

      // XOR finds bits that flipped, and the mask limits them to monitored signals. For example,
      // old 0b01, new 0b11, mask 0b11 gives change 0b10, so only that signal's LED is touched.
      int change = (mSignals ^ state) & mSignalsConfig;

      if (change != 0)
      {
        // toggle the LEDs of monitored signals that changed
        ProcessSignalChange(change, X21bis.SIGNAL_DTR, Jtdrv.DTR);
        ProcessSignalChange(change, X21bis.SIGNAL_RTS, Jtdrv.RTS);
        ProcessSignalChange(change, X21bis.SIGNAL_DCD, Jtdrv.DCD);
        ProcessSignalChange(change, X21bis.SIGNAL_CTS, Jtdrv.CTS);
        ProcessSignalChange(change, X21bis.SIGNAL_DSR, Jtdrv.DSR);
        ProcessSignalChange(change, X21bis.SIGNAL_FLAG, Jtdrv.FLG);
      }

      // mSignals must be updated only after ProcessSignalChange, which reads the old state to
      // decide on or off.
      mSignals = state;
    }
  }

  // Send Statistics change
  private synchronized void PostTxStatistics(int frames, int bytes)
  {
    // frames is always 1 from SendFrame; keeping it as a parameter lets one call add several
    // frames.
    mTxBytes += bytes;
    mTxFrames += frames;

    mLabelTxBytes.setText(Integer.toString(mTxBytes));
    mLabelTxFrames.setText(Integer.toString(mTxFrames));
  }

  // Process configuration updates
  private void ProcessConfigChange(int config, int mask, int index)
  {
    // Unmonitored signals go gray. Newly monitored ones whose last known state is low go off; a
    // high one keeps its LED until ProcessSignalChange sees it flip.
    if ((config & mask) == 0)
    {
      mLed[index].setGray();
    }
    else
    {
      // set any monitored signals to off
      if ((mSignals & mask) == 0)
      {
        mLed[index].setOff();
      }
    }
  }

  // Signal state change processor
  private void ProcessSignalChange(int change, int mask, int index)
  {
    // Only bits set in change have changed, and mSignals still holds the old state here, so an
    // old high goes off and an old low goes on.
    if ((change & mask) != 0)
    {
      // Reads the old bit: high means the signal just dropped, low means it just rose.
      if ((mSignals & mask) != 0)
      {
        mLed[index].setOff();
      }
      else
      {
        mLed[index].setOn();
      }
    }
  }

  // Receive user frame from CID
  private int ReceiveFrame() throws ProtocolEventException
  {
    // Returns 1 when a frame, good or bad, was counted and logged, and 0 when readSpecial gave
    // nothing, which ends the caller's receive loop.
    ProtocolEventObject data = null;
    int result = 0;

    try
    {
      data = mCid.readSpecial();
    }
    catch (ProtocolEventException exception)
    {
      // Data length, CRC and aborted frame events are bad received frames; they still count as
      // received and are logged. Other exceptions go to the caller.
      switch (exception.getType())
      {
        case Laygo.EVENT_DATA_LENGTH_ERROR:
        case Laygo.EVENT_DATA_CRC_ERROR:
        case Laygo.EVENT_DATA_ABORTED_FRAME:
        {
          // The exception object doubles as the frame event, so its data and size feed the same
          // statistics and logging path.
          data = exception;
          break;
        }

        default:
        {
          throw exception;
        }
      }
    }

    if (data != null)
    {
      PostRxStatistics(data.getDataSize());
      if (mUseVtx)
      {
        // Validation runs on bad frames too, but PostRxFrame uses the result only for
        // EVENT_DATA_OK.
        result = mVtx.validateRx(data.getData(), data.getDataSize());
      }
      PostRxFrame(data, result);

      return 1;
    }

    return 0;
  }

  // Reopen Jtdrv in a stable state if stopped
  private synchronized void Reopen()
  {
    // Setting mStopNow as well as mStop makes the worker reopen the service instead of running the
    // disconnect handshake.
    if (!mIsDone)
    {
      mStopNow = true;
      mStop = true;
    }
  }

  // Request sending one more frame
  private synchronized void Send()
  {
    // Only counts a request; the worker sends one generated frame per pending count and decrements
    // it through SendAcknowledge.
    mSend++;
  }

  /**
   * Queues one specific frame with its flags; there is a single mFrame slot, which SendFrame
   * prefers over a generated frame.
   */
  private synchronized void Send(byte[] frame, int flags)
  {
    mFrame = frame;
    mFrameFlags = flags;

    mSend++;
  }

  private synchronized void SendAcknowledge()
  {
    // Called by the worker only after a successful SendFrame in half-duplex mode; full-duplex
    // sends do not touch mSend or mFrame.
    mFrame = null;
    mSend--;
  }

  // Send user frame over CID
  private int SendFrame()
  {
    byte[] data;
    int size = mFrameSize;
    int flags = 0;
    // mUseVtx is read once, so getTx and the later nextTx follow the same choice even if the
    // checkbox changes during the call.
    boolean valid = mUseVtx;

    // check for a specific frame to send
    if (mFrame != null)
    {
      data = mFrame;
      size = mFrame.length;
      flags = mFrameFlags;
    }
    else
    {
      if (valid)
      {
        // Generated frames use the current Send Frame Size, which can be smaller than the maximum
        // buffer that sized mVtx.
        data = mVtx.getTx(size);
      }
      else
      {
        data = new byte[size];
        Hex.fill(data, 0, size, true);
      }
    }

    // Returns 1 on success and otherwise the service's last error; callers keep sending only while
    // the result is above zero.
    if (mCid.writeSpecial(data, size, flags))
    {
      PostTxStatistics(1, size);

      if (valid)
      {
        // Advances the Vtx transmit sequence only after a successful write.
        mVtx.nextTx();
      }

      return 1;
    }

    return mCid.getLastError();
  }

  // Set the Start Time Label on the Jtdrv
  private void SetStartTime()
  {
    // The label follows the DATE pattern, and mStart is the millisecond base that UpdateElapsed
    // measures from.
    SimpleDateFormat format = new SimpleDateFormat(DATE);
    Date now = new Date();

    mLabelStart.setText(format.format(now));
    mStart = System.currentTimeMillis();
  }

  // Start the protocol monitor and elapsed time threads
  private void Start(boolean listen)
  {
    // Close is disabled for the whole session, so the service cannot be closed under the worker;
    // Reopen is the only abort offered.
    mButton[CONFIGURE].setEnabled(false);
    mButton[CONNECT].setEnabled(false);
    mButton[LISTEN].setEnabled(false);
    mButton[CLOSE].setEnabled(false);
    mButton[REOPEN].setEnabled(true);

    if (listen)
    {
      mButton[LISTENCANCEL].setEnabled(true);
    }

    // All flags are reset before the threads start. ElapsedThread exits at once if mIsDone is
    // still true, and the worker reads mListen in run().
    mStop = false;
    mStopNow = false;
    mIsDone = false;
    mListen = listen;
    mSend = 0;
    mFullDuplex = false;
    mButton[FULLDUPLEX].setForeground(Color.black);

    // Zeroing these makes the first PostSignalChange treat any monitored signal as a mask change.
    mSignals = 0;
    mSignalsConfig = 0;

    ClearLog();
    // mIsDone is already false here, so ClearStatistics leaves the time labels alone and
    // SetStartTime writes the new start.
    ClearStatistics();
    SetStartTime();

    LaygoThread laygo = new LaygoThread(this);
    laygo.start();

    ElapsedThread elapsed = new ElapsedThread(this);
    elapsed.start();
  }

  // Check current time for elapsed value
  private synchronized void UpdateElapsed()
  {
    // value is in seconds, so MINUTE, HOUR and DAY count seconds, not milliseconds.
    final long SECOND = 1000;
    final long MINUTE = 60;
    final long HOUR   = MINUTE * 60;
    final long DAY    = HOUR * 24;

    long now = System.currentTimeMillis();
    long value = (now - mStart) / SECOND;

    // The label is rewritten only when the whole-second count changes.
    if (mElapsed != value)
    {
      mElapsed = value;
      // For example, value 90061 gives 1 day with 3661 left over, then 1 hour, 1 minute and 1
      // second, shown as "01:01:01:01". Each field is padded to two digits, so a day count of 100
      // or more simply takes more digits.
      long remainder = value % DAY;
      long days = value / DAY;
      long hours = remainder / HOUR;
      long minutes = (remainder %= HOUR) / MINUTE;
      long seconds = remainder %= MINUTE;
      String text = "";

      String day = Long.toString(days);

      if (day.length() < 2)
        day = "0" + day;

      text += day + ":";

      String hour = Long.toString(hours);

      if (hour.length() < 2)
        hour = "0" + hour;

      text += hour + ":";

      String minute = Long.toString(minutes);

      if (minute.length() < 2)
        minute = "0" + minute;

      text += minute + ":";

      String second = Long.toString(seconds);

      if (second.length() < 2)
        second = "0" + second;

      text += second;
      mLabelElapsed.setText(text);
    }
  }

  // Press View button on Tdat Dialog
  private void View(String label, byte[] data)
  {
    // Shows a hex dump of one test frame in its own dialog; it is called from both the View button
    // and a list action in TdatDialog.
    TextDialog dialog = new TextDialog(this, "Test Data Frame", label);
    dialog.insertString(
      Hex.toString(data, data.length, 8));

    dialog.show();
  }

  ////////////////////////////////////////////////////////////
  //
  // Jtdrv Constants:

  static final int SUCCESS = 0;
  /**
   * SUCCESS and FAILURE are returned by MonitorDataTransfer and MonitorFullDuplex; run() does not
   * inspect them.
   */
  static final int FAILURE = -1;

  // Logging modes
  static final int NONE = 0;
  /**
   * Values equal the order of the Logging menu items, because LogModeCheckbox stores the item
   * index as the mode.
   */
  static final int MINIMAL = 1;
  static final int NORMAL = 2;
  static final int VERBOSE = 3;

  // Signals indices
  static final int DTR = 0;
  /**
   * Indices into mLed, in the same order as ledLabel in the constructor.
   */
  static final int RTS = 1;
  static final int DCD = 2;
  static final int CTS = 3;
  static final int DSR = 4;
  static final int FLG = 5;

  // Jtdrv buttons indices
  static final int OPEN = 0;
  /**
   * Indices into mButton, in the same order as buttonLabel and buttonAction.
   */
  static final int CONFIGURE = 1;
  static final int CONNECT = 2;
  static final int DISCONNECT = 3;
  static final int LISTEN = 4;
  static final int LISTENCANCEL = 5;
  static final int SEND = 6;
  static final int FULLDUPLEX = 7;
  static final int REOPEN = 8;
  static final int CLOSE = 9;

  // Jtdrv items indices
  static final int STATISTICS = 0;
  /**
   * Indices into mItem; the array holds exactly these four items.
   */
  static final int STATUS = 1;
  static final int CLEAR = 2;
  static final int SENDDATA = 3;

  // Other constants
  static final String START = "00/00/00 00:00:00";
  /**
   * SimpleDateFormat pattern for the start label; START is its placeholder shape.
   */
  static final String DATE = "MM/dd/yy HH:mm:ss";
  /**
   * Placeholder for days:hours:minutes:seconds as written by UpdateElapsed.
   */
  static final String ELAPSED = "00:00:00:00";

  /**
   * Resource names resolved with getResource relative to this class's package.
   */
  static final String ICON =  "Jtdrvicon.gif";
  static final String LOGO =  "Jtdrvlogo.gif";
  static final String USING = "Jtdrvusing.txt";

  /**
   * Log trim threshold in characters (32768); Log cuts back to about half of it.
   */
  static final int LOG_MAX = 32 * 1024;

  ////////////////////////////////////////////////////////////
  //
  // Jtdrv Line Number choice

  private Choice mLineChoice = new Choice();

  ////////////////////////////////////////////////////////////
  //
  // Jtdrv Frame Size choice

  private Choice mSizeChoice = new Choice();

  ////////////////////////////////////////////////////////////
  //
  // Jtdrv Vtx check

  private Checkbox mVtxCheck = new Checkbox("Use Verified Transmission", true);

  ////////////////////////////////////////////////////////////
  //
  // Jtdrv Session Log area

  private TextArea mLogText = new TextArea("", 10, 75, TextArea.SCROLLBARS_BOTH);

  ////////////////////////////////////////////////////////////
  //
  // Jtdrv labels

  private Label mLabelStart = new Label(START, Label.CENTER);
  private Label mLabelElapsed = new Label(ELAPSED, Label.CENTER);
  /**
   * Text set by PostEvent from Laygo.StateMessage whenever the service state changes.
   */
  private Label mLabelState = new Label("Closed", Label.CENTER);

  private Label mLabelTxBytes = new Label("0", Label.RIGHT);
  private Label mLabelTxFrames = new Label("0", Label.RIGHT);
  private Label mLabelRxBytes = new Label("0", Label.RIGHT);
  private Label mLabelRxFrames = new Label("0", Label.RIGHT);

  ////////////////////////////////////////////////////////////
  //
  // Jtdrv variables

  private MenuItem[] mItem = new MenuItem[4];
  /**
   * Indexed by the OPEN..CLOSE constants; the array is created in the constructor.
   */
  private Button[] mButton;
  private CheckboxMenuItem[] mLogModeItem;

  private LedCanvas[] mLed;
  private FileDialog mDialogCfg;
  private FileDialog mDialogData;

  private boolean mIsOpen = false;
  /**
   * True whenever no session thread runs. OpenNotify sets it and Start clears it; ElapsedThread
   * and Exit poll it from other threads.
   */
  private volatile boolean mIsDone = true;
  private boolean mListen = false;
  /**
   * Set by Disconnect, Listen Cancel, Reopen or Exit, and polled by every worker loop.
   */
  private boolean mStop = false;
  /**
   * Marks an abrupt stop (Reopen or Exit): the worker reopens instead of disconnecting, and
   * MonitorDisconnect stops waiting.
   */
  private volatile boolean mStopNow = false;
  /**
   * Read by the worker in SendFrame and ReceiveFrame; changed by the Vtx checkbox on the UI
   * thread.
   */
  private volatile boolean mUseVtx = true;
  /**
   * Toggled by FullDuplex and reset by Start; MonitorFullDuplex loops while it is true.
   */
  private volatile boolean mFullDuplex = false;

  /**
   * Index of the chosen Logging menu item, from NONE to VERBOSE.
   */
  private int mLogMode = NORMAL;
  /**
   * Length of generated frames; main lowers it to the maximum buffer size when that is below 128.
   */
  private int mFrameSize = 128;
  /**
   * Only meaningful until Open; afterwards the choice is disabled.
   */
  private int mLineNumber = 0;

  /**
   * Assigned in main after the stack is started or the server connected.
   */
  private ProtocolService mCid = null;

  /**
   * Last state shown in the state label, compared in PostEvent.
   */
  private int mState = Laygo.STATE_CLOSED;
  private int mTxBytes = 0;
  private int mTxFrames = 0;
  private int mRxBytes = 0;
  private int mRxFrames = 0;

  /**
   * Pending half-duplex send requests: Send adds one, SendAcknowledge removes one, Start resets it
   * to 0.
   */
  private volatile int mSend = 0;

  /**
   * Session start in milliseconds since the epoch.
   */
  private long mStart = 0;
  /**
   * Last whole-second value shown in the elapsed label.
   */
  private long mElapsed = 0;

  /**
   * Last signal state bits read by PostSignalChange (the high word of the ioctl value).
   */
  private int mSignals = 0;
  /**
   * Last monitor mask (the low word of the ioctl value); a bit set means that signal is monitored.
   */
  private int mSignalsConfig = 0;

  /**
   * Loaded test frames; null until DataLoad succeeds.
   */
  private Tdat mTdat = null;
  /**
   * Non-null only when main uses the RPC library; Exit relies on this to choose server disconnect
   * over ProtocolStack.stop.
   */
  private ProtocolStackServer mServer = null;

  /**
   * Created in main, sized to the service's maximum buffer size.
   */
  private Vtx mVtx = null;
  /**
   * Single slot for a specific frame queued from the test-data dialog; SendAcknowledge clears it.
   */
  private byte[] mFrame = null;
  private int mFrameFlags = 0;
  /**
   * Characters appended to the log since the last clear or trim, including newlines.
   */
  private int mLogLength = 0;

  ////////////////////////////////////////////////////////////
  //
  // LaygoThread

  static class LaygoThread extends Thread
  {
    /**
     * Worker that runs one session: the connect or listen phase, then data transfer, then the
     * return to the open state.
     */
    LaygoThread (Jtdrv parent)
    {
      owner = parent;
    }

    /**
     * OpenNotify runs on every path, including a failed connect or listen, so the buttons and
     * mIsDone are always restored.
     */
    public void run()
    {
      if (owner.mListen)
      {
        if (MonitorListen())
        {
          MonitorDataTransfer();
        }
      }
      else
      {
        if (MonitorConnect())
        {
          MonitorDataTransfer();
        }
      }
      owner.OpenNotify();
    }

    private boolean MonitorConnect()
    {
      ProtocolEvent event;

      // Polls the service every 100 ms and refreshes the LEDs on each pass; it returns true only
      // for EVENT_CONNECTED.
      while (!owner.mStop)
      {
        if ((event = owner.mCid.event()) != null)
        {
          // check for change in signals
          owner.PostSignalChange();
          owner.PostEvent(event);

          // EVENT_CONNECTED is taken as the connect confirm; any other event ends the attempt,
          // which falls to reopen.
          if (event.getType() == Laygo.EVENT_CONNECTED)
          {
            return true;
          }

          break;
        }
        else
        {
          owner.PostSignalChange();

          try
          {
            // sleep for 1/10 of a second
            Thread.sleep(100);
          }
          catch (InterruptedException e)
          {
            // interrupted, check event again
          }
        }
      }

      // Reached on a stop request or on any event other than EVENT_CONNECTED; reopen returns the
      // service to its idle state.
      owner.mCid.reopen();
      return false;
    }

    private int MonitorDataTransfer()
    {
      // Enables Disconnect, Send and Full Duplex before the first receive.
      owner.ConnectNotify();

      while (!owner.mStop)
      {
        // loop on incoming data
        while (!owner.mStop)
        {
          try
          {
            if (owner.ReceiveFrame() > 0)
              continue;
          }
          catch (ProtocolEventException fault)
          {
            owner.PostEvent(fault);

            // check for Laygo protocol failure and abort
            if (owner.mCid.state() == Laygo.STATE_OPEN)
            {
              return Jtdrv.FAILURE;
            }
            continue;
          }
          break;
        }

        // Sends queued frames one at a time; a failed SendFrame leaves mSend as it is, so the rest
        // are retried on the next pass.
        while (!owner.mStop && owner.mSend > 0 && owner.SendFrame() > 0)
        {
          owner.SendAcknowledge();
        }

        // handle full duplex mode
        if (owner.mFullDuplex)
        {
          // Full duplex runs inside MonitorFullDuplex until it is switched off or stopped, then
          // this loop resumes.
          if (MonitorFullDuplex() < 0)
          {
            return Jtdrv.FAILURE;
          }
        }
        else
        {
          try
          {
            // sleep for 1/10 of a second
            Thread.sleep(100);
          }
          catch (InterruptedException e) { }
        }
      }

      // perform correct shutdown except when
      // user selected Reopen
      if (owner.mStopNow)
      {
        owner.mCid.reopen();
      }
      else if (owner.mCid.disconnectRequest())
      {
        MonitorDisconnect();
      }
      else
      {
        owner.mCid.reopen();
      }

      // Refreshes the LEDs and the state label after the final state change.
      owner.PostSignalChange();
      owner.PostEvent(null);
      return Jtdrv.SUCCESS;
    }

    private boolean MonitorDisconnect()
    {
      ProtocolEvent event;

      // Loops on mStopNow only, because mStop is already set when this runs; Exit or Reopen can
      // still cut the wait short.
      while (!owner.mStopNow)
      {
        if ((event = owner.mCid.event()) != null)
        {
          // check for change in signals
          owner.PostSignalChange();
          owner.PostEvent(event);

          // Disconnect is done when the service state reaches STATE_OPEN; Exit or Reopen
          // (mStopNow) cuts the wait short and forces a reopen.
          if (owner.mCid.state() == Laygo.STATE_OPEN)
          {
            return true;
          }
        }
        else
        {
          owner.PostSignalChange();

          try
          {
            // sleep for 1/10 of a second
            Thread.sleep(100);
          }
          catch (InterruptedException e) { }
        }
      }

      // force service to idle state
      owner.mCid.reopen();
      return false;
    }

    private int MonitorFullDuplex()
    {
      // Stays here while full duplex is on. It receives everything waiting, then sends up to five
      // generated frames, then sleeps 10 ms.
      while (!owner.mStop && owner.mFullDuplex)
      {
        // loop on incoming data
        while (!owner.mStop)
        {
          try
          {
            if (owner.ReceiveFrame() > 0)
              continue;
          }
          catch (ProtocolEventException fault)
          {
            owner.PostEvent(fault);

            // check for Laygo protocol failure and abort
            if (owner.mCid.state() == Laygo.STATE_OPEN)
            {
              return Jtdrv.FAILURE;
            }
            continue;
          }
          break;
        }

        // send just a few in a row
        for (int i = 0; !owner.mStop && i < 5 && owner.SendFrame() > 0; i++);

        // give any completions a chance
        try
        {
          Thread.sleep(10);
        }
        catch (InterruptedException e) { }
      }
      // Returns SUCCESS when the mode is switched off or a stop is requested; the caller's loop
      // then checks mStop.
      return Jtdrv.SUCCESS;
    }

    private boolean MonitorListen()
    {
      ProtocolEvent event;

      // Any event at all counts as the end of the listen and leads to data transfer.
      while (!owner.mStop)
      {
        if ((event = owner.mCid.event()) != null)
        {
          // check for change in signals
          owner.PostSignalChange();
          owner.PostEvent(event);
          return true;
        }
        else
        {
          owner.PostSignalChange();

          try
          {
            // sleep for 1/10 of a second
            Thread.sleep(100);
          }
          catch (InterruptedException e) { }
        }
      }

      // reopen if unstable state
      if (owner.mStopNow || !owner.mCid.listenCancel())
      {
        owner.mCid.reopen();
      }
      return false;
    }

    private final Jtdrv owner;
  }

  ////////////////////////////////////////////////////////////
  //
  // ElapsedThread

  static class ElapsedThread extends Thread
  {
    /**
     * Ticks the elapsed-time label once a second for as long as a session runs.
     */
    ElapsedThread (Jtdrv parent)
    {
      owner = parent;
    }

    public void run()
    {
      final int DELAY = 1000;

      // Exits once OpenNotify sets mIsDone; a final UpdateElapsed may still run after the sleep
      // that spans that moment.
      while (!owner.mIsDone)
      {
        try
        {
          Thread.sleep(DELAY);
          owner.UpdateElapsed();
        }
        catch (InterruptedException e) { }
      }
    }

    private final Jtdrv owner;
  }

  ////////////////////////////////////////////////////////////
  //
  // TdatDialog

  public static class TdatDialog extends Dialog
  {
    /**
     * Non-modal dialog listing the loaded test frames by label, with Send, View and Done buttons.
     */
    public TdatDialog(Jtdrv parent, Frame frame, Tdat tdat)
    {
      super(frame, "Send Test Data", false);

      Point target;
      Dimension size;
      owner = parent;

      mTdat = tdat;
      // The list shows at most 8 visible rows, fewer when fewer frames are loaded.
      mList = new List(((tdat.sizeOf() < 8)? tdat.sizeOf(): 8));
      Panel buttonPanel = new Panel(new GridLayout(1 ,3, 5, 0));

      Button sendButton = new Button("Send");
      Button viewButton = new Button("View");
      Button doneButton = new Button("Done");

      GridBagLayout gb = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      setLayout(gb);

      mList.addActionListener(new TdatViewList());
      sendButton.addActionListener(new TdatSendButton());
      viewButton.addActionListener(new TdatViewButton());
      doneButton.addActionListener(new TdatDoneButton());
      buttonPanel.add(sendButton);
      buttonPanel.add(viewButton);
      buttonPanel.add(doneButton);

      c.insets = new Insets(5, 5, 5, 5);
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.HORIZONTAL;
      gb.setConstraints(mList, c);

      add(mList);
      gb.setConstraints(buttonPanel, c);

      add(buttonPanel);
      addWindowListener(new DialogWindowListener());

      for (int i = 0; i < mTdat.sizeOf(); i++)
      {
        mList.add(mTdat.getLabel(i));
      }

      mList.select(0);
      pack();

      // Adds 10 pixels to the packed size in each direction.
      size = getPreferredSize();
      size.height += 10;
      size.width += 10;
      setSize(size);

      target = frame.getLocation();
      size = frame.getSize();
      // size is reused as the centering offset: for example, a 600-pixel-wide frame and a
      // 200-pixel-wide dialog give an offset of 200 from the frame's left edge.
      size.width = (size.width - getSize().width) / 2;
      size.height = (size.height - getSize().height) / 2;

      target.translate(size.width, size.height);
      setLocation(target);

      show();
    }

    class TdatViewList implements ActionListener
    {
      public void actionPerformed(ActionEvent event)
      {
        // An AWT List fires an action on a double-click or Enter, so this opens the same dump as
        // the View button.
        int n = mList.getSelectedIndex();
        owner.View(mTdat.getLabel(n), mTdat.getData(n));
      }
    }

    class TdatSendButton implements ActionListener
    {
      public void actionPerformed(ActionEvent event)
      {
        int n = mList.getSelectedIndex();
        // Queues the selected frame with its flags; the worker sends it on its next half-duplex
        // pass.
        owner.Send(mTdat.getData(n), mTdat.getFlag(n));
      }
    }

    class TdatViewButton implements ActionListener
    {
      public void actionPerformed(ActionEvent event)
      {
        int n = mList.getSelectedIndex();
        owner.View(mTdat.getLabel(n), mTdat.getData(n));
      }
    }

    class TdatDoneButton implements ActionListener
    {
      public void actionPerformed(ActionEvent event)
      {
        // Closes only the dialog; frames already queued stay pending.
        dispose();
      }
    }

    private Tdat mTdat;
    private List mList;
    private final Jtdrv owner;
  }

  ////////////////////////////////////////////////////////////
  //
  // Main Event Listener

  static class JtdrvWindowListener extends WindowAdapter
  {
    /**
     * Routes the window's close box to Exit, so it runs the same shutdown as the menu.
     */
    JtdrvWindowListener(Jtdrv parent)
    {
      owner = parent;
    }

    public void windowClosing(WindowEvent event)
    {
      owner.Exit();
    }

    private final Jtdrv owner;
  }

  ////////////////////////////////////////////////////////////
  //
  // Action Listeners

  class ExitButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      // Runs the full shutdown, including waiting for a running session to end.
      Exit();
    }
  }

  class DataLoadButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      DataLoad();
    }
  }

  class DataSendButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      DataSend();
    }
  }

  class HelpAboutButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      final String[] ABOUT =
      {
        "Jtdrv",
        "Version 3.10",
        "Copyright (c) 1994-2001",
        "Acme Widgets Ltd",
        "All rights reserved",
        ""
      };

      // Shows a fixed text block and the logo image loaded from the class's resources.
      new AboutDialog(Jtdrv.this, "About Jtdrv", ABOUT, Jtdrv.this.getClass().getResource(Jtdrv.LOGO));
    }
  }

  class HelpUsingButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      TextDialog dialog = new TextDialog(Jtdrv.this, "Help!", "Using Jtdrv");

      // The help text comes from a class resource; if it cannot be read, an error dialog is shown
      // instead of an empty help window.
      if (dialog.insertFile(Jtdrv.this.getClass().getResource(Jtdrv.USING)))
      {
        dialog.show();
      }
      else
      {
        String[] error = new String[1];
        error[0] = "Failure reading file '" + Jtdrv.USING + "'.\n";
        new ErrorDialog(Jtdrv.this, error);
      }
    }
  }

  class LogClearButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      ClearLog();
    }
  }

  class LogModeCheckbox implements ItemListener
  {
    public void itemStateChanged(ItemEvent event)
    {
      // Only SELECTED events act: the chosen item's index becomes mLogMode and every other item is
      // unchecked. Unchecking the current item leaves none checked and the mode unchanged.
      if (event.getStateChange() == ItemEvent.SELECTED)
      {
        for (int i = 0; i < mLogModeItem.length; i++)
        {
          if (event.getItemSelectable() == mLogModeItem[i])
            mLogMode = i;
          else
            mLogModeItem[i].setState(false);
        }
      }
    }
  }

  class StatStatisticsButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      GetStatistics();
    }
  }

  class StatStatusButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      GetStatus();
    }
  }

  class StatClearStatisticsButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      // Clears the service-side counters, not the display; the return value is ignored.
      mCid.clearStatistics();
    }
  }

  class StatClearDisplayButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      ClearStatistics();
    }
  }

  class LineNumberChoice implements ItemListener
  {
    public void itemStateChanged(ItemEvent event)
    {
      // The index equals the line number, because the items are 0 to 31 in order.
      mLineNumber = mLineChoice.getSelectedIndex();
    }
  }

  class FrameSizeChoice implements ItemListener
  {
    public void itemStateChanged(ItemEvent event)
    {
      String item = mSizeChoice.getSelectedItem();

      // Every item is a decimal number added by main, so parsing cannot fail; the next generated
      // frame uses the new size.
      mFrameSize = Integer.parseInt(item);
    }
  }

  class VtxCheckbox implements ItemListener
  {
    public void itemStateChanged(ItemEvent event)
    {
      // Takes effect on the worker's next send or receive.
      mUseVtx = (event.getStateChange() == ItemEvent.SELECTED);
    }
  }

  class CloseButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Close();
    }
  }

  class ConfigureButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Configure();
    }
  }

  class ConnectButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Connect();
    }
  }

  class DisconnectButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Disconnect();
    }
  }

  class FullDuplexButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      FullDuplex();
    }
  }

  class ListenButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Listen();
    }
  }

  class ListenCancelButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      ListenCancel();
    }
  }

  class SendButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Send();
    }
  }

  class OpenButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Open();
    }
  }

  class ReopenButton implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Reopen();
    }
  }

  ////////////////////////////////////////////////////////////
  //
  // Main method

  public static void main(String [] param)
  {
    // The window is built first but shown only at the end, after mCid and the size choice are
    // ready.
    Jtdrv frame = new Jtdrv();

    int size;
    int index = 0;
    // Smallest frame size offered; each later entry doubles it.
    int j = 2;

    // resolve Laygo library to use
    if (param.length > 0 && LaygoLib.tagToType(param[0]))
    {
       param[0] = null;
    }
    LaygoLib.load();

    // The RPC library uses a stack server connection; others start the stack locally. Either
    // failure exits with -1.
    if (LaygoLib.getLib() == LaygoLib.DLL_RPC)
    {
      frame.mServer = new ProtocolStackServer();

      try
      {
        frame.mServer.connect();
      }
      catch (ProtocolStackException oops)
      {
        LaygoLib.unload();
        System.err.println(oops.toString());
        System.exit(-1);
      }
    }
    else
    {
      try
      {
        ProtocolStack.start(param, null);
      }
      catch (ProtocolStackException oops)
      {
        LaygoLib.unload();
        System.err.println(oops.toString());
        System.exit(-1);
      }
    }

    // Created only after the stack or server is ready; maxBufferSize below depends on it.
    frame.mCid = new ProtocolService();

    // determine sizes for size choice
    size = frame.mCid.maxBufferSize();
    // Vtx is sized to the largest frame the service accepts, which covers every choice offered.
    frame.mVtx = new Vtx(size);

    // Offers powers of two from 2 up to size. With size 1000 this adds 2 to 512 (9 items); j ends
    // at 1024, and since 512 differs from 1000, 1000 is appended as a tenth item.
    while (j <= size)
    {
      frame.mSizeChoice.addItem(Integer.toString(j));
      j <<= 1;
      index++;
    }

    if ((j >> 1) != size)
    {
     frame.mSizeChoice.addItem(Integer.toString(size));
     index++;
    }

    // When the maximum is below the default 128, the last item, which is the maximum, is selected
    // and mFrameSize follows it.
    if (size < frame.mFrameSize)
    {
      frame.mSizeChoice.select(index - 1);
      frame.mFrameSize = size;
    }
    else
    {
      // select the default frame size of 128
      frame.mSizeChoice.select(6);
    }

    // show interface
    frame.pack();
    frame.setResizable(false);

    Dimension windowSize = frame.getPreferredSize();
    // Pads the packed size by 35 pixels of height and 10 of width before centering.
    windowSize.height += 35;
    windowSize.width += 10;
    frame.setSize(windowSize);

    // center on screen
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers the window using the screen size from the default toolkit.
    Point center = new Point((screen.width - windowSize.width) / 2,
        (screen.height - windowSize.height) / 2);
    frame.setLocation(center);

    // set up Jtdrv icon
    frame.setIconImage(Toolkit.getDefaultToolkit().getImage(frame.getClass().getResource(Jtdrv.ICON)));
    frame.show();
  }
}
