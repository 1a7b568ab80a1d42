package org.quanovik.clbv2.remote.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.CmdSystem;
import org.quanovik.clbv2.remote.ConsoleBridge;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.FWUpdate;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.ResponseHandler;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.clbv2.remote.pv.VarCache;
import org.quanovik.clbv2.remote.pv.VarInfo;
import org.quanovik.clbv2.remote.pv.VariableListener;
import org.quanovik.tools.Logger;

public class TestGui implements VariableListener {

	private JButton _btnConsoleCtrl;
	private JSpinner _serviceBasePort;
	private JCheckBox _cbDisPwrAdc;
	private static final Map<Integer, String> WR_ST_GEN = new HashMap<>();
	private static final Map<Integer, String> WR_ST_SERV = new HashMap<>();
	private static final Map<Integer, String> WR_ST_PTP = new HashMap<>();
	private JToggleButton Led3;


    
	
    /**
     * Accepts anything Double.parseDouble accepts, such as "1e3", "NaN" or surrounding blanks. A
     * null argument throws NullPointerException, which is not caught here.
     */
    public static boolean isNumeric(String cadena){
        boolean resultado;
        try {
            Double.parseDouble(cadena);
            resultado = true;
        } catch (NumberFormatException excepcion){
            resultado = false;
        }
 
        return resultado;
    }
	
	private JFrame _frame;
	private JTextField _clbIpAddress;
	private Control _ctrl;
	private JButton _btnConnect;
	private JTabbedPane _tabbedPane;
	private JPanel _sysPanel;
	private JLabel _lblPingResult;
	private JLabel _lbLdIdle, _lbLdTask, _lbLdIRQ, _lbTemp;
	private JButton _btnExecutePing;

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
	private Map<JButton, CmdLogicBoard.ClbEvent> _buttonEventMapping = new HashMap<>();
	private Set<CmdLogicBoard.ClbEvent> _possibleEvents = new HashSet<>();
	private JTable _tblPV;
	private PVTableModel _pvModel;
	private int _selectedPv = -1;
	private JTextArea _taVars;
	private JCheckBox _cbAsHex;
	private JTable _tbOptics;
	private Timer _timer;
	private OpticsTableModel _tmOptics;
	private VarCache _varCache = new VarCache();
	

	private JTextField _ebSvrIp;
	private JSpinner _spRunNo;
	private JSpinner _spPackSize;
	private JSpinner _spTimeSlice;
    private final TestGui.UpdateListener _udl = new UpdateListener();
	private JTextField _ebSvrMac;
	private JSpinner _spBootImage;
	private static boolean UNSAFE;
	private JLabel _lbImgType;
	private JLabel _lbSwRev;
	private JLabel _lbHwRev;
	private JLabel _subBseStatus;
	private volatile List<CmdLogicBoard.ClbSysState> _states = null;
	private JLabel _statusBar;
	private SimpleDateFormat _errTimeFmt = new SimpleDateFormat("HH:mm:ss");
	private JCheckBox _cbDisTmpHum;
	private JCheckBox _cbDisHv;
	private JCheckBox _cbDisAHRS;
	private JFileChooser _fcOptProfile;
	private JLabel _lblWrStGen;
	private JLabel _lblWrStPtp;
	private JLabel _lblWrStServo;
	private JLabel _lblBitSlide;
	
	private ButtonLED statusLed3 = new ButtonLED();
	
	private ButtonLED statusLed4 = new ButtonLED();
	
	private ButtonLED statusBattery = new ButtonLED();
	
	private ButtonLED status19V = new ButtonLED();
	
	private ButtonLED statusPSLaser = new ButtonLED();
	
	private  JButton btnSerial = new JButton("Laser Head Serial");
	
	private JComboBox comboTEC = new JComboBox();
	private JComboBox comboSSD = new JComboBox();
	
	private boolean LaserON = false;

		     private static final String[] mlc_err;

		    // Fields for edfa
		    private JTextField[] fieldsC = new JTextField[50];
		    private JTextField[] fieldsD = new JTextField[50];
		    private JComboBox comboMODE = new JComboBox();
		    private JComboBox comboEDFA = new JComboBox();
		    private String s_edfa, m_edfa;
		    private Integer currentNum = 0;
		    
		    private ButtonLED Bedfa_emi = new ButtonLED();
		    private ButtonLED lbl_triggerled = new ButtonLED();
		    
		    
			private static final int[] SUBSCR_VARS;

	private JLabel _lblRoundTrip;
	private JTextArea _logText;
	private JCheckBox _cbShowLogging;
	private JTextArea _iuLog;
	private JTextArea _iuScript;
	private JButton _sendcom;
	private JButton _stopcom;
	private JSpinner _spRepeat;
	private JFileChooser _saveIULog = new JFileChooser();
	private JSpinner _spDelay;
	private JTextField _acdcTemp;
	private JTextField _acdcVout;
	private JTextField _acdcVin;
	private JTextField _acdcCurr;
	private ConsoleBridge _cb;
				

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {

		Logger.setLevel(Logger.LogLevel.INFO);

		try {
			// If the system look and feel cannot be set, the default is kept and start-up
			// continues.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		// UNSAFE is set only when the sole argument is exactly "--unsafe".
		if (args.length == 1 && args[0].equals("--unsafe")) {
			UNSAFE = true;
		}
		
		// The window is built and shown on the event dispatch thread.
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
	 * Create the application.
	 */
	public TestGui() {
		initialize();
		_varCache.addVarListener(VarCache.ANY, this);

		_timer = new Timer(true);
		// A daemon timer, so it does not keep the JVM alive. It first runs after one second and
		// then every second, on the timer thread, not the event thread.
		_timer.scheduleAtFixedRate(_updateTimerTask, 1000, 1000);
	}

	private class UpdateListener implements FWUpdate.FWUpdateListener {

		boolean busy = false;
		private int _chunk;
		private int _chunkMax;
		private Exception _error;
		private List<Integer> _failedChunks;

		public void updateFWProgress() {
			// The maximum is reset only when the chunk count changes.
			if (_fwUpdateProgress.getMaximum() != _chunkMax) {
				_fwUpdateProgress.setMaximum(_chunkMax);
			}
			_fwUpdateProgress.setValue(_chunk);
		}
		
		public void showVerifyReport() {
			if (_failedChunks.size() == 0) {
				JOptionPane.showMessageDialog(_frame, "Verify complete", "No errors detected", JOptionPane.INFORMATION_MESSAGE);
			} else {
				StringBuilder build = new StringBuilder();
				build.append("Image is not the same\n");
				
				// Fewer than 10 mismatches are all listed. Otherwise the first 5 are shown, then
				// "...", then the last 4. For example, with 20 mismatches the entries are numbered
				// 1 to 5 and 17 to 20.
				if (_failedChunks.size() < 10) {
					for (int i = 0; i < _failedChunks.size(); i++) {
						build.append(String.format("%d: %08x\n", i+1, _failedChunks.get(i)));
					}
				
				} else {
					for (int i = 0; i < 5; i++) {
						build.append(String.format("%d: %08x\n", i+1, _failedChunks.get(i)));
					}
					
					build.append("...\n");
					
					// i runs from -4 to -1, so size + i picks the last four indexes. The printed
					// number is that index plus one.
					for (int i = -4; i < 0; i++) {
						build.append(String.format("%d: %08x\n", _failedChunks.size() + i + 1, _failedChunks.get(_failedChunks.size() + i)));
					}
				}
				
				build.append(String.format("Total mismatches: %d of %d\n", _failedChunks.size(), _chunkMax));

				JOptionPane.showMessageDialog(_frame, build.toString(), "Verify complete", JOptionPane.INFORMATION_MESSAGE);
			}
		}

		@Override
		public void updateVerifyProgress(int chunk, int chunkMax) {
			busy = true;

			_chunk = chunk;
			_chunkMax = chunkMax;

			// Only every hundredth chunk and the final one schedule a repaint, so the event thread
			// is not flooded with one task per chunk. The task reads _chunk when it runs, so the
			// bar may show a later chunk than the one that triggered it.
			if (chunk % 100 == 0 || chunk == chunkMax) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						TestGui.UpdateListener.this.updateFWProgress();
					}
				});
			}
		}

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

		@Override
		public void verifyComplete(int chunks, List<Integer> failedChunks) {
			busy = false;
			// Results are stored before handing off to the event thread, which reads them in
			// showVerifyReport.
			_failedChunks = failedChunks;
			_chunkMax = chunks;

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showVerifyReport();
				}
			});
		}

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
	
	private long _lastLogId = 0;
	
	private ResponseHandler<CmdSystem.LogData> _handler = new ResponseHandler<CmdSystem.LogData>() {
		
		@Override
		public void responseValue(Response<CmdSystem.LogData> r, CmdSystem.LogData value) {
			// Advancing the id makes the next request return only newer lines.
			_lastLogId = value.lastId;
			
			for (String s : value.lastLines) {
				_logText.append(s + "\n");
			}
			
			// A non-empty batch triggers another request at once, which drains the backlog until
			// an empty batch comes back.
			if (value.lastLines.length > 0) {
				updateLogging();
			}
		}
		
		@Override
		public void responseException(Response<CmdSystem.LogData> r, Exception e) {
			printError(e);
			
			// Unticking stops the timer from polling again after a failure.
			_cbShowLogging.setSelected(false);
		}
	};
	
	private void updateLogging() {
		Response<CmdSystem.LogData> lr = _ctrl.sys.logGet(_lastLogId);
		lr.setHandler(_handler);
	}
	
	private TimerTask _updateTimerTask = new TimerTask() {
		
		@Override
		public void run() {
			
			// Nothing is polled while disconnected.
			if (_ctrl == null) {
				return;
			}
			
			if (_cbShowLogging.isSelected()) {
				updateLogging();
			}
		}
	};
	private static final int[] ALL_ROWS;
	private JSpinner _spHighVoltage;
	private JSpinner _spThreshold;
	private JSpinner _spRetrieveLog;
	
	

    
	
	private void queryOptics() {
		// channel enable, rates, PMT IDs, high voltages, thresholds
		Response<Map<Integer, Object>> resp = _ctrl.clb.getVars(
				545419264,
				538984478,
				542261278,
				540045342,
				541093918
			);
		
		resp.setHandler(new ResponseHandler<Map<Integer, Object>>() {
			
			@Override
			public void responseValue(Response<Map<Integer, Object>> r, Map<Integer, Object> value) {
				// A null result is ignored and the table is left unchanged.
				if (value == null) {
					return;
				}

				// The cache is updated before the table, so variable listeners already see the new
				// values.
				_varCache.update(value);
				
				updateTable(value);
			}
			
			@Override
			public void responseException(Response<Map<Integer, Object>> r, Exception e) {
				printError(e);
			}
		});
	}
	
	private void updateDelays() {
		try {
			// Blocks the calling thread until the reply arrives.
			Map<Integer, Object> vals = _ctrl.clb.getVars(275136515).get();
			_varCache.update(vals);
		} catch (CommandException e) {
			printError(e);
		}
	}

	
	private void saveOptProfile() {
		if (_fcOptProfile.showSaveDialog(_frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		
		Properties p = new Properties();
		
		short[] hv = _varCache.getStaged(540045342, short[].class, null);
		int[] ids = _varCache.getStaged(542261278, int[].class, null);
		short[] ths = _varCache.getStaged(541093918, short[].class, null);
		
		// The profile is written only when high voltages, IDs and thresholds are all staged.
		if (hv == null || ids == null || ths == null) {
			_statusBar.setText("Can't save!");
			return;
		}
		
		p.setProperty("ch_enabled", Integer.toHexString(_varCache.getStaged(545419264, Integer.class, 0)));
		
		// Indexes 0 to 30 are written, so each staged array must hold at least 31 entries.
		for (int i = 0; i <= 30; i++) {
			String chKey = String.format("ch%d", i);
			p.setProperty(chKey + ".id", Integer.toHexString(ids[i]));
			p.setProperty(chKey + ".hv", Short.toString(hv[i]));
			p.setProperty(chKey + ".ths", Short.toString(ths[i]));
		}

		try {
			File f = _fcOptProfile.getSelectedFile();
			
			String fName = f.getName();
			// Adds the .opt extension when it is missing. The chooser is updated so the next
			// dialog offers the final name.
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
			printError(e); return;
		}
		
		int[] my_ids = _varCache.getStaged(542261278, int[].class, null);
		int[] ids = new int[31];
		short[] hv = new short[31];
		short[] ths = new short[31];
		
		int ch_en = Integer.parseInt(p.getProperty("ch_enabled"), 16);
		
		// Channels 0 to 30 inclusive, 31 in all, matching the array sizes above.
		for (int i = 0; i <= 30; i++) {
			String chKey = String.format("ch%d", i);
			// Parsed as long and then narrowed, because Integer.toHexString writes IDs with the
			// top bit set, which Integer.parseInt rejects. For example, "80000000" becomes
			// 2147483648L and then -2147483648.
			ids[i] = (int)Long.parseLong(p.getProperty(chKey + ".id"), 16);
			hv[i] = Short.parseShort(p.getProperty(chKey + ".hv"));
			ths[i] = Short.parseShort(p.getProperty(chKey + ".ths"));
		}
		
		// Arrays.equals is false when no IDs are staged, so the question is asked then as well.
		// Only an explicit No stops the load.
		if (!Arrays.equals(my_ids, ids)) {
			int r = JOptionPane.showConfirmDialog(
					_frame,
					"The PMT IDs loaded from the file do not match those on the CLB\nDo you wish to continue loading?",
					"PMT ID mismatch",
					JOptionPane.YES_NO_OPTION
				);
			
			if (r == JOptionPane.NO_OPTION) {
				return;
			}
		}
		
		// PMT IDs are only compared, never staged. Only the enable mask, high voltages and
		// thresholds are sent.
		Map<Integer, Object> optConf = new HashMap<>();
		optConf.put(545419264, ch_en);
		optConf.put(540045342, hv);
		optConf.put(541093918, ths);
		_varCache.stage(optConf);
	}
	
	private void updateTable(Map<Integer, Object> data) {
		Map<VarInfo, Object> newValues = new HashMap<>();

		for (Map.Entry<Integer, Object> entry : data.entrySet()) {
			VarInfo info = ProcVar.VAR_INFO.get(entry.getKey());
			newValues.put(info, entry.getValue());
		}

		_pvModel.setData(newValues);
		updatePV();
	}
	
	private void updatePV() {
		
		// -1 means no row is selected, and the detail text is cleared.
		if (_selectedPv == -1) {
			_taVars.setText("");
			return;
		}
		
		// Column 3 holds the variable value.
		Object v = _pvModel.getValueAt(_selectedPv, 3);
		VarInfo vi = _pvModel.varInfo()[_selectedPv];
		String s = PVTableCellRenderer.render(v, vi, _pvModel.asHex(_selectedPv));
		_taVars.setText(s);
		_cbAsHex.setSelected(_pvModel.asHex(_selectedPv));
	}
	
	private void sendSysDisable() {
		int sysDis = 0;
		
		// Bit layout: AHRS is bit 0, temperature/humidity bit 1, HV bit 2, power ADC bit 4. Bit 3
		// is never set here. For example, AHRS plus HV gives 0x5.
		if (_cbDisAHRS.isSelected()) {
			sysDis |= (1 << 0);
		}
		if (_cbDisHv.isSelected()) {
			sysDis |= (1 << 2);
		}
		if (_cbDisTmpHum.isSelected()) {
			sysDis |= (1 << 1);
		}
		if (_cbDisPwrAdc.isSelected()) {
			sysDis |= (1 << 4);
		}
		
		_varCache.stage(9461760, sysDis);
	}
	
	private void printError(Exception e) {
		String dateFmt = _errTimeFmt.format(new Date());
		// For example: "14:03:22 ERROR: timeout (IOException)".
		_statusBar.setText(String.format("%s ERROR: %s (%s)", dateFmt, e.getMessage(), e.getClass().getSimpleName()));
		e.printStackTrace();
	}
	
	private void toggleConsoleService() {
		try {
			if (_cb == null) {
				int basePort = (Integer)_serviceBasePort.getValue();
				// The bridge takes two consecutive ports. For example, base 5000 uses 5000 and
				// 5001.
				_cb = new ConsoleBridge(_ctrl, null, basePort, basePort + 1);
				_statusBar.setText(String.format("Console service started PTP @ port %d, 2nd LM32 @ port %d", basePort, basePort + 1));
				_btnConsoleCtrl.setText("Stop");
			} else {
				_cb.shutdown();
				// Cleared so the next toggle starts a new bridge. If the constructor throws, _cb
				// stays null and the button text is unchanged.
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
	
	private void updateEnableState() {
		for (Component c : _enabledWhenConn) {
			c.setEnabled(_ctrl != null);
		}
		updateEventButtons();
	}
	
	private void closeCtrl() {
		if (_ctrl != null) {
			try {
				// The event target is cleared while the link is still open. A failure is ignored
				// so that closing still goes ahead.
				_ctrl.sys.setEventTarget(null).get();
			} catch (CommandException e) {
			}
			
			if (_cb != null) {
				_cb.shutdown();
			}
			
			try {
				_ctrl.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			_ctrl = null;
		}
	}
	
	private void updateEventButtons() {
		for (Map.Entry<JButton, CmdLogicBoard.ClbEvent> entry : _buttonEventMapping.entrySet()) {
			// Every event button is disabled while disconnected. Otherwise a button is enabled
			// only if the current subsystem states allow its event.
			if (_ctrl == null) {
				entry.getKey().setEnabled(false);
			} else {
				entry.getKey().setEnabled(_possibleEvents.contains(entry.getValue()));
			}
		}
	}
	
	private void printMsg(String s)
	{
		JOptionPane.showMessageDialog(_tabbedPane, s, s, JOptionPane.INFORMATION_MESSAGE);
	}
	
	private void printMsgTitle(String s, String t)
	{
		JOptionPane.showMessageDialog(_tabbedPane, s, t, JOptionPane.INFORMATION_MESSAGE);
	}
	
	public void tryEvent(CmdLogicBoard.ClbEvent event) {
		try {
			_ctrl.clb.event(0xff, event).get();
		} catch (Exception e) {
			printError(e);
		}
	}
	
	public int[] getSelectedChannels() {
		int[] rows = _tbOptics.getSelectedRows();
		
		// No selection means every channel.
		if (rows.length == 0) {
			rows = ALL_ROWS;
		}
		
		return rows;
	}
	
	private void updateStates() {
		// Read the volatile field once, so the whole loop works on one list even if another thread
		// replaces _states meanwhile.
		List<CmdLogicBoard.ClbSysState> states = _states;
		
		if (states == null) {
			return;
		}
		
		// Possible events are rebuilt from scratch on each call. States of subsystems with no
		// label here add no events.
		_possibleEvents.clear();
		
		for (CmdLogicBoard.ClbSysState s : states) {
			JLabel lbl;
			
			switch (s.subsys) {
			case 0:
				lbl = _subSysStatus;
				break;
			case 1:
				lbl = _subNetStatus;
				break;
			case 2:
				lbl = _subOptStatus;
				break;
			case 3:
				lbl = _subAcsStatus;
				break;
			case 4:
				lbl = _subInsStatus;
				break;
			case 5:
				lbl = _subBseStatus;
				break;
			default:
				lbl = null;
			}
			
			if (lbl != null) {
				lbl.setText(s.state.toString());
				// Bit 0x02 of the status turns the label red. A null foreground goes back to the
				// look-and-feel default.
				if ((s.status & 0x02) != 0) {
					lbl.setForeground(Color.RED);
				} else {
					lbl.setForeground(null);
				}

				if (s.errCode != 0) {
					// An error code of -1 writes the tooltip only if none is set yet, so it keeps
					// an earlier message. Any other non-zero code always replaces the tooltip.
					if (s.errCode != -1 || lbl.getToolTipText() == null) {
						lbl.setToolTipText(String.format("ERROR %08x: %s", s.errCode, s.errMsg));
					}
				} else {
					lbl.setToolTipText(null);
				}
				
				_possibleEvents.addAll(CmdLogicBoard.ClbEvent.bySourceState(s.state));
			}
		}
		
		updateEventButtons();
	}

}
