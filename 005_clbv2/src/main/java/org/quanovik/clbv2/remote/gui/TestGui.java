/*
 * A Swing desktop client for remotely exercising one logic board over a Control connection. It
 * covers bus reads, boot and firmware update, variable inspection, run configuration, per-channel
 * optics settings, state events and log retrieval. Board values flow into a shared VarCache,
 * either from subscribed updates or from explicit queries. The cache calls variablesUpdated, which
 * refreshes the widgets. Edits in the widgets are staged into the same cache, which calls
 * variablesStaged, and that sends every staged value to the board in one setVars request. Most
 * actions use _ctrl and must run between Connect and Disconnect; updateEnableState disables their
 * components while it is null.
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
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
import org.quanovik.clbv2.remote.CmdSystem;
import org.quanovik.clbv2.remote.ConsoleBridge;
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
import org.quanovik.tools.SmartScroller;
import org.quanovik.tools.Utils;

public class TestGui implements VariableListener {
	/**
	 * Lookup tables from the numeric state values reported in NET_WR_ST_GEN, NET_WR_ST_PTP and
	 * NET_WR_ST_SERV to the text shown in the three Network status labels. They are filled once
	 * here and only read afterwards, through Utils.safeLookup in variablesUpdated.
	 */
	private static final Map<Integer, String> WR_ST_GEN, WR_ST_SERV, WR_ST_PTP;
	static {
		WR_ST_GEN = new HashMap<>();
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

		// Same pattern for the PTP state variable; the keys come from ProcVar constants, so a
		// value the board reports that is not listed here has no entry.
		WR_ST_PTP = new HashMap<>();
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

		// Servo state names; variablesUpdated looks these up with -1 as the value when the cache
		// has nothing staged for the variable.
		WR_ST_SERV = new HashMap<>();
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_SYNC_NSEC, "SYNC_NSEC");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_SYNC_TAI, "SYNC_TAI");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_SYNC_PHASE, "SYNC_PHASE");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_TRACK_PHASE, "TRACK_PHASE");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_WAIT_SYNC_IDLE, "WAIT_SYNC_IDLE");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_WAIT_OFFSET_STABLE, "WAIT_OFFSET_STABLE");
		WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_UNINITIALIZED, "UNINITIALIZED");
	}
	private JFrame _frame;
	private JTextField _clbIpAddress;
	private Control _ctrl;
	private JButton _btnConnect;
	private JTabbedPane _tabbedPane;
	private JPanel _sysPanel;
	private JLabel _lblPingResult, _lbLdIdle, _lbLdTask, _lbLdIRQ, _lbTemp;
	private JButton _btnExecutePing;
	/**
	 * Components that make sense only with an open connection. updateEnableState switches them all
	 * on or off together, based on whether _ctrl is null; the list is filled at the end of
	 * initialize.
	 */
	private List<Component> _enabledWhenConn = new ArrayList<>();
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
	 * Maps each generated event button back to the event it sends. The one shared listener reads
	 * its source button from this map, and updateEventButtons walks it to enable or disable the
	 * buttons.
	 */
	private Map<JButton, CmdLogicBoard.ClbEvent> _buttonEventMapping = new HashMap<>();
	/**
	 * Events allowed by the most recently reported subsystem states. updateStates rebuilds it, and
	 * the event buttons are enabled only for members of this set.
	 */
	private Set<CmdLogicBoard.ClbEvent> _possibleEvents = new HashSet<>();
	private JTable _tblPV;
	private PVTableModel _pvModel;
	/**
	 * Row index of the selected entry in the variables table, or -1 when no row is selected.
	 * updatePV clears the value pane in that case.
	 */
	private int _selectedPv = -1;
	private JTextArea _taVars;
	private JCheckBox _cbAsHex;
	private JTable _tbOptics;
	/**
	 * Daemon timer that drives the live-log polling task once a second; being a daemon, it does
	 * not keep the JVM running after the window is disposed.
	 */
	private Timer _timer;
	private OpticsTableModel _tmOptics;
	/**
	 * Central store of board variables. Received values go in through update and user edits
	 * through stage; both feed back to this object through the VariableListener callbacks.
	 */
	private VarCache _varCache = new VarCache();
	private JTextField _ebSvrIp;
	private JSpinner _spRunNo;
	private JSpinner _spPackSize;
	private JSpinner _spTimeSlice;
	/**
	 * One listener object is shared by every firmware update and verify run, so its progress
	 * fields hold the state of the latest run only.
	 */
	private final UpdateListener _udl = new UpdateListener();
	private JTextField _ebSvrMac;
	private JSpinner _spBootImage;
	/**
	 * Set only by main when the single argument is --unsafe. initialize reads it to show the
	 * golden-image unlock button and to let the update index spinner reach 0.
	 */
	private static boolean UNSAFE = false;
	private JLabel _lbImgType;
	private JLabel _lbSwRev;
	private JLabel _lbHwRev;
	private JLabel _subBseStatus;
	/**
	 * Latest subsystem state list. It is written by the board's state-change handler and by the
	 * Ext. Status button, and read on the event thread by updateStates; volatile makes the
	 * handler's write visible to that thread.
	 */
	private volatile List<CmdLogicBoard.ClbSysState> _states = null;
	private JLabel _statusBar;
	/**
	 * Time-of-day prefix for status bar errors; for example an error at 14:03:07 shows as
	 * "14:03:07 ERROR: ...".
	 */
	private SimpleDateFormat _errTimeFmt = new SimpleDateFormat("HH:mm:ss");
	private JCheckBox _cbDisTmpHum;
	private JCheckBox _cbDisHv;
	private JCheckBox _cbDisAHRS;
	private JFileChooser _fcOptProfile;
	private JLabel _lblWrStGen;
	private JLabel _lblWrStPtp;
	private JLabel _lblWrStServo;
	private JLabel _lblBitSlide;
	// variables subscribed to when connecting
	private static final int[] SUBSCR_VARS = {
		ProcVar.SYS_RUN_NUMBER,
		ProcVar.SYS_STMACH_PKTSIZE,
		ProcVar.SYS_TIME_SLICE_DUR,
		ProcVar.NET_IPMUX_SRV_IP,
		ProcVar.NET_IPMUX_SRV_MAC,
		ProcVar.SYS_SYS_DISABLE,
		ProcVar.NET_WR_BITSLIDE,
		ProcVar.NET_WR_MU,
		ProcVar.NET_RX_INPUT_POWER,
		ProcVar.OPT_HR_VETO_ENA_CH,
		ProcVar.OPT_MULHIT_ENA_CH,
		ProcVar.OPT_CHAN_ENABLE,
		ProcVar.NET_WR_ST_GEN,
		ProcVar.NET_WR_ST_PTP,
		ProcVar.NET_WR_ST_SERV,
		ProcVar.SYS_SYS_RUN_ENA,
		ProcVar.OPT_NANO_DELAY,
		ProcVar.OPT_NANO_LENGTH,
		ProcVar.OPT_NANO_PCOUNT,
		ProcVar.OPT_NANO_PERIOD,
		ProcVar.OPT_NANO_VOLT
	};
	private JLabel _lblRoundTrip;
	private JTextArea _logText;
	private JCheckBox _cbShowLogging;
	private ConsoleBridge _cb;

	/**
	 * Entry point: it sets the log level and system look and feel, then builds and shows the
	 * window on the event dispatch thread. A look-and-feel failure is printed and the default is
	 * kept.
	 */
	public static void main(String[] args) {
		Logger.setLevel(Logger.LogLevel.INFO);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Unsafe mode needs exactly one argument equal to --unsafe; any other argument list,
		// including --unsafe with extra arguments, leaves it off.
		if (args.length == 1 && args[0].equals("--unsafe")) {
			UNSAFE = true;
		}
		// Swing components must be created on the event dispatch thread, so construction is queued
		// there instead of run on the main thread.
		EventQueue.invokeLater(new Runnable() {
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
	 * initialize must run first, because the cache listener and timer callbacks touch widgets that
	 * it creates.
	 */
	public TestGui() {
		initialize();
		_varCache.addVarListener(VarCache.ANY, this);
		// The timer thread is a daemon (the true argument), so it does not hold the process open
		// after the frame is disposed.
		_timer = new Timer(true);
		// First run after 1000 ms, then every 1000 ms at a fixed rate; each tick only polls the
		// live log.
		_timer.scheduleAtFixedRate(_updateTimerTask, 1000, 1000);
	}

	/**
	 * Receives firmware update and verify callbacks, which may arrive off the event thread. It
	 * copies their values into fields and hands all widget work to SwingUtilities.invokeLater.
	 */
	private class UpdateListener implements FWUpdate.FWUpdateListener {
		/**
		 * True between the first progress callback and a completion or failure callback.
		 */
		boolean busy = false;
		private int _chunk;
		private int _chunkMax;
		private Exception _error;
		private List<Integer> _failedChunks;

		/**
		 * Runs on the event thread. The progress bar maximum is reset only when the chunk count
		 * changes, then the bar is set to the current chunk.
		 */
		public void updateFWProgress() {
			if (_fwUpdateProgress.getMaximum() != _chunkMax) {
				_fwUpdateProgress.setMaximum(_chunkMax);
			}
			_fwUpdateProgress.setValue(_chunk);
		}

		/**
		 * Runs on the event thread after verifyComplete has stored the failed chunk list and the
		 * total chunk count.
		 */
		public void showVerifyReport() {
			if (_failedChunks.size() == 0) {
				JOptionPane.showMessageDialog(_frame, "Verify complete", "No errors detected", JOptionPane.INFORMATION_MESSAGE);
			} else {
				StringBuilder build = new StringBuilder();
				build.append("Image is not the same\n");
				// Short lists are shown in full. With ten or more mismatches the dialog shows the
				// first five, an ellipsis and the last four, so it stays a fixed size.
				if (_failedChunks.size() < 10) {
					for (int i = 0; i < _failedChunks.size(); i++) {
						build.append(String.format("%d: %08x\n", i + 1, _failedChunks.get(i)));
					}
				} else {
					// Entries are numbered from 1 and the chunk value is printed as eight hex
					// digits; the first failed chunk 0x1f shows as "1: 0000001f".
					for (int i = 0; i < 5; i++) {
						build.append(String.format("%d: %08x\n", i + 1, _failedChunks.get(i)));
					}
					build.append("...\n");
					// i runs from -4 to -1 to take the last four entries. With 12 failures the
					// indexes are 8 to 11, shown as numbers 9 to 12.
					for (int i = -4; i < 0; i++) {
						build.append(String.format("%d: %08x\n", _failedChunks.size() + i + 1,
								_failedChunks.get(_failedChunks.size() + i)));
					}
				}
				// For example "Total mismatches: 12 of 250", where 250 is the chunk count given to
				// verifyComplete.
				build.append(String.format("Total mismatches: %d of %d\n", _failedChunks.size(), _chunkMax));
				JOptionPane.showMessageDialog(_frame, build.toString(), "Verify complete", JOptionPane.INFORMATION_MESSAGE);
			}
		}

		/**
		 * Called for every chunk. The values are stored each time, but a repaint is queued only on
		 * some chunks, so the event queue is not flooded.
		 */
		public void updateVerifyProgress(int chunk, int chunkMax) {
			busy = true;
			_chunk = chunk;
			_chunkMax = chunkMax;
			// Redraws at every multiple of 100 and at the last chunk. With chunkMax 250 the bar is
			// redrawn at chunks 0, 100, 200 and 250.
			if (chunk % 100 == 0 || chunk == chunkMax) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateFWProgress();
					}
				});
			}
		}

		/**
		 * After an update the eventTarget request is sent again on the event thread, before the
		 * confirmation dialog; its response is not awaited.
		 */
		public void updateComplete() {
			busy = false;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_ctrl.sys.eventTarget();
					JOptionPane.showMessageDialog(_frame, "Update completed!", "Ok!", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}

		/**
		 * Stores the result for showVerifyReport, which reads both fields once the queued task
		 * runs.
		 */
		public void verifyComplete(int chunks, List<Integer> failedChunks) {
			busy = false;
			_failedChunks = failedChunks;
			_chunkMax = chunks;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showVerifyReport();
				}
			});
		}

		/**
		 * The exception is kept in a field so the queued task can report it through printError on
		 * the event thread.
		 */
		public void updateVerifyFailed(Exception e) {
			busy = false;
			_error = e;

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					printError(_error);
				}
			});
		}
	}

	/**
	 * Id of the last live-log line received. The next logGet request starts after it, and
	 * Disconnect resets it to 0 for the next session.
	 */
	private long _lastLogId = 0;
	/**
	 * True while a logGet request is outstanding; the timer skips its poll meanwhile, so two
	 * requests never overlap. volatile because the timer thread reads it.
	 */
	private volatile boolean _logPending = false;
	/**
	 * Handles the answers to live-log requests, appending the returned lines to the log area.
	 */
	private ResponseHandler<CmdSystem.LogData> _handler = new ResponseHandler<CmdSystem.LogData>() {

		// The pending flag is cleared first, so the follow-up request below or the next timer tick
		// may run.
		public void responseValue(Response<CmdSystem.LogData> resp, CmdSystem.LogData value) {
			_logPending = false;
			// Moves the position forward so later requests ask only for lines after this id.
			_lastLogId = value.lastId;
			for (String s : value.lastLines) {
				_logText.append(s + "\n");
			}
			// A non-empty batch means more lines may be waiting, so another request goes out at
			// once without waiting for the next tick; an empty batch ends the chain until the
			// timer polls again.
			if (value.lastLines.length > 0) {
				updateLogging();
			}

		}

		// On failure the live-log checkbox is cleared, so the timer stops polling until the user
		// ticks it again.
		public void responseException(Response<CmdSystem.LogData> resp, Exception e) {
			_logPending = false;
			printError(e);
			// Without this, the timer would retry the failing request every second.
			_cbShowLogging.setSelected(false);
		}
	};

	/**
	 * Sends one logGet request starting after _lastLogId and routes its answer to _handler. It is
	 * called from the timer thread and from the handler itself.
	 */
	private void updateLogging() {
		// _ctrl is read once, as a disconnect on the event thread may clear it meanwhile. While a
		// request is pending the timer asks for nothing, so no line is fetched twice.
		Control ctrl = _ctrl;
		if (ctrl == null)
			return;
		_logPending = true;
		Response<CmdSystem.LogData> lr = ctrl.sys.logGet(_lastLogId);
		lr.setHandler(_handler);
	}

	/**
	 * Polls the live log once a second while the Show live logging checkbox is ticked and no
	 * request is pending. It does nothing while disconnected.
	 */
	private TimerTask _updateTimerTask = new TimerTask() {
		public void run() {
			if (_ctrl == null) {
				return;
			}
			// Both conditions are checked on every tick; unticking the box stops polling without
			// cancelling the timer.
			if (_cbShowLogging.isSelected() && !_logPending) {
				updateLogging();
			}
		};
	};
	/**
	 * Indexes of the 31 optics channels, 0 to 30. It is used as the target list when no table row
	 * is selected.
	 */
	private static final int[] ALL_ROWS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
			22, 23, 24, 25, 26, 27, 28, 29, 30 };
	private JSpinner _spHighVoltage;
	private JSpinner _spThreshold;
	private JSpinner _spRetrieveLog;

	/**
	 * Sends an asynchronous request for the channel enable mask, status, PMT ids, high voltages
	 * and thresholds. It is triggered by each periodic board update. The answer is stored in the
	 * cache and then shown in the variables table.
	 */
	private void queryOptics() {
		Response<Map<Integer, Object>> resp = _ctrl.clb.getVars(ProcVar.OPT_CHAN_ENABLE,
				ProcVar.OPT_CHAN_STATUS, ProcVar.OPT_PMT_ID, ProcVar.OPT_PMT_HIGHVOLT, ProcVar.OPT_PMT_THRESHOLD);
		resp.setHandler(new ResponseHandler<Map<Integer, Object>>() {

			public void responseValue(Response<Map<Integer, Object>> resp, Map<Integer, Object> result) {
				// A null result is ignored, leaving the cache and table unchanged.
				if (result == null) {
					return;
				}
				// The cache is updated before the table so the cache listener and the table
				// reflect the same values.
				_varCache.update(result);
				updateTable(result);
			}

			public void responseException(Response<Map<Integer, Object>> resp, Exception e) {
				printError(e);
			}
		});
	}

	/**
	 * Blocking read of the network delay variable, done once right after connecting; the value
	 * only goes into the cache, and a failure is reported in the status bar.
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
	 * Writes the staged optics settings of all 31 channels to a properties file of the user's
	 * choice. Nothing is written if the dialog is cancelled or any of the three arrays has nothing
	 * staged.
	 */
	private void saveOptProfile() {
		if (_fcOptProfile.showSaveDialog(_frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		Properties p = new Properties();
		// The staged values are used, so edits not yet confirmed by the board are saved too.
		short[] hv = _varCache.getStaged(ProcVar.OPT_PMT_HIGHVOLT, short[].class, null);
		int[] ids = _varCache.getStaged(ProcVar.OPT_PMT_ID, int[].class, null);
		short[] ths = _varCache.getStaged(ProcVar.OPT_PMT_THRESHOLD, short[].class, null);
		// All three arrays are needed to write the per-channel keys; if any is missing the status
		// bar says so and no file is written.
		if (hv == null || ids == null || ths == null) {
			_statusBar.setText("Can't save!");
			return;
		}
		// The enable mask is stored as hex, with 0 used when nothing is staged; a mask with
		// channels 0 and 2 enabled is written as "5".
		p.setProperty("ch_enabled",
				Integer.toHexString(_varCache.getStaged(ProcVar.OPT_CHAN_ENABLE, Integer.class, 0)));
		// Writes keys ch0 to ch30, each with .id in hex and .hv and .ths in decimal, so the arrays
		// must hold at least 31 entries.
		for (int i = 0; i <= 30; i++) {
			String chKey = String.format("ch%d", i);
			p.setProperty(chKey + ".id", Integer.toHexString(ids[i]));
			p.setProperty(chKey + ".hv", Short.toString(hv[i]));
			p.setProperty(chKey + ".ths", Short.toString(ths[i]));
		}
		try {
			// Uses the selected file as typed. The chooser's selection is updated when the
			// extension is added, so the next dialog starts from the saved name.
			File f = _fcOptProfile.getSelectedFile();
			String fName = f.getName();
			// Adds the extension when it is missing: "profile" is saved as "profile.opt", while
			// "profile.opt" is kept as is.
			if (!fName.endsWith(".opt")) {
				f = new File(f.getParentFile(), fName + ".opt");
				_fcOptProfile.setSelectedFile(f);
			}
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
	 * thresholds. The PMT ids are only compared against the board's staged ids; they are never
	 * staged. A cancelled dialog or unreadable file leaves the cache unchanged.
	 */
	private void loadOptProfile() {
		if (_fcOptProfile.showOpenDialog(_frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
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
		// The board's current ids, used for the mismatch check below; null if none are staged, in
		// which case the check treats them as different.
		int[] my_ids = _varCache.getStaged(ProcVar.OPT_PMT_ID, int[].class, null);
		int[] ids = new int[31];
		short[] hv = new short[31];
		short[] ths = new short[31];
		// The mask was written with Integer.toHexString, so it is read back in base 16.
		int ch_en = Integer.parseInt(p.getProperty("ch_enabled"), 16);
		for (int i = 0; i <= 30; i++) {
			String chKey = String.format("ch%d", i);
			// Ids are parsed as long and then narrowed, because toHexString writes negative ints
			// in unsigned form. For example "ffffffff" overflows Integer.parseInt but becomes -1
			// through Long.
			ids[i] = (int) Long.parseLong(p.getProperty(chKey + ".id"), 16);
			hv[i] = Short.parseShort(p.getProperty(chKey + ".hv"));
			ths[i] = Short.parseShort(p.getProperty(chKey + ".ths"));
		}
		// When the ids differ, the user must confirm with Yes; any other answer, including closing
		// the dialog, abandons the load before anything is staged.
		if (!Arrays.equals(my_ids, ids)) {
			int r = JOptionPane.showConfirmDialog(_frame,
					"The PMT IDs loaded from the file do not match those on the CLB\n" + "Do you wish to continue loading?",
					"PMT ID mismatch", JOptionPane.YES_NO_OPTION);
			if (r != JOptionPane.YES_OPTION) {
				return;
			}
		}
		// All three values are staged in one call, so they reach variablesStaged and go to the
		// board in a single setVars request.
		Map<Integer, Object> optConf = new HashMap<>();
		optConf.put(ProcVar.OPT_CHAN_ENABLE, ch_en);
		optConf.put(ProcVar.OPT_PMT_HIGHVOLT, hv);
		optConf.put(ProcVar.OPT_PMT_THRESHOLD, ths);
		_varCache.stage(optConf);
	}

	/**
	 * Converts a result keyed by variable id into one keyed by VarInfo, as the variables table
	 * model needs, and then refreshes the value pane.
	 */
	private void updateTable(Map<Integer, Object> result) {
		Map<VarInfo, Object> newValues = new HashMap<>();
		for (Map.Entry<Integer, Object> entry : result.entrySet()) {
			// An id not present in ProcVar.VAR_INFO is stored under a null key.
			VarInfo info = ProcVar.VAR_INFO.get(entry.getKey());
			newValues.put(info, entry.getValue());
		}
		_pvModel.setData(newValues);
		updatePV();
	}

	/**
	 * Shows the selected variable's value in the text area, formatted by the table's cell
	 * renderer, and syncs the hex checkbox with that row's setting.
	 */
	private void updatePV() {
		if (_selectedPv == -1) {
			_taVars.setText("");
			return;
		}
		// Column 3 of the table model holds the value, matching the widest column set in
		// initialize.
		Object v = _pvModel.getValueAt(_selectedPv, 3);
		VarInfo vi = _pvModel.varInfo()[_selectedPv];
		String s = PVTableCellRenderer.render(v, vi, _pvModel.asHex(_selectedPv));
		_taVars.setText(s);
		_cbAsHex.setSelected(_pvModel.asHex(_selectedPv));
	}

	/**
	 * The bit layout is AHRS 0x01, temperature/humidity 0x02, HV 0x04 and power-board ADC 0x10.
	 * Bit 0x08 of the same variable is bound to the step-up regulator checkbox on the Nano Beacon
	 * tab; it and the other bits keep their value.
	 */
	private void sendSysDisable() {
		// Clears only the four checkbox bits before setting them again. For example a staged 0x1F
		// becomes 0x08 after the mask, so the step-up bit survives; with only HV ticked the staged
		// value is 0x08 | SYS_SYS_DISABLE_HV.
		int sysDis = _varCache.getStaged(ProcVar.SYS_SYS_DISABLE, Integer.class, 0) & ~0x17;
		if (_cbDisAHRS.isSelected())
			sysDis |= ProcVar.SYS_SYS_DISABLE_AHRS;
		if (_cbDisHv.isSelected())
			sysDis |= ProcVar.SYS_SYS_DISABLE_HV;
		if (_cbDisTmpHum.isSelected())
			sysDis |= ProcVar.SYS_SYS_DISABLE_TEMP_HUM;
		if (_cbDisPwrAdc.isSelected())
			sysDis |= ProcVar.SYS_SYS_DISABLE_PWR_MEAS;
		_varCache.stage(ProcVar.SYS_SYS_DISABLE, sysDis);
	}

	/**
	 * Shows the exception message and simple class name, with a time prefix, in the status bar and
	 * prints the stack trace. Every error path in this class reports through it.
	 */
	private void printError(Exception e) {
		String dateFmt = _errTimeFmt.format(new Date());
		_statusBar.setText(String.format("%s ERROR: %s (%s)", dateFmt, e.getMessage(), e.getClass().getSimpleName()));
		e.printStackTrace();
	}

	/**
	 * Starts the console bridge on two adjacent ports, the base and base + 1, or shuts it down and
	 * clears the field. The button text tracks the new state.
	 */
	private void toggleConsoleService() {
		try {
			// If the ConsoleBridge constructor throws, the field stays null and the button keeps
			// "Start", so another click retries.
			if (_cb == null) {
				int basePort = (Integer) _serviceBasePort.getValue();
				_cb = new ConsoleBridge(_ctrl, null, basePort, basePort + 1);
				_statusBar.setText(String.format("Console service started PTP @ port %d, 2nd LM32 @ port %d",
						basePort, basePort + 1));
				_btnConsoleCtrl.setText("Stop");
			} else {
				_cb.shutdown();
				_cb = null;
				_statusBar.setText("Console service stopped");
				_btnConsoleCtrl.setText("Start");
			}
		} catch (IOException e1) {
			printError(e1);
		} catch (CommandException e2) {
			printError(e2);
		}
	}

	/**
	 * Enables or disables every connection-bound component together, then the event buttons, which
	 * also depend on the set of allowed events.
	 */
	private void updateEnableState() {
		for (Component c : _enabledWhenConn) {
			c.setEnabled(_ctrl != null);
		}
		updateEventButtons();
	}

	/**
	 * Stops the console bridge, if one is running, before closing the connection; _ctrl is then
	 * set to null, which the rest of the class treats as disconnected.
	 */
	private void closeCtrl() {
		if (_ctrl != null) {
			// The bridge is created with _ctrl, so it is shut down before that connection is
			// closed.
			if (_cb != null)
				_cb.shutdown();
			try {
				_ctrl.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			_ctrl = null;
		}
	}

	/**
	 * An event button is enabled only while connected and only when the current states allow its
	 * event.
	 */
	private void updateEventButtons() {
		for (Map.Entry<JButton, CmdLogicBoard.ClbEvent> entry : _buttonEventMapping.entrySet()) {
			// The connection check sits inside the loop, so each button is disabled when
			// disconnected, whatever the event set holds.
			if (_ctrl == null) {
				entry.getKey().setEnabled(false);
				continue;
			}
			entry.getKey().setEnabled(_possibleEvents.contains(entry.getValue()));
		}
	}

	/**
	 * Sends one event to the board with 255 as the first argument and waits for the reply; any
	 * failure goes to the status bar.
	 */
	public void tryEvent(CmdLogicBoard.ClbEvent event) {
		try {
			_ctrl.clb.event(255, event).get();
		} catch (Exception e) {
			printError(e);
		}
	}

	/**
	 * The optics bulk buttons act on the selected table rows, whose indexes are used as channel
	 * numbers. With no selection they act on all 31 channels; right-clicking the table clears the
	 * selection for that.
	 */
	public int[] getSelectedChannels() {
		int[] rows = _tbOptics.getSelectedRows();
		if (rows.length == 0) {
			rows = ALL_ROWS;
		}
		return rows;
	}

	/**
	 * Runs on the event thread. It shows each subsystem's state in its label, marks errors in red
	 * with the code and message as a tooltip, and rebuilds the set of allowed events before
	 * refreshing the buttons.
	 */
	private void updateStates() {
		// The volatile field is read once into a local so the loop works on one consistent list,
		// even if the handler replaces it meanwhile.
		List<CmdLogicBoard.ClbSysState> states = _states;
		if (states == null) {
			return;
		}
		// The event set is rebuilt from scratch, so events allowed only by an older state drop
		// out.
		_possibleEvents.clear();
		for (CmdLogicBoard.ClbSysState s : states) {
			JLabel lbl;
			switch (s.subsys) {
			case CmdLogicBoard.CLB_SUB_SYS:
				lbl = _subSysStatus;
				break;
			case CmdLogicBoard.CLB_SUB_NET:
				lbl = _subNetStatus;
				break;
			case CmdLogicBoard.CLB_SUB_OPT:
				lbl = _subOptStatus;
				break;
			case CmdLogicBoard.CLB_SUB_ACS:
				lbl = _subAcsStatus;
				break;
			case CmdLogicBoard.CLB_SUB_INS:
				lbl = _subInsStatus;
				break;
			case CmdLogicBoard.CLB_SUB_BSE:
				lbl = _subBseStatus;
				break;
			default:
				lbl = null;
				break;
			}
			if (lbl != null) {
				lbl.setText(s.state.toString());
				// Red when the status error bit is set; null restores the look-and-feel default
				// color.
				if ((s.status & CmdLogicBoard.ClbSysState.STATUS_ERROR) != 0) {
					lbl.setForeground(Color.RED);
				} else {
					lbl.setForeground(null);
				}
				// A zero code removes the tooltip. For example code 0x12 with message "x" shows
				// "ERROR 00000012: x".
				if (s.errCode != 0) {
					// A code of -1 sets the tooltip only when the label has none yet, so it does
					// not replace a message already shown.
					if (s.errCode != -1 || lbl.getToolTipText() == null) {
						lbl.setToolTipText(String.format("ERROR %08x: %s", s.errCode, s.errMsg));
					}
				} else {
					lbl.setToolTipText(null);
				}
				// Each known subsystem adds the events its current state allows; states for
				// subsystems with no label add none.
				_possibleEvents.addAll(CmdLogicBoard.ClbEvent.bySourceState(s.state));
			}
		}
		updateEventButtons();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// Builds every tab and control and wires their listeners. It must finish before the
		// constructor registers with the cache and starts the timer.
		_frame = new JFrame();
		_frame.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent arg0) {
				// Runs when the frame is first shown; with _ctrl still null, every
				// connection-bound control starts disabled.
				updateEnableState();
			}
		});

		_frame.setTitle("QuanoVik CLBv2 Slow Control Test GUI");
		_frame.setBounds(100, 100, 717, 512);
		// Disposing instead of exiting lets windowClosing close the connection first; the timer is
		// a daemon and does not keep the process alive.
		_frame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		_frame.addWindowListener(new WindowListener() {

			public void windowOpened(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowDeactivated(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
				// Closes the connection and console bridge when the user closes the window.
				closeCtrl();
			}

			public void windowClosed(WindowEvent e) {
			}

			public void windowActivated(WindowEvent e) {
			}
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

		_busReadAddr = new JTextField();
		_busReadAddr.setText("00000000");
		_dbgPanel.add(_busReadAddr, "flowx,cell 1 2,alignx left");
		_busReadAddr.setColumns(10);

		JLabel lblHex = new JLabel("No. of words:");
		_dbgPanel.add(lblHex, "cell 2 2");

		_busReadCount = new JSpinner();
		// Word count is from 1 to 128, starting at 1.
		_busReadCount.setModel(new SpinnerNumberModel(1, 1, 128, 1));
		_dbgPanel.add(_busReadCount, "cell 3 2,growx");

		JButton btnReadData = new JButton("Read Data");
		btnReadData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The spinner model holds Integer values, so the cast matches.
					int count = Integer.class.cast(_busReadCount.getValue());
					// The address field is read as hex without a prefix; non-hex text throws
					// NumberFormatException, which the catch below reports.
					long l = Long.parseLong(_busReadAddr.getText(), 16);
					int[] result = _ctrl.dbg.busRead(l, count).get();
					StringBuilder builder = new StringBuilder();
					for (int value : result) {
						builder.append(String.format("%08x: %08x\n", l, value));
						// Each word is 4 bytes. Reading 3 words from 100 prints the addresses
						// 00000100, 00000104 and 00000108.
						l += 4;
					}
					_busReadOut.setText(builder.toString());
				} catch (Exception e1) {
					printError(e1);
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
			public void actionPerformed(ActionEvent e) {
				// Collects the id of every readable variable listed in the table, so one request
				// reloads them all.
				int[] ids = new int[_pvModel.varInfo().length];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = _pvModel.varInfo()[i].id;
				}
				// The reply is handled asynchronously: it updates the cache, then the table, just
				// as queryOptics does.
				Response<Map<Integer, Object>> resp = _ctrl.clb.getVars(ids);
				resp.setHandler(new ResponseHandler<Map<Integer, Object>>() {

					public void responseValue(Response<Map<Integer, Object>> resp, Map<Integer, Object> result) {
						if (result == null) {
							return;
						}
						_varCache.update(result);
						updateTable(result);
					}

					public void responseException(Response<Map<Integer, Object>> resp, Exception e) {
						printError(e);
					}
				});
				// Flushes the connection once the request and its handler are in place.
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
					// A successful ping shows Success; both exception types show their message in
					// the label instead of the status bar.
					_ctrl.sys.ping().get();
					_lblPingResult.setText("Success");
				} catch (CommandException e) {
					_lblPingResult.setText("Error: " + e.getMessage());
				} catch (MessageException e) {
					_lblPingResult.setText("Error: " + e.getMessage());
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
				// The boot request is sent without waiting for its reply, since the board reboots.
				int imgIdx = Integer.class.cast(_spBootImage.getValue());
				_ctrl.sys.boot(imgIdx);
				// Clicking Connect while connected runs its disconnect branch, so the GUI does not
				// keep a connection to a board that is rebooting.
				_btnConnect.doClick(); // disconnect
			}
		});
		_sysPanel.add(btnBoot, "cell 0 3,growx");

		_spBootImage = new JSpinner();
		_spBootImage.setModel(new SpinnerNumberModel(0, 0, 3, 1));
		_sysPanel.add(_spBootImage, "cell 1 3");

		JButton btnStopGoldenImg = new JButton("Stop Golden Image");
		btnStopGoldenImg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					_ctrl.sys.stopGolden().get();
				} catch (CommandException e1) {
					printError(e1);
				}
			}
		});
		_sysPanel.add(btnStopGoldenImg, "cell 0 4,growx");

		JButton btnUnlockGoldenImage = new JButton("Unlock Golden Image");
		btnUnlockGoldenImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					_ctrl.sys.unlockGolden().get();
				} catch (CommandException e1) {
					printError(e1);
				}
			}
		});
		// Outside unsafe mode the button exists but is hidden; it is still in the
		// connection-enabled list.
		if (!UNSAFE) {
			btnUnlockGoldenImage.setVisible(false);
		}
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
			public void actionPerformed(ActionEvent arg0) {
				try {
					CmdSystem.DateRev dr = _ctrl.sys.dateRev().get();
					// Both revisions are shown as eight hex digits, for example 00000001.
					_lbHwRev.setText(String.format("%08x", dr.hwDateRev));
					_lbSwRev.setText(String.format("%08x", dr.swDateRev));
					_lbImgType.setText(dr.imgType.name);
				} catch (CommandException e) {
					printError(e);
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
			public void actionPerformed(ActionEvent e) {
				if (_selectBitFile.showSaveDialog(_sysPanel) == JFileChooser.APPROVE_OPTION) {
					_tfBitFile.setText(_selectBitFile.getSelectedFile().getAbsolutePath());
				}
			}
		});
		_sysPanel.add(btnSelect, "cell 2 12");

		JLabel lblImageIndex = new JLabel("Image Index");
		_sysPanel.add(lblImageIndex, "cell 0 13,alignx right");

		_spUpdateImgIndex = new JSpinner();
		// Default index 1, maximum 3. Index 0 can be chosen only in unsafe mode, where the Update
		// button then asks for confirmation.
		_spUpdateImgIndex.setModel(new SpinnerNumberModel(1, UNSAFE ? 0 : 1, 3, 1));
		_sysPanel.add(_spUpdateImgIndex, "flowx,cell 1 13");

		JButton btnUpdate = new JButton("Update!");
		btnUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The path comes from the text field, which may be typed or filled by the Select
				// dialog; a path that is not a regular file is reported and nothing is sent.
				File f = new File(_tfBitFile.getText());
				if (!f.isFile()) {
					printError(new IOException("File not found: " + _tfBitFile.getText()));
					return;
				}
				int imgIdx = Integer.class.cast(_spUpdateImgIndex.getValue());
				// Index 0 asks for confirmation and then unlocks the image; a No answer or a
				// failed unlock ends the action before any update starts.
				if (imgIdx == 0) {
					if (JOptionPane.showConfirmDialog(_frame,
							"Are you sure you wish to program the Golden Image?",
							"Confirm Golden Image Overwrite", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
						return;
					}
					try {
						_ctrl.sys.unlockGolden().get();
					} catch (CommandException e) {
						printError(e);
						return;
					}
				}
				try {
					// Starts the update with _udl, whose callbacks drive the progress bar and the
					// final dialogs.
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
					printError(new IOException("File not found: " + _tfBitFile.getText()));
					return;
				}
				int imgIdx = Integer.class.cast(_spUpdateImgIndex.getValue());
				try {
					// Verify uses the same file and index checks as Update but never unlocks image
					// 0; the result arrives through _udl.verifyComplete.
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
				// A null _ctrl means this click connects; otherwise it disconnects.
				if (_ctrl == null) {
					try {
						// The control object is kept in the field at once, so the catch below can
						// close it through closeCtrl if a later step fails.
						_ctrl = new Control(_clbIpAddress.getText());
						// Waits for the eventTarget request; if it fails, the catch below closes
						// the new connection.
						_ctrl.sys.eventTarget().get();
						try {
							// A ResponseException from the subscription is only printed, and
							// connecting goes on without subscribed updates.
							_ctrl.clb.subscribeVars(SUBSCR_VARS).get();
						} catch (ResponseException e) {
							e.printStackTrace();
						}
						updateDelays();
						// Subscribed variable changes go straight into the cache; this handler
						// does no widget work itself.
						_ctrl.clb.varUpdate.add(new MessageEventHandler<Map<Integer, Object>>() {
							@Override
							public void handleEvent(MessageContext context, Map<Integer, Object> value) {
								_varCache.update(value);
							}
						});
						// Each periodic board update refreshes the load and temperature labels and
						// starts an optics query; the temperature shows with two decimals, for
						// example 31.25 C.
						_ctrl.clb.update.add(new MessageEventHandler<CmdLogicBoard.ClbUpdate>() {
							@Override
							public void handleEvent(MessageContext ctx, CmdLogicBoard.ClbUpdate update) {
								_lbLdIdle.setText(String.format("%d %%", update.loadIdle));
								_lbLdTask.setText(String.format("%d %%", update.loadTask));
								_lbLdIRQ.setText(String.format("%d %%", update.loadIRQ));
								_lbTemp.setText(String.format("%.2f C", update.boardTemp));
								// The optics table is refreshed through this handler on each
								// periodic update.
								queryOptics();
							}
						});
						// The state list is stored in the volatile field and the label work is
						// queued on the event thread, because this handler may run elsewhere.
						_ctrl.clb.stateChange.add(new MessageEventHandler<List<CmdLogicBoard.ClbSysState>>() {
							@Override
							public void handleEvent(MessageContext context, List<CmdLogicBoard.ClbSysState> states) {
								_states = states;
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										updateStates();
									}
								});

							}
						});
					} catch (Exception e) {
						// Any failure during connect closes whatever was opened and returns early,
						// so the button stays "Connect" and the address field stays editable.
						printError(e);
						closeCtrl();
						return;
					}

					_btnConnect.setText("Disconnect");
					_clbIpAddress.setEnabled(false);
					// Only after a full connect is each connection-bound control enabled.
					updateEnableState();
				} else {
					try {
						// Clears the event target before closing; a failure here is ignored so
						// disconnecting always goes ahead.
						_ctrl.sys.setEventTarget(null).get();
					} catch (CommandException e) {
						// nothing to do
					}
					// Stops the console bridge through toggleConsoleService, so its button also
					// returns to "Start".
					if (_cb != null) {
						toggleConsoleService();
					}
					closeCtrl();
					_btnConnect.setText("Connect");
					// The next session's live log starts again from id 0.
					_lastLogId = 0;
					_logText.append("--- END OF SESSION ---");
					_clbIpAddress.setEnabled(true);
					updateEnableState();
				}
			}
		});
		panel_1.add(_btnConnect, "cell 1 0,alignx left");

		_btnConsoleCtrl = new JButton("Start");
		_btnConsoleCtrl.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleConsoleService();
			}

		});
		JLabel lblConsoleProxy = new JLabel("Console Proxy");
		panel_1.add(lblConsoleProxy, "flowx,cell 2 0");
		panel_1.add(_btnConsoleCtrl, "cell 2 0");

		JLabel lblPort = new JLabel("base port");
		panel_1.add(lblPort, "cell 2 0");

		_serviceBasePort = new JSpinner();
		// Base port spinner from 1 to 0xffff in steps of 100; the bridge also uses base + 1.
		_serviceBasePort.setModel(new SpinnerNumberModel(10021, 1, 0xffff, 100));
		panel_1.add(_serviceBasePort, "cell 2 0");

		JPanel panel_2 = new JPanel();
		panel_2.setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2), new BevelBorder(BevelBorder.LOWERED, null, null,
				null, null)));
		_frame.getContentPane().add(panel_2, BorderLayout.SOUTH);
		panel_2.setLayout(new BorderLayout(0, 0));

		_statusBar = new JLabel("Welcome");
		_statusBar.setBorder(new EmptyBorder(1, 1, 1, 1));
		panel_2.add(_statusBar);

		// All event values, used near the end of initialize to create one button per event.
		CmdLogicBoard.ClbEvent[] events = CmdLogicBoard.ClbEvent.values();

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

		JLabel lblRoundtrip = new JLabel("Cable Mu");
		network.add(lblRoundtrip, "cell 0 5");

		_lblRoundTrip = new JLabel("?");
		_lblRoundTrip.setHorizontalAlignment(SwingConstants.TRAILING);
		_lblRoundTrip.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		network.add(_lblRoundTrip, "cell 1 5,growx");

		JLabel lblPs = new JLabel("ps");
		network.add(lblPs, "cell 2 5");

		JLabel lblRxPower = new JLabel("RX Power");
		network.add(lblRxPower, "cell 0 6");

		_lbRxPower = new JLabel("?");
		_lbRxPower.setHorizontalAlignment(SwingConstants.TRAILING);
		_lbRxPower.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		network.add(_lbRxPower, "cell 1 6,growx");

		JLabel lblUw = new JLabel("uW");
		network.add(lblUw, "cell 2 6");

		_clbPanel = new JPanel();
		_tabbedPane.addTab("CLB", null, _clbPanel, null);
		_clbPanel.setLayout(new MigLayout("", "[grow 50,right][15%][15%][15%][15%][15%][15%]",
				"[][][][][][][][][][][][]"));

		JLabel lblServerIp = new JLabel("General Configuration");
		lblServerIp.setFont(new Font("Tahoma", Font.BOLD, 11));
		_clbPanel.add(lblServerIp, "cell 0 0,alignx left");

		JLabel lblenterToApply = new JLabel("* = Press [Enter] to apply value");
		lblenterToApply.setFont(new Font("Dialog", Font.ITALIC, 12));
		_clbPanel.add(lblenterToApply, "cell 3 0 3 1");

		JSeparator separator_5 = new JSeparator();
		_clbPanel.add(separator_5, "cell 0 1 7 1,growx");

		JLabel lblServerIp_1 = new JLabel("Server IP*");
		_clbPanel.add(lblServerIp_1, "cell 0 2");

		_ebSvrIp = new JTextField();
		_ebSvrIp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Accepts a dotted address or a host name. The cast throws ClassCastException
					// if the name resolves to an IPv6 address, and that exception is not caught
					// here.
					Inet4Address addr = Inet4Address.class.cast(InetAddress.getByName(_ebSvrIp.getText()));
					byte[] bytes = addr.getAddress();
					int addr4 = (0xff & bytes[0]) << 24 | (0xff & bytes[1]) << 16 | (0xff & bytes[2]) << 8
							| (0xff & bytes[3]) << 0;
					// Changing the server IP also stages an all-0xffff MAC, the same value the
					// Resolve button sends through the MAC field.
					int[] macResolve = { 0xffff, 0xffff, 0xffff };
					_varCache.stage(ProcVar.NET_IPMUX_SRV_IP, addr4);
					_varCache.stage(ProcVar.NET_IPMUX_SRV_MAC, macResolve);
				} catch (UnknownHostException e1) {
					printError(e1);
				}
			}
		});
		_clbPanel.add(_ebSvrIp, "cell 1 2 2 1,growx");
		_ebSvrIp.setColumns(10);

		_cbDisAHRS = new JCheckBox("Disable AHRS");
		_cbDisAHRS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				sendSysDisable();
			}
		});
		_clbPanel.add(_cbDisAHRS, "cell 5 2 2 1");

		JLabel lblServerMac = new JLabel("Server MAC*");
		_clbPanel.add(lblServerMac, "cell 0 3,alignx trailing");

		_ebSvrMac = new JTextField();
		_ebSvrMac.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String mac = _ebSvrMac.getText();
				try {
					// Exactly 12 hex digits with no separators, matching the form variablesUpdated
					// writes to this field.
					if (mac.length() != 12) {
						throw new NumberFormatException("MAC address must be 12 hex digits");
					}
					// Splits the MAC into three 16-bit words: "0011223344AA" becomes 0x0011,
					// 0x2233, 0x44AA.
					int[] macParsed = new int[3];
					macParsed[0] = Integer.parseInt(mac.substring(0, 4), 16);
					macParsed[1] = Integer.parseInt(mac.substring(4, 8), 16);
					macParsed[2] = Integer.parseInt(mac.substring(8, 12), 16);
					_varCache.stage(ProcVar.NET_IPMUX_SRV_MAC, macParsed);
				} catch (Exception e1) {
					printError(e1);
				}
			}
		});
		_clbPanel.add(_ebSvrMac, "cell 1 3 2 1,growx");
		_ebSvrMac.setColumns(10);

		JButton btnResolveMac = new JButton("(Re)Resolve MAC");
		btnResolveMac.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Fills the MAC field with all F digits and fires its action listener, which
				// stages 0xffff three times.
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
		// Each change to the spinner stages the run number; the listener is added before setModel.
		_spRunNo.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				_varCache.stage(ProcVar.SYS_RUN_NUMBER, Integer.class.cast(_spRunNo.getValue()));
			}
		});
		_spRunNo.setModel(new SpinnerNumberModel(new Integer(0), null, null, new Integer(1)));
		_clbPanel.add(_spRunNo, "cell 1 4 2 1,growx");

		_cbDisTmpHum = new JCheckBox("Disable Temp/Hum.");
		_cbDisTmpHum.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendSysDisable();
			}
		});
		_clbPanel.add(_cbDisTmpHum, "cell 5 4 2 1");

		JLabel lblPacketSize = new JLabel("Packet Size");
		_clbPanel.add(lblPacketSize, "cell 0 5");

		_spPackSize = new JSpinner();
		_spPackSize.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				_varCache.stage(ProcVar.SYS_STMACH_PKTSIZE, Integer.class.cast(_spPackSize.getValue()));
			}
		});
		// Packet size ranges from 256 to 8972 bytes in steps of 256, starting at 1024.
		_spPackSize.setModel(new SpinnerNumberModel(new Integer(1024), new Integer(256), new Integer(8972), new Integer(
				256)));
		_clbPanel.add(_spPackSize, "cell 1 5 2 1,growx");

		JLabel lblBytes = new JLabel("bytes");
		_clbPanel.add(lblBytes, "cell 3 5");

		_cbDisPwrAdc = new JCheckBox("Disable power board ADC");
		_cbDisPwrAdc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendSysDisable();
			}
		});
		_clbPanel.add(_cbDisPwrAdc, "cell 5 5 2 1");

		JLabel lblTimeSliceLength = new JLabel("Time Slice Length");
		_clbPanel.add(lblTimeSliceLength, "cell 0 6");

		_spTimeSlice = new JSpinner();
		_spTimeSlice.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				_varCache.stage(ProcVar.SYS_TIME_SLICE_DUR, Integer.class.cast(_spTimeSlice.getValue()));
			}
		});
		// Time slice ranges from 100 to 10,000,000 us in steps of 100, starting at 10,000.
		_spTimeSlice.setModel(new SpinnerNumberModel(new Integer(10000), new Integer(100), new Integer(10000000),
				new Integer(100)));
		_clbPanel.add(_spTimeSlice, "cell 1 6 2 1,growx");

		JLabel lblUs = new JLabel("us");
		_clbPanel.add(lblUs, "cell 3 6");

		_cbDisableHrVeto = new JCheckBox("Disable HR Veto");
		_cbDisableHrVeto.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ticked stages a mask of 0; unticked stages 0x7fffffff, which sets bits 0 to 30,
				// one per channel. variablesUpdated ticks the box exactly when the received mask
				// is 0.
				if (_cbDisableHrVeto.isSelected()) {
					_varCache.stage(ProcVar.OPT_HR_VETO_ENA_CH, 0);
				} else {
					_varCache.stage(ProcVar.OPT_HR_VETO_ENA_CH, 0x7fffffff);
				}
			}
		});
		_clbPanel.add(_cbDisableHrVeto, "cell 5 6 2 1");

		JLabel lblStateMachien = new JLabel("Run Control States");
		lblStateMachien.setFont(new Font("Tahoma", Font.BOLD, 11));
		_clbPanel.add(lblStateMachien, "cell 0 7,alignx left");

		_cbDisableMultihit = new JCheckBox("Disable Multi-hit");
		_cbDisableMultihit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same mask rule as the HR veto checkbox: 0 when ticked, bits 0 to 30 set when
				// not.
				if (_cbDisableMultihit.isSelected()) {
					_varCache.stage(ProcVar.OPT_MULHIT_ENA_CH, 0);
				} else {
					_varCache.stage(ProcVar.OPT_MULHIT_ENA_CH, 0x7fffffff);
				}
			}
		});
		_clbPanel.add(_cbDisableMultihit, "cell 5 7 2 1");

		JSeparator separator_4 = new JSeparator();
		_clbPanel.add(separator_4, "cell 0 8 7 1,growx");

		JButton btnExtState = new JButton("Ext. Status");
		btnExtState.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Fetches the extended states synchronously on the event thread and shows them
					// with the same updateStates used by the state-change handler.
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
		// Two rows of six cells hold the event buttons added near the end of initialize.
		_pEvents.setLayout(new GridLayout(2, 6, 0, 0));

		JPanel _optPanel = new JPanel();
		_tabbedPane.addTab("TDC/Octopus", null, _optPanel, null);
		_optPanel.setLayout(new BorderLayout(0, 0));

		JScrollPane scrollPane_1 = new JScrollPane();
		_optPanel.add(scrollPane_1);

		// The optics table model reads its data from the shared cache.
		_tmOptics = new OpticsTableModel(_varCache);
		_tbOptics = new JTable(_tmOptics);
		_tmOptics.configure(_tbOptics);

		_tbOptics.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent me) {
				// Right-click clears the row selection, so the bulk buttons below then apply to
				// all channels.
				if (SwingUtilities.isRightMouseButton(me)) {
					((JTable) me.getSource()).getSelectionModel().clearSelection();
				}
			}
		});
		scrollPane_1.setViewportView(_tbOptics);

		JPanel panel_6 = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel_6.getLayout();
		flowLayout.setHgap(2);
		flowLayout.setVgap(2);
		flowLayout.setAlignment(FlowLayout.LEFT);
		_optPanel.add(panel_6, BorderLayout.NORTH);

		JButton btnSaveOptProfile = new JButton("Save");
		btnSaveOptProfile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveOptProfile();
			}
		});
		panel_6.add(btnSaveOptProfile);

		JButton btnLoadOptProfile = new JButton("Load");
		btnLoadOptProfile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadOptProfile();
			}
		});
		panel_6.add(btnLoadOptProfile);

		Component horizontalStrut = Box.createHorizontalStrut(200);
		panel_6.add(horizontalStrut);

		JLabel lblBottom = new JLabel("* = Bottom bar also works on row selections");
		lblBottom.setFont(new Font("Dialog", Font.ITALIC, 12));
		panel_6.add(lblBottom);

		JPanel panel_8 = new JPanel();
		FlowLayout flowLayout_2 = (FlowLayout) panel_8.getLayout();
		flowLayout_2.setAlignment(FlowLayout.LEADING);
		_optPanel.add(panel_8, BorderLayout.SOUTH);

		JButton btnEnableAll = new JButton("All");
		btnEnableAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The bulk buttons start from the staged enable mask, with 0 if none is staged,
				// and change only the chosen channels' bits.
				int[] chs = getSelectedChannels();
				int mask = _varCache.getStaged(ProcVar.OPT_CHAN_ENABLE, Integer.class, 0);
				for (int ch : chs) {
					// Sets each chosen channel's bit: channels 0 and 3 add 0x9 to the mask.
					mask |= (1 << ch);
				}
				_varCache.stage(ProcVar.OPT_CHAN_ENABLE, mask);
			}
		});

		JLabel lblNewLabel_3 = new JLabel("Enable");
		panel_8.add(lblNewLabel_3);
		panel_8.add(btnEnableAll);

		JButton btnEnableNone = new JButton("None");
		btnEnableNone.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] chs = getSelectedChannels();
				int mask = _varCache.getStaged(ProcVar.OPT_CHAN_ENABLE, Integer.class, 0);
				for (int ch : chs) {
					// Clears each chosen bit: mask 0xF with channels 0 and 3 becomes 0x6.
					mask &= ~(1 << ch);
				}
				_varCache.stage(ProcVar.OPT_CHAN_ENABLE, mask);
			}
		});
		panel_8.add(btnEnableNone);

		JButton btnEnableToggle = new JButton("Toggle");
		btnEnableToggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] chs = getSelectedChannels();
				int mask = _varCache.getStaged(ProcVar.OPT_CHAN_ENABLE, Integer.class, 0);
				for (int ch : chs) {
					// Flips each chosen bit: mask 0x5 with channels 0 and 2 becomes 0.
					mask ^= (1 << ch);
				}
				_varCache.stage(ProcVar.OPT_CHAN_ENABLE, mask);
			}
		});
		panel_8.add(btnEnableToggle);

		JLabel lblNewLabel_4 = new JLabel("High Voltage [V]");
		panel_8.add(lblNewLabel_4);

		_spHighVoltage = new JSpinner();
		// High voltage from -1500 V to -700 V in steps of 10 V.
		_spHighVoltage.setModel(new SpinnerNumberModel(-700, -1500, -700, 10));
		panel_8.add(_spHighVoltage);

		JButton btnApplyHv = new JButton("Apply");
		btnApplyHv.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The spinner value in volts is converted to a DAC value by OpticsTableModel
				// before it is written into the chosen channels.
				int v = OpticsTableModel.hvV2Dac(Integer.class.cast(_spHighVoltage.getValue()));
				int[] hv = _varCache.getStaged(ProcVar.OPT_PMT_HIGHVOLT, int[].class, null);
				int[] chs = getSelectedChannels();
				// The staged array is copied before editing, so the new array is staged rather
				// than the one the cache already holds being changed in place.
				hv = Arrays.copyOf(hv, hv.length);
				for (int ch : chs) {
					hv[ch] = v;
				}
				_varCache.stage(ProcVar.OPT_PMT_HIGHVOLT, hv);
			}
		});
		panel_8.add(btnApplyHv);

		JLabel lblThresholdmv = new JLabel("Threshold [mV]");
		panel_8.add(lblThresholdmv);

		_spThreshold = new JSpinner();
		// Threshold from 800 to 2400 mV in steps of 100, converted to a DAC value on Apply.
		_spThreshold.setModel(new SpinnerNumberModel(800, 800, 2400, 100));
		panel_8.add(_spThreshold);

		JButton btnApplyThrs = new JButton("Apply");
		btnApplyThrs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int v = OpticsTableModel.thrsMv2Dac(Integer.class.cast(_spThreshold.getValue()));
				int[] thrs = _varCache.getStaged(ProcVar.OPT_PMT_THRESHOLD, int[].class, null);
				int[] chs = getSelectedChannels();
				// Copied before editing for the same reason as the high voltage array.
				thrs = Arrays.copyOf(thrs, thrs.length);
				for (int ch : chs) {
					thrs[ch] = v;
				}
				_varCache.stage(ProcVar.OPT_PMT_THRESHOLD, thrs);
			}
		});
		panel_8.add(btnApplyThrs);

		JLabel label_3 = new JLabel("*");
		panel_8.add(label_3);

		_selectBitFile = new JFileChooser(".");
		_selectBitFile.setDialogTitle("Select bit file");
		FileFilter filter = new FileNameExtensionFilter("BIN File (*.bin)", "bin");
		_selectBitFile.addChoosableFileFilter(filter);
		_selectBitFile.setFileFilter(filter);

		// Only readable variables are listed in the table, so Reload requests none of the
		// write-only ones.
		List<VarInfo> varInfos = new ArrayList<>(ProcVar.VAR_INFO.values());
		Iterator<VarInfo> vii = varInfos.iterator();
		while (vii.hasNext()) {
			VarInfo vi = vii.next();
			if (!vi.isReadable()) {
				vii.remove();
			}
		}
		_pvModel = new PVTableModel(varInfos);

		JSplitPane splitPane = new JSplitPane();
		splitPane.setResizeWeight(0.7);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		panel.add(splitPane, BorderLayout.CENTER);

		JScrollPane scrollPane_2 = new JScrollPane();
		splitPane.setLeftComponent(scrollPane_2);
		scrollPane_2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane_2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		_tblPV = new JTable();
		_tblPV.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPane_2.setViewportView(_tblPV);
		_tblPV.setModel(_pvModel);
		// The renderer shares the model so it can apply each row's hex setting.
		_tblPV.setDefaultRenderer(Object.class, new PVTableCellRenderer(_pvModel));
		_tblPV.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		_tblPV.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// A single selection; getSelectedRow gives -1 when it is cleared, and updatePV
				// then empties the value pane.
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
			public void actionPerformed(ActionEvent e) {
				// The hex setting is per row and is kept in the model; the table is repainted so
				// the row's cell uses the new format.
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
		// Binds bit 8 of the run-enable variable to this checkbox through the cache; the glue
		// object is not kept in a field.
		new CheckBoxMaskGlue(_varCache, ProcVar.SYS_SYS_RUN_ENA, 8, chckbxNanoBeacon);
		chckbxNanoBeacon.setFont(new Font("Tahoma", Font.BOLD, 11));
		_otherTab.add(chckbxNanoBeacon, "cell 0 0");

		JSeparator separator_7 = new JSeparator();
		_otherTab.add(separator_7, "cell 0 1 7 1,growx");

		JLabel lblPulseLength = new JLabel("Pulse Period");
		_otherTab.add(lblPulseLength, "cell 0 2,alignx right");

		JSpinner spNanoPeriod = new JSpinner();
		// Period in units of 16 ns, non-negative with no upper bound.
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
		spNanoVoltage.setModel(new SpinnerNumberModel(0, 0, 30000, 1000));
		new IntSpinnerGlue(_varCache, ProcVar.OPT_NANO_VOLT, spNanoVoltage);
		_otherTab.add(spNanoVoltage, "cell 4 3,growx");

		JLabel lblV = new JLabel("mV");
		_otherTab.add(lblV, "cell 5 3");

		JLabel lblDelay_1 = new JLabel("Delay");
		_otherTab.add(lblDelay_1, "cell 0 4,alignx right");

		JSpinner spNanoDelay = new JSpinner();
		spNanoDelay.setModel(new SpinnerNumberModel(0, 0, 31250000, 1));
		_otherTab.add(spNanoDelay, "cell 1 4,growx");
		new IntSpinnerGlue(_varCache, ProcVar.OPT_NANO_DELAY, spNanoDelay);

		JLabel label_1 = new JLabel("x 16ns");
		_otherTab.add(label_1, "cell 2 4");

		JCheckBox chckbxDisSUC = new JCheckBox("Disable step-up regulator");
		_otherTab.add(chckbxDisSUC, "cell 4 4 3 1");
		// Bit 0x08 of the system-disable variable, which sendSysDisable leaves untouched when it
		// rebuilds the other bits.
		new CheckBoxMaskGlue(_varCache, ProcVar.SYS_SYS_DISABLE, 0x08, chckbxDisSUC);

		_otherTab.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[] { chckbxNanoBeacon, spNanoPeriod,
				spNanoDur, spNanoDelay, spNanoCount, spNanoVoltage, chckbxDisSUC }));

		JPanel logPane = new JPanel();
		_tabbedPane.addTab("Logging", null, logPane, null);
		logPane.setLayout(new BorderLayout(0, 0));

		JPanel panel_7 = new JPanel();
		FlowLayout flowLayout_1 = (FlowLayout) panel_7.getLayout();
		flowLayout_1.setHgap(2);
		flowLayout_1.setVgap(2);
		flowLayout_1.setAlignment(FlowLayout.LEADING);
		logPane.add(panel_7, BorderLayout.SOUTH);

		_cbShowLogging = new JCheckBox("Show live logging");
		panel_7.add(_cbShowLogging);

		JButton btnClear = new JButton("Clear");
		btnClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_logText.setText("");
			}
		});
		panel_7.add(btnClear);

		JSeparator separator_8 = new JSeparator();
		separator_8.setPreferredSize(new Dimension(2, 15));
		separator_8.setMinimumSize(new Dimension(2, 15));
		separator_8.setOrientation(SwingConstants.VERTICAL);
		panel_7.add(separator_8);

		JButton btnRetrieveLog = new JButton("Retrieve");
		btnRetrieveLog.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Asks for up to the spinner's count of persistent log lines; the lines arrive
				// through _pLogCb.
				getPersistentLogLines((int) _spRetrieveLog.getValue());
			}
		});
		panel_7.add(btnRetrieveLog);

		JLabel lblLoad_1 = new JLabel(" last");
		panel_7.add(lblLoad_1);

		_spRetrieveLog = new JSpinner();
		_spRetrieveLog.setModel(new SpinnerNumberModel(100, 0, 100000, 10));
		panel_7.add(_spRetrieveLog);

		JLabel lblPersistentLogLines = new JLabel(" persistent log lines");
		panel_7.add(lblPersistentLogLines);

		JScrollPane scrollPane_4 = new JScrollPane();
		scrollPane_4.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		logPane.add(scrollPane_4, BorderLayout.CENTER);

		_logText = new JTextArea();
		_logText.setFont(new Font("Monospaced", _logText.getFont().getStyle(), _logText.getFont()
				.getSize()));
		_logText.setFocusTraversalKeysEnabled(false);
		_logText.setFocusable(false);
		_logText.setEditable(false);
		scrollPane_4.setViewportView(_logText);
		// Attaches SmartScroller to the log pane's scroll pane.
		new SmartScroller(scrollPane_4);

		// One button per event, each sharing the same kind of listener, which looks up its event
		// by source button.
		for (CmdLogicBoard.ClbEvent event : events) {
			JButton button = new JButton(event.toString());
			_buttonEventMapping.put(button, event);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The event is looked up from the map instead of the loop variable.
					CmdLogicBoard.ClbEvent event = _buttonEventMapping.get(JButton.class.cast(e.getSource()));
					tryEvent(event);
				}
			});
			_pEvents.add(button);
		}

		// The preferred column widths are applied in a later event-queue task, after initialize
		// has finished setting up the table.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_tblPV.getColumnModel().getColumn(0).setPreferredWidth(80);
				_tblPV.getColumnModel().getColumn(1).setPreferredWidth(120);
				_tblPV.getColumnModel().getColumn(2).setPreferredWidth(60);
				_tblPV.getColumnModel().getColumn(3).setPreferredWidth(400);
			}
		});

		_fcOptProfile = new JFileChooser();
		_fcOptProfile.setDialogTitle("Optics profile");
		FileFilter optfilter = new FileNameExtensionFilter("OPT File (*.opt)", "opt");
		_fcOptProfile.addChoosableFileFilter(optfilter);
		_fcOptProfile.setFileFilter(optfilter);

		// Every control that needs a connection. They start disabled when the frame is shown and
		// are toggled by updateEnableState.
		Collections.addAll(_enabledWhenConn, _btnExecutePing, btnReadData, btnUpdate, btnVerify, btnBoot,
				btnSystemInformation, btnStopGoldenImg, btnUnlockGoldenImage, _cbDisAHRS, _cbDisHv, _cbDisTmpHum,
				btnLoadOptProfile, btnSaveOptProfile, _tbOptics, btnExtState, btnSystemInformation, _ebSvrIp, _ebSvrMac,
				_spPackSize, _spTimeSlice, _spRunNo, btnResolveMac, spNanoCount, spNanoDelay, spNanoDur, spNanoPeriod,
				spNanoVoltage, chckbxDisSUC, chckbxNanoBeacon, _btnConsoleCtrl, btnReload, _cbDisPwrAdc,
				_cbDisableHrVeto, _cbDisableMultihit, btnEnableAll, btnEnableNone, btnEnableToggle, btnApplyHv,
				btnApplyThrs);
	}
	/**
	 * Callback for persistent log requests: each line is appended to the log area, and finished
	 * writes an end marker and reports any error.
	 */
	private final CmdSystem.PersistentLogLines _pLogCb = new CmdSystem.PersistentLogLines() {

		@Override
		public void newLine(String line) {
			_logText.append(line + "\n");
		}

		@Override
		public void finished(Exception e) {
			// The marker is written even when the request failed, followed by the error in the
			// status bar.
			_logText.append("=== Persistent Log Request Completed ===");
			if (e != null) {
				printError(e);
			}
		}
	};
	private JButton _btnConsoleCtrl;
	private JSpinner _serviceBasePort;
	private JLabel _lbRxPower;
	private JCheckBox _cbDisPwrAdc;
	private JCheckBox _cbDisableHrVeto;
	private JCheckBox _cbDisableMultihit;

	/**
	 * Writes a request marker to the log, then asks for up to value persistent lines; the answer
	 * arrives through _pLogCb.
	 */
	protected void getPersistentLogLines(int value) {
		_logText.append(String.format("=== Requesting up to %d persisted log Lines ===", value));
		_ctrl.sys.logPersistentGet(value, _pLogCb);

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
	 * Cache callback for changed variables: it refreshes only the widgets whose variable id is in
	 * varIds, reading each value from the staged view with a fallback.
	 */
	public void variablesUpdated(Collection<Integer> varIds) {
		if (varIds.contains(ProcVar.SYS_RUN_NUMBER)) {
			// Setting a spinner value that differs fires its change listener, which stages the
			// same value back into the cache.
			_spRunNo.setValue(_varCache.getStaged(ProcVar.SYS_RUN_NUMBER, Integer.class, 0));
		}
		if (varIds.contains(ProcVar.SYS_STMACH_PKTSIZE)) {
			_spPackSize.setValue(_varCache.getStaged(ProcVar.SYS_STMACH_PKTSIZE, Integer.class, 0));
		}
		if (varIds.contains(ProcVar.SYS_TIME_SLICE_DUR)) {
			_spTimeSlice.setValue(_varCache.getStaged(ProcVar.SYS_TIME_SLICE_DUR, Integer.class, 0));
		}
		if (varIds.contains(ProcVar.NET_IPMUX_SRV_IP)) {
			// Unpacks the address big-endian, the reverse of the IP field's listener: 0x0A000001
			// shows as 10.0.0.1.
			long l = _varCache.getStaged(ProcVar.NET_IPMUX_SRV_IP, Long.class, 0L);
			int[] comps = new int[4];
			comps[0] = (int) (0xff & (l >> 24));
			comps[1] = (int) (0xff & (l >> 16));
			comps[2] = (int) (0xff & (l >> 8));
			comps[3] = (int) (0xff & (l >> 0));
			_ebSvrIp.setText(String.format("%d.%d.%d.%d", comps[0], comps[1], comps[2], comps[3]));
		}
		if (varIds.contains(ProcVar.NET_IPMUX_SRV_MAC)) {
			int[] vals = _varCache.getStaged(ProcVar.NET_IPMUX_SRV_MAC, int[].class, null);
			// The MAC is shown as twelve upper-case hex digits with no separators. That is exactly
			// the form the MAC field's listener accepts, so an update can be edited and sent back
			// unchanged. A missing or wrong-length MAC is not shown; the other updates still are.
			if (vals != null && vals.length == 3) {
				_ebSvrMac.setText(String.format("%04X%04X%04X", vals[0], vals[1], vals[2]));
			}
		}
		if (varIds.contains(ProcVar.SYS_SYS_DISABLE)) {
			// Only the AHRS, HV and temperature/humidity checkboxes are set from the received bits
			// here.
			int val = _varCache.getStaged(ProcVar.SYS_SYS_DISABLE, Integer.class, 0);
			_cbDisAHRS.setSelected((val & ProcVar.SYS_SYS_DISABLE_AHRS) != 0);
			_cbDisHv.setSelected((val & ProcVar.SYS_SYS_DISABLE_HV) != 0);
			_cbDisTmpHum.setSelected((val & ProcVar.SYS_SYS_DISABLE_TEMP_HUM) != 0);
		}
		if (varIds.contains(ProcVar.NET_WR_BITSLIDE)) {
			_lblBitSlide.setText(Integer.toString(_varCache.getStaged(ProcVar.NET_WR_BITSLIDE, Integer.class, -1)));
		}
		if (varIds.contains(ProcVar.NET_WR_MU)) {
			_lblRoundTrip.setText(_varCache.getStaged(ProcVar.NET_WR_MU, BigInteger.class, BigInteger.ZERO)
					.toString());
		}
		if (varIds.contains(ProcVar.NET_WR_ST_GEN)) {
			// Maps the numeric state to its name, with -1 as the value when the cache has nothing
			// for it.
			_lblWrStGen.setText(Utils.safeLookup(WR_ST_GEN,
					_varCache.getStaged(ProcVar.NET_WR_ST_GEN, Integer.class, -1)));
		}
		if (varIds.contains(ProcVar.NET_WR_ST_PTP)) {
			_lblWrStPtp.setText(Utils.safeLookup(WR_ST_PTP,
					_varCache.getStaged(ProcVar.NET_WR_ST_PTP, Integer.class, -1)));
		}
		if (varIds.contains(ProcVar.NET_WR_ST_SERV)) {
			_lblWrStServo.setText(Utils.safeLookup(WR_ST_SERV,
					_varCache.getStaged(ProcVar.NET_WR_ST_SERV, Integer.class, -1)));
		}
		// This is the second NET_WR_MU block in this method and it runs last, so its text, the
		// value read as a long, is the one left in the label.
		if (varIds.contains(ProcVar.NET_WR_MU)) {
			long l = _varCache.getStaged(ProcVar.NET_WR_MU, Long.class, 0L);
			_lblRoundTrip.setText(String.valueOf(l));
		}
		if (varIds.contains(ProcVar.NET_RX_INPUT_POWER)) {
			// The value is in tenths: 123 shows as 12.3.
			float f = _varCache.getStaged(ProcVar.NET_RX_INPUT_POWER, Integer.class, 0);
			_lbRxPower.setText(String.format("%.1f", f / 10));
		}
		if(varIds.contains(ProcVar.OPT_HR_VETO_ENA_CH)){
			int t = _varCache.getStaged(ProcVar.OPT_HR_VETO_ENA_CH, Integer.class, 0);
			// The box is ticked only when the mask is exactly 0; any set bit clears it.
			_cbDisableHrVeto.setSelected(t == 0);
		}
		if(varIds.contains(ProcVar.OPT_MULHIT_ENA_CH)){
			int t = _varCache.getStaged(ProcVar.OPT_MULHIT_ENA_CH, Integer.class, 0);
			_cbDisableMultihit.setSelected(t == 0);
		}
	}

	/**
	 * Cache callback for staged variables. The varIds argument is not used; instead every staged
	 * value is flushed and sent together in one blocking setVars request.
	 */
	public void variablesStaged(Collection<Integer> varIds) {
		// flushStaged returns all pending edits in one map, so edits made before this call go out
		// in the same request.
		Map<Integer, Object> toModify = _varCache.flushStaged();
		try {
			// Waits for the board's reply on the calling thread; either failure type is reported
			// through printError.
			_ctrl.clb.setVars(toModify).get();
		} catch (CommandException e) {
			printError(e);
		} catch (MessageException e) {
			printError(e);
		}
	}
}
