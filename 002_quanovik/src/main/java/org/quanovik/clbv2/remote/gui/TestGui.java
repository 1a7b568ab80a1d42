/*
 * Builds a Swing test window that connects to a CLB through a Control object and offers bus reads,
 * ping, boot, firmware update and verify, process variables, run-control events and a log viewer.
 * Values pass through one VarCache. Widgets stage new values, and the cache calls variablesStaged,
 * which sends everything flushStaged returns with setVars. Values from the board are fed into the
 * cache and come back through variablesUpdated to refresh the widgets. The _ctrl reference is also
 * the connection state, and it decides which components are enabled. A daemon timer polls the
 * board log each second while logging is shown, and firmware progress arrives through
 * UpdateListener, which hands all display work to the event thread.
 */
package org.quanovik.clbv2.remote.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.eclipse.wb.swing.FocusTraversalOnArray;
import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.CmdLogicBoard.ClbEvent;
import org.quanovik.clbv2.remote.CmdLogicBoard.ClbSysState;
import org.quanovik.clbv2.remote.CmdLogicBoard.ClbUpdate;
import org.quanovik.clbv2.remote.CmdSystem;
import org.quanovik.clbv2.remote.CmdSystem.DateRev;
import org.quanovik.clbv2.remote.CmdSystem.LogData;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.FWUpdate;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.MessageContext;
import org.quanovik.clbv2.remote.msg.MessageEventHandler;
import org.quanovik.clbv2.remote.msg.MessageException;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.ResponseException;
import org.quanovik.clbv2.remote.msg.ResponseHandler;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.clbv2.remote.pv.VarCache;
import org.quanovik.clbv2.remote.pv.VarInfo;
import org.quanovik.clbv2.remote.pv.VariableListener;
import org.quanovik.tools.Logger;
import org.quanovik.tools.Logger.LogLevel;
import org.quanovik.tools.SmartScroller;
import org.quanovik.tools.Utils;

public class TestGui implements VariableListener {
	/**
	 * These three maps turn numeric White Rabbit state codes into the names shown on the general,
	 * PTP and servo labels of the Network tab. The static block fills them once, and only
	 * variablesUpdated reads them, passing -1 as the code when the cache holds no value yet.
	 */
	private static final Map<Integer, String> WR_ST_GEN   = new HashMap<>();
	private static final Map<Integer, String> WR_ST_SERV = new HashMap<>();
	private static final Map<Integer, String> WR_ST_PTP    = new HashMap<>();
	
	private JFrame _frame;
	private JTextField _clbIpAddress;
	
	/**
	 * Null exactly while disconnected, and every enable decision keys off it: updateEnableState,
	 * updateEventButtons and the timer task. Only the Connect handler assigns it and only
	 * closeCtrl clears it.
	 */
	private Control _ctrl;
	private JButton _btnConnect;
	private JTabbedPane _tabbedPane;
	private JPanel _sysPanel;
	private JLabel _lblPingResult;
	private JLabel _lbLdIdle;
	private JLabel _lbLdTask;
	private JLabel _lbLdIRQ;
	private JLabel _lbTemp;
	private JButton _btnExecutePing;
	/**
	 * Holds the components that may be used only while _ctrl is set. initialize fills it at its
	 * end, and updateEnableState toggles it as a group, so a new control that needs a connection
	 * must be added there or it stays enabled while disconnected.
	 */
	private List<Component> _enabledWhenConn = new ArrayList<Component>();
	private JSpinner _busReadCount;
	private JTextField _busReadAddr;
	private JTextPane _busReadOut;

	private JLabel _subSysStatus;
	private JLabel _subNetStatus;
	private JLabel _subOptStatus;
	private JLabel _subAcsStatus;
	private JLabel _subInsStatus;

	private JTextField _tfBitFile;
	private JFileChooser _selectBitFile;
	private JSpinner _spUpdateImgIndex;
	private JProgressBar _fwUpdateProgress;
	private JPanel _clbPanel;
	private JPanel _pEvents;
	
	/**
	 * Has one entry per ClbEvent value, filled at the end of initialize. A click finds its event
	 * here from the source button, and updateEventButtons walks the map to enable each button.
	 */
	private Map<JButton, ClbEvent> _buttonEventMapping = new HashMap<>();
	/**
	 * Holds the events reachable from the current subsystem states. Each updateStates call clears
	 * and rebuilds it, so a button is enabled only for an event that the latest state list allows.
	 */
	private Set<ClbEvent> _possibleEvents = new HashSet<>();

	private JTable _tblPV;
	private PVTableModel _pvModel;
	/**
	 * Row selected in the variables table, or -1 when nothing is selected. JTable.getSelectedRow
	 * reports -1 in that case, and updatePV treats it as a request to clear the value pane.
	 */
	private int _selectedPv = -1;
	private JTextArea _taVars;
	private JCheckBox _cbAsHex;
	private JTable _tbOptics;

	private Timer _timer;

	private OpticsTableModel _tmOptics;
	/**
	 * Single store for every process-variable value. The constructor registers this window on it
	 * for all ids, and the optics model, the glue objects and the staging widgets all read or
	 * write through it.
	 */
	private VarCache _varCache = new VarCache();
	private JTextField _ebSvrIp;
	private JSpinner _spRunNo;
	private JSpinner _spPackSize;
	private JSpinner _spTimeSlice;
	/**
	 * One listener instance serves both update and verify runs, so its fields always hold the
	 * state of whichever run reported last.
	 */
	private final UpdateListener _udl = new UpdateListener();
	private JTextField _ebSvrMac;
	private JSpinner _spBootImage;
	/**
	 * Set only by the --unsafe command-line flag, before the window is built. It shows the Unlock
	 * Golden Image button and lets the update image spinner go down to 0.
	 */
	private static boolean UNSAFE = false;
	private JLabel _lbImgType;
	private JLabel _lbSwRev;
	private JLabel _lbHwRev;
	private JLabel _subBseStatus;

	/**
	 * Latest list of subsystem states. The stateChange handler and the Ext. Status button write
	 * it, and updateStates reads it once per call; it stays null until the first list arrives, and
	 * updateStates does nothing while it is null.
	 */
	private volatile List<ClbSysState> _states = null;
	private JLabel _statusBar;
	/**
	 * Gives the time prefix of status-bar error messages, such as 14:03:22.
	 */
	private SimpleDateFormat _errTimeFmt = new SimpleDateFormat("HH:mm:ss");
	private JCheckBox _cbDisTmpHum;
	private JCheckBox _cbDisHv;
	private JCheckBox _cbDisAHRS;
	private JFileChooser _fcOptProfile;

	private JLabel _lblMasterTx;
	private JLabel _lblMasterRx;
	private JLabel _lblSlaveTx;
	private JLabel _lblSlaveRx;

	private JLabel _lblWrStGen;

	private JLabel _lblWrStPtp;

	private JLabel _lblWrStServo;

	private JLabel _lblBitSlide;

	// Process variables subscribed to when connecting
	private static final int[] SUBSCR_VARS = {
		1204224, ProcVar.SYS_STMACH_PKTSIZE, ProcVar.SYS_TIME_SLICE_DUR, ProcVar.NET_IPMUX_SRV_IP, ProcVar.NET_IPMUX_SRV_MAC, ProcVar.SYS_SYS_DISABLE, ProcVar.NET_WR_BITSLIDE, ProcVar.NET_WR_MU,
		ProcVar.NET_WR_ST_GEN, ProcVar.NET_WR_ST_PTP, ProcVar.NET_WR_ST_SERV, ProcVar.SYS_SYS_RUN_ENA, ProcVar.OPT_NANO_DELAY, ProcVar.OPT_NANO_LENGTH, ProcVar.OPT_NANO_PCOUNT, ProcVar.OPT_NANO_PERIOD, ProcVar.OPT_NANO_VOLT
	};

	private JLabel _lblRoundTrip;

	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		Logger.setLevel(LogLevel.INFO);
		// If the platform look and feel cannot be set, the failure is printed and ignored, and the
		// window opens with the default look.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Only a single argument equal to --unsafe turns UNSAFE on. No arguments, extra arguments
		// or any other word leave it off.
		if (args.length == 1 && args[0].equals("--unsafe"))
			UNSAFE = true;
		
		// The window is created and shown on the event dispatch thread, where Swing components
		// must be built. A failure during construction is only printed, and no window appears.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					TestGui window = new TestGui();
					window._frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Widgets are built before the cache listener is registered, because variablesUpdated writes
	 * into them. The timer is a daemon, so it does not keep the JVM running by itself; it first
	 * fires one second after construction and then every second.
	 */
	public TestGui() {
		initialize();
		_varCache.addVarListener(VarCache.ANY, this);
		_timer = new Timer(true);
		_timer.scheduleAtFixedRate(_updateTimerTask, 1000, 1000);
	}

	/**
	 * Receives progress and completion callbacks from FWUpdate. Each callback stores its arguments
	 * in fields and posts the display work with SwingUtilities.invokeLater, so the progress bar
	 * and dialogs are touched from the event thread. The posted code reads the fields when it
	 * runs, so it may see newer values than those present when it was posted.
	 */
	private class UpdateListener implements FWUpdate.FWUpdateListener {
		boolean busy = false;
		private int _chunk;
		private int _chunkMax;
		private Exception _error;
		private List<Integer> _failedChunks;

		/**
		 * Sets the bar's maximum to the current chunk count before setting the value. A later run
		 * with a different chunk count therefore rescales the bar instead of clipping it.
		 */
		public void updateFWProgress() {
			if (_fwUpdateProgress.getMaximum() != _chunkMax)
				_fwUpdateProgress.setMaximum(_chunkMax);
			_fwUpdateProgress.setValue(_chunk);
		}

		/**
		 * With an empty failure list a success dialog appears. Otherwise each failed chunk number
		 * is printed as eight hex digits with a 1-based position; fewer than 10 failures are
		 * listed in full.
		 */
		public void showVerifyReport() {
			if (_failedChunks.size() == 0) {
				JOptionPane.showMessageDialog(_frame, "Verify complete", "No errors detected", JOptionPane.INFORMATION_MESSAGE);
			} else {
				StringBuilder build = new StringBuilder();
				build.append("Image is not the same\n");
				if (_failedChunks.size() < 10) {
					for (int i = 0; i < _failedChunks.size(); i++)
						build.append(String.format("%d: %08x\n", i + 1, _failedChunks.get(i)));
				} else {
					// Show only the first and last mismatches
					for (int i = 0; i < 5; i++)
						build.append(String.format("%d: %08x\n", i + 1, _failedChunks.get(i)));
					build.append("...\n");
					// i runs from -4 to -1, so this prints the last four entries with their
					// 1-based positions. With 12 failures it prints indexes 8 to 11 as positions 9
					// to 12, after positions 1 to 5 and the ellipsis.
					for (int i = -4; i < 0; i++)
						build.append(String.format("%d: %08x\n", _failedChunks.size() + i + 1, _failedChunks.get(_failedChunks.size() + i)));
				}
				// The total compares the failures with the chunk count stored by verifyComplete,
				// as in "Total mismatches: 3 of 512".
				build.append(String.format("Total mismatches: %d of %d\n", _failedChunks.size(), _chunkMax));
				JOptionPane.showMessageDialog(_frame, build.toString(), "Verify complete", JOptionPane.INFORMATION_MESSAGE);
			}
		}

		/**
		 * Called for each chunk, but a redraw is posted only when the chunk number is a multiple
		 * of 100 or equals chunkMax. With 250 chunks the bar moves at each hundred and at 250, not
		 * once per chunk, so the event queue is not flooded.
		 */
		@Override
		public void updateVerifyProgress(int chunk, int chunkMax) {
			busy = true;
			_chunk = chunk;
			_chunkMax = chunkMax;
			if (chunk % 100 == 0 || chunk == chunkMax) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						updateFWProgress();
					}
				});
			}
		}

		/**
		 * Re-sends the eventTarget command that Connect also issues, without waiting for its
		 * reply, and then reports success in a dialog.
		 */
		@Override
		public void updateComplete() {
			busy = false;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					_ctrl.sys.eventTarget();
					JOptionPane.showMessageDialog(_frame, "Update completed!", "Ok!", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}

		/**
		 * Stores the failure list and the total chunk count before posting, because
		 * showVerifyReport reads both fields later on the event thread.
		 */
		@Override
		public void verifyComplete(int chunks, List<Integer> failedChunks) {
			busy = false;
			_failedChunks = failedChunks;
			_chunkMax = chunks;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showVerifyReport();
				}
			});
		}

		/**
		 * The exception is kept in _error so that the posted task can pass it to printError for
		 * the status bar.
		 */
		@Override
		public void updateVerifyFailed(Exception e) {
			busy = false;
			_error = e;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					printError(_error);
				}
			});
		}
	}
	
	static {
		// Codes are ProcVar constants, and the strings are the exact texts shown on the
		// WhiteRabbit status labels.
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_PRESENT, "PRESENT");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_S_LOCK, "S_LOCK");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_M_LOCK, "M_LOCK");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_LOCKED, "LOCKED");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_CALIBRATION, "CALIBRATION");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_CALIBRATED, "CALIBRATED");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_RESP_CALIB_REQ, "RESP_CALIB_REQ");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_WR_LINK_ON, "WR_LINK_ON");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_TIMER_ARRAY_SIZE, "TIMER_ARRAY_SIZE");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_IDLE, "IDLE");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_S_LOCK_1, "S_LOCK_1");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_S_LOCK_2, "S_LOCK_2");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_CALIBRATION_1, "CALIBRATION_1");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_CALIBRATION_2, "CALIBRATION_2");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_CALIBRATION_3, "CALIBRATION_3");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_CALIBRATION_4, "CALIBRATION_4");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_CALIBRATION_5, "CALIBRATION_5");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_CALIBRATION_6, "CALIBRATION_6");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_CALIBRATION_7, "CALIBRATION_7");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_CALIBRATION_8, "CALIBRATION_8");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_RESP_CALIB_REQ_1, "RESP_CALIB_REQ_1");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_RESP_CALIB_REQ_2, "RESP_CALIB_REQ_2");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_RESP_CALIB_REQ_3, "RESP_CALIB_REQ_3");
		WR_ST_GEN.put(ProcVar.NET_WR_ST_GEN_UNINITIALIZED, "uninitialized");
		WR_ST_PTP.put(ProcVar.NET_WR_ST_PTP_INITIALIZING, "INITIALIZING");
		WR_ST_PTP.put(ProcVar.NET_WR_ST_PTP_FAULTY, "FAULTY");
		WR_ST_PTP.put(ProcVar.NET_WR_ST_PTP_DISABLED, "DISABLED");
		WR_ST_PTP.put(ProcVar.NET_WR_ST_PTP_LISTENING, "LISTENING");
		WR_ST_PTP.put(ProcVar.NET_WR_ST_PTP_PRE_MASTER, "PRE_MASTER");
		WR_ST_PTP.put(ProcVar.NET_WR_ST_PTP_MASTER, "MASTER");
		WR_ST_PTP.put(ProcVar.NET_WR_ST_PTP_PASSIVE, "PASSIVE");
		WR_ST_PTP.put(ProcVar.NET_WR_ST_PTP_UNCALIBRATED, "UNCALIBRATED");
		WR_ST_PTP.put(ProcVar.NET_WR_ST_PTP_SLAVE, "SLAVE");
		WR_ST_PTP.put(ProcVar.NET_WR_ST_PTP_UNINITIALIZED, "UNINITIALIZED");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_SYNC_NSEC, "SYNC_NSEC");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_SYNC_TAI, "SYNC_TAI");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_SYNC_PHASE, "SYNC_PHASE");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_TRACK_PHASE, "TRACK_PHASE");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_WAIT_SYNC_IDLE, "WAIT_SYNC_IDLE");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_WAIT_OFFSET_STABLE, "WAIT_OFFSET_STABLE");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_UNINITIALIZED, "UNINITIALIZED");
	}

	/**
	 * Requests the five optics arrays without blocking. The reply handler writes them into the
	 * cache, on which the optics table model was built, and into the variables table. It runs
	 * after every board update message, so both tables follow the periodic updates; a null reply
	 * is ignored and a failure only reaches the status bar.
	 */
	private void queryOptics() {
		Response<Map<Integer, Object>> resp = _ctrl.clb.getVars(ProcVar.OPT_CHAN_ENABLE, ProcVar.OPT_CHAN_STATUS, ProcVar.OPT_PMT_ID, ProcVar.OPT_PMT_HIGHVOLT, ProcVar.OPT_PMT_THRESHOLD);
		resp.setHandler(new ResponseHandler<Map<Integer,Object>>() {
			@Override 
			public void responseValue(Response<Map<Integer, Object>> r, Map<Integer, Object> value) {
				if (value == null) {
					return;
				}
				
				_varCache.update(value);
				updateTable(value);
			}
			
			@Override
			public void responseException(Response<Map<Integer, Object>> r, Exception e) {
				printError(e);
			}
		});
	}

	/**
	 * Fetches NET_WR_DELTA once, synchronously, while connecting; it is not in SUBSCR_VARS.
	 * Updating the cache with the reply lets variablesUpdated fill the four delay labels on the
	 * Network tab.
	 */
	private void updateDelays() {
		try {
			Map<Integer, Object> vals = _ctrl.clb.getVars(ProcVar.NET_WR_DELTA).get();
			_varCache.update(vals);
		} catch (CommandException e) {
			printError(e);
		}
	}
	

	/**
	 * Writes the optics settings of channels 0 to 30, as held in the cache, to a properties file.
	 * Nothing is written unless the high voltages, PMT ids and thresholds are all cached. The
	 * enable mask and ids are stored as hex, voltages and thresholds as decimal, under keys such
	 * as ch3.id, ch3.hv and ch3.ths.
	 */
	private void saveOptProfile() {
		if (_fcOptProfile.showSaveDialog(_frame) != JFileChooser.APPROVE_OPTION)
			return;
		
		Properties p = new Properties();

		short[] hv  = _varCache.getStaged(ProcVar.OPT_PMT_HIGHVOLT, short[].class, null);
		int[]   ids = _varCache.getStaged(ProcVar.OPT_PMT_ID, int[].class, null);
		short[] ths = _varCache.getStaged(ProcVar.OPT_PMT_THRESHOLD, short[].class, null);
		
		if (hv == null || ids == null || ths == null) {
			_statusBar.setText("Can't save!");
			return;
		}
		
		p.setProperty("ch_enabled", Integer.toHexString(_varCache.getStaged(ProcVar.OPT_CHAN_ENABLE, Integer.class, 0)));
		// Writes 31 channels, so each of the three arrays must hold at least 31 entries; otherwise
		// the loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i <= 30; i++) {
			String chKey = String.format("ch%d", i);

			p.setProperty(chKey+".id", Integer.toHexString(ids[i]));
			p.setProperty(chKey+".hv", Short.toString(hv[i]));
			p.setProperty(chKey+".ths", Short.toString(ths[i]));
		}
		
		try {
			File f = _fcOptProfile.getSelectedFile();
			String fName = f.getName();
			// Appends .opt to a name that lacks it, so run1 becomes run1.opt in the same folder.
			// The chooser is pointed at the new file, so the next dialog starts from it.
			if (!fName.endsWith(".opt")) {
				f = new File(f.getParentFile(), fName + ".opt");
				_fcOptProfile.setSelectedFile(f);
			}

			// The writer is closed in finally, so the file is released even when store fails. Any
			// I/O failure, including opening the file, ends in the status bar.
			FileWriter fw = new FileWriter(f);
			try {
				p.store(fw, "Optics configuration storage");
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			printError(e);
		}
	}

	/**
	 * Reads a profile written by saveOptProfile and stages its enable mask, high voltages and
	 * thresholds for channels 0 to 30. The stored PMT ids are only compared with the cached ids
	 * and are never staged. A read failure is reported and stops the load before anything is
	 * staged.
	 */
	private void loadOptProfile() {
		if (_fcOptProfile.showOpenDialog(_frame) != JFileChooser.APPROVE_OPTION)
			return;

		Properties p = new Properties();
		try {
			FileReader fr = new FileReader(_fcOptProfile.getSelectedFile());
			try {
				p.load(fr);
			} finally {
				fr.close();
			}
		} catch (IOException e) {
			printError(e);
			return;
		}

		int[] my_ids = _varCache.getStaged(ProcVar.OPT_PMT_ID, int[].class, null);

		int [] ids = new int[31];
		short[] hv = new short[31];
		short[] ths = new short[31];
		// The mask is parsed as hex, matching the Integer.toHexString call in saveOptProfile.
		int ch_en = Integer.parseInt(p.getProperty("ch_enabled"), 16);
		
		for (int i = 0; i <= 30; i++) {
			String chKey = String.format("ch%d", i);
			
			// Ids are parsed as long and then narrowed, because toHexString writes a negative id
			// as eight hex digits. For example, ffffffff parses to 4294967295 and the cast gives
			// back -1, whereas Integer.parseInt would reject it.
			ids[i] = (int) Long.parseLong(p.getProperty(chKey+".id"), 16);
			hv[i]  = Short.parseShort(p.getProperty(chKey+".hv"));
			ths[i] = Short.parseShort(p.getProperty(chKey+".ths"));
		}
		
		// If the cache has no ids yet, my_ids is null and Arrays.equals returns false, so the user
		// is asked in that case too.
		if (!Arrays.equals(my_ids, ids)) {
			// The profile ID's do not match the actual ID's
			int r = JOptionPane.showConfirmDialog(_frame, 
					"The PMT IDs loaded from the file do not match those on the CLB\nDo you wish to continue loading?", 
					"PMT ID mismatch",
					JOptionPane.YES_NO_OPTION);
			// Only an explicit "Yes" continues; "No" or closing the dialog aborts.
			if (r != JOptionPane.YES_OPTION)
				return;
		}

		Map<Integer, Object> optConf = new HashMap<>();
		optConf.put(ProcVar.OPT_CHAN_ENABLE, ch_en);
		optConf.put(ProcVar.OPT_PMT_HIGHVOLT, hv);
		optConf.put(ProcVar.OPT_PMT_THRESHOLD, ths);
		_varCache.stage(optConf);
	}

	/**
	 * Converts the id-keyed reply into a VarInfo-keyed map for the table model. It then refreshes
	 * the value pane, so the selected row's text follows the new data.
	 */
	private void updateTable(Map<Integer, Object> data) {
		Map<VarInfo, Object> newValues = new HashMap<>();
		for (Map.Entry<Integer, Object> entry : data.entrySet()) {
			VarInfo info = ProcVar.VAR_INFO.get(entry.getKey());
			newValues.put(info, entry.getValue());
		}
		_pvModel.setData(newValues);
		updatePV();
	}

	/**
	 * Shows the selected row's value from column 3, the column initialize makes widest, rendered
	 * as the table cell renders it with that row's hex flag. It also sets the Show as Hex box to
	 * match the row.
	 */
	private void updatePV() {
		if (_selectedPv == -1) {
			_taVars.setText("");
			return;
		}
		Object v = _pvModel.getValueAt(_selectedPv, 3);
		VarInfo vi = _pvModel.varInfo()[_selectedPv];
		String s = PVTableCellRenderer.render(v, vi, _pvModel.asHex(_selectedPv));
		_taVars.setText(s);
		_cbAsHex.setSelected(_pvModel.asHex(_selectedPv));
	}
	
	/**
	 * Rebuilds the disable word from the cached value and the three checkboxes; the action
	 * listener of each checkbox calls it.
	 */
	private void sendSysDisable() {
		// With nothing cached the base is 0, so only the checked bits are sent.
		int sysDis = _varCache.getStaged(ProcVar.SYS_SYS_DISABLE, Integer.class, 0) & ~0x7;
		// Disable bits are AHRS = 1, Temp/Hum = 2 and HV = 4, matching the decoding in
		// variablesUpdated; AHRS plus HV stages 5. The other bits, such as the step-up
		// regulator's 8, keep their value.
		if (_cbDisAHRS.isSelected())
			sysDis |= ProcVar.SYS_SYS_DISABLE_AHRS; 
		if (_cbDisHv.isSelected())
			sysDis |= ProcVar.SYS_SYS_DISABLE_HV;
		if (_cbDisTmpHum.isSelected())
			sysDis |= ProcVar.SYS_SYS_DISABLE_TEMP_HUM;
		_varCache.stage(ProcVar.SYS_SYS_DISABLE, sysDis);
	}
	
	/**
	 * Reports a failure in the status bar as time, message and exception class, for example
	 * "14:03:22 ERROR: File not found: x.bin (IOException)". It also prints the stack trace to
	 * standard error.
	 */
	private void printError(Exception e) {
		String dateFmt = _errTimeFmt.format(new Date());
		_statusBar.setText(String.format("%s ERROR: %s (%s)", dateFmt, e.getMessage(), e.getClass().getSimpleName() ));
		e.printStackTrace();
	}

	/**
	 * Enables or disables every connection-dependent component at once, then updates the event
	 * buttons, which also depend on _possibleEvents.
	 */
	private void updateEnableState() {
		for (Component c : _enabledWhenConn) {
			c.setEnabled(_ctrl != null);
		}
		updateEventButtons();
	}

	/**
	 * Closes the connection if there is one, and clears _ctrl even when close is interrupted, so
	 * the window ends up disconnected. When already disconnected it does nothing.
	 */
	private void closeCtrl() {
		if (_ctrl != null) {
			try {
				_ctrl.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			_ctrl = null;
		}
	}
	
	/**
	 * While disconnected every event button is disabled. While connected a button is enabled only
	 * if its event is in _possibleEvents, which is empty before the first state list has been
	 * processed.
	 */
	private void updateEventButtons() {
		for (Entry<JButton, ClbEvent> entry : _buttonEventMapping.entrySet()) {
			if (_ctrl == null) {
				entry.getKey().setEnabled(false);
			} else {
				entry.getKey().setEnabled(_possibleEvents.contains(entry.getValue()));
			}
		}
	}

	/**
	 * Sends the event with the 0xff argument and blocks the calling thread until the reply
	 * arrives; for a button click that is the event thread. Any failure, including a call made
	 * while _ctrl is null, goes to the status bar.
	 */
	public void tryEvent(ClbEvent event) {
		try {
			_ctrl.clb.event(0xff, event).get();
		} catch (Exception e) {
			printError(e);
		}
	}
	
	/**
	 * Applies the latest subsystem states to the six status labels and works out again which
	 * events may be emitted. The list is read once into a local, so a list written meanwhile is
	 * handled on the next call. States of subsystems outside the six known ones are skipped and
	 * add no events.
	 */
	private void updateStates() {
		List<ClbSysState> states = _states;
		if (states == null)
			return;

		_possibleEvents.clear();
		for (ClbSysState s : states) {
			// Get state label for set subsystem
			JLabel lbl;
			switch (s.subsys) {
			case CmdLogicBoard.CLB_SUB_SYS: lbl = _subSysStatus; break;
			case CmdLogicBoard.CLB_SUB_NET: lbl = _subNetStatus; break;
			case CmdLogicBoard.CLB_SUB_OPT: lbl = _subOptStatus; break;
			case CmdLogicBoard.CLB_SUB_ACS: lbl = _subAcsStatus; break;
			case CmdLogicBoard.CLB_SUB_INS: lbl = _subInsStatus; break;
			case CmdLogicBoard.CLB_SUB_BSE: lbl = _subBseStatus; break;
			default:
				lbl = null;
			}
			
			if (lbl != null) {
				lbl.setText(s.state.toString());
				// An error status colours the label red. Otherwise null is set, so the label goes
				// back to the foreground it inherits.
				if ((s.status & CmdLogicBoard.ClbSysState.STATUS_ERROR) != 0)
					lbl.setForeground(Color.RED);
				else
					lbl.setForeground(null);
				
				if (s.errCode != 0) {
					// An error code of -1 only fills an empty tooltip, so it keeps a specific
					// message set by an earlier state. For example, a first code 0x12 gives "ERROR
					// 00000012: ..." and a later -1 leaves that text; a code of 0 clears the
					// tooltip.
					if (s.errCode != -1 || lbl.getToolTipText() == null)
						lbl.setToolTipText(String.format("ERROR %08x: %s", s.errCode, s.errMsg));
				} else {
					lbl.setToolTipText(null);
				}
				
				// The events allowed from each state are joined into one set, so a button is
				// enabled if any shown subsystem allows its event.
				_possibleEvents.addAll(ClbEvent.bySourceState(s.state));
			}
		}
		
		updateEventButtons();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// Builds all tabs and wires their listeners; no board command runs while building. The
		// components that need a connection are gathered into _enabledWhenConn at the end.
		_frame = new JFrame();
		// When the frame is shown the connection-dependent components are disabled, because _ctrl
		// is still null at that point.
		_frame.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent arg0) {
				updateEnableState();
			}
		});
		_frame.setTitle("QuanoVik CLBv2 Slow Control Test GUI");
		_frame.setBounds(100, 100, 717, 512);
		// Closing disposes only this frame, and windowClosing closes the board connection first.
		_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		_frame.addWindowListener(new WindowListener() {
			@Override
			public void windowOpened(WindowEvent arg0) { }
			@Override
			public void windowIconified(WindowEvent arg0) { }
			@Override
			public void windowDeiconified(WindowEvent arg0) { }
			@Override
			public void windowDeactivated(WindowEvent arg0) { }
			@Override
			public void windowClosing(WindowEvent arg0) {
				closeCtrl();
			}
			@Override
			public void windowClosed(WindowEvent arg0) { }
			@Override
			public void windowActivated(WindowEvent arg0) { }
		});
		
		_tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		_frame.getContentPane().add(_tabbedPane, BorderLayout.CENTER);
		
		
		
		JPanel _dbgPanel = new JPanel();
		_tabbedPane.addTab("Debug", null, _dbgPanel, null);
		_dbgPanel.setLayout(new MigLayout("", "[46px][grow][][50px][]", "[14px][][][grow]"));
		
		JLabel lblNewLabel = new JLabel("Read data");
		lblNewLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		_dbgPanel.add(lblNewLabel, "cell 0 0,alignx left,aligny top");
		
		JSeparator separator_1 = new JSeparator();
		_dbgPanel.add(separator_1, "cell 0 1 5 1,growx");
		
		JLabel lblAddress = new JLabel("address:");
		_dbgPanel.add(lblAddress, "cell 0 2,alignx trailing");
		
		// The address is plain hex without a 0x prefix; Long.parseLong rejects anything else, and
		// Read Data reports the error.
		_busReadAddr = new JTextField();
		_busReadAddr.setText("00000000");
		_dbgPanel.add(_busReadAddr, "flowx,cell 1 2,alignx left");
		_busReadAddr.setColumns(10);
		
		JLabel lblHex = new JLabel("No. of words:");
		_dbgPanel.add(lblHex, "cell 2 2");
		
		_busReadCount = new JSpinner();
		// One to 128 words per read, default 1.
		_busReadCount.setModel(new SpinnerNumberModel(1, 1, 128, 1));
		_dbgPanel.add(_busReadCount, "cell 3 2,growx");
		
		JButton btnReadData = new JButton("Read Data");
		btnReadData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					int count = Integer.class.cast(_busReadCount.getValue());
					long l = Long.parseLong(_busReadAddr.getText(), 16);
					
					// The read blocks the event thread until the board replies.
					int[] result = _ctrl.dbg.busRead(l, count).get(); 
	
					StringBuilder builder = new StringBuilder();
					// Each output line pairs an address with its word and steps 4 bytes: address
					// 1000 with 3 words prints 00001000, 00001004 and 00001008.
					for (int value : result) {
						builder.append(String.format("%08x: %08x\n", l, value));
						l += 4;
					}
					_busReadOut.setText(builder.toString());
				} catch (Exception e) {
					printError(e);
				}
			}
		});
		_dbgPanel.add(btnReadData, "cell 4 2");
		
		JLabel lblOutput = new JLabel("output:");
		_dbgPanel.add(lblOutput, "cell 0 3,alignx right,aligny top");
		
		JScrollPane scrollPane = new JScrollPane();
		_dbgPanel.add(scrollPane, "cell 1 3 4 1,grow");
		
		_busReadOut = new JTextPane();
		scrollPane.setViewportView(_busReadOut);
		
		JLabel lblhex = new JLabel("(hex)");
		_dbgPanel.add(lblhex, "cell 1 2");
		
		JPanel panel = new JPanel();
		_tabbedPane.addTab("Variables", null, panel, null);
		panel.setLayout(new BorderLayout(0, 0));
		
		JPanel panel_4 = new JPanel();
		panel.add(panel_4, BorderLayout.NORTH);
		panel_4.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		
		JButton btnReload = new JButton("Reload");
		btnReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Collects the ids of every variable shown in the table, which are the readable
				// ones, and asks for all of them in one non-blocking request. The reply updates
				// both the cache and the table.
				int[] ids = new int[_pvModel.varInfo().length];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = _pvModel.varInfo()[i].id;
				}
				Response<Map<Integer, Object>> resp = _ctrl.clb.getVars(ids);
				resp.setHandler(new ResponseHandler<Map<Integer,Object>>() {
					@Override 
					public void responseValue(Response<Map<Integer, Object>> r, Map<Integer, Object> value) {
						if (value == null) {
							return;
						}
						
						_varCache.update(value);
						updateTable(value);
					}
					
					@Override
					public void responseException(Response<Map<Integer, Object>> r, Exception e) {
						printError(e);
					}
				});
				// The flush comes after setHandler, so the handler is in place before the queued
				// request is flushed.
				_ctrl.flush();
			}
		});
		panel_4.add(btnReload);
		
		_sysPanel = new JPanel();
		_tabbedPane.addTab("System", null, _sysPanel, null);
		_sysPanel.setLayout(new MigLayout("", "[][grow][]", "[][][][][][][][][][][][][][][][]"));
		
		JLabel lblPing = new JLabel("Commands");
		lblPing.setFont(new Font("Tahoma", Font.BOLD, 11));
		_sysPanel.add(lblPing, "cell 0 0,alignx left");
		
		JSeparator separator = new JSeparator();
		_sysPanel.add(separator, "cell 0 1 3 1,growx");
		
		_btnExecutePing = new JButton("Execute Ping");
		_btnExecutePing.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Waits for the ping reply. Command and message failures are shown next to the
					// button instead of in the status bar.
					_ctrl.sys.ping().get();
					_lblPingResult.setText("Success");
				} catch (CommandException e) {
					_lblPingResult.setText("Error: "+e.getMessage());
				} catch (MessageException e) {
					_lblPingResult.setText("Error: "+e.getMessage());
				}
			}
		});
		_sysPanel.add(_btnExecutePing, "flowx,cell 0 2,growx");
		
		_lblPingResult = new JLabel("< no result >");
		_lblPingResult.setMinimumSize(new Dimension(200, 14));
		_sysPanel.add(_lblPingResult, "cell 1 2");
		
		JButton btnBoot = new JButton("Boot");
		btnBoot.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				int imgIdx = Integer.class.cast(_spBootImage.getValue());
				// Sends boot without waiting for a reply. doClick then runs the Connect button's
				// disconnect branch, because _ctrl is still set, so the window ends up
				// disconnected.
				_ctrl.sys.boot(imgIdx);
				_btnConnect.doClick();
			}
		});
		_sysPanel.add(btnBoot, "cell 0 3,growx");
		
		_spBootImage = new JSpinner();
		// Boot image index from 0 to 3.
		_spBootImage.setModel(new SpinnerNumberModel(0, 0, 3, 1));
		_sysPanel.add(_spBootImage, "cell 1 3");
		
		JButton btnStopGoldenImg = new JButton("Stop Golden Image");
		btnStopGoldenImg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					_ctrl.sys.stopGolden().get();
				} catch (CommandException e) {
					printError(e);
				}
			}
		});
		_sysPanel.add(btnStopGoldenImg, "cell 0 4,growx");
		
		JButton btnUnlockGoldenImage = new JButton("Unlock Golden Image");
		btnUnlockGoldenImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					_ctrl.sys.unlockGolden().get();
				} catch (CommandException e) {
					printError(e);
				}
			}
		});
		// Without --unsafe the unlock button stays hidden, although it is still listed in
		// _enabledWhenConn.
		if (!UNSAFE)
			btnUnlockGoldenImage.setVisible(false);
		_sysPanel.add(btnUnlockGoldenImage, "cell 1 4");
		
		JLabel lblSystemUpdate = new JLabel("System Information");
		_sysPanel.add(lblSystemUpdate, "cell 0 5,growx");
		lblSystemUpdate.setFont(new Font("Tahoma", Font.BOLD, 11));
		
		JSeparator separator_2 = new JSeparator();
		_sysPanel.add(separator_2, "cell 0 6 3 1,growx");
		
		JLabel lblLoad = new JLabel("Load");
		lblLoad.setHorizontalAlignment(SwingConstants.RIGHT);
		_sysPanel.add(lblLoad, "flowx,cell 0 7,alignx right");
		
		JPanel panel_3 = new JPanel();
		_sysPanel.add(panel_3, "cell 1 7 2 1,growx");
		panel_3.setLayout(new GridLayout(0, 6, 0, 0));
		
		JLabel lblIdle = new JLabel("Idle:");
		panel_3.add(lblIdle);
		
		_lbLdIdle = new JLabel("0 %");
		panel_3.add(_lbLdIdle);
		
		JLabel lblTasks = new JLabel("Tasks:");
		panel_3.add(lblTasks);
		
		_lbLdTask = new JLabel("0 %");
		panel_3.add(_lbLdTask);
		
		JLabel lblIrq = new JLabel("IRQ: ");
		panel_3.add(lblIrq);
		
		_lbLdIRQ = new JLabel("0 %");
		panel_3.add(_lbLdIRQ);
		
		JLabel lblTemperature = new JLabel("Board Temperature");
		lblTemperature.setHorizontalAlignment(SwingConstants.RIGHT);
		_sysPanel.add(lblTemperature, "cell 0 8,alignx right");
		
		_lbTemp = new JLabel("? degC");
		_sysPanel.add(_lbTemp, "cell 1 8");
		
		JButton btnSystemInformation = new JButton("System Info");
		btnSystemInformation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					DateRev dr = _ctrl.sys.dateRev().get();
					_lbHwRev.setText(String.format("%08x", dr.hwDateRev));
					_lbSwRev.setText(String.format("%08x", dr.swDateRev));
					_lbImgType.setText(dr.imgType.name);
				} catch (CommandException e1) {
					printError(e1);
				}
			}
		});
		_sysPanel.add(btnSystemInformation, "cell 0 9,growx");
		
		JPanel panel_5 = new JPanel();
		_sysPanel.add(panel_5, "cell 1 9 2 1,growx");
		panel_5.setLayout(new GridLayout(0, 6, 0, 0));
		
		JLabel lblHwRevision = new JLabel("HW Revision: ");
		panel_5.add(lblHwRevision);
		
		_lbHwRev = new JLabel("?");
		panel_5.add(_lbHwRev);
		
		JLabel lblSwRev = new JLabel("SW Revision:");
		panel_5.add(lblSwRev);
		
		_lbSwRev = new JLabel("?");
		panel_5.add(_lbSwRev);
		
		JLabel lblImageType = new JLabel("Image Type:");
		panel_5.add(lblImageType);
		
		_lbImgType = new JLabel("?");
		panel_5.add(_lbImgType);
		
		JLabel lblFirmwareUpdate = new JLabel("Firmware update");
		lblFirmwareUpdate.setFont(new Font("Tahoma", Font.BOLD, 11));
		_sysPanel.add(lblFirmwareUpdate, "cell 0 10");
		
		JSeparator separator_3 = new JSeparator();
		_sysPanel.add(separator_3, "cell 0 11 3 1,growx");
		
		JLabel lblFile = new JLabel("Firmware image");
		_sysPanel.add(lblFile, "cell 0 12,alignx right");
		
		_tfBitFile = new JTextField();
		_sysPanel.add(_tfBitFile, "flowx,cell 1 12,growx");
		_tfBitFile.setColumns(10);
		
		JButton btnSelect = new JButton("Select...");
		btnSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
                // The chooser opens as a save dialog, so a name that does not exist yet can be
                // typed; Update and Verify check later that the file exists.
                if (_selectBitFile.showSaveDialog(_sysPanel) == JFileChooser.APPROVE_OPTION)
                    _tfBitFile.setText(_selectBitFile.getSelectedFile().getAbsolutePath());
			}
		});
		_sysPanel.add(btnSelect, "cell 2 12");
		
		JLabel lblImageIndex = new JLabel("Image Index");
		_sysPanel.add(lblImageIndex, "cell 0 13,alignx right");
		
		
		_spUpdateImgIndex = new JSpinner();
		// The lowest selectable image is 1, or 0 with --unsafe. Update asks for confirmation and
		// unlocks the golden image before writing index 0.
		_spUpdateImgIndex.setModel(new SpinnerNumberModel(1, (UNSAFE ? 0 : 1), 3, 1));
		_sysPanel.add(_spUpdateImgIndex, "flowx,cell 1 13");
		
		JButton btnUpdate = new JButton("Update!");
		btnUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				File f = new File(_tfBitFile.getText());
				// Update and Verify both refuse a path that is not an existing regular file and
				// report it as an IOException in the status bar.
				if (!f.isFile()) {
					printError(new IOException("File not found: "+ _tfBitFile.getText()));
					return;
				}
				int imgIdx = Integer.class.cast(_spUpdateImgIndex.getValue());
				if (imgIdx == 0) {
					if (JOptionPane.showConfirmDialog(_frame, 
							"Are you sure you wish to program the Golden Image?", 
							"Confirm Golden Image Overwrite", 
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
						return;
					
					try {
						// The unlock must succeed before writing starts; if it fails, the update
						// is abandoned.
						_ctrl.sys.unlockGolden().get();
					} catch (CommandException e) {
						printError(e);
						return;
					}
				}
				try {
					// FWUpdate reports progress and the outcome through _udl. An exception thrown
					// from this call is only shown in the status bar.
					FWUpdate.updateImage(_ctrl, f, imgIdx, _udl);
				} catch (Exception e) {
					printError(e);
				}
				
			}
		});
		_sysPanel.add(btnUpdate, "cell 0 14,growx");
		
		_fwUpdateProgress = new JProgressBar();
		_sysPanel.add(_fwUpdateProgress, "cell 1 14 2 1,growx");
		
		JButton btnVerify = new JButton("Verify");
		btnVerify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				File f = new File(_tfBitFile.getText());
				if (!f.isFile()) {
					printError(new IOException("File not found: "+ _tfBitFile.getText()));
					return;
				}
				int imgIdx = Integer.class.cast(_spUpdateImgIndex.getValue());
				try {
					// Verify uses the same file and image index but asks for no confirmation, even
					// for index 0. Mismatches come back through _udl.verifyComplete.
					FWUpdate.verifyImage(_ctrl, f, imgIdx, _udl);
				} catch (Exception e) {
					printError(e);
				}
				
			}
		});
		_sysPanel.add(btnVerify, "cell 0 15,growx");
		
		
		
		JPanel panel_1 = new JPanel();
		_frame.getContentPane().add(panel_1, BorderLayout.NORTH);
		panel_1.setLayout(new MigLayout("", "[][grow][]", "[]"));
		
		JLabel lblClbIpAddress = new JLabel("CLB IP address");
		panel_1.add(lblClbIpAddress, "cell 0 0,alignx trailing");
		
		_clbIpAddress = new JTextField();
		_clbIpAddress.setText("192.168.1.10");
		panel_1.add(_clbIpAddress, "flowx,cell 1 0");
		_clbIpAddress.setColumns(20);
		
		_btnConnect = new JButton("Connect");
		_btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The button toggles on _ctrl: null means connect, anything else means disconnect.
				if (_ctrl == null) {
					try {
						// The connect steps run in this order and block the event thread: open the
						// control, register as event target, subscribe to SUBSCR_VARS, read the
						// delays, then attach the three handlers. Any exception except a failed
						// subscription closes the half-open control and leaves the window
						// disconnected.
						_ctrl = new Control(_clbIpAddress.getText());
						_ctrl.sys.eventTarget().get();
						try {
							// A ResponseException from subscribing is only printed, and the
							// connection is kept.
							_ctrl.clb.subscribeVars(SUBSCR_VARS).get();
						} catch (ResponseException e) {
							e.printStackTrace();
						}
						updateDelays();
						_ctrl.clb.varUpdate.add(new MessageEventHandler<Map<Integer,Object>>() {
							@Override
							public void handleEvent(MessageContext context, Map<Integer, Object> value) {
								// Subscribed updates go straight into the cache, which then
								// notifies variablesUpdated to refresh the widgets.
								_varCache.update(value);
							}
						});
						_ctrl.clb.update.add(new MessageEventHandler<ClbUpdate>() {
							@Override
							public void handleEvent(MessageContext ctx, ClbUpdate update) {
								// Each periodic update refreshes the load and temperature labels,
								// so a temperature of 23.5 shows as "23.50 C". It then requests
								// the optics values again.
								_lbLdIdle.setText(String.format("%d %%", update.loadIdle));
								_lbLdTask.setText(String.format("%d %%", update.loadTask));
								_lbLdIRQ.setText(String.format("%d %%", update.loadIRQ));
								_lbTemp.setText(String.format("%.2f C", update.boardTemp));
								queryOptics();
							}
						});
						_ctrl.clb.stateChange.add(new MessageEventHandler<List<ClbSysState>>() {
							@Override
							public void handleEvent(MessageContext context, final List<ClbSysState> states) {
								_states = states; // Atomic reference write
								// Only the reference is handed over. The labels are changed later
								// on the event thread, from whatever list is newest at that
								// moment.
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										updateStates();
									}
								});
							}
						});
					} catch (Exception e) {
						printError(e);
						
						closeCtrl();
						return;
					}
					// Runs only after a successful connect. The address field is locked so that it
					// always shows the address of the open connection.
					_btnConnect.setText("Disconnect");
					_clbIpAddress.setEnabled(false);
					updateEnableState();
				} else {
					try {
						// Clearing the event target is best effort: a CommandException is ignored
						// and the disconnect goes ahead.
						_ctrl.sys.setEventTarget(null).get();
					} catch (CommandException e) {
					}
					
					closeCtrl();
					_btnConnect.setText("Connect");
					// Resetting the log position makes the next session fetch the log from id 0.
					// The marker separates sessions in the log area.
					_lastLogId = 0;
					_logText.append("--- END OF SESSION ---");
					_clbIpAddress.setEnabled(true);
					updateEnableState();
				}
			}
		});
		panel_1.add(_btnConnect, "cell 1 0,alignx left");
		
		JPanel panel_2 = new JPanel();
		panel_2.setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2), new BevelBorder(BevelBorder.LOWERED, null, null, null, null)));
		_frame.getContentPane().add(panel_2, BorderLayout.SOUTH);
		panel_2.setLayout(new BorderLayout(0, 0));
		
		_statusBar = new JLabel("Welcome");
		_statusBar.setBorder(new EmptyBorder(1, 1, 1, 1));
		panel_2.add(_statusBar);

		// Captured before the tabs are built and used at the end to create one event button per
		// value.
		ClbEvent[] events = ClbEvent.values();
		
		JPanel network = new JPanel();
		_tabbedPane.addTab("Network", null, network, null);
		network.setLayout(new MigLayout("", "[40px][grow 10][grow 10][grow 10][grow]", "[14px][][][][][][][][]"));
		
		JLabel lblWhiteRabbit = new JLabel("WhiteRabbit");
		lblWhiteRabbit.setFont(new Font("Tahoma", Font.BOLD, 11));
		network.add(lblWhiteRabbit, "cell 0 0,alignx left,aligny top");
		
		JSeparator separator_6 = new JSeparator();
		network.add(separator_6, "cell 0 1 5 1,growx");
		
		JLabel lblGeneral = new JLabel("General");
		network.add(lblGeneral, "cell 1 2");
		
		JLabel lblPtp = new JLabel("PTP");
		network.add(lblPtp, "cell 2 2");
		
		JLabel lblServo = new JLabel("Servo");
		network.add(lblServo, "cell 3 2");
		
		JLabel lblStatus = new JLabel("Status");
		network.add(lblStatus, "cell 0 3");
		
		// Shows "uninitialized" until the first WR state value arrives through variablesUpdated.
		_lblWrStGen = new JLabel("uninitialized");
		_lblWrStGen.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		network.add(_lblWrStGen, "cell 1 3,growx");
		
		_lblWrStPtp = new JLabel("uninitialized");
		_lblWrStPtp.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		network.add(_lblWrStPtp, "cell 2 3,growx");
		
		_lblWrStServo = new JLabel("uninitialized");
		_lblWrStServo.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		network.add(_lblWrStServo, "cell 3 3,growx");
		
		JLabel lblBitslide = new JLabel("Bitslide");
		network.add(lblBitslide, "cell 0 4");
		
		_lblBitSlide = new JLabel("?");
		_lblBitSlide.setHorizontalAlignment(SwingConstants.TRAILING);
		_lblBitSlide.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		network.add(_lblBitSlide, "cell 1 4,growx");
		
		JLabel lblRoundtrip = new JLabel("Round-Trip");
		network.add(lblRoundtrip, "cell 0 5");
		
		_lblRoundTrip = new JLabel("?");
		_lblRoundTrip.setHorizontalAlignment(SwingConstants.TRAILING);
		_lblRoundTrip.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		network.add(_lblRoundTrip, "cell 1 5,growx");
		
		JLabel lblDelay = new JLabel("Delay");
		network.add(lblDelay, "cell 0 6,aligny top");
		
		JLabel lblTX = new JLabel("TX ");
		lblTX.setHorizontalAlignment(SwingConstants.TRAILING);
		lblTX.setFont(new Font("Tahoma", Font.ITALIC, 11));
		network.add(lblTX, "cell 1 6,growx");
		
		JLabel lblRX = new JLabel("RX ");
		lblRX.setHorizontalAlignment(SwingConstants.TRAILING);
		lblRX.setFont(new Font("Tahoma", Font.ITALIC, 11));
		network.add(lblRX, "cell 2 6,growx");
		
		JLabel lblMaster = new JLabel("Master");
		lblMaster.setHorizontalAlignment(SwingConstants.TRAILING);
		lblMaster.setFont(new Font("Tahoma", Font.ITALIC, 11));
		network.add(lblMaster, "cell 0 7,growx");
		
		_lblMasterTx = new JLabel("?");
		_lblMasterTx.setHorizontalAlignment(SwingConstants.TRAILING);
		network.add(_lblMasterTx, "cell 1 7,growx");
		_lblMasterTx.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		
		_lblMasterRx = new JLabel("?");
		_lblMasterRx.setHorizontalAlignment(SwingConstants.TRAILING);
		network.add(_lblMasterRx, "cell 2 7,growx");
		_lblMasterRx.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		
		JLabel lblSlave = new JLabel("Slave");
		lblSlave.setHorizontalAlignment(SwingConstants.TRAILING);
		lblSlave.setFont(new Font("Tahoma", Font.ITALIC, 11));
		network.add(lblSlave, "cell 0 8,growx");
		
		_lblSlaveTx = new JLabel("?");
		_lblSlaveTx.setHorizontalAlignment(SwingConstants.TRAILING);
		network.add(_lblSlaveTx, "cell 1 8,growx");
		_lblSlaveTx.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		
		_lblSlaveRx = new JLabel("?");
		_lblSlaveRx.setHorizontalAlignment(SwingConstants.TRAILING);
		network.add(_lblSlaveRx, "cell 2 8,growx");
		_lblSlaveRx.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		
		_clbPanel = new JPanel();
		_tabbedPane.addTab("CLB", null, _clbPanel, null);
		_clbPanel.setLayout(new MigLayout("", "[grow 50,right][15%][15%][15%][15%][15%][15%]", "[][][][][][][][][][][][]"));
		
		JLabel lblServerIp = new JLabel("General Configuration");
		lblServerIp.setFont(new Font("Tahoma", Font.BOLD, 11));
		_clbPanel.add(lblServerIp, "cell 0 0,alignx left");
		
		// Text fields apply their value on Enter, through their action listeners. Spinners and
		// checkboxes apply on every change.
		JLabel lblenterToApply = new JLabel("* = Press [Enter] to apply value");
		lblenterToApply.setFont(new Font("Dialog", Font.ITALIC, 12));
		_clbPanel.add(lblenterToApply, "cell 3 0 3 1");
		
		JSeparator separator_5 = new JSeparator();
		_clbPanel.add(separator_5, "cell 0 1 7 1,growx");
		
		JLabel lblServerIp_1 = new JLabel("Server IP*");
		_clbPanel.add(lblServerIp_1, "cell 0 2");
		
		_ebSvrIp = new JTextField();
		_ebSvrIp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Resolve into address
					Inet4Address addr = Inet4Address.class.cast(InetAddress.getByName(_ebSvrIp.getText()));
					byte[] bytes = addr.getAddress();
					int addr4 = ((0xFF & bytes[0]) << 24) | ((0xFF & bytes[1]) << 16) | ((0xFF & bytes[2]) << 8) | ((0xFF & bytes[3]) << 0);

					// All-ones MAC makes the CLB resolve the server MAC again
					int[] macResolve = { 0xFFFF, 0xFFFF, 0xFFFF };
					_varCache.stage(ProcVar.NET_IPMUX_SRV_IP, addr4);
					_varCache.stage(ProcVar.NET_IPMUX_SRV_MAC, macResolve);
				} catch (UnknownHostException e) {
					printError(e);
				}
			}
		});
		_clbPanel.add(_ebSvrIp, "cell 1 2 2 1,growx");
		_ebSvrIp.setColumns(10);
		
		_cbDisAHRS = new JCheckBox("Disable AHRS");
		_cbDisAHRS.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				sendSysDisable();
			}
		});
		_clbPanel.add(_cbDisAHRS, "cell 5 2 2 1");
		
		JLabel lblServerMac = new JLabel("Server MAC*");
		_clbPanel.add(lblServerMac, "cell 0 3,alignx trailing");
		
		_ebSvrMac = new JTextField();
		_ebSvrMac.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				String mac = _ebSvrMac.getText();
				try {
					// Exactly 12 hex digits are required, split into three 16-bit words, so
					// A1B2C3D4E5F6 becomes 0xA1B2, 0xC3D4 and 0xE5F6. A wrong length or a bad
					// digit is reported, and nothing is staged.
					if (mac.length() != 12)
						throw new NumberFormatException("MAC address must be 12 hex digits");
					int[] macParsed = new int[3];
					macParsed[0] = Integer.parseInt(mac.substring(0, 4), 16);
					macParsed[1] = Integer.parseInt(mac.substring(4, 8), 16);
					macParsed[2] = Integer.parseInt(mac.substring(8, 12), 16);
					_varCache.stage(ProcVar.NET_IPMUX_SRV_MAC, macParsed);
					
				} catch (Exception e) {
					printError(e);
				}
			}
		});
		_clbPanel.add(_ebSvrMac, "cell 1 3 2 1,growx");
		_ebSvrMac.setColumns(10);
		
		JButton btnResolveMac = new JButton("(Re)Resolve MAC");
		btnResolveMac.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Writes the all-ones MAC into the field and fires the field's own action, so the
				// same parse and stage path runs as for typed input.
				_ebSvrMac.setText("FFFFFFFFFFFF");
				_ebSvrMac.postActionEvent();
			}
		});
		_clbPanel.add(btnResolveMac, "cell 3 3 2 1");
		
		_cbDisHv = new JCheckBox("Disable HV");
		_cbDisHv.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sendSysDisable();
			}
		});
		_clbPanel.add(_cbDisHv, "cell 5 3 2 1");
		
		JLabel lblRunNo = new JLabel("Run Number");
		_clbPanel.add(lblRunNo, "cell 0 4");
		
		_spRunNo = new JSpinner();
		_spRunNo.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				// Each value change stages the run number under id 1204224, the first id in
				// SUBSCR_VARS. setValue in variablesUpdated also fires this listener whenever the
				// incoming value differs from the one shown.
				_varCache.stage(1204224, Integer.class.cast(_spRunNo.getValue()));
			}
		});
		// Integer spinner with no bounds, stepping by 1.
		_spRunNo.setModel(new SpinnerNumberModel(new Integer(0), null, null, new Integer(1)));
		_clbPanel.add(_spRunNo, "cell 1 4 2 1,growx");
		
		_cbDisTmpHum = new JCheckBox("Disable Temp/Hum.");
		_cbDisTmpHum.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sendSysDisable();
			}
		});
		_clbPanel.add(_cbDisTmpHum, "cell 5 4 2 1");
		
		JLabel lblPacketSize = new JLabel("Packet Size");
		_clbPanel.add(lblPacketSize, "cell 0 5");
		
		_spPackSize = new JSpinner();
		_spPackSize.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				_varCache.stage(ProcVar.SYS_STMACH_PKTSIZE, Integer.class.cast(_spPackSize.getValue()));
			}
		});
		// Packet size from 256 to 8972 bytes in steps of 256, default 1024.
		_spPackSize.setModel(new SpinnerNumberModel(1024, 256, 8972, 256));
		_clbPanel.add(_spPackSize, "cell 1 5 2 1,growx");
		
		JLabel lblBytes = new JLabel("bytes");
		_clbPanel.add(lblBytes, "cell 3 5");
		
		JLabel lblTimeSliceLength = new JLabel("Time Slice Length");
		_clbPanel.add(lblTimeSliceLength, "cell 0 6");
		
		_spTimeSlice = new JSpinner();
		_spTimeSlice.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				_varCache.stage(ProcVar.SYS_TIME_SLICE_DUR, Integer.class.cast(_spTimeSlice.getValue()));
			}
		});
		// Time slice from 100 to 10000000 us in steps of 100, default 10000.
		_spTimeSlice.setModel(new SpinnerNumberModel(10000, 100, 10000000, 100));
		_clbPanel.add(_spTimeSlice, "cell 1 6 2 1,growx");
		
		JLabel lblUs = new JLabel("us");
		_clbPanel.add(lblUs, "cell 3 6");
		
		JLabel lblStateMachien = new JLabel("Run Control States");
		lblStateMachien.setFont(new Font("Tahoma", Font.BOLD, 11));
		_clbPanel.add(lblStateMachien, "cell 0 7,alignx left");
		
		JSeparator separator_4 = new JSeparator();
		_clbPanel.add(separator_4, "cell 0 8 7 1,growx");
		
		JButton btnExtState = new JButton("Ext. Status");
		btnExtState.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Fetches the extended status synchronously and applies it at once on the
					// event thread, instead of going through invokeLater as state-change events
					// do.
					_states = _ctrl.clb.getExtendedStatus().get();
					updateStates();
				} catch (CommandException e) {
					printError(e);
				}
			}
		});
		_clbPanel.add(btnExtState, "cell 0 9");
		
		JLabel lblSys = new JLabel("System");
		_clbPanel.add(lblSys, "flowx,cell 1 9");
		
		JLabel lblNet = new JLabel("Network");
		_clbPanel.add(lblNet, "cell 2 9");
		
		JLabel lblOptics = new JLabel("Optics");
		_clbPanel.add(lblOptics, "cell 3 9");
		
		JLabel lblAcoustics = new JLabel("Acoustics");
		_clbPanel.add(lblAcoustics, "cell 4 9");
		
		JLabel lblInstrumentation = new JLabel("Instr");
		_clbPanel.add(lblInstrumentation, "cell 5 9");
		
		JLabel lblBase = new JLabel("Base");
		_clbPanel.add(lblBase, "cell 6 9");
		
		JLabel lblNewLabel_1 = new JLabel("Current State");
		_clbPanel.add(lblNewLabel_1, "cell 0 10");
		
		_subSysStatus = new JLabel("unknown");
		_subSysStatus.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		_subSysStatus.setMinimumSize(new Dimension(64, 14));
		_clbPanel.add(_subSysStatus, "cell 1 10,growx");
		
		_subNetStatus = new JLabel("unknown");
		_subNetStatus.setMinimumSize(new Dimension(64, 14));
		_subNetStatus.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		_clbPanel.add(_subNetStatus, "cell 2 10,growx");
		
		_subOptStatus = new JLabel("unknown");
		_subOptStatus.setMinimumSize(new Dimension(64, 14));
		_subOptStatus.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		_clbPanel.add(_subOptStatus, "cell 3 10,growx");
		
		_subAcsStatus = new JLabel("unknown");
		_subAcsStatus.setMinimumSize(new Dimension(64, 14));
		_subAcsStatus.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		_clbPanel.add(_subAcsStatus, "cell 4 10,growx");
		
		_subInsStatus = new JLabel("unknown");
		_subInsStatus.setMinimumSize(new Dimension(64, 14));
		_subInsStatus.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		_clbPanel.add(_subInsStatus, "flowx,cell 5 10,growx");
		
		_subBseStatus = new JLabel("unknown");
		_subBseStatus.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		_clbPanel.add(_subBseStatus, "cell 6 10,growx");
		
		JLabel lblTargetState = new JLabel("Emit Event");
		_clbPanel.add(lblTargetState, "cell 0 11");

		_pEvents = new JPanel();
		_clbPanel.add(_pEvents, "cell 1 11 5 1,growx,aligny top");
		// Two rows of six cells hold the event buttons created at the end of initialize.
		_pEvents.setLayout(new GridLayout(2, 6, 0, 0));
		
		
		JPanel _optPanel = new JPanel();
		_tabbedPane.addTab("TDC/Octopus", null, _optPanel, null);
		_optPanel.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane_1 = new JScrollPane();
		_optPanel.add(scrollPane_1);
		
		// The optics model is built on the shared cache, and configure sets up its table.
		_tmOptics = new OpticsTableModel(_varCache);
		_tbOptics = new JTable(_tmOptics);
		_tmOptics.configure(_tbOptics);
		scrollPane_1.setViewportView(_tbOptics);
		
		JPanel panel_6 = new JPanel();
		FlowLayout fl_panel_6 = (FlowLayout) panel_6.getLayout();
		fl_panel_6.setHgap(2);
		fl_panel_6.setVgap(2);
		fl_panel_6.setAlignment(FlowLayout.LEFT);
		_optPanel.add(panel_6, BorderLayout.NORTH);
		
		JButton btnSaveOptProfile = new JButton("Save");
		btnSaveOptProfile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				saveOptProfile();
			}
		});
		panel_6.add(btnSaveOptProfile);
		
		JButton btnLoadOptProfile = new JButton("Load");
		btnLoadOptProfile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				loadOptProfile();
			}
		});
		panel_6.add(btnLoadOptProfile);
		

		_selectBitFile = new JFileChooser(".");
		_selectBitFile.setDialogTitle("Select bit file");
        // The chooser shows only .bin files by default.
        FileFilter filter = new FileNameExtensionFilter("BIN File (*.bin)", "bin");
		_selectBitFile.addChoosableFileFilter(filter);
        _selectBitFile.setFileFilter(filter);
		
        
        // Only readable variables go into the table, so Reload asks only for those.
        List<VarInfo> varInfos = new ArrayList<>(ProcVar.VAR_INFO.values());
        for (Iterator<VarInfo> vii = varInfos.iterator(); vii.hasNext(); ) {
        	VarInfo vi = vii.next();
        	if (!vi.isReadable())
        		vii.remove();
        }
		_pvModel = new PVTableModel(varInfos);
		JSplitPane splitPane = new JSplitPane();
		splitPane.setResizeWeight(0.7);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		panel.add(splitPane, BorderLayout.CENTER);
		
		JScrollPane scrollPane_2 = new JScrollPane();
		splitPane.setLeftComponent(scrollPane_2);
		scrollPane_2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane_2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		
		_tblPV = new JTable();
		_tblPV.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPane_2.setViewportView(_tblPV);
		_tblPV.setModel(_pvModel);
		// One renderer serves all columns and shares the model, so each cell can use its row's hex
		// flag.
		_tblPV.setDefaultRenderer(Object.class, new PVTableCellRenderer(_pvModel));
		_tblPV.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// The selection drives the value pane, and a selection of -1 clears it.
		_tblPV.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				_selectedPv = _tblPV.getSelectedRow();
				updatePV();
			}
		});
		
		JPanel panel_value = new JPanel();
		splitPane.setRightComponent(panel_value);
		panel_value.setLayout(new MigLayout("", "[70px][grow]", "[15px,grow][]"));
		
		JLabel lblNewLabel_2 = new JLabel("Value");
		panel_value.add(lblNewLabel_2, "cell 0 0,alignx left,aligny top");
		
		JScrollPane scrollPane_3 = new JScrollPane();
		panel_value.add(scrollPane_3, "cell 1 0 1 2,grow");
		
		_taVars = new JTextArea();
		_taVars.setEditable(false);
		scrollPane_3.setViewportView(_taVars);
		
		_cbAsHex = new JCheckBox("Show as Hex");
		_cbAsHex.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The hex flag belongs to a row. The table is repainted so that the row's cell
				// also shows the new format.
				if (_selectedPv >= 0) {
					_pvModel.setAsHex(_selectedPv, _cbAsHex.isSelected());
					updatePV();
					_tblPV.repaint();
				}
			}
		});
		panel_value.add(_cbAsHex, "cell 0 1,aligny bottom");
		
		JPanel _otherTab = new JPanel();
		_tabbedPane.addTab("Nano Beacon", null, _otherTab, null);
		
		_otherTab.setLayout(new MigLayout("", "[grow 15][grow 15][][grow 15][grow 15][][grow 30]", "[][][][][]"));
		
		JCheckBox chckbxNanoBeacon = new JCheckBox("Nano Beacon");
		// The Nano Beacon box is tied to mask 8 of SYS_SYS_RUN_ENA through its glue object; none
		// of the glue objects is stored in a field.
		new CheckBoxMaskGlue(_varCache, ProcVar.SYS_SYS_RUN_ENA, 8, chckbxNanoBeacon);
		chckbxNanoBeacon.setFont(new Font("Tahoma", Font.BOLD, 11));
		_otherTab.add(chckbxNanoBeacon, "cell 0 0");
		
		JSeparator separator_7 = new JSeparator();
		_otherTab.add(separator_7, "cell 0 1 7 1,growx");
		
		JLabel lblPulseLength = new JLabel("Pulse Period");
		_otherTab.add(lblPulseLength, "cell 0 2,alignx right");
		
		JSpinner spNanoPeriod = new JSpinner();
		// Period, duration and delay count 16 ns steps, as the labels say, so a period of 100 is
		// 1.6 us.
		spNanoPeriod.setModel(new SpinnerNumberModel(new Integer(0), new Integer(0), null, new Integer(100)));
		new IntSpinnerGlue(_varCache, ProcVar.OPT_NANO_PERIOD, spNanoPeriod);
		_otherTab.add(spNanoPeriod, "cell 1 2,growx");
		
		JLabel lblXns = new JLabel("x 16ns");
		_otherTab.add(lblXns, "cell 2 2");
		
		JLabel lblPulseCount = new JLabel("Pulse count");
		_otherTab.add(lblPulseCount, "cell 3 2,alignx right");
		
		JSpinner spNanoCount = new JSpinner();
		new IntSpinnerGlue(_varCache, ProcVar.OPT_NANO_PCOUNT, spNanoCount);
		spNanoCount.setModel(new SpinnerNumberModel(new Integer(0), new Integer(0), null, new Integer(1)));
		_otherTab.add(spNanoCount, "cell 4 2,growx");
		
		JLabel lblPulseDuration = new JLabel("Pulse Duration");
		_otherTab.add(lblPulseDuration, "cell 0 3,alignx right");
		
		JSpinner spNanoDur = new JSpinner();
		spNanoDur.setModel(new SpinnerNumberModel(new Integer(0), new Integer(0), null, new Integer(1)));
		new IntSpinnerGlue(_varCache, ProcVar.OPT_NANO_LENGTH, spNanoDur);
		_otherTab.add(spNanoDur, "cell 1 3,growx");
		
		JLabel label = new JLabel("x 16ns");
		_otherTab.add(label, "cell 2 3");
		
		JLabel lblVoltage = new JLabel("Voltage");
		_otherTab.add(lblVoltage, "cell 3 3,alignx right");
		
		JSpinner spNanoVoltage = new JSpinner();
		// Voltage from 0 to 30000 mV in steps of 1000.
		spNanoVoltage.setModel(new SpinnerNumberModel(0, 0, 30000, 1000));
		new IntSpinnerGlue(_varCache, ProcVar.OPT_NANO_VOLT, spNanoVoltage);
		_otherTab.add(spNanoVoltage, "cell 4 3,growx");
		
		JLabel lblV = new JLabel("mV");
		_otherTab.add(lblV, "cell 5 3");
		
		JLabel lblDelay_1 = new JLabel("Delay");
		_otherTab.add(lblDelay_1, "cell 0 4,alignx right");
		
		JSpinner spNanoDelay = new JSpinner();
		// Delay up to 31250000 steps; at 16 ns each that is 500000000 ns, or 0.5 s.
		spNanoDelay.setModel(new SpinnerNumberModel(0, 0, 31250000, 1));
		_otherTab.add(spNanoDelay, "cell 1 4,growx");
		new IntSpinnerGlue(_varCache, ProcVar.OPT_NANO_DELAY, spNanoDelay);
		
		JLabel label_1 = new JLabel("x 16ns");
		_otherTab.add(label_1, "cell 2 4");
		
		JCheckBox chckbxDisSUC = new JCheckBox("Disable step-up regulator");
		_otherTab.add(chckbxDisSUC, "cell 4 4 3 1");
		
		// Shares SYS_SYS_DISABLE with the three disable boxes on the CLB tab, each box owning its
		// own bits.
		new CheckBoxMaskGlue(_varCache, ProcVar.SYS_SYS_DISABLE, 8, chckbxDisSUC);
		
		// Keyboard focus moves through the Nano Beacon controls in this order rather than in
		// layout order.
		_otherTab.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[]{chckbxNanoBeacon, spNanoPeriod, spNanoDur, spNanoDelay, spNanoCount, spNanoVoltage, chckbxDisSUC}));

		
		
		JPanel logPane = new JPanel();
		_tabbedPane.addTab("Logging", null, logPane, null);
		logPane.setLayout(new BorderLayout(0, 0));
		
		JPanel panel_7 = new JPanel();
		FlowLayout fl_panel_7 = (FlowLayout) panel_7.getLayout();
		fl_panel_7.setHgap(2);
		fl_panel_7.setVgap(2);
		fl_panel_7.setAlignment(FlowLayout.LEADING);
		logPane.add(panel_7, BorderLayout.SOUTH);
		
		// While this box is checked, the timer task polls the log; a failed log request unchecks
		// it.
		_cbShowLogging = new JCheckBox("Show logging");
		panel_7.add(_cbShowLogging);
		
		JButton btnClear = new JButton("Clear");
		btnClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_logText.setText("");
			}
		});
		panel_7.add(btnClear);
		
		JScrollPane scrollPane_4 = new JScrollPane();
		scrollPane_4.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		logPane.add(scrollPane_4, BorderLayout.CENTER);
		
		_logText = new JTextArea();
		_logText.setFont(new Font("Monospaced", _logText.getFont().getStyle(), _logText.getFont().getSize()));
		_logText.setFocusTraversalKeysEnabled(false);
		// The log area takes no focus, so keyboard traversal skips it.
		_logText.setFocusable(false);
		_logText.setEditable(false);
		scrollPane_4.setViewportView(_logText);
		
		new SmartScroller(scrollPane_4);

		// Creates one button per ClbEvent, labelled with its toString. All of them are disabled
		// once the frame is shown, until a state list lets updateEventButtons enable some.
		for (ClbEvent event : events) {
			JButton button = new JButton(event.toString());
			_buttonEventMapping.put(button, event);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e){
					// Each listener finds its event from the clicked button in the map instead of
					// capturing the loop variable.
					ClbEvent event = _buttonEventMapping.get(JButton.class.cast(e.getSource()));
					
					tryEvent(event);
				}
			});
			_pEvents.add(button);
		}
		
		// Force the PV column widths once the table has been laid out.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				_tblPV.getColumnModel().getColumn(0).setPreferredWidth(80);
				_tblPV.getColumnModel().getColumn(1).setPreferredWidth(120);
				_tblPV.getColumnModel().getColumn(2).setPreferredWidth(60);
				_tblPV.getColumnModel().getColumn(3).setPreferredWidth(400);
			}
		});

		// This chooser opens in the platform's default directory, while the bit file chooser
		// starts in the working directory.
		_fcOptProfile = new JFileChooser();
		_fcOptProfile.setDialogTitle("Optics profile");
        FileFilter optfilter = new FileNameExtensionFilter("OPT File (*.opt)", "opt");
		_fcOptProfile.addChoosableFileFilter(optfilter);
        _fcOptProfile.setFileFilter(optfilter);

        // Lists every control that needs a live connection; updateEnableState toggles exactly
        // these.
        Collections.addAll(_enabledWhenConn, new Component[] {
        		_btnExecutePing,
        		btnReadData, 
        		btnUpdate,
        		btnVerify,
        		btnBoot,
        		btnSystemInformation,
        		btnStopGoldenImg,
        		btnUnlockGoldenImage,
        		_cbDisAHRS,
        		_cbDisHv,
        		_cbDisTmpHum,
        		btnLoadOptProfile,
        		btnSaveOptProfile, 
        		_tbOptics,
        		btnExtState,
        		btnSystemInformation,
        		_ebSvrIp, _ebSvrMac, _spPackSize, _spTimeSlice, _spRunNo,
        		btnResolveMac,
        		spNanoCount,
        		spNanoDelay,
        		spNanoDur,
        		spNanoPeriod, 
        		spNanoVoltage,
        		chckbxDisSUC,
        		chckbxNanoBeacon,
        		btnReload
        });
	}


	protected JButton getBtnConnect() {
		return _btnConnect;
	}


	protected JTabbedPane getTabbedPane() {
		return _tabbedPane;
	}


	protected JPanel getPanel_3() {
		return _sysPanel;
	}


	/**
	 * Called by the cache with the ids that changed. Each block refreshes only the widgets whose
	 * id is in the set, reading the value through getStaged with a default for missing data. The
	 * NET_WR_DELTA block returns early when no array is cached, and it is the last block, so
	 * nothing after it is skipped.
	 */
	@Override
	public void variablesUpdated(Collection<Integer> varIds) {
		if (varIds.contains(1204224))
			_spRunNo.setValue(_varCache.getStaged(1204224, Integer.class, 0));
		if (varIds.contains(ProcVar.SYS_STMACH_PKTSIZE))
			_spPackSize.setValue(_varCache.getStaged(ProcVar.SYS_STMACH_PKTSIZE, Integer.class, 0));
		if (varIds.contains(ProcVar.SYS_TIME_SLICE_DUR))
			_spTimeSlice.setValue(_varCache.getStaged(ProcVar.SYS_TIME_SLICE_DUR, Integer.class, 0));
		if (varIds.contains(ProcVar.NET_IPMUX_SRV_IP)) {
			// The server IP is read as a long and split by shifts, so 0xC0A8010A gives 192, 168, 1
			// and 10.
			long l = _varCache.getStaged(ProcVar.NET_IPMUX_SRV_IP, Long.class, 0L);
			int[] comps = new int[4];
			comps[0] = (int) ((0xFF) & (l >> 24));
			comps[1] = (int) ((0xFF) & (l >> 16));
			comps[2] = (int) ((0xFF) & (l >> 8));
			comps[3] = (int) ((0xFF) & (l >> 0));
			_ebSvrIp.setText(String.format("%d.%d.%d.%d", comps[0], comps[1], comps[2], comps[3]));
		}
		if (varIds.contains(ProcVar.NET_IPMUX_SRV_MAC)) {
			int[] vals = _varCache.getStaged(ProcVar.NET_IPMUX_SRV_MAC, int[].class, null);
			// A missing or wrong-length MAC is not shown; the checks below still run. This formats
			// the three 16-bit words back into the 12-digit form the MAC field parses, so
			// {0x0011, 0x2233, 0x4455} shows as "001122334455".
			if (vals != null && vals.length == 3)
				_ebSvrMac.setText(String.format("%04X%04X%04X", vals[0], vals[1], vals[2]));
		}

		if (varIds.contains(ProcVar.SYS_SYS_DISABLE)) {
			// Each checkbox mirrors its bit. setSelected fires no action event, so this does not
			// call sendSysDisable and stage the word again.
			int val = _varCache.getStaged(ProcVar.SYS_SYS_DISABLE, Integer.class, 0);				
			_cbDisAHRS.setSelected((val & ProcVar.SYS_SYS_DISABLE_AHRS) != 0);
			_cbDisHv.setSelected((val & ProcVar.SYS_SYS_DISABLE_HV) != 0);
			_cbDisTmpHum.setSelected((val & ProcVar.SYS_SYS_DISABLE_TEMP_HUM) != 0);
		}
		
		if (varIds.contains(ProcVar.NET_WR_BITSLIDE))
			_lblBitSlide.setText(Integer.toString(_varCache.getStaged(ProcVar.NET_WR_BITSLIDE, Integer.class, -1)));
		if (varIds.contains(ProcVar.NET_WR_MU))
			_lblRoundTrip.setText(_varCache.getStaged(ProcVar.NET_WR_MU, BigInteger.class, BigInteger.ZERO).toString());
			
		if (varIds.contains(ProcVar.NET_WR_ST_GEN))
			_lblWrStGen.setText(Utils.safeLookup(WR_ST_GEN, _varCache.getStaged(ProcVar.NET_WR_ST_GEN, Integer.class, -1)));
		if (varIds.contains(ProcVar.NET_WR_ST_PTP))
			_lblWrStPtp.setText(Utils.safeLookup(WR_ST_PTP, _varCache.getStaged(ProcVar.NET_WR_ST_PTP, Integer.class, -1)));
		if (varIds.contains(ProcVar.NET_WR_ST_SERV))
			_lblWrStServo.setText(Utils.safeLookup(WR_ST_SERV, _varCache.getStaged(ProcVar.NET_WR_ST_SERV, Integer.class, -1)));

		if (varIds.contains(ProcVar.NET_WR_DELTA)) {
			int[] delays = _varCache.<int[]>getStaged(ProcVar.NET_WR_DELTA, int[].class, null);
			if (delays == null)
				return;
		
			// Array order is slave TX, slave RX, master TX, master RX, at indexes 0 to 3.
			_lblMasterRx.setText(Integer.toString(delays[3]));
			_lblMasterTx.setText(Integer.toString(delays[2]));
			_lblSlaveRx .setText(Integer.toString(delays[1]));
			_lblSlaveTx .setText(Integer.toString(delays[0]));
		}
	}

	/**
	 * Sends all values returned by flushStaged in one setVars call and waits for the reply,
	 * whatever ids triggered the call. A failed send is only reported in the status bar.
	 */
	@Override
	public void variablesStaged(Collection<Integer> varIds) {
		Map<Integer, Object> toModify = _varCache.flushStaged();
		
		try {
			_ctrl.clb.setVars(toModify).get();
		} catch (CommandException e) {
			printError(e);
		} catch (MessageException e) {
			printError(e);
		}
	}
	
	
	/**
	 * Log position passed to logGet; each reply's lastId advances it, and disconnect resets it to
	 * 0.
	 */
	private long _lastLogId = 0;
	/**
	 * True from sending a log request until its reply or failure. It is volatile because the timer
	 * thread reads it.
	 */
	private volatile boolean _logPending = false;
	/**
	 * On a reply it records the new position and appends each line. A non-empty batch triggers
	 * another request at once, so a backlog is drained batch by batch instead of one batch per
	 * second. A failure unchecks Show logging, which stops the timer from polling.
	 */
	private ResponseHandler<LogData> _handler = new ResponseHandler<CmdSystem.LogData>() {
		@Override
		public void responseValue(Response<CmdSystem.LogData> r, CmdSystem.LogData value) {
			_logPending = false;
			_lastLogId = value.lastId;
			for (String s : value.lastLines)
				_logText.append(s+"\n");
			
			if (value.lastLines.length > 0)
				updateLogging();
		}
		
		@Override
		public void responseException(Response<CmdSystem.LogData> r, Exception e) {
			_logPending = false;
			printError(e);
			_cbShowLogging.setSelected(false);
		}
	};
	private JTextArea _logText;
	private JCheckBox _cbShowLogging;

	private void updateLogging() {
		// Asks for lines after _lastLogId; the reply is handled asynchronously by _handler.
		// _ctrl is read once, as a disconnect on the event thread may clear it meanwhile. While a
		// request is pending the timer asks for nothing, so no line is fetched twice.
		Control ctrl = _ctrl;
		if (ctrl == null)
			return;
		_logPending = true;
		Response<LogData> lr = ctrl.sys.logGet(_lastLogId);
		lr.setHandler(_handler);
	}


	/**
	 * Runs each second on the timer's own thread. It does nothing while disconnected, while
	 * logging is hidden or while a log request is still pending.
	 */
	private TimerTask _updateTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (_ctrl == null)
				return;
			
			if (_cbShowLogging.isSelected() && !_logPending)
				updateLogging();
		}
	};
	
	
}
