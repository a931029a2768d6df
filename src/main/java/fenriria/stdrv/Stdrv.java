/*
 * Runs a Swing window that drives one X.21 bis line through the Laygo protocol service. The user
 * opens a line by number, can load a configuration, and then connects or listens. Button handlers
 * on the event thread only set shared flags (mStop, mStopNow, mSend, mFullDuplex). A LaygoThread
 * reads those flags while it polls the service for events, reads received frames and writes
 * frames, and it passes label, LED and log updates to the event thread through
 * SwingUtilities.invokeLater. An ElapsedThread ticks the elapsed time once a second until
 * OpenNotify sets mIsDone at the end of the session. main must load the library, start or reach
 * the stack, and create mCid and mVtx before the frame is shown, because nearly every handler uses
 * them.
 */
package fenriria.stdrv;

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
import fenriria.util.DialogWindowListener;
import fenriria.util.Hex;
import fenriria.util.JAboutDialog;
import fenriria.util.JErrorDialog;
import fenriria.util.JLedCanvas;
import fenriria.util.JTextDialog;
import fenriria.util.JYesNoDialog;
import fenriria.util.Tdat;
import fenriria.util.Vtx;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Sample application that opens a Laygo line and sends and receives
 * <i>Standard Driver</i> frames, optionally checked with Verified
 * Transmission.  It shows the line signals, send and receive statistics
 * and a session log limited to 32k characters.
 */

public class Stdrv extends JFrame
{
	/**
	 * When an append would push the log past this size, LogUpdate drops text up to the first line
	 * break after the midpoint, so the log keeps roughly its newer half.
	 */
	static final int LOG_MAX = 32768;	// maximum length of log

	/**
	 * SimpleDateFormat pattern used by SetStartTime; START below is a placeholder with the same
	 * shape.
	 */
	static final String DATE = "MM/dd/yy HH:mm:ss";
	/**
	 * Placeholder in the days:hours:minutes:seconds shape that UpdateElapsed builds.
	 */
	static final String ELAPSED = "00:00:00:00";
	static final String START = "00/00/00 00:00:00";

	/**
	 * Resource names are resolved relative to this class through getClass().getResource.
	 */
	static final String ICON = "Stdrvicon.gif";
	static final String LOGO = "Stdrvlogo.gif";
	static final String USING = "Stdrvusing.txt";

	/**
	 * Log levels double as indexes into mLogModeItem, so their order must match the "None",
	 * "Minimal", "Normal", "Verbose" entries built in the constructor.
	 */
	static final int NONE = 0;
	static final int MINIMAL = 1;
	static final int NORMAL = 2;
	static final int VERBOSE = 3;

	// signal LEDs
	static final int DTR = 0;
	/**
	 * Each index must match the position of its label in ledLabels in the constructor, because
	 * ProcessConfigChange and ProcessSignalChange use it to pick the JLedCanvas.
	 */
	static final int RTS = 1;
	static final int DCD = 2;
	static final int CTS = 3;
	static final int DSR = 4;
	static final int FLG = 5;

	/**
	 * Set by LogModeCheckbox to the index of the checked menu item; Log drops every entry while it
	 * is NONE.
	 */
	private int mLogMode = NORMAL;				// current Log data message mode
	/**
	 * These check boxes act as a radio group through LogModeCheckbox.
	 */
	private JCheckBoxMenuItem[] mLogModeItem;

	/**
	 * Read by Exit to decide whether the line still has to be closed.
	 */
	private boolean mIsOpen = false;            // line is open
	/**
	 * False from Start until the worker calls OpenNotify. Disconnect, ListenCancel, FullDuplex and
	 * Reopen do nothing while it is true, Exit blocks until it is true, and ElapsedThread runs
	 * while it is false.
	 */
	private volatile boolean mIsDone = true;    // connect/listen session is done

	/**
	 * Fixed by Start before the worker thread starts; LaygoThread.run reads it once to choose
	 * between listen and connect.
	 */
	private boolean mListen = false;            // line is listening
	/**
	 * Every worker loop exits when this is set; Disconnect, ListenCancel, Reopen and Exit set it,
	 * and Start clears it.
	 */
	private boolean mStop = false;              // user has asked for idle state
	/**
	 * Set together with mStop by Reopen and Exit. It makes the worker reopen the line instead of
	 * sending a disconnect or a listen cancel, and apart from reaching STATE_OPEN it is the only
	 * way out of MonitorDisconnect.
	 */
	private volatile boolean mStopNow = false;  // user has asked to stop

	/**
	 * Size of generated frames. FrameSizeChoice updates it, and main lowers it to the service's
	 * maximum buffer size when that is smaller.
	 */
	private int mFrameSize = 128;				// Specific transmit frame size
	/**
	 * Read by SendFrame and ReceiveFrame on the worker thread, so a change takes effect on the
	 * next frame.
	 */
	private volatile boolean mUseVtx = true;	// Use Verified Transmission
	/**
	 * Toggled by FullDuplex on the event thread and polled by MonitorDataTransfer and
	 * MonitorFullDuplex.
	 */
	private volatile boolean mFullDuplex = false;	// full duplex transfer active

	/**
	 * Last state shown in mLabelState; PostEvent compares it with mCid.state() so the label is
	 * redrawn only when the state changes.
	 */
	private int mState = Laygo.STATE_CLOSED;	// Laygo State
	private JLabel mLabelState = new JLabel("Closed", JLabel.CENTER);

	/**
	 * Index selected in mLineChoice, which equals the line number because the items are "0" to
	 * "31".
	 */
	private int mLineNumber = 0;
	/**
	 * Created in main once the stack is available; every line operation goes through it.
	 */
	private ProtocolService mCid = null;
	private JComboBox mLineChoice = new JComboBox();
	
	/**
	 * Send and receive counters are advanced on the worker thread and copied into the labels
	 * through invokeLater.
	 */
	private int mTxBytes = 0;
	private int mTxFrames = 0;
	private JLabel mLabelTxBytes = new JLabel("0", JLabel.RIGHT);
	private JLabel mLabelTxFrames = new JLabel("0", JLabel.RIGHT);
	private int mRxBytes = 0;
	private int mRxFrames = 0;
	private JLabel mLabelRxBytes = new JLabel("0", JLabel.RIGHT);
	private JLabel mLabelRxFrames = new JLabel("0", JLabel.RIGHT);

	/**
	 * mStart is the session start in milliseconds; mElapsed is the last whole-second count shown,
	 * so UpdateElapsed redraws only when it changes.
	 */
	private long mStart = 0;
	private long mElapsed = 0;
	private JLabel mLabelStart = new JLabel(START, JLabel.CENTER); 
	private JLabel mLabelElapsed = new JLabel(ELAPSED, JLabel.CENTER);
	
	/**
	 * mSignals holds the last signal state bits (high word of the query) and mSignalsConfig the
	 * last configured-signal mask (low word); Start resets both to zero.
	 */
	private int mSignals = 0;
	private int mSignalsConfig = 0;
	private JLedCanvas mLed[];
	
	/**
	 * Assigned by DataLoad only after a successful load; Send Test Data is enabled only while it
	 * is non-null.
	 */
	private Tdat mTdat = null;                  // test data, if available
	/**
	 * Non-null only when the RPC library is in use; Exit uses it to choose between disconnecting
	 * from the server and stopping a local stack.
	 */
	private ProtocolStackServer mServer = null;
	/**
	 * Built in main with the service's maximum buffer size; it supplies generated send data and
	 * checks received data.
	 */
	private Vtx mVtx = null;
	private JComboBox mSizeChoice = new JComboBox();
	private JCheckBox mVtxCheck = new JCheckBox("Use Verified Transmission", true);

	private JTextArea mLogText = new JTextArea("", 12, 75);
	/**
	 * Text logged but not yet appended to mLogText. Only the synchronized LogEntry, LogUpdate and
	 * ClearLog touch it, so worker and event threads don't interleave.
	 */
	private String mLogEntry = "";
	/**
	 * Length of the text in mLogText as counted by LogUpdate, compared against LOG_MAX.
	 */
	private int mLogLength = 0;

	/**
	 * One test frame queued by Send(byte[], int); SendFrame sends it in place of generated data
	 * until SendAcknowledge clears it.
	 */
	private byte[] mFrame = null;
	private int mFrameFlags = 0;
	
	/**
	 * Both file dialogs are created on first use and then reused; their directory is set to "."
	 * only when they are created.
	 */
	private FileDialog mDialogCfg;
	private FileDialog mDialogData;

	/**
	 * Runs one session per Start: a listen or connect wait, then data transfer if the wait
	 * succeeded, and always OpenNotify at the end.
	 */
	class LaygoThread extends Thread
	{
		public void run()
		{
			if (mListen)
			{
				// Any event ends a listen wait with true, so data transfer starts on whatever
				// event arrives first.
				if (MonitorListen())
					MonitorDataTransfer();
			}
			else
			{
				if (MonitorConnect())
					MonitorDataTransfer();
			}

			// Reached on every path, so mIsDone always becomes true; this releases Exit's wait
			// loop and ends ElapsedThread.
			OpenNotify();
		}

		private boolean MonitorConnect()
		{
			ProtocolEvent event = null;

			// The loop polls every 100 ms until an event arrives or a stop is requested. The first
			// event ends the wait either way: EVENT_CONNECTED continues to data transfer, and
			// anything else reopens the line.
			while (mStop == false)
				if ((event = mCid.event()) != null)
				{
					PostSignalChange();
					PostEvent(event);

					if (event.getType() == Laygo.EVENT_CONNECTED)
						return true;
					else
						break;
				}
				else
				{
					// Signals are polled even when no event arrived, so the LEDs follow the line
					// while the connection is pending.
					PostSignalChange();
					try { Thread.sleep(100); }
					catch (InterruptedException e) {}
				}

			// Reached on a stop request or a non-connect event; reopening returns the service to
			// the open state so Connect or Listen can be tried again.
			mCid.reopen();

			return false;
		}
		
		/**
		 * Each pass drains every waiting received frame, sends as many frames as mSend requests,
		 * and then either hands over to full duplex or sleeps 100 ms. Returns -1 when an error
		 * leaves the service open and 0 after a stop; run ignores the value.
		 */
		private int MonitorDataTransfer()
		{
			// Queues the button changes for the connected state before the first frame is handled.
			ConnectNotify();

			while (mStop == false)
			{
				while (mStop == false)
					try
					{
						// ReceiveFrame returns 0 when nothing was read, which ends the drain for
						// this pass.
						if (ReceiveFrame() <= 0)
							break;
					}
					catch (ProtocolEventException e)
					{
						PostEvent(e);

						// A receive error that leaves the service in STATE_OPEN ends the session at
						// once, skipping the disconnect handling below.
						if (mCid.state() == Laygo.STATE_OPEN)
							return -1;
					}

				while (mStop == false)
				{
					// mSend counts pending send requests. Each successful SendFrame is followed by
					// SendAcknowledge, which decrements it; a failed write breaks out with the
					// count unchanged, so that frame is tried again next pass. Three Send clicks
					// give mSend 3 and three frames if all writes succeed.
					if (mSend <= 0)
						break;

					if (SendFrame() > 0)
						SendAcknowledge();
					else
						break;
				}
		
				// MonitorFullDuplex keeps control until full duplex is turned off or a stop is
				// requested; -1 from it ends the session without disconnect handling.
				if (mFullDuplex)
				{
					if (MonitorFullDuplex() < 0)
						return -1;
				}
				else
					try { Thread.sleep(100); }
					catch (InterruptedException e) {}
			}

			// Reopen and Exit reopen at once. Disconnect requests a disconnect and waits in
			// MonitorDisconnect, and the line is reopened if the request is refused.
			if (mStopNow)
				mCid.reopen();
			else
				if (mCid.disconnectRequest())
					MonitorDisconnect();
				else
					mCid.reopen();

			// A last signal read, and PostEvent(null) only refreshes the state label without
			// logging.
			PostSignalChange();
			PostEvent(null);

			return 0;
		}

		/**
		 * mStop is already set when this runs, so only mStopNow from Reopen or Exit cuts the wait
		 * short; otherwise it waits until an event leaves the service in STATE_OPEN.
		 */
		private boolean MonitorDisconnect()
		{
			ProtocolEvent event = null;

			while (mStopNow == false)
				if ((event = mCid.event()) != null)
				{
					PostSignalChange();
					PostEvent(event);

					if (mCid.state() == Laygo.STATE_OPEN)
						return true;
				}
				else
				{
					PostSignalChange();
					try { Thread.sleep(100); }
					catch (InterruptedException e) {}
				}

			// Reached only through mStopNow; reopening abandons the pending disconnect.
			mCid.reopen();

			return false;
		}

		/**
		 * Alternates draining received frames with bursts of generated frames and sleeps 10 ms
		 * between passes. SendAcknowledge is not called here, so mSend is left as it was.
		 */
		private int MonitorFullDuplex()
		{
			while (mStop == false)
			{
				if (mFullDuplex == false)
					break;

				while (mStop == false)
					try
					{
						if (ReceiveFrame() <= 0)
							break;
					}
					catch (ProtocolEventException e)
					{
						PostEvent(e);

						if (mCid.state() == Laygo.STATE_OPEN)
							return -1;
					}

				// Counts only successful writes: a burst ends after five frames or at the first
				// write that doesn't return a positive value.
				for (int frames=0; frames<5 && mStop==false;)
				{
					if (SendFrame() <= 0)
						break;

					frames++;
				}

				try { Thread.sleep(10); }
				catch (InterruptedException e) {}
			}

			return 0;
		}

		/**
		 * Returns true on the first event; on a stop request it cancels the listen or reopens the
		 * line and returns false.
		 */
		private boolean MonitorListen()
		{
			ProtocolEvent event = null;
			
			while (mStop == false)
				if ((event = mCid.event()) != null)
				{
					PostSignalChange();
					PostEvent(event);

					return true;
				}
				else
				{
					PostSignalChange();
					try { Thread.sleep(100); }
					catch (InterruptedException e) {}
				}

			// With mStopNow set the short-circuit skips listenCancel and reopens directly; a
			// refused cancel also leads to a reopen.
			if (mStopNow || mCid.listenCancel() == false)
				mCid.reopen();

			return false;
		}
	}

	/**
	 * Started next to LaygoThread by Start; after mIsDone turns true it can still run
	 * UpdateElapsed once before the loop test ends it.
	 */
	class ElapsedThread extends Thread
	{
		public void run()
		{
			while (mIsDone == false)
				try
				{
					Thread.sleep(1000);
					UpdateElapsed();
				}
                catch (InterruptedException e) {}
		}
	}

	class StdrvWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			Exit();
		}
	}

	class ExitButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Exit();
		}
	}

	class DataLoadButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			DataLoad();
		}
	}

	class DataSendButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			DataSend();
		}
	}

	class HelpAboutButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			String details[] =
			{
				"Stdrv",
				"Version 3.10",
				"Copyright (c) 1994-2001",
				"Example Networks Ltd.",
				"All rights reserved",
				""
			};

			new JAboutDialog(Stdrv.this, "About Stdrv", details, Stdrv.this.getClass().getResource(LOGO));
		}
	}

	class HelpUsingButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			JTextDialog dialog = new JTextDialog(Stdrv.this, "Help!", "Using Stdrv");

			// insertFile returns true only when the help text resource was read; otherwise an
			// error dialog names the file.
			if (dialog.insertFile(Stdrv.this.getClass().getResource(USING)) == true)
				dialog.show();
			else
			{
				String details[] = { "Failure reading file '" + USING + "'.\n" };

				new JErrorDialog(Stdrv.this, details);
			}
		}
	}

	/**
	 * Checking an item sets mLogMode to its index and unchecks every other item. Unchecking the
	 * current item is ignored, so mLogMode keeps its value even with no item checked.
	 */
	class LogModeCheckbox implements ItemListener
	{
		public void itemStateChanged(ItemEvent event)
		{
			if (event.getStateChange() == ItemEvent.SELECTED)
				for (int mode=0; mode<mLogModeItem.length; mode++)
					if (event.getItemSelectable() == mLogModeItem[mode])
						mLogMode = mode;
					else
						mLogModeItem[mode].setState(false);
		}
	}

	class LogClearButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			ClearLog();
		}
	}

	class StatStatisticsButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			GetStatistics();
		}
	}

	class StatStatusButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			GetStatus();
		}
	}

	/**
	 * Clears the statistics kept by the service, not the on-screen counters;
	 * StatClearDisplayButton resets those.
	 */
	class StatClearStatisticsButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			mCid.clearStatistics();
		}
	}

	class StatClearDisplayButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			ClearStatistics();
		}
	}

	class LineNumberChoice implements ItemListener
	{
		public void itemStateChanged(ItemEvent event)
		{
			mLineNumber = mLineChoice.getSelectedIndex();
		}
	}

	class FrameSizeChoice implements ItemListener
	{
		public void itemStateChanged(ItemEvent event)
		{
			// The combo items are the decimal sizes added in main, so the parse sees only digits.
			mFrameSize = Integer.parseInt(mSizeChoice.getSelectedItem().toString());
		}
	}

	class VtxCheckbox implements ItemListener
	{
		public void itemStateChanged(ItemEvent event)
		{
			// The worker reads the flag per frame, so the change applies from the next frame.
			mUseVtx = (event.getStateChange() == ItemEvent.SELECTED);
		}
	}

	/**
	 * A titled etched border with tighter insets (1 at the top, 4 on the other sides), used for
	 * every group panel.
	 */
	static class EtchedTitledBorder extends TitledBorder
	{
		public EtchedTitledBorder(String title)
		{
			super(new EtchedBorder()
			{
				public Insets getBorderInsets(Component c)
				{
					return new Insets(1, 4, 4, 4);
				}
			}, title);
		}
	}

	class CloseButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Close();
		}
	}

	class ConfigureButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Configure();
		}
	}

	class ConnectButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Connect();
		}
	}

	class DisconnectButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Disconnect();
		}
	}

	class FullDuplexButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			FullDuplex();
		}
	}

	class ListenButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Listen();
		}
	}

	class ListenCancelButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			ListenCancel();
		}
	}

	class SendButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Send();
		}
	}

	class OpenButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Open();
		}
	}

	class ReopenButton implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Reopen();
		}
	}

	// buttons/menu items
	static final int OPEN = 0;
	/**
	 * Indexes into mButton; they must follow the order of buttonLabels and buttonAction in the
	 * constructor.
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

	// menu items
	static final int STATISTICS = 0;
	/**
	 * Indexes into mItem, filled as the menus are built in the constructor.
	 */
	static final int STATUS = 1;
	static final int CLEAR = 2;
	static final int SENDDATA = 3;

	/**
	 * Also discards pending entries in mLogEntry, so an update already queued appends nothing.
	 */
	private void ClearLog()
	{
		synchronized (this)
		{
			mLogText.setText("");
			mLogLength = 0;
			mLogEntry = "";
		}
	}

	/**
	 * Start and elapsed times are reset only when no session is running, so an active session
	 * keeps its time display.
	 */
	private void ClearStatistics()
	{
		// clear receive statistics
		mRxBytes = 0;
		mRxFrames = 0;
		mLabelRxBytes.setText(Integer.toString(mRxBytes));
		mLabelRxFrames.setText(Integer.toString(mRxFrames));

		// clear send statistics
		mTxBytes = 0;
		mTxFrames = 0;
		mLabelTxBytes.setText(Integer.toString(mTxBytes));
		mLabelTxFrames.setText(Integer.toString(mTxFrames));

		// clear times
		if (mIsDone)
		{
			mLabelStart.setText(START);
			mLabelElapsed.setText(ELAPSED);
		}
	}

	/**
	 * The window returns to its closed layout only after close succeeds; on failure everything
	 * stays as it was and the service's error message is shown.
	 */
	private void Close()
	{
		if (mCid.close())
		{
			for (int i=0; i<mButton.length; i++)
				mButton[i].setEnabled(false);

			mButton[OPEN].setEnabled(true);
			mItem[STATISTICS].setEnabled(false);
			mItem[STATUS].setEnabled(false);
			mItem[CLEAR].setEnabled(false);
			mLineChoice.setEnabled(true);

			for (int i=0; i<mLed.length; i++)
				mLed[i].setDark();

			ClearLog();
			ClearStatistics();
			setTitle("Stdrv - Closed");

			mIsOpen = false;

			PostEvent(null);
		}
		else
		{
			String[] details =
			{
				"Failure closing CID " + mCid.getCid() + ":",
				mCid.getLastErrorMessage()
			};

			new JErrorDialog(this, details);
		}
	}
	
	/**
	 * Starts a modal load dialog filtered to "*.cfg"; a null file name means the user cancelled.
	 */
	private void Configure()
	{
		if (mDialogCfg == null)
		{
			mDialogCfg = new FileDialog(this, "Load Configuration", FileDialog.LOAD);
			mDialogCfg.setModal(true);
			mDialogCfg.setDirectory(".");
		}

		mDialogCfg.setFile("*.cfg");
		mDialogCfg.show();

		String filename = mDialogCfg.getFile();

		if (filename != null)
		{
			String fullpath = mDialogCfg.getDirectory() + filename;

			if (mCid.loadConfiguration(fullpath))
			{
				Log("Configuration set on CID " + mCid + ".");
			}
			else
			{
				String[] details =
				{
					"Failure configuring with '" + fullpath + "':",
					null
				};

				// A negative last error means the service call failed. Otherwise the file loaded
				// but held no X.21 bis configuration, so a fixed message is shown instead.
				if (mCid.getLastError() < 0)
					details[1] = mCid.getLastErrorMessage() + ".";
				else
					details[1] = "No configuration for X.21 bis protocol found.";

				new JErrorDialog(Stdrv.this, details);
			}
		}
	}

	/**
	 * The worker starts only if connectRequest succeeds; it then waits for EVENT_CONNECTED in
	 * MonitorConnect.
	 */
	private void Connect()
	{
		if (mCid.connectRequest())
			Start(false);
		else
		{
			String[] details =
			{
				"Failure connecting on CID " + mCid.getCid() + ":",
				mCid.getLastErrorMessage()
			};

			new JErrorDialog(this, details);
		}
	}
	
	/**
	 * Called from the worker thread, so the button changes are queued onto the event thread.
	 */
	private void ConnectNotify()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				mButton[LISTENCANCEL].setEnabled(false);
				mButton[FULLDUPLEX].setEnabled(true);
				mButton[SEND].setEnabled(true);
				mButton[DISCONNECT].setEnabled(true);

				if (mTdat != null)
					mItem[SENDDATA].setEnabled(true);
			}
		});
	}

	/**
	 * Asks before replacing frames that are already loaded. The new Tdat replaces mTdat only when
	 * loadFile reports more than zero frames, so a failed load keeps the old frames.
	 */
	private void DataLoad()
	{
		if (mTdat != null)
		{
			String[] question =
			{
				"Test data frames are currently loaded from",
				mTdat.fileName(),
				"These frames will be unloaded if you load frames from",
				"another file.",
				"Are you sure you want to load frames from another file?"
			};

			JYesNoDialog dialog = new JYesNoDialog(this, question);

			if (dialog.getAnswer() == false)
				return;
		}

		if (mDialogData == null)
		{
			mDialogData = new FileDialog(this, "Load Test Data", FileDialog.LOAD);
			mDialogData.setModal(true);
			mDialogData.setDirectory(".");
		}

		mDialogData.setFile("*.dat");
		mDialogData.show();

		String filename = mDialogData.getFile();

		if (filename != null)
		{
			String fullpath = mDialogData.getDirectory() + filename;
			Tdat tdat = new Tdat();

			if (tdat.loadFile(fullpath) > 0)
			{
				Log(tdat.sizeOf() + " test data frames loaded from\n" + fullpath + ".");

				mTdat = tdat;
				// Send Test Data follows the Send button, which is enabled only during a connected
				// session outside full duplex.
				mItem[SENDDATA].setEnabled(mButton[SEND].isEnabled());
			}
			else
			{
				String[] details =
				{
					"Failure loading test data from '" + fullpath + "'."
				};

				new JErrorDialog(this, details);
			}
		}
	}
	
	/**
	 * Reachable only while mTdat is set, because the menu item is enabled only then.
	 */
	private void DataSend()
	{
		new JTdatDialog(this, this, mTdat);
	}

	/**
	 * Only sets the stop flag; the worker leaves its transfer loop and performs the disconnect
	 * itself.
	 */
	private void Disconnect()
	{
		if (mIsDone == false)
		{
			mStop = true;
			mButton[DISCONNECT].setEnabled(false);
		}
	}
	
	/**
	 * With a session running, sets both stop flags and blocks until the worker finishes; mStopNow
	 * makes the worker reopen the line instead of waiting for a disconnect. Then closes the line,
	 * disconnects from the server or stops the local stack, and unloads the library before
	 * exiting.
	 */
	private void Exit()
	{
		if (mIsDone == false)
		{
			mStopNow = true;
			mStop = true;

			while (mIsDone == false)
				try { Thread.sleep(100); }
				catch (InterruptedException e) {}
		}

		if (mIsOpen)
			mCid.close();

		if (mServer != null)
		{
			try
			{
				mServer.disconnect();
			}
			catch (ProtocolStackException ex) {}
		}
		else
			ProtocolStack.stop();

		LaygoLib.unload();
		System.exit(0);	
	}

	/**
	 * While full duplex is on, Disconnect, Send, Reopen and Send Test Data are disabled, so
	 * turning it off again or Exit are the ways out; the green label marks the active mode.
	 */
	private void FullDuplex()
	{
		if (mIsDone == false)
		{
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
			
				if (mTdat != null)
					mItem[SENDDATA].setEnabled(true);
			}
		}
	}

	private void GetStatistics()
	{
		StatisticsTable table;

		if ((table = mCid.getStatistics()) != null)
		{
			JTextDialog dialog = new JTextDialog(this, "Statistics", "Statistics for CID " + mCid.getCid());

			dialog.insertString("");
			dialog.insertString(table.toString());
			dialog.show();
		}
		else
			if (mCid.getLastError() < 0)
			{
				String[] details =
				{
					"Failure requesting statistics for CID " + mCid.getCid() + ":",
					mCid.getLastErrorMessage()
				};

				new JErrorDialog(this, details);
			}
			else
			{
				String[] details =
				{
					"No statistics available for CID " + mCid.getCid()
				};

				new JErrorDialog(this, details);
			}
	}

	private void GetStatus()
	{
		StatusReport report;
		
		if ((report = mCid.getStatus()) != null)
		{
			JTextDialog dialog = new JTextDialog(this, "Status", "Status Report on CID " + mCid.getCid());

			dialog.insertString(report.toString());
			dialog.show();
		}
		else
		{
			String[] details =
			{
				"Failure requesting status report on CID " + mCid.getCid() + ":",
				mCid.getLastErrorMessage()
			};

			new JErrorDialog(this, details);
		}
	}

	/**
	 * The worker starts only after listen succeeds; the first event the worker sees then ends the
	 * wait.
	 */
	private void Listen()
	{
		if (mCid.listen())
			Start(true);
		else
		{
			String[] details =
			{
				"Failure listening on CID " + mCid.getCid() + ":",
				mCid.getLastErrorMessage()
			};

			new JErrorDialog(this, details);
		}
	}

	private void ListenCancel()
	{
		if (mIsDone == false)
		{
			mStop = true;
			mButton[LISTENCANCEL].setEnabled(false);
		}
	}
	
	/**
	 * Only the entry that finds the pending buffer empty schedules a LogUpdate; later entries join
	 * the buffer and are flushed by that same update. Three Log calls before the event thread runs
	 * give one invokeLater and one append of three lines.
	 */
	private void Log(String entry)
	{
		if (mLogMode != Stdrv.NONE)
		{
			if (LogEntry(entry))
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						LogUpdate();
					}
				});
				
		}
	}

	/**
	 * Returns true when this entry is the first one since the last flush.
	 */
	private synchronized boolean LogEntry(String entry)
	{
		boolean notify = false;

		if (mLogEntry.length() == 0)
			notify = true;

		mLogEntry = mLogEntry + entry + "\n";

		return notify;
	}

	/**
	 * Runs on the event thread. Example: mLogLength 32000 and 1000 pending characters exceed
	 * 32768, so the text is cut after the first line break at or past index 16384 and the rest is
	 * kept. If no line break follows that index, indexOf gives -1, the cut point is 0 and nothing
	 * is removed.
	 */
	private synchronized void LogUpdate()
	{
		if (mLogEntry.length() > 0)
		{
			if (mLogLength + mLogEntry.length() > Stdrv.LOG_MAX)
			{
				String oldText = mLogText.getText();
				int point = oldText.indexOf('\n',Stdrv.LOG_MAX/2) + 1;

				oldText = oldText.substring(point);

				mLogText.setText(oldText);
				mLogLength = oldText.length();
			}

			mLogText.append(mLogEntry);
			mLogLength += mLogEntry.length();

			mLogEntry = "";
		}
	}

	/**
	 * Opens the selected line for X.21 bis; the LEDs turn gray until the worker's first signal
	 * read sets them from the configured mask.
	 */
	private void Open()
	{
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

			for (int i=0; i<mLed.length; i++)
				mLed[i].setGray();

			setTitle("Stdrv - Line " + mLineNumber);
			mLineChoice.setEnabled(false);

			mIsOpen = true;

			Log("Line " + mLineNumber + " open - CID = " + mCid.getCid() + ".");
			PostEvent(null);
		}
		else
		{
			String[] details =
			{
				"Failure opening Line " + mLineNumber + ":",
				mCid.getLastErrorMessage()
			};

			new JErrorDialog(this, details);
		}
	}
	
	/**
	 * Runs on the worker thread: mIsDone is set at once so Exit and ElapsedThread see it, while
	 * the buttons return to the open but idle layout on the event thread.
	 */
	private void OpenNotify()
	{
		mIsDone = true;

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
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
			}
		});
	}

	/**
	 * The event is logged when given. Whether or not it is, the service state is compared and the
	 * label is updated if it changed, which is why callers pass null just to refresh the state.
	 */
	private void PostEvent(ProtocolEventObject event)
	{
		if (event != null)
			Log("Event received: " + event.toString());

		if (mState != mCid.state())
		{
			mState = mCid.state();

			SwingUtilities.invokeLater(new Runnable()
			{
				// Initialised when the Runnable is created on the calling thread, so the label
				// shows the state as of this call, not as of when the event thread runs it.
				private final String stateStr = Laygo.StateMessage(mState);

				public void run()
				{
					mLabelState.setText(stateStr);
				}
			});
		}
	}

	/**
	 * A nonzero vtx means Verified Transmission validation failed. MINIMAL logs one letter per
	 * frame; NORMAL and VERBOSE log the size, the hex data flags and a label. Data flags are read
	 * only for good frames, and other frames show the "00000000" default. NONE and unknown event
	 * types return without logging.
	 */
	private void PostRxFrame(ProtocolEventObject event, int vtx)
	{
		String label;
		String flags = "00000000";

		switch (mLogMode)
		{
			case MINIMAL:
				switch (event.getType())
				{
					case Laygo.EVENT_DATA_OK:
						if (vtx != 0)
							label = "V";
						else
							label = "G";
						break;

					case Laygo.EVENT_DATA_LENGTH_ERROR:
						label = "L";
						break;

					case Laygo.EVENT_DATA_CRC_ERROR:
						label = "C";
						break;

					case Laygo.EVENT_DATA_ABORTED_FRAME:
						label = "A";
						break;

					default:
						return;
				}

				Log(label);
				break;

			case NORMAL:
			case VERBOSE:
				switch (event.getType())
				{
					case Laygo.EVENT_DATA_OK:
						if (vtx != 0)
							label = "Vtx Error";
						else
							label = "Good";

						flags = Hex.toString(((DataEvent) event).getDataFlags());
						break;

					case Laygo.EVENT_DATA_LENGTH_ERROR:
						label = "Data Length Error";
						break;

					case Laygo.EVENT_DATA_CRC_ERROR:
						label = "CRC Error";
						break;

					case Laygo.EVENT_DATA_ABORTED_FRAME:
						label = "Aborted frame";
						break;

					default:
						return;
				}

				Log(event.getDataSize() + " [" + flags + "] : " + label);
				break;

			default:
				return;
		}

		// The two modes add their hex dumps through different Hex.toString overloads.
		if (mLogMode == NORMAL)
			Log(Hex.toString(event.getData(), 0, event.getDataSize(), 16));
		else if (mLogMode == VERBOSE)
			Log(Hex.toString(event.getData(), event.getDataSize(), 16));
	}

	private void PostRxStatistics(int bytes)
	{
		mRxFrames++;
		mRxBytes += bytes;

		SwingUtilities.invokeLater(new Runnable()
		{
			// Both strings are built when the Runnable is created on the worker thread, so the
			// labels show the counts for this frame even if more frames arrive first.
			private final String byteStr = Integer.toString(mRxBytes);
			private final String frameStr = Integer.toString(mRxFrames);

			public void run()
			{
				mLabelRxBytes.setText(byteStr);
				mLabelRxFrames.setText(frameStr);
			}
		});
	}
	
	/**
	 * Reads the signal word. After conversion, a word of 0x00050003 gives state 0x0005 and config
	 * 0x0003. Configuration changes are applied first, so the change mask below already uses the
	 * new mSignalsConfig.
	 */
	private void PostSignalChange()
	{
		byte[] value = new byte[4];
		Result result = new Result(value.length);

		// query line signals: high word is signal state, low word is configured signals
		if (mCid.ioctl(X21bis.IOCTL_GET_SIGNALS, value, result))
		{
			long config = Hex.toLong(value, 0);
			int state = (int)(config >>> 16);

			config = (int)(config & 0x0000FFFF);

			if (mSignalsConfig != config)
			{
				ProcessConfigChange((int)config, X21bis.SIGNAL_DTR, DTR);
				ProcessConfigChange((int)config, X21bis.SIGNAL_RTS, RTS);
				ProcessConfigChange((int)config, X21bis.SIGNAL_DCD, DCD);
				ProcessConfigChange((int)config, X21bis.SIGNAL_CTS, CTS);
				ProcessConfigChange((int)config, X21bis.SIGNAL_DSR, DSR);
				ProcessConfigChange((int)config, X21bis.SIGNAL_FLAG, FLG);

				mSignalsConfig = (int)config;
			}

			// Bits that flipped since the last read and are configured. For example, old state
			// 0x0001, new state 0x0003 and mask 0x0003 give change 0x0002, so only that signal's
			// LED is redrawn.
			int change = (mSignals ^ state) & mSignalsConfig;

			if (change != 0)
			{
				ProcessSignalChange(change, X21bis.SIGNAL_DTR, DTR);
				ProcessSignalChange(change, X21bis.SIGNAL_RTS, RTS);
				ProcessSignalChange(change, X21bis.SIGNAL_DCD, DCD);
				ProcessSignalChange(change, X21bis.SIGNAL_CTS, CTS);
				ProcessSignalChange(change, X21bis.SIGNAL_DSR, DSR);
				ProcessSignalChange(change, X21bis.SIGNAL_FLAG, FLG);
			}

			// Stored only after ProcessConfigChange and ProcessSignalChange, because both read the
			// previous state in mSignals.
			mSignals = state;
		}
	}

	private void PostTxStatistics(int frames, int bytes)
	{
		mTxBytes += bytes;
		mTxFrames += frames;

		SwingUtilities.invokeLater(new Runnable()
		{
			private final String byteStr = Integer.toString(mTxBytes);
			private final String frameStr = Integer.toString(mTxFrames);

			public void run()
			{
				mLabelTxBytes.setText(byteStr);
				mLabelTxFrames.setText(frameStr);
			}
		});
	}

	/**
	 * An unconfigured signal turns gray; a configured one whose previous state bit is clear turns
	 * off. A configured signal that was already on is left alone.
	 */
	private void ProcessConfigChange(int config, int mask, final int index)
	{
		if ((config & mask) == 0)
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					mLed[index].setGray();
				}
			});
		else if ((mSignals & mask) == 0)
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					mLed[index].setOff();
				}
			});
	}

	/**
	 * mSignals still holds the previous state here, so a set bit means the signal has just dropped
	 * (LED off) and a clear bit means it has just risen (LED on).
	 */
	private void ProcessSignalChange(int change, int mask, final int index)
	{
		if ((change & mask) != 0)
		{
			Runnable action;

			if ((mSignals & mask) != 0)
				action = new Runnable()
				{
					public void run()
					{
						mLed[index].setOff();
					}
				};
			else
				action = new Runnable()
				{
					public void run()
					{
						mLed[index].setOn();
					}
				};

			SwingUtilities.invokeLater(action);
		}
	}

	/**
	 * readSpecial returns null when nothing is waiting, which gives 0. Length, CRC and
	 * aborted-frame errors are counted, validated and logged like good frames and give 1; any
	 * other exception goes to the caller, which logs it and may end the session.
	 */
	private int ReceiveFrame() throws ProtocolEventException
	{
		ProtocolEventObject event = null;
		int error = 0;

		try
		{
			event = mCid.readSpecial();
		}
		catch (ProtocolEventException e)
		{
			// errored frames are still counted and logged
			switch (e.getType())
			{
				case Laygo.EVENT_DATA_LENGTH_ERROR:
				case Laygo.EVENT_DATA_CRC_ERROR:
				case Laygo.EVENT_DATA_ABORTED_FRAME:
					event = e;
					break;

				default:
					throw e;
			}
		}

		if (event != null)
		{
			PostRxStatistics(event.getDataSize());

			if (mUseVtx)
				error = mVtx.validateRx(event.getData(), event.getDataSize());

			PostRxFrame(event, error);
			return 1;
		}

		return 0;
	}

	/**
	 * Sets the same flags as Exit but doesn't wait; the worker reopens the line and calls
	 * OpenNotify.
	 */
	private void Reopen()
	{
		if (mIsDone == false)
		{
			mStopNow = true;
			mStop = true;
		}
	}

	/**
	 * Incremented by the two Send methods on the event thread and decremented only by
	 * SendAcknowledge on the worker thread.
	 */
	private volatile int mSend = 0;	// number of frames User wants to send

	private void Send()
	{
		mSend++;
	}

	/**
	 * Only one frame is held: a second call before the first is sent replaces it, and the extra
	 * count then goes out as a generated frame.
	 */
	private void Send(byte[] frame, int flags)
	{
		mFrame = frame;
		mFrameFlags = flags;

		mSend++;
	}
	
	/**
	 * Called only after a successful write, so a failed frame stays queued with its count.
	 */
	private void SendAcknowledge()
	{
		mFrame = null;
		mSend--;
	}

	/**
	 * A queued test frame is sent with its own length and flags. Otherwise mFrameSize bytes come
	 * from mVtx, or from Hex.fill when Verified Transmission is off. The local useVtx copy makes
	 * the data source and the nextTx step follow the same setting for this frame. Returns 1 on
	 * success and the service's last error otherwise.
	 */
	private int SendFrame()
	{
		int size = mFrameSize;
		boolean useVtx = mUseVtx;
		int flags = 0;
		byte[] send;

		if (mFrame != null)
		{
			send = mFrame;
			size = mFrame.length;
			flags = mFrameFlags;
		}
		else
		{
			if (useVtx)
				send = mVtx.getTx(size);
			else
			{
				send = new byte[size];
				Hex.fill(send, 0, size, true);
			}
		}

		if (mCid.writeSpecial(send, size, flags) == true)
		{
			PostTxStatistics(1, size);

			if (useVtx)
				mVtx.nextTx();

			return 1;
		}
		else
			return mCid.getLastError();
	}

	/**
	 * The label shows local wall-clock time, while mStart in milliseconds is the base for
	 * UpdateElapsed.
	 */
	private void SetStartTime()
	{
		SimpleDateFormat date = new SimpleDateFormat(DATE);
		Date now = new Date();

		mLabelStart.setText(date.format(now));

		mStart = System.currentTimeMillis();
	}
	
	/**
	 * Resets all per-session state before either thread starts. mIsDone must be false before
	 * ElapsedThread starts or its loop would end at once. Zeroed signal fields make the first
	 * PostSignalChange redraw every configured LED.
	 */
	private void Start(boolean listen)
	{
		mButton[CONFIGURE].setEnabled(false);
		mButton[CONNECT].setEnabled(false);
		mButton[LISTEN].setEnabled(false);
		mButton[CLOSE].setEnabled(false);
		mButton[REOPEN].setEnabled(true);
		
		if (listen)
			mButton[LISTENCANCEL].setEnabled(true);

		mStop = false;
		mStopNow = false;
		mIsDone = false;
		mListen = listen;
		mSend = 0;
		mFullDuplex = false;
		mButton[FULLDUPLEX].setForeground(Color.black);
		mSignals = 0;
		mSignalsConfig = 0;

		ClearLog();
		ClearStatistics();

		SetStartTime();

		new LaygoThread().start();
		new ElapsedThread().start();
	}

	/**
	 * Runs on ElapsedThread. Example: 93784 seconds give 1 day, 7384 left gives 2 hours, 184 left
	 * gives 3 minutes, and 4 seconds, shown as "01:02:03:04". Each part is padded to two digits
	 * only; a day count of 100 or more prints three.
	 */
	private void UpdateElapsed()
	{
		long now = (System.currentTimeMillis() - mStart) / 1000;
			
		if (mElapsed != now)
		{
			mElapsed = now;

			long day = now / 86400;
			now = now % 86400;
			long hour = now / 3600;
			now = now % 3600;
			long min = now / 60;
			long sec = now % 60;

			String elapsed = "";
			String timeStr = Long.toString(day);

			if (timeStr.length() < 2)
				timeStr = "0" + timeStr;

			elapsed += timeStr + ":";
			timeStr = Long.toString(hour);

			if (timeStr.length() < 2)
				timeStr = "0" + timeStr;

			elapsed += timeStr + ":";
			timeStr = Long.toString(min);

			if (timeStr.length() < 2)
				timeStr = "0" + timeStr;

			elapsed += timeStr + ":";
			timeStr = Long.toString(sec);

			if (timeStr.length() < 2)
				timeStr = "0" + timeStr;

			elapsed += timeStr;

			mLabelElapsed.setText(elapsed);
		}
	}

	/**
	 * Called from JTdatDialog to show one frame in hex under its label.
	 */
	private void View(String filename, byte[] data)
	{
		JTextDialog dialog = new JTextDialog(this, "Test Data Frame", filename);

		dialog.insertString(Hex.toString(data, data.length, 8));
		dialog.show();
	}

	private JMenuItem[] mItem = new JMenuItem[4];

	private JButton[] mButton;
	
	/**
	 * Builds the menus, the status bar, the LEDs, the statistics, the log and the operation
	 * buttons. Only Open starts enabled, and the Statistics items stay disabled until a line is
	 * opened; mCid is assigned later by main.
	 */
	public Stdrv()
	{
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3, 3, 0, 0);

		setTitle("Stdrv - Closed");
		getContentPane().setLayout(gbl);
		addWindowListener(new StdrvWindowListener());

		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');
		JMenuItem exitItem = new JMenuItem("Exit");
		exitItem.setMnemonic('X');
		exitItem.addActionListener(new ExitButton());
		fileMenu.add(exitItem);
		menuBar.add(fileMenu);

		JMenu logMenu = new JMenu("Logging");
		logMenu.setMnemonic('L');

		String mode[] = { "None", "Minimal", "Normal", "Verbose" };
		boolean def[] = { false, false, true, false };
		LogModeCheckbox check = new LogModeCheckbox();
		
		mLogModeItem = new JCheckBoxMenuItem[mode.length];

		for (int i=0; i<mode.length; i++)
		{
			mLogModeItem[i] = new JCheckBoxMenuItem(mode[i], def[i]);
			mLogModeItem[i].addItemListener(check);
			logMenu.add(mLogModeItem[i]);
	
			if (def[i])
				mLogMode = i;
		}

		logMenu.addSeparator();
		JMenuItem logClear = new JMenuItem("Clear");
		logClear.addActionListener(new LogClearButton());
		logMenu.add(logClear);
		
		menuBar.add(logMenu);
		
		JMenu statMenu = new JMenu("Statistics");
		statMenu.setMnemonic('S');

		JMenuItem sStats = new JMenuItem("Statistics...");
		sStats.addActionListener(new StatStatisticsButton());
		statMenu.add(sStats);
		mItem[STATISTICS] = sStats;
		sStats.setEnabled(false);
		
		JMenuItem sStatus = new JMenuItem("Status...");
		sStatus.addActionListener(new StatStatusButton());
		statMenu.add(sStatus);
		mItem[STATUS] = sStatus;
		sStatus.setEnabled(false);

		statMenu.addSeparator();
		JMenuItem sClear = new JMenuItem("Clear statistics");
		sClear.addActionListener(new StatClearStatisticsButton());
		statMenu.add(sClear);
		mItem[CLEAR] = sClear;
		sClear.setEnabled(false);

		statMenu.addSeparator();
		JMenuItem sDisplay = new JMenuItem("Clear display");
		sDisplay.addActionListener(new StatClearDisplayButton());
		statMenu.add(sDisplay);
		
		menuBar.add(statMenu);

		JMenu dataMenu = new JMenu("Data");
		dataMenu.setMnemonic('D');

		JMenuItem dLoadMenu = new JMenuItem("Load Test Data...");
		dLoadMenu.addActionListener(new DataLoadButton());
		dataMenu.add(dLoadMenu);
		dataMenu.addSeparator();

		JMenuItem dSendMenu = new JMenuItem("Send Test Data...");
		dSendMenu.addActionListener(new DataSendButton());
		dataMenu.add(dSendMenu);
		mItem[SENDDATA] = dSendMenu;
		dSendMenu.setEnabled(false);

		menuBar.add(dataMenu);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic('H');
	
		JMenuItem usingMenu = new JMenuItem("Using Stdrv...");
		usingMenu.setMnemonic('U');
		usingMenu.addActionListener(new HelpUsingButton());
		helpMenu.add(usingMenu);
		helpMenu.addSeparator();
		JMenuItem aboutMenu = new JMenuItem("About Stdrv...");
		aboutMenu.setMnemonic('A');
		aboutMenu.addActionListener(new HelpAboutButton());
		helpMenu.add(aboutMenu);
		
		menuBar.add(helpMenu);

		setJMenuBar(menuBar);

		JPanel lastBar = new JPanel(new GridLayout(1, 4, 3, 3));

		for (int i=0; i<32; i++)
			mLineChoice.addItem(Integer.toString(i));

		mLineChoice.addItemListener(new LineNumberChoice());
		mLineChoice.setSelectedIndex(0);

		JPanel lineCfg = new JPanel(new GridLayout(1, 1, 3, 3));
		lineCfg.setBorder(new EtchedTitledBorder("Line Number"));
		lineCfg.add(mLineChoice);
		lastBar.add(lineCfg);

		mLabelStart.setBorder(new EtchedTitledBorder("Start"));
		lastBar.add(mLabelStart);

		mLabelElapsed.setBorder(new EtchedTitledBorder("Elapsed"));
		lastBar.add(mLabelElapsed);

		mLabelState.setBorder(new EtchedTitledBorder("State"));
		lastBar.add(mLabelState);

		gbl.setConstraints(lastBar, gbc);
		getContentPane().add(lastBar);

		String ledLabels[] =
			{ "DTR", "RTS", "DCD", "CTS", "DSR", "Flags" };

		JPanel signals = new JPanel(
			new GridLayout(2, ledLabels.length, 3, 3));

		mLed = new JLedCanvas[ledLabels.length];
		signals.setBorder(new EtchedTitledBorder("Signals"));

		for (int led=0; led<ledLabels.length; led++)
		{
			mLed[led] = new JLedCanvas();
			signals.add(mLed[led]);
		}

		for (int label=0; label<ledLabels.length; label++)
			signals.add(new JLabel(ledLabels[label], JLabel.CENTER));

		gbl.setConstraints(signals, gbc);
		getContentPane().add(signals);

		GridBagLayout localGbl = new GridBagLayout();
		GridBagConstraints localGbc = new GridBagConstraints();

		JPanel localPan = new JPanel(localGbl);
		JPanel statPan = new JPanel(new GridLayout(1, 2, 3, 3));

		JPanel statTx = new JPanel(new GridLayout(2, 2, 3, 3));
		statTx.setBorder(new EtchedTitledBorder("Send"));

		statTx.add(new JLabel("Frames:", JLabel.RIGHT));
		statTx.add(mLabelTxFrames);
		statTx.add(new JLabel("Bytes:", JLabel.RIGHT));
		statTx.add(mLabelTxBytes);
		statPan.add(statTx);

		JPanel statRx = new JPanel(new GridLayout(2, 2, 3, 3));
		statRx.setBorder(new EtchedTitledBorder("Receive"));

		statRx.add(new JLabel("Frames:", JLabel.RIGHT));
		statRx.add(mLabelRxFrames);
		statRx.add(new JLabel("Bytes:", JLabel.RIGHT));
		statRx.add(mLabelRxBytes);
		statPan.add(statRx);
		
		localGbc.gridwidth = GridBagConstraints.REMAINDER;
		localGbc.fill = GridBagConstraints.HORIZONTAL;
		localGbl.setConstraints(statPan, localGbc);
		localPan.add(statPan);

		JPanel vtxPan = new JPanel(new GridLayout(1, 2, 3, 3));

		JPanel frameCfg = new JPanel(new GridLayout(1, 1, 3, 3));
		frameCfg.setBorder(new EtchedTitledBorder("Send Frame Size"));
		mSizeChoice.addItemListener(new FrameSizeChoice());
		frameCfg.add(mSizeChoice);
		vtxPan.add(frameCfg);

		JPanel vtxCfg = new JPanel(new GridLayout(1, 1, 3, 3));
		vtxCfg.setBorder(new EtchedTitledBorder("Vtx"));
		mVtxCheck.addItemListener(new VtxCheckbox());
		vtxCfg.add(mVtxCheck);
		vtxPan.add(vtxCfg);

		localGbl.setConstraints(vtxPan, localGbc);
		localPan.add(vtxPan);

		JPanel textArea = new JPanel(new GridLayout(1, 1, 3, 3));
		textArea.setBorder(new EtchedTitledBorder("Session Log"));

		mLogText.setFont(new Font("Monospaced", Font.PLAIN, 12));
		mLogText.setEditable(false);

		JScrollPane scrollArea = new JScrollPane(
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		scrollArea.getViewport().add(mLogText);
		textArea.add(scrollArea);
		vtxPan.add(textArea);

		localGbl.setConstraints(textArea, localGbc);
		localPan.add(textArea);

		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(localPan, gbc);
		getContentPane().add(localPan);

		// The labels and listeners are matched by position with the OPEN to CLOSE constants used
		// to index mButton.
		String buttonLabels[] =
			{
				"Open",
				"Configure",
				"Connect",
				"Disconnect",
				"Listen",
				"       Listen Cancel       ",
				"Send",
				"Full Duplex",
				"Reopen",
				"Close"
			};

		ActionListener buttonAction[] =
			{
				new OpenButton(),
				new ConfigureButton(),
				new ConnectButton(),
				new DisconnectButton(),
				new ListenButton(),
				new ListenCancelButton(),
				new SendButton(),
				new FullDuplexButton(),
				new ReopenButton(),
				new CloseButton()
			};

		JPanel buttons = new JPanel(
			new GridLayout(buttonLabels.length, 1, 5, 5));

		mButton = new JButton[buttonLabels.length];
		buttons.setBorder(new EtchedTitledBorder("Operations"));

		for (int button=0; button<buttonLabels.length; button++)
		{
			mButton[button] = new JButton(buttonLabels[button]);
			mButton[button].addActionListener(buttonAction[button]);
			mButton[button].setEnabled(false);

			buttons.add(mButton[button]);
		}

		mButton[OPEN].setEnabled(true);

		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(buttons, gbc);
		getContentPane().add(buttons);
	}

	/**
	 * Non-modal dialog listing the loaded test frames by label. Send queues the selected frame
	 * through the owner's Send, and View or a double-click shows it in hex, so it can stay open
	 * while the session runs.
	 */
	public static class JTdatDialog extends JDialog
	{
		private Tdat mTdat;
		private JList mList;
		private final Stdrv mOwner;

		public JTdatDialog(Stdrv owner, JFrame frame, Tdat tdat)
		{
			super(frame, "Send Test Data", false);

			mOwner = owner;

			String[] labels = new String[tdat.sizeOf()];

			for (int label=0; label<tdat.sizeOf(); label++)
				labels[label] = tdat.getLabel(label);

			mTdat = tdat;

			mList = new JList(labels);

			JScrollPane scroll = new JScrollPane(mList);
			JPanel buttons = new JPanel(new GridLayout(1, 3, 5, 0));
			JButton sendButton = new JButton("Send");
			JButton viewButton = new JButton("View");
			JButton doneButton = new JButton("Done");
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();

			getContentPane().setLayout(gbl);

			mList.addMouseListener(new TdatViewList());
			sendButton.addActionListener(new TdatSendButton());
			viewButton.addActionListener(new TdatViewButton());
			doneButton.addActionListener(new TdatDoneButton());

			buttons.add(sendButton);
			buttons.add(viewButton);
			buttons.add(doneButton);

			gbc.insets = new Insets(5, 10, 5, 10);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbl.setConstraints(scroll, gbc);
			getContentPane().add(scroll);
			gbl.setConstraints(buttons, gbc);
			getContentPane().add(buttons);

			addWindowListener(new DialogWindowListener());

			// Preselects the first frame so Send and View have an index from the start.
			mList.setSelectedIndex(0);

			pack();

			Dimension size = getPreferredSize();
		
			size.height += 10;
			size.width += 10;

			setSize(size);

			// Centres the dialog over the owner frame by shifting the frame's corner by half the
			// size difference.
			Point location = frame.getLocation();
			Dimension parent = frame.getSize();
			Dimension child = getSize();

			location.translate(
				(parent.width - child.width) / 2,
				(parent.height - child.height) / 2);

			setLocation(location);
			show();
		}

		class TdatViewList extends MouseAdapter
		{
			public void mouseClicked(MouseEvent event)
			{
				if (event.getClickCount() == 2)	// only for double-click
				{
					int index = mList.getSelectedIndex();

					mOwner.View(mTdat.getLabel(index), mTdat.getData(index));
				}
			}
		}

		class TdatSendButton implements ActionListener
		{
			public void actionPerformed(ActionEvent event)
			{
				int index = mList.getSelectedIndex();

				mOwner.Send(mTdat.getData(index),
					mTdat.getFlag(index));
			}
		}

		class TdatViewButton implements ActionListener
		{
			public void actionPerformed(ActionEvent event)
			{
				int index = mList.getSelectedIndex();

				mOwner.View(mTdat.getLabel(index),
					mTdat.getData(index));
			}
		}

		class TdatDoneButton implements ActionListener
		{
			public void actionPerformed(ActionEvent event)
			{
				dispose();
			}
		}
	}

	/**
	 * Order matters: set the look and feel, build the frame, pick the library from an optional
	 * tag, load it, reach or start the stack, then create the service and Vtx before filling the
	 * size list and showing the window.
	 */
	public static void main(String args[])
	{
		String lafName = UIManager.getSystemLookAndFeelClassName();

		try
			{ UIManager.setLookAndFeel(lafName); }
		catch (Exception e)
			{ System.err.println("Could not load System LookAndFeel: " + lafName); }

		Stdrv frame = new Stdrv();

		// a leading library tag is consumed and not passed to the stack
		if (args.length > 0 && LaygoLib.tagToType(args[0]))
			args[0] = null;

		// Loads the library chosen by tagToType, or the default when no tag was given.
		LaygoLib.load();

		// The RPC library reaches the stack through a server connection; any other type starts the
		// stack in this process with the arguments.
		if (LaygoLib.getLib() == LaygoLib.DLL_RPC)
		{
			frame.mServer = new ProtocolStackServer();

			try
				{ frame.mServer.connect(); }
			catch (ProtocolStackException e)
			{
				LaygoLib.unload();

				System.err.println(e.toString());
				// Any stack failure unloads the library and ends with exit code -1 before the
				// window is shown.
				System.exit(-1);
			}
		}
		else
		{
			try
				{ ProtocolStack.start(args, null); }
			catch (ProtocolStackException e)
			{
				LaygoLib.unload();

				System.err.println(e.toString());
				System.exit(-1);
			}
		}

		frame.mCid = new ProtocolService();
		int maxSize = frame.mCid.maxBufferSize();

		frame.mVtx = new Vtx(maxSize);

		// Offers powers of two from 2 up to maxSize, plus maxSize itself if it isn't one. For
		// maxSize 1000 the items are 2 to 512 and then 1000 (i = 10). For 4096 the loop ends at
		// 8192, half of which equals 4096, so nothing is added.
		int size = 2;
		int i = 0;

		while (size <= maxSize)
		{
			frame.mSizeChoice.addItem(Integer.toString(size));
			size <<= 1;	// multiply by 2
			i++;
		}

		if (size>>1 != maxSize)
		{
			frame.mSizeChoice.addItem(Integer.toString(maxSize));
			i++;
		}

		// Below 128 the largest item is selected and the frame size lowered to match. Otherwise
		// index 6 is "128" (2, 4, 8, 16, 32, 64, 128). Selecting an item also runs
		// FrameSizeChoice, which sets mFrameSize from it.
		if (maxSize < frame.mFrameSize)
		{
			frame.mSizeChoice.setSelectedIndex(i - 1);
			frame.mFrameSize = maxSize;
		}
		else
			frame.mSizeChoice.setSelectedIndex(6);

		frame.pack();
		frame.setResizable(false);

		// Pads the packed size and centres the window on the screen before showing it.
		Dimension windowSize = frame.getPreferredSize();

		windowSize.height += 14;
		windowSize.width += 10;

		frame.setSize(windowSize);

		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Point location = new Point((screen.width-windowSize.width)/2, (screen.height-windowSize.height)/2);

		frame.setLocation(location);
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(frame.getClass().getResource(ICON)));
		frame.show();
	}
}
