/*
 * Builds a Swing window that connects to one board by address and drives it through a Control.
 * Connect opens the link, subscribes to variables and registers event handlers. Most tabs either
 * send text commands through the bse group and parse the replies at fixed offsets, or stage values
 * into one shared VarCache. The cache calls back into variablesUpdated, which refreshes widgets,
 * and into variablesStaged, which sends every staged value with setVars. A null _ctrl means
 * disconnected, and updateEnableState follows it. A daemon timer polls the live log, and the IU
 * tab runs a script as a state machine that each response advances.
 */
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
import java.awt.BorderLayout;
import java.awt.Dimension;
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
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Iterator;
import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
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
import org.quanovik.clbv2.remote.CmdLogicBoard.ClbEvent;
import org.quanovik.clbv2.remote.CmdLogicBoard.ClbSysState;
import org.quanovik.clbv2.remote.CmdLogicBoard.ClbUpdate;
import org.quanovik.clbv2.remote.CmdSystem.DateRev;
import org.quanovik.clbv2.remote.msg.MessageContext;
import org.quanovik.clbv2.remote.msg.MessageEventHandler;
import org.quanovik.clbv2.remote.msg.MessageException;
import org.quanovik.clbv2.remote.msg.ResponseException;
import org.quanovik.tools.SmartScroller;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.quanovik.tools.Utils;

/**
 * Implements VariableListener so the shared cache can report changed and staged variable ids back
 * to this window. One instance holds both the widgets and all session state, including the
 * connection in _ctrl.
 */
public class TestGui implements VariableListener {

	/**
	 * Its text switches between Start and Stop in toggleConsoleService, so it always shows whether
	 * _cb currently holds a running bridge.
	 */
	private JButton _btnConsoleCtrl;
	/**
	 * Base port for the console bridge, read as an Integer when the bridge starts; the bridge also
	 * takes the port right after it.
	 */
	private JSpinner _serviceBasePort;
	/**
	 * One of the four check boxes that sendSysDisable folds into the SYS_SYS_DISABLE mask;
	 * variablesUpdated sets it back from the cached value.
	 */
	private JCheckBox _cbDisPwrAdc;
	/**
	 * Filled by the first static block at the end of the class. It maps each NET_WR_ST_GEN value
	 * to the text shown in _lblWrStGen and is read through Utils.safeLookup in variablesUpdated.
	 */
	private static final Map<Integer, String> WR_ST_GEN = new HashMap<>();
	/**
	 * Filled by the third static block. It maps NET_WR_ST_SERV values to the text of the Servo
	 * status label on the Network tab.
	 */
	private static final Map<Integer, String> WR_ST_SERV = new HashMap<>();
	/**
	 * Filled by the second static block. It maps NET_WR_ST_PTP values to the text of the PTP
	 * status label on the Network tab.
	 */
	private static final Map<Integer, String> WR_ST_PTP = new HashMap<>();
	private JToggleButton Led3;


    
	
    /**
     * Accepts anything Double.parseDouble accepts, such as "1e3", "NaN" or surrounding blanks. A
     * null argument throws NullPointerException, which is not caught here.
     */
    public static boolean isNumeric(String cadena){
        // Starts unset and takes exactly one of two values, depending on whether parsing throws.
        boolean resultado;
        try {
            // The parsed number is thrown away; only whether parsing throws matters. The EDFA
            // set-point handlers call this first and then parse the same text again with
            // Double.valueOf.
            Double.parseDouble(cadena);
            resultado = true;
        } catch (NumberFormatException excepcion){
            // NumberFormatException is the only exception caught, so the result is false for any
            // text that is not a number.
            resultado = false;
        }
 
        return resultado;
    }
	
	/**
	 * Top-level window. Closing it runs closeCtrl through the window listener before the frame is
	 * disposed.
	 */
	private JFrame _frame;
	private JTextField _clbIpAddress;
	/**
	 * The live connection. Null means disconnected, and updateEnableState, the timer task and
	 * updateLogging all test it. The Connect handler sets it and closeCtrl is the only place that
	 * clears it. The timer thread reads it as well as the event thread.
	 */
	private Control _ctrl;
	private JButton _btnConnect;
	/**
	 * Holds every tab. printMsg and printMsgTitle use it as the parent of their dialogs.
	 */
	private JTabbedPane _tabbedPane;
	private JPanel _sysPanel;
	/**
	 * Shows Success or the error text after Execute Ping; errors from ping go here instead of the
	 * status bar.
	 */
	private JLabel _lblPingResult;
	/**
	 * Updated by the ClbUpdate handler registered on connect. The three load values are whole
	 * percentages and the temperature has two decimals.
	 */
	private JLabel _lbLdIdle, _lbLdTask, _lbLdIRQ, _lbTemp;
	private JButton _btnExecutePing;

	/**
	 * Filled once at the end of initialize. updateEnableState enables each entry exactly when
	 * _ctrl is non-null, so a control that needs the board only follows the connection if it
	 * appears in that list.
	 */
	private List<Component> _enabledWhenConn = new ArrayList<>();
	/**
	 * Number of 32-bit words for the debug bus read, limited to 1 to 128 by its model.
	 */
	private JSpinner _busReadCount;
	/**
	 * Hex start address text for the debug bus read. It is parsed as a long, so up to 16 hex
	 * digits are accepted.
	 */
	private JTextField _busReadAddr;
	/**
	 * Output of the debug bus read. Each click replaces the whole text, one address and value pair
	 * per line.
	 */
	private JTextPane _busReadOut;
	/**
	 * These six labels show one subsystem state each. updateStates picks the label by subsystem id
	 * and sets its text, colour and tooltip.
	 */
	private JLabel _subSysStatus;
	private JLabel _subNetStatus;
	private JLabel _subOptStatus;
	private JLabel _subAcsStatus;
	private JLabel _subInsStatus;
	/**
	 * Path of the firmware image. Update and Verify both check that it names an existing regular
	 * file before doing anything else.
	 */
	private JTextField _tfBitFile;
	/**
	 * Chooser behind the Select button. It is built near the end of initialize with a .bin filter
	 * and the working directory as its start.
	 */
	private JFileChooser _selectBitFile;
	/**
	 * Target image index for both update and verify. Its lower limit depends on UNSAFE, read when
	 * the model is built.
	 */
	private JSpinner _spUpdateImgIndex;
	/**
	 * Progress bar driven by _udl on the event thread. Its maximum follows the chunk count
	 * reported by FWUpdate.
	 */
	private JProgressBar _fwUpdateProgress;
	private JPanel _clbPanel;
	private JPanel _pEvents;
	/**
	 * One entry per ClbEvent button created at the end of initialize. The shared action handler
	 * finds its event here by source button, and updateEventButtons walks the same map.
	 */
	private Map<JButton, CmdLogicBoard.ClbEvent> _buttonEventMapping = new HashMap<>();
	/**
	 * Events allowed by the current subsystem states. updateStates rebuilds it and
	 * updateEventButtons enables the matching buttons.
	 */
	private Set<CmdLogicBoard.ClbEvent> _possibleEvents = new HashSet<>();
	private JTable _tblPV;
	/**
	 * Model of the Variables table. It lists only readable variables, and the Reload button reads
	 * its VarInfo array to build the request ids.
	 */
	private PVTableModel _pvModel;
	/**
	 * Row index last reported by the table's selection listener, or -1 when nothing is selected.
	 * updatePV and the hex check box both depend on it.
	 */
	private int _selectedPv = -1;
	/**
	 * Read-only detail area that shows the selected variable rendered with that row's hex setting.
	 */
	private JTextArea _taVars;
	private JCheckBox _cbAsHex;
	/**
	 * Optics channel table. Its selected row indexes are used directly as channel numbers by the
	 * enable, high-voltage and threshold buttons.
	 */
	private JTable _tbOptics;
	/**
	 * Daemon timer created in the constructor. It runs only _updateTimerTask.
	 */
	private Timer _timer;
	/**
	 * Optics table model built on the same _varCache as the rest of the window.
	 */
	private OpticsTableModel _tmOptics;
	/**
	 * One cache for every tab. Replies and events update it, widgets stage into it, and it reports
	 * back through variablesUpdated and variablesStaged at the end of the class.
	 */
	private VarCache _varCache = new VarCache();
	

	/**
	 * Server IP field. Pressing Enter stages both the packed address and a placeholder MAC;
	 * variablesUpdated writes cached addresses back as dotted text.
	 */
	private JTextField _ebSvrIp;
	/**
	 * Run-number spinner. Each value change stages SYS_RUN_NUMBER.
	 */
	private JSpinner _spRunNo;
	/**
	 * Packet-size spinner. Each value change stages SYS_STMACH_PKTSIZE.
	 */
	private JSpinner _spPackSize;
	/**
	 * Time-slice spinner, in microseconds. Each value change stages SYS_TIME_SLICE_DUR.
	 */
	private JSpinner _spTimeSlice;
    /**
     * One listener for both firmware update and verify, so its counters and error field are reused
     * from one run to the next.
     */
    private final UpdateListener _udl = new UpdateListener();
	/**
	 * Server MAC field, entered and displayed as 12 hex digits without separators.
	 */
	private JTextField _ebSvrMac;
	/**
	 * Image index passed to boot, limited to 0 to 3 by its model.
	 */
	private JSpinner _spBootImage;
	/**
	 * Set from the command line in main before the window is built. initialize reads it to show
	 * the golden-image unlock button and to let the update spinner reach image 0.
	 */
	private static boolean UNSAFE;
	/**
	 * The next three labels show the date-revision reply: image type name, software revision and
	 * hardware revision as eight hex digits.
	 */
	private JLabel _lbImgType;
	private JLabel _lbSwRev;
	private JLabel _lbHwRev;
	private JLabel _subBseStatus;
	/**
	 * Latest subsystem state list, written by the state-change handler or by the Ext. Status
	 * button and read by updateStates. It is volatile because the handler may write it from
	 * another thread.
	 */
	private volatile List<CmdLogicBoard.ClbSysState> _states = null;
	/**
	 * Status line at the bottom of the window. printError, the console service and the profile
	 * save all write here.
	 */
	private JLabel _statusBar;
	/**
	 * Time-of-day prefix for the messages printError writes to the status bar.
	 */
	private SimpleDateFormat _errTimeFmt = new SimpleDateFormat("HH:mm:ss");
	/**
	 * This box and the next three map to single bits of SYS_SYS_DISABLE through sendSysDisable.
	 */
	private JCheckBox _cbDisTmpHum;
	private JCheckBox _cbDisHv;
	private JCheckBox _cbDisAHRS;
	/**
	 * Chooser for optics profiles, built at the end of initialize with a .opt filter.
	 * saveOptProfile may change its selected file to add the extension.
	 */
	private JFileChooser _fcOptProfile;
	/**
	 * These three labels show the White Rabbit general, PTP and servo states as text from the
	 * three lookup tables.
	 */
	private JLabel _lblWrStGen;
	private JLabel _lblWrStPtp;
	private JLabel _lblWrStServo;
	/**
	 * Shows NET_WR_BITSLIDE as a plain integer, or -1 when nothing is cached.
	 */
	private JLabel _lblBitSlide;
	
	/**
	 * Indicator next to the LED 3 button. Its handler turns it green or black from the reply text.
	 */
	private ButtonLED statusLed3 = new ButtonLED();
	
	private ButtonLED statusLed4 = new ButtonLED();
	
	/**
	 * Indicator for battery charging. Both the Battery Charge handler and the Start Laser path of
	 * Conf. Laser recolour it.
	 */
	private ButtonLED statusBattery = new ButtonLED();
	
	private ButtonLED status19V = new ButtonLED();
	
	private ButtonLED statusPSLaser = new ButtonLED();
	
	/**
	 * Created here instead of in initialize because the PS Laser handler enables and disables it.
	 * It is enabled once the laser supply reports ON and disabled when start-up output reports
	 * FAILED.
	 */
	private  JButton btnSerial = new JButton("Laser Head Serial");
	
	/**
	 * Item index goes straight into the STCO command, so the five items must keep their order.
	 */
	private JComboBox comboTEC = new JComboBox();
	/**
	 * Item index goes straight into the SSSD command or selects the GSSD query, so the three items
	 * must keep their order.
	 */
	private JComboBox comboSSD = new JComboBox();
	
	/**
	 * Selects the branch the PS Laser button takes next: false runs the switch-on and start-up
	 * polling, true runs the switch-off sequence.
	 */
	private boolean LaserON = false;

  /**
   * One message per character of the 48-character bit string built from the GSER reply; index i is
   * the text for character i. There are 48 entries, indexes 0 to 47.
   */
  private static final String[] mlc_err = {
    "Crystal temperature too high\n",
    "Crystal temperature too low\n",
    "Laser diode temperature too high\n",
    "Laser diode temperature too low\n",
    "Laser head too hot\n",
    "Interlock connector removed or interlock contact opened\n",
    "+12V DC voltage too low (<10 V)\n",
    "Heatsink or PCB too hot\n",
    "TEC crystal short circuit\n",
    "TEC crystal open circuit\n",
    "TEC diode short circuit\n",
    "TEC diode open circuit\n",
    "+12V DC voltage too high (<14 V\n",
    "Diode temperature out of boundaries\n",
    "Wrong data read from laser head\n",
    "TEC cooler overload for 1 minute\n",
    "Crystal temperature out of boundaries\n",
    "Communication error with laser head\n",
    "Wrong hardware configuration\n",
    "Crossed laser head cables\n",
    "Wrong laser head identification\n",
    "Failure on emission lamp\n",
    "Laser diode short circuit\n",
    "Laser diode open circuit\n",
    "Crystal temperature is lower than settings\n",
    "Crystal temperature is higher than settings\n",
    "Diode temperature is lower than settings\n",
    "Diode temperature is higher than settings\n",
    "Crystal temperature is OK\n",
    "Diode temperature is OK\n",
    "Diode current not within +-50 mA to the spec.\n",
    "N/A\n",
    "Laser has two TECs\n",
    "Laser in free running mode\n",
    "Laser in internal mode\n",
    "Laser in autostart mode\n",
    "Changing settings is authorized\n",
    "Temperature regulation is OK-Laser ready for emission\n",
    "Laser diode emission stopped due to an error\n",
    "Laser diode current is on\n",
    "N/A\n",
    "N/A\n",
    "N/A\n",
    "Laser diode is emitting\n",
    "Crystal temperature regulation is activated\n",
    "Diode temperature regulation is activated\n",
    "TEC crystal is operating\n",
    "TEC diode is operating\n"
  };

		    // Fields for edfa
		    private JTextField[] fieldsC = new JTextField[50];
		    private JTextField[] fieldsD = new JTextField[50];
		    /**
		     * Selected item text, APC mode or AGC mode, decides which command the EDFA Mode button
		     * sends.
		     */
		    private JComboBox comboMODE = new JComboBox();
		    /**
		     * Selected item text decides whether each EDFA handler calls edfaXCmd or edfaYCmd, so
		     * handlers compare against these exact item strings.
		     */
		    private JComboBox comboEDFA = new JComboBox();
		    /**
		     * Fields instead of locals: every EDFA handler overwrites them from the combo boxes
		     * before reading them.
		     */
		    private String s_edfa, m_edfa;
		    /**
		     * Number of commands from the last successful compileIuCommands. The SENDING step
		     * stops once _cuSubState reaches it.
		     */
		    private Integer currentNum = 0;
		    
		    private ButtonLED Bedfa_emi = new ButtonLED();
		    /**
		     * LBL trigger indicator. Enable trigger turns it green, and Disable trigger and the
		     * LBL file commands turn it black.
		     */
		    private ButtonLED lbl_triggerled = new ButtonLED();
		    
		    
  /**
   * Passed once to subscribeVars on connect, so changes to these ids can arrive as varUpdate
   * events, which go straight into the cache. Most of them drive a widget in variablesUpdated.
   */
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
    ProcVar.OPT_NANO_VOLT,
    ProcVar.BSE_ACDC_CUR,
    ProcVar.BSE_ACDC_VOLT,
    ProcVar.BSE_ACDC_TEMP,
    ProcVar.BSE_ACDC_VOLTOUT,
    ProcVar.CUB_MLCTRIGGER_MINVOLT,
    ProcVar.CUB_MLCTRIGGER_ENABLE,
    ProcVar.CUB_MLCTRIGGER_MAXVOLT,
    ProcVar.CUB_MLCTRIGGER_DELAY,
    ProcVar.CUB_MLCTRIGGER_PCOUNT,
    ProcVar.CUB_MLCTRIGGER_PERIOD,
  };

	/**
	 * Shown next to the Cable Mu caption and written from NET_WR_MU in variablesUpdated.
	 */
	private JLabel _lblRoundTrip;
	/**
	 * Shared by live log polling, persistent log retrieval and the end-of-session marker, so all
	 * three interleave in one text area.
	 */
	private JTextArea _logText;
	/**
	 * The timer task polls the live log only while this box is ticked; a failed poll unticks it.
	 */
	private JCheckBox _cbShowLogging;
	/**
	 * IU output area. It is appended only on the event thread, through the queue in
	 * addToIUConsole.
	 */
	private JTextArea _iuLog;
	/**
	 * IU script editor. compileIuCommands reads it, and it is read-only while a test runs.
	 */
	private JTextArea _iuScript;
	/**
	 * Send starts the IU script through startIUTest; it is disabled while a test runs and enabled
	 * again by endCUTest.
	 */
	private JButton _sendcom;
	/**
	 * Cancel only moves the runner to FAIL. It is enabled while a test runs and disabled by
	 * endCUTest.
	 */
	private JButton _stopcom;
	/**
	 * Number of passes, 1 to 100, copied into _repeat when the test starts.
	 */
	private JSpinner _spRepeat;
	/**
	 * Chooser for saving the IU output, given a txt filter and a timestamped default name on each
	 * use.
	 */
	private JFileChooser _saveIULog = new JFileChooser();
	/**
	 * Pause between passes in seconds, read by the DONE step each time a pass finishes.
	 */
	private JSpinner _spDelay;
	/**
	 * These four read-only fields are filled only by variablesUpdated from the BSE_ACDC variables;
	 * nothing on the AC/DC tab sends a command.
	 */
	private JTextField _acdcTemp;
	private JTextField _acdcVout;
	private JTextField _acdcVin;
	private JTextField _acdcCurr;
	/**
	 * Console bridge while the proxy runs, otherwise null. toggleConsoleService and closeCtrl both
	 * test it.
	 */
	private ConsoleBridge _cb;
				

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {

		// Sets the tool's logger level before the look and feel or the window is touched.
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
				// Any exception while building or showing the window is printed, and the window
				// then stays hidden.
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
		// initialize must run first: it creates every widget that the cache callbacks and the
		// timer task touch.
		initialize();
		// Registers for every variable id, so the cache reports all updates and stagings to
		// variablesUpdated and variablesStaged.
		_varCache.addVarListener(VarCache.ANY, this);

		_timer = new Timer(true);
		// A daemon timer, so it does not keep the JVM alive. It first runs after one second and
		// then every second, on the timer thread, not the event thread.
		_timer.scheduleAtFixedRate(_updateTimerTask, 1000, 1000);
	}

	/**
	 * Receives progress and results from FWUpdate, which Update and Verify both start with the
	 * single _udl instance. Each callback stores its values in fields and hands any display work
	 * to the event thread with invokeLater.
	 */
	private class UpdateListener implements FWUpdate.FWUpdateListener {

		/**
		 * Set by the progress callback and cleared by each of the three completion callbacks.
		 */
		boolean busy = false;
		/**
		 * The latest progress values, written by the progress callback and read later by
		 * updateFWProgress on the event thread.
		 */
		private int _chunk;
		private int _chunkMax;
		/**
		 * Holds the last failure until the event-thread task prints it.
		 */
		private Exception _error;
		/**
		 * Chunk numbers that failed verification, in the order FWUpdate reported them.
		 */
		private List<Integer> _failedChunks;

		/**
		 * Must run on the event thread because it changes the progress bar; the callbacks reach it
		 * through invokeLater.
		 */
		public void updateFWProgress() {
			// The maximum is reset only when the chunk count changes.
			if (_fwUpdateProgress.getMaximum() != _chunkMax) {
				_fwUpdateProgress.setMaximum(_chunkMax);
			}
			_fwUpdateProgress.setValue(_chunk);
		}
		
		/**
		 * Runs on the event thread after verifyComplete has stored the chunk count and the failed
		 * list.
		 */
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
						// %08x prints each chunk number as eight hex digits; for example, chunk 26
						// prints as 0000001a.
						build.append(String.format("%d: %08x\n", i+1, _failedChunks.get(i)));
					}
				
				} else {
					for (int i = 0; i < 5; i++) {
						// The first five entries, indexes 0 to 4, numbered 1 to 5.
						build.append(String.format("%d: %08x\n", i+1, _failedChunks.get(i)));
					}
					
					build.append("...\n");
					
					// i runs from -4 to -1, so size + i picks the last four indexes. The printed
					// number is that index plus one.
					for (int i = -4; i < 0; i++) {
						build.append(String.format("%d: %08x\n", _failedChunks.size() + i + 1, _failedChunks.get(_failedChunks.size() + i)));
					}
				}
				
				// The total uses _chunkMax, which verifyComplete set to the number of chunks
				// checked.
				build.append(String.format("Total mismatches: %d of %d\n", _failedChunks.size(), _chunkMax));

				JOptionPane.showMessageDialog(_frame, build.toString(), "Verify complete", JOptionPane.INFORMATION_MESSAGE);
			}
		}

		@Override
		public void updateVerifyProgress(int chunk, int chunkMax) {
			// Set on every progress call, not only the first.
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
						updateFWProgress();
					}
				});
			}
		}

		@Override
		public void updateComplete() {
			// Cleared before the completion dialog is queued.
			busy = false;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Sends the same payload-less event-target request that Connect sends. Its
					// Response is not awaited.
					_ctrl.sys.eventTarget();
					JOptionPane.showMessageDialog(_frame, "Update completed!", "Ok!", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}

		@Override
		public void verifyComplete(int chunks, List<Integer> failedChunks) {
			// Cleared before the stored results are handed to the event thread.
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
			// The exception goes through _error so the queued task can read it; a second failure
			// arriving before that task runs replaces the first.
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
	
	/**
	 * Id of the last live log line received. Each logGet sends it so that only newer lines come
	 * back, and Disconnect resets it to 0.
	 */
	private long _lastLogId = 0;
	/**
	 * True from when a live log request is posted until its handler runs. It is volatile because
	 * the timer thread checks it while response handlers clear it.
	 */
	private volatile boolean _logPending = false;
	
	/**
	 * One handler object reused for every live log request, whether the timer or a previous reply
	 * posted it.
	 */
	private ResponseHandler<CmdSystem.LogData> _handler = new ResponseHandler<CmdSystem.LogData>() {
		
		@Override
		public void responseValue(Response<CmdSystem.LogData> r, CmdSystem.LogData value) {
			// Cleared first, so the timer may poll again even if appending below throws.
			_logPending = false;
			// Advancing the id makes the next request return only newer lines.
			_lastLogId = value.lastId;
			
			for (String s : value.lastLines) {
				// A newline follows each line as it is appended.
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
			// Cleared first so that ticking the box again later lets the timer poll once more.
			_logPending = false;
			// The failure appears on the status bar with its time.
			printError(e);
			
			// Unticking stops the timer from polling again after a failure.
			_cbShowLogging.setSelected(false);
		}
	};
	
	/**
	 * Called from the timer task and from _handler after a non-empty batch. Each call posts one
	 * logGet from the current _lastLogId.
	 */
	private void updateLogging() {
		// _ctrl is read once, as a disconnect on the event thread may clear it meanwhile. While a
		// request is pending the timer asks for nothing, so no line is fetched twice.
		Control ctrl = _ctrl;
		if (ctrl == null)
			return;
		// Set before posting, so the next timer tick skips its poll while this request is still
		// open.
		_logPending = true;
		Response<CmdSystem.LogData> lr = ctrl.sys.logGet(_lastLogId);
		// The handler is attached after posting; every reply or failure goes through _handler.
		lr.setHandler(_handler);
	}
	
	/**
	 * Runs every second on the timer thread. Its only job is polling the live log.
	 */
	private TimerTask _updateTimerTask = new TimerTask() {
		
		@Override
		public void run() {
			
			// Nothing is polled while disconnected.
			if (_ctrl == null) {
				return;
			}
			
			// Both conditions are checked on every tick, so ticking the box starts polling within
			// about a second and a pending request is never doubled.
			if (_cbShowLogging.isSelected() && !_logPending) {
				updateLogging();
			}
		}
	};
  /**
   * Channels 0 to 30, 31 in all. getSelectedChannels returns this same array when no optics row is
   * selected, and its callers only read it.
   */
  private static final int[] ALL_ROWS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
    14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
	/**
	 * Volts for the Apply button next to it, converted to a DAC value before staging.
	 */
	private JSpinner _spHighVoltage;
	/**
	 * Millivolts for the threshold Apply button, converted with thrsMv2Dac.
	 */
	private JSpinner _spThreshold;
	/**
	 * Number of persistent log lines that Retrieve asks for.
	 */
	private JSpinner _spRetrieveLog;
	
	

    
	
	/**
	 * Posts one getVars request for five optics arrays and handles the reply asynchronously. The
	 * ClbUpdate handler calls it on every update event, so the optics data refreshes at the event
	 * rate.
	 */
	private void queryOptics() {
		// channel enable, rates, PMT IDs, high voltages, thresholds
		Response<Map<Integer, Object>> resp = _ctrl.clb.getVars(
				ProcVar.OPT_CHAN_ENABLE,
				ProcVar.OPT_CHAN_STATUS,
				ProcVar.OPT_PMT_ID,
				ProcVar.OPT_PMT_HIGHVOLT,
				ProcVar.OPT_PMT_THRESHOLD
			);
		
		// The handler runs when the reply arrives and does not block the caller.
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
				// Failures only reach the status bar; the cache and the tables keep their old
				// values.
				printError(e);
			}
		});
	}
	
	/**
	 * Called once while connecting, after the subscription. Only CommandException is caught here,
	 * so any other exception from get reaches the Connect handler, which then closes the control.
	 */
	private void updateDelays() {
		try {
			// Blocks the calling thread until the reply arrives.
			Map<Integer, Object> vals = _ctrl.clb.getVars(ProcVar.NET_WR_DELTA).get();
			// The reply map goes into the cache like any other variable update.
			_varCache.update(vals);
		} catch (CommandException e) {
			printError(e);
		}
	}

	
	/**
	 * Writes the staged optics settings of channels 0 to 30 to a properties file chosen by the
	 * user. Cancelling the dialog does nothing.
	 */
	private void saveOptProfile() {
		if (_fcOptProfile.showSaveDialog(_frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		
		// Keys: ch_enabled holds the enable mask, and ch0 to ch30 each get .id, .hv and .ths
		// entries.
		Properties p = new Properties();
		
		// High voltages and thresholds are read as short arrays and IDs as int arrays, each with a
		// null default when nothing is cached.
		short[] hv = _varCache.getStaged(ProcVar.OPT_PMT_HIGHVOLT, short[].class, null);
		int[] ids = _varCache.getStaged(ProcVar.OPT_PMT_ID, int[].class, null);
		short[] ths = _varCache.getStaged(ProcVar.OPT_PMT_THRESHOLD, short[].class, null);
		
		// The profile is written only when high voltages, IDs and thresholds are all staged.
		if (hv == null || ids == null || ths == null) {
			// Nothing is written and the chooser selection stays as picked.
			_statusBar.setText("Can't save!");
			return;
		}
		
		// Integer.toHexString writes the mask as unsigned hex without leading zeros; for example,
		// 0x7fffffff becomes 7fffffff.
		p.setProperty("ch_enabled", Integer.toHexString(_varCache.getStaged(ProcVar.OPT_CHAN_ENABLE, Integer.class, 0)));
		
		// Indexes 0 to 30 are written, so each staged array must hold at least 31 entries.
		for (int i = 0; i <= 30; i++) {
			String chKey = String.format("ch%d", i);
			// IDs are written in hex, and high voltages and thresholds in decimal.
			p.setProperty(chKey + ".id", Integer.toHexString(ids[i]));
			p.setProperty(chKey + ".hv", Short.toString(hv[i]));
			p.setProperty(chKey + ".ths", Short.toString(ths[i]));
		}

		try {
			// The file picked in the save dialog, which may lack the extension.
			File f = _fcOptProfile.getSelectedFile();
			
			String fName = f.getName();
			// Adds the .opt extension when it is missing. The chooser is updated so the next
			// dialog offers the final name.
			if (!fName.endsWith(".opt")) {
				f = new File(f.getParentFile(), fName + ".opt");
				_fcOptProfile.setSelectedFile(f);
			}
			
			// Written with the platform's default character encoding.
			FileWriter fw = new FileWriter(f);
			try {
				p.store(fw, "Optics configuration storage");
			} finally {
				// The writer is closed whether or not store throws.
				fw.close();
			}
		} catch (IOException e) {
			// Open or write failures reach the status bar. A file that was already created may be
			// left partly written.
			printError(e);
		}
	}
	
	/**
	 * Reads a profile written by saveOptProfile, compares its PMT IDs with the staged ones and
	 * stages the enable mask, high voltages and thresholds. Cancelling the dialog does nothing.
	 */
	private void loadOptProfile() {
		if (_fcOptProfile.showOpenDialog(_frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		
		Properties p = new Properties();
		
		try {
			// The reader uses the platform's default encoding, the same as the writer in
			// saveOptProfile.
			FileReader fr = new FileReader(_fcOptProfile.getSelectedFile());
			try {
				p.load(fr);
			} finally {
				// Closed in finally so that a failed load does not leave the file open.
				fr.close();
			}
		} catch (IOException e) {
			// A read error is reported and nothing is staged.
			printError(e); return;
		}
		
		// The staged IDs are read only to compare with the file.
		int[] my_ids = _varCache.getStaged(ProcVar.OPT_PMT_ID, int[].class, null);
		int[] ids = new int[31];
		short[] hv = new short[31];
		short[] ths = new short[31];
		
		// A missing or malformed entry makes the parse throw NumberFormatException out of this
		// method, after the file was read but before anything is staged.
		int ch_en = Integer.parseInt(p.getProperty("ch_enabled"), 16);
		
		// Channels 0 to 30 inclusive, 31 in all, matching the array sizes above.
		for (int i = 0; i <= 30; i++) {
			String chKey = String.format("ch%d", i);
			// Parsed as long and then narrowed, because Integer.toHexString writes IDs with the
			// top bit set, which Integer.parseInt rejects. For example, "80000000" becomes
			// 2147483648L and then -2147483648.
			ids[i] = (int)Long.parseLong(p.getProperty(chKey + ".id"), 16);
			// Each high voltage and threshold must fit a short, -32768 to 32767, or parseShort
			// throws.
			hv[i] = Short.parseShort(p.getProperty(chKey + ".hv"));
			ths[i] = Short.parseShort(p.getProperty(chKey + ".ths"));
		}
		
		// Arrays.equals is false when no IDs are staged, so the question is asked then as well.
		// Only an explicit No stops the load.
		if (!Arrays.equals(my_ids, ids)) {
			// Blocks on the event thread until the user answers.
			int r = JOptionPane.showConfirmDialog(
					_frame,
					"The PMT IDs loaded from the file do not match those on the CLB\nDo you wish to continue loading?",
					"PMT ID mismatch",
					JOptionPane.YES_NO_OPTION
				);
			
			if (r != JOptionPane.YES_OPTION) {
				return;
			}
		}
		
		// PMT IDs are only compared, never staged. Only the enable mask, high voltages and
		// thresholds are sent.
		Map<Integer, Object> optConf = new HashMap<>();
		optConf.put(ProcVar.OPT_CHAN_ENABLE, ch_en);
		optConf.put(ProcVar.OPT_PMT_HIGHVOLT, hv);
		optConf.put(ProcVar.OPT_PMT_THRESHOLD, ths);
		// stage receives one map, so the mask, voltages and thresholds are staged in one call.
		_varCache.stage(optConf);
	}
	
	/**
	 * Re-keys the reply from variable id to VarInfo so the Variables table can show it. An id
	 * missing from ProcVar.VAR_INFO ends up under a null key, which HashMap allows.
	 */
	private void updateTable(Map<Integer, Object> data) {
		Map<VarInfo, Object> newValues = new HashMap<>();

		for (Map.Entry<Integer, Object> entry : data.entrySet()) {
			VarInfo info = ProcVar.VAR_INFO.get(entry.getKey());
			newValues.put(info, entry.getValue());
		}

		// The model receives only the variables in this reply.
		_pvModel.setData(newValues);
		// Refreshes the detail area, since the selected row's value may have just changed.
		updatePV();
	}
	
	/**
	 * Shows the selected variable's rendered value in the detail area and sets the hex box to that
	 * row's setting.
	 */
	private void updatePV() {
		
		// -1 means no row is selected, and the detail text is cleared.
		if (_selectedPv == -1) {
			_taVars.setText("");
			return;
		}
		
		// Column 3 holds the variable value.
		Object v = _pvModel.getValueAt(_selectedPv, 3);
		// The VarInfo array and the table rows share one index.
		VarInfo vi = _pvModel.varInfo()[_selectedPv];
		// The row's own hex flag decides how the value is rendered.
		String s = PVTableCellRenderer.render(v, vi, _pvModel.asHex(_selectedPv));
		_taVars.setText(s);
		_cbAsHex.setSelected(_pvModel.asHex(_selectedPv));
	}
	
	/**
	 * Builds the SYS_SYS_DISABLE value from the staged one and the four check boxes, then stages
	 * it. All four boxes call it on every click.
	 */
	private void sendSysDisable() {
		// ~0x17 clears the four bits the check boxes own, so an unticked box clears its bit. For
		// example, staged 0x1F with only HV ticked gives 0x08 | 0x04 = 0x0C.
		int sysDis = _varCache.getStaged(ProcVar.SYS_SYS_DISABLE, Integer.class, 0) & ~0x17;
		
		// Bit layout: AHRS is bit 0, temperature/humidity bit 1, HV bit 2, power ADC bit 4. Bit 3
		// and the other bits keep their value. For example, AHRS plus HV gives 0x5.
		if (_cbDisAHRS.isSelected()) {
			sysDis |= ProcVar.SYS_SYS_DISABLE_AHRS;
		}
		if (_cbDisHv.isSelected()) {
			sysDis |= ProcVar.SYS_SYS_DISABLE_HV;
		}
		if (_cbDisTmpHum.isSelected()) {
			sysDis |= ProcVar.SYS_SYS_DISABLE_TEMP_HUM;
		}
		if (_cbDisPwrAdc.isSelected()) {
			sysDis |= ProcVar.SYS_SYS_DISABLE_PWR_MEAS;
		}
		
		// Stages only this variable; sending happens in variablesStaged.
		_varCache.stage(ProcVar.SYS_SYS_DISABLE, sysDis);
	}
	
	/**
	 * Reports a failure on the status bar and prints the full stack trace. Button handlers and
	 * response handlers both call it.
	 */
	private void printError(Exception e) {
		String dateFmt = _errTimeFmt.format(new Date());
		// For example: "14:03:22 ERROR: timeout (IOException)".
		_statusBar.setText(String.format("%s ERROR: %s (%s)", dateFmt, e.getMessage(), e.getClass().getSimpleName()));
		e.printStackTrace();
	}
	
	/**
	 * Starts the console bridge when _cb is null and stops it otherwise. Disconnect calls it to
	 * stop a running bridge before closing the control.
	 */
	private void toggleConsoleService() {
		try {
			if (_cb == null) {
				// The spinner model holds Integer values, so the cast holds.
				int basePort = (Integer)_serviceBasePort.getValue();
				// The bridge takes two consecutive ports. For example, base 5000 uses 5000 and
				// 5001.
				_cb = new ConsoleBridge(_ctrl, null, basePort, basePort + 1);
				// The status bar reports both ports that were opened.
				_statusBar.setText(String.format("Console service started PTP @ port %d, 2nd LM32 @ port %d", basePort, basePort + 1));
				_btnConsoleCtrl.setText("Stop");
			} else {
				// Shut down first, then forgotten, so the next click starts a fresh bridge.
				_cb.shutdown();
				// Cleared so the next toggle starts a new bridge. If the constructor throws, _cb
				// stays null and the button text is unchanged.
				_cb = null;
				_statusBar.setText("Console service stopped");
				_btnConsoleCtrl.setText("Start");
			}
		} catch (IOException e1) {
			// Both failure types only reach the status bar; _cb and the button keep their previous
			// state.
			printError(e1);
		} catch (CommandException e2) {
			printError(e2);
		}
	}
	
	/**
	 * Applies the connection state to every listed component and then to the event buttons, which
	 * also depend on the subsystem states.
	 */
	private void updateEnableState() {
		for (Component c : _enabledWhenConn) {
			// Enabled exactly when a connection exists.
			c.setEnabled(_ctrl != null);
		}
		updateEventButtons();
	}
	
	/**
	 * Used by Disconnect, by a failed Connect and by closing the window. With no connection it
	 * does nothing.
	 */
	private void closeCtrl() {
		if (_ctrl != null) {
			try {
				// The event target is cleared while the link is still open. A failure is ignored
				// so that closing still goes ahead.
				_ctrl.sys.setEventTarget(null).get();
			} catch (CommandException e) {
			}
			
			// The bridge is shut down but _cb is not cleared here; Disconnect has already cleared
			// it through toggleConsoleService.
			if (_cb != null) {
				_cb.shutdown();
			}
			
			try {
				// close may throw InterruptedException, which is printed; _ctrl is cleared either
				// way.
				_ctrl.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// From here on, every _ctrl == null test treats the window as disconnected.
			_ctrl = null;
		}
	}
	
	/**
	 * Enables each event button only when connected and when the current states permit its event.
	 * updateStates and updateEnableState both end by calling it.
	 */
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
	
	/**
	 * The same text serves as both the message and the title of the dialog.
	 */
	private void printMsg(String s)
	{
		JOptionPane.showMessageDialog(_tabbedPane, s, s, JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Shows s in a modal dialog titled t, owned by the tabbed pane.
	 */
	private void printMsgTitle(String s, String t)
	{
		JOptionPane.showMessageDialog(_tabbedPane, s, t, JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Sends the event with 0xff as the first argument and waits for the reply on the calling
	 * thread, which is the event thread for the event buttons.
	 */
	public void tryEvent(CmdLogicBoard.ClbEvent event) {
		try {
			_ctrl.clb.event(0xff, event).get();
		} catch (Exception e) {
			// Any exception, including one from a null _ctrl, goes to the status bar.
			printError(e);
		}
	}
	
	/**
	 * Returns the channel numbers that the optics bottom-bar buttons act on.
	 */
	public int[] getSelectedChannels() {
		// Row indexes are used directly as channel numbers.
		int[] rows = _tbOptics.getSelectedRows();
		
		// No selection means every channel.
		if (rows.length == 0) {
			rows = ALL_ROWS;
		}
		
		return rows;
	}
	
	/**
	 * Runs on the event thread, from the state-change handler through invokeLater and from the
	 * Ext. Status button.
	 */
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
			
			// The subsystem id selects which of the six labels shows this state.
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
			}
			
			if (lbl != null) {
				// The label shows the state's toString.
				lbl.setText(s.state.toString());
				// Bit 0x02 of the status turns the label red. A null foreground goes back to the
				// look-and-feel default.
				if ((s.status & CmdLogicBoard.ClbSysState.STATUS_ERROR) != 0) {
					lbl.setForeground(Color.RED);
				} else {
					lbl.setForeground(null);
				}

				// A zero error code clears the tooltip.
				if (s.errCode != 0) {
					// An error code of -1 writes the tooltip only if none is set yet, so it keeps
					// an earlier message. Any other non-zero code always replaces the tooltip.
					if (s.errCode != -1 || lbl.getToolTipText() == null) {
						lbl.setToolTipText(String.format("ERROR %08x: %s", s.errCode, s.errMsg));
					}
				} else {
					lbl.setToolTipText(null);
				}
				
				// Each labelled subsystem adds the events its state allows; the set is the union
				// over all of them.
				_possibleEvents.addAll(CmdLogicBoard.ClbEvent.bySourceState(s.state));
			}
		}
		
		// Buttons are refreshed once, after the set is complete.
		updateEventButtons();
	}


  /**
   * States of the IU script runner. A pass goes IDLE, WAKING, SENDING, DONE, then WAITING before
   * the next pass; FAIL goes straight to DONE.
   */
  private enum CUTestState { IDLE, WAKING, SENDING, DONE, FAIL, WAITING };
  /**
   * Written by runCUTest, by the response handler on errors and by the Cancel button.
   */
  private CUTestState _cuTestState = CUTestState.IDLE;
  /**
   * Index of the next script command while SENDING.
   */
  private int _cuSubState = 0;
  /**
   * Absolute time from currentTimeMillis that the current step waits for; 0 when no test runs.
   */
  private long _cuTimeout = 0;

  /**
   * Exposes the Connect button to subclasses; the Boot handler clicks it internally.
   */
  protected JButton getBtnConnect() {
    return _btnConnect;
  }
  protected JTabbedPane getTabbedPane() {
    return _tabbedPane;
  }
  protected JPanel getPanel_3() {
    return _sysPanel;
  }

  private JLabel _lbRxPower;
  /**
   * Checked when the cached HR veto value is 0, and staged through its action handler.
   */
  private JCheckBox _cbDisableHrVeto;
  /**
   * Checked when the cached multi-hit value is 0; checking it stages 0 and unchecking stages
   * Integer.MAX_VALUE.
   */
  private JCheckBox _cbDisableMultihit;

    /**
     * Initialize the contents of the frame.
     */
    private void initialize() {
        // Builds every tab and handler. _enabledWhenConn is filled last, after all listed
        // components exist.
        _frame = new JFrame();
        // Runs the enable logic once the frame is shown, so controls start out matching the
        // disconnected state.
        _frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent arg0) {
                // All listed controls start disabled because _ctrl is still null.
                updateEnableState();
            }
        });
        _frame.setTitle("QuanoVik CLBv2 Slow Control Test GUI");
        // Placed at 100,100 with a size of 900 by 700 pixels.
        _frame.setBounds(100, 100, 900, 700);
        // Only this frame is disposed; the timer is a daemon and does not keep the JVM alive.
        _frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Only windowClosing does any work; the other callbacks are empty.
        _frame.addWindowListener(new WindowListener() {
            
            @Override
            public void windowOpened(WindowEvent arg0) {
            }
            
            @Override
            public void windowIconified(WindowEvent arg0) {
            }
            
            @Override
            public void windowDeiconified(WindowEvent arg0) {
            }
            
            @Override
            public void windowDeactivated(WindowEvent arg0) {
            }
            
            // Closing the window closes the control before the frame is disposed.
            @Override
            public void windowClosing(WindowEvent arg0) {
                closeCtrl();
            }
            
            @Override
            public void windowClosed(WindowEvent arg0) {
            }
            
            @Override
            public void windowActivated(WindowEvent arg0) {
            }
        });

        // Tabs appear in the order they are added: Debug, Variables, System, Network, CLB and the
        // rest.
        _tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        _frame.getContentPane().add(_tabbedPane, BorderLayout.CENTER);

        JPanel _dbgPanel = new JPanel();
        _tabbedPane.addTab("Debug", null, _dbgPanel, null);
        // Five columns and four rows; the output area spans the growing last row.
        _dbgPanel.setLayout(new MigLayout("", "[46px][grow][][50px][]",
                "[14px][][][grow]"));

        JLabel lblNewLabel = new JLabel("Read data");
        lblNewLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
        _dbgPanel.add(lblNewLabel, "cell 0 0,alignx left,aligny top");

        JSeparator separator_1 = new JSeparator();
        _dbgPanel.add(separator_1, "cell 0 1 5 1,growx");

        JLabel lblAddress = new JLabel("address:");
        _dbgPanel.add(lblAddress, "cell 0 2,alignx trailing");

        _busReadAddr = new JTextField();
        // Default address 00000000.
        _busReadAddr.setText("00000000");
        _dbgPanel.add(_busReadAddr, "flowx,cell 1 2,alignx left");
        _busReadAddr.setColumns(10);

        JLabel lblHex = new JLabel("No. of words:");
        _dbgPanel.add(lblHex, "cell 2 2");

        _busReadCount = new JSpinner();
        // Default 1 word, range 1 to 128, step 1.
        _busReadCount.setModel(new SpinnerNumberModel(1, 1, 128, 1));
        _dbgPanel.add(_busReadCount, "cell 3 2,growx");

        JButton btnReadData = new JButton("Read Data");
        btnReadData.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent arg0) {
                try {
                    // The cast holds because a SpinnerNumberModel built from ints returns Integer
                    // values.
                    int count = Integer.class.cast(_busReadCount.getValue());
                    // The address is hex, and each word printed advances it by 4 bytes. Example:
                    // 00000100 with 3 words lists 00000100, 00000104 and 00000108. Bad hex ends up
                    // in printError.
                    long l = Long.parseLong(_busReadAddr.getText(), 16);
                    // busRead waits for the words on the event thread; any failure, including bad
                    // hex, ends in printError.
                    int[] result = _ctrl.dbg.busRead(l, count).get();
                    StringBuilder builder = new StringBuilder();
                    for (int value : result) {
                        // Each line is the current address and the word read there, both in hex.
                        builder.append(String.format("%08x: %08x\n", l, value));
                        l += 4;
                    }
                    // Replaces the previous output.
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

        // Shares cell 1 2 with the address field, which is marked flowx so both fit side by side.
        JLabel lblhex = new JLabel("(hex)");
        _dbgPanel.add(lblhex, "cell 1 2");

        JPanel panel = new JPanel();
        _tabbedPane.addTab("Variables", null, panel, null);
        // The north strip holds Reload and the centre holds the table and detail split.
        panel.setLayout(new BorderLayout(0, 0));

        JPanel panel_4 = new JPanel();
        panel.add(panel_4, BorderLayout.NORTH);
        // Reload sits at the right with 5-pixel gaps.
        panel_4.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        JButton btnReload = new JButton("Reload");
        btnReload.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Builds the id list from every readable variable shown in the table.
                int[] ids = new int[_pvModel.varInfo().length];
                for (int i = 0; i < ids.length; i++) {
                    // ids[i] belongs to table row i.
                    ids[i] = _pvModel.varInfo()[i].id;
                }
                
                // request the variables in batches of at most 20
                for (int i = 0; i < ids.length; i+=20) {
                    // Sends the ids in chunks of at most 20. Example: 45 ids go as 20, 20 and 5.
                    // Each chunk gets its own asynchronous handler.
                    int len = i+20 < ids.length
                            ? 20
                                    : ids.length - i;
                    // copyOfRange copies ids i to i+len-1.
                    int[] subIds = Arrays.copyOfRange(ids, i, i+len);
                    Response<Map<Integer, Object>> resp =
                            _ctrl.clb.getVars(subIds);
                    resp.setHandler(new ResponseHandler<Map<Integer,Object>>() {
                        
                        @Override
                        public void responseValue(Response<Map<Integer, Object>> r,
                                Map<Integer, Object> value) {
                            // A null map is skipped so neither the cache nor the table is touched.
                            if (value == null) {
                                return;
                            }
                            // Each chunk's reply updates the cache and the table on its own, in
                            // whatever order the replies arrive.
                            _varCache.update(value);
                            updateTable(value);
                        }
                        
                        @Override
                        public void responseException(
                                Response<Map<Integer, Object>> r,
                                Exception e) {
                            // A failed chunk only reaches the status bar; the other chunks are
                            // still handled.
                            printError(e);
                        }
                    });
                }
                // Called once, after every chunk's request and handler have been set up.
                _ctrl.flush();
            }
        });
        // Reload is also in _enabledWhenConn, so it works only while connected.
        panel_4.add(btnReload);

        _sysPanel = new JPanel();
        _tabbedPane.addTab("System", null, _sysPanel, null);
        // Three columns and sixteen rows: commands, system information and firmware update.
        _sysPanel
                .setLayout(new MigLayout("", "[][grow][]",
                        "[][][][][][][][][][][][][][][][]"));

        JLabel lblPing = new JLabel("Commands");
        lblPing.setFont(new Font("Tahoma", Font.BOLD, 11));
        _sysPanel.add(lblPing, "cell 0 0,alignx left");

        JSeparator separator = new JSeparator();
        _sysPanel.add(separator, "cell 0 1 3 1,growx");

        // Ping is tested synchronously on the event thread.
        _btnExecutePing = new JButton("Execute Ping");
        _btnExecutePing.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                try {
                    // Blocks the event thread until the ping reply or an error arrives.
                    _ctrl.sys.ping().get();
                    _lblPingResult.setText("Success");
                } catch (CommandException e) {
                    // Both error types show in the ping label instead of the status bar.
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
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // The spinner model holds Integer values, so the cast holds.
                int imgIdx = Integer.class.cast(_spBootImage.getValue());
                // The reply to boot is not awaited.
                _ctrl.sys.boot(imgIdx);
                // _ctrl is still set after boot, so this click takes the Disconnect branch of the
                // Connect handler and tears down the session.
                _btnConnect.doClick();
            }
        });
        _sysPanel.add(btnBoot, "cell 0 3,growx");

        _spBootImage = new JSpinner();
        // Boot image index 0..3.
        _spBootImage.setModel(new SpinnerNumberModel(0, 0, 3, 1));
        _sysPanel.add(_spBootImage, "cell 1 3");

        JButton btnStopGoldenImg = new JButton("Stop Golden Image");
        btnStopGoldenImg.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                try {
                    // stopGolden waits for the reply on the event thread; only CommandException is
                    // caught.
                    _ctrl.sys.stopGolden().get();
                } catch (CommandException e) {
                    printError(e);
                }
            }
        });
        _sysPanel.add(btnStopGoldenImg, "cell 0 4,growx");

        JButton btnUnlockGoldenImage = new JButton("Unlock Golden Image");
        btnUnlockGoldenImage.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                try {
                    // Same synchronous pattern as Stop Golden Image.
                    _ctrl.sys.unlockGolden().get();
                } catch (CommandException e) {
                    printError(e);
                }
            }
        });
        // Hidden, but still listed in _enabledWhenConn, so its enabled state keeps following the
        // connection.
        if (!UNSAFE) {
            btnUnlockGoldenImage.setVisible(false);
        }
        // Placed beside Stop Golden Image, in column 1 of row 4.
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
        // Spans columns 1 and 2 of row 7.
        _sysPanel.add(panel_3, "cell 1 7 2 1,growx");
        // Six columns hold three label/value pairs per row.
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
        // Filled by the ClbUpdate handler after connecting.
        _sysPanel.add(_lbTemp, "cell 1 8");
        
        JButton btnSystemInformation = new JButton("System Info");
        btnSystemInformation.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent arg0) {
                try {
                    // Waits for the date-revision reply. Both revisions are shown as eight hex
                    // digits and the image type by its display name, for example Calib for
                    // Calibration.
                    DateRev dr = _ctrl.sys.dateRev().get();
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
        // Same six-column grid as the load panel: three caption and value pairs.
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
                // On approval, the absolute path goes into the text field, which Update and Verify
                // read.
                if (_selectBitFile.showSaveDialog(_sysPanel) == JFileChooser.APPROVE_OPTION) {
                    _tfBitFile
                            .setText(_selectBitFile
                                    .getSelectedFile()
                                    .getAbsolutePath());
                    
                }
            }
        });
        _sysPanel.add(btnSelect, "cell 2 12");

        JLabel lblImageIndex = new JLabel("Image Index");
        _sysPanel.add(lblImageIndex, "cell 0 13,alignx right");

        _spUpdateImgIndex = new JSpinner();
        // The minimum is 1 unless UNSAFE, which keeps image 0 out of normal updates.
        _spUpdateImgIndex.setModel(new SpinnerNumberModel(1, UNSAFE ? 0 : 1, 3, 1));
        _sysPanel.add(_spUpdateImgIndex, "flowx,cell 1 13");

        JButton btnUpdate = new JButton("Update!");
        btnUpdate.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Read fresh from the field, so a path typed by hand works too.
                File f = new File(_tfBitFile.getText());
                // isFile is false for a missing path and for a directory.
                if (!f.isFile()) {
                    printError(new IOException("File not found: "
                            + _tfBitFile.getText()));
                    return;
                }
                
                // Integer values from the spinner model, so the cast holds.
                int imgIdx = Integer.class.cast(_spUpdateImgIndex.getValue());
                // Index 0 is reachable only when UNSAFE lowers the spinner minimum. It needs
                // explicit confirmation and a successful unlockGolden before anything is written;
                // a failed unlock aborts.
                if (imgIdx == 0) {
                    int answer = JOptionPane.showConfirmDialog(_frame,
                            "Are you sure you wish to program the Golden Image?",
                            "Confirm Golden Image Overwrite",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    if (answer != JOptionPane.YES_OPTION) {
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
                    // Exceptions thrown by updateImage itself are printed here; progress and the
                    // end result arrive through _udl.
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

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Same file check as Update.
                File f = new File(_tfBitFile.getText());
                if (!f.isFile()) {
                    printError(new IOException("File not found: "
                            + _tfBitFile.getText()));
                    return;
                }
                
                int imgIdx = Integer.class.cast(_spUpdateImgIndex.getValue());
                try {
                    // Verify uses the same _udl listener, so its progress shares the progress bar.
                    FWUpdate.verifyImage(_ctrl, f, imgIdx, _udl);
                } catch (Exception e) {
                    printError(e);
                }
            }
        });
        _sysPanel.add(btnVerify, "cell 0 15,growx");
        
        JPanel panel_1 = new JPanel();
        _frame.getContentPane().add(panel_1, BorderLayout.NORTH);
        // Three columns: the address caption, the growing address and Connect cell, and the
        // console proxy controls.
        panel_1.setLayout(new MigLayout("", "[][grow][]", "[]"));
        
        JLabel lblClbIpAddress = new JLabel("CLB IP address");
        panel_1.add(lblClbIpAddress, "cell 0 0,alignx trailing");
        
        _clbIpAddress = new JTextField();
        // Default address 192.168.1.10.
        _clbIpAddress.setText("192.168.1.10");
        panel_1.add(_clbIpAddress, "flowx,cell 1 0");
        _clbIpAddress.setColumns(20);
        
        _btnConnect = new JButton("Connect");
        _btnConnect.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Connect order: create Control, request the event target, subscribe to
                // SUBSCR_VARS, update delays, then register handlers. A ResponseException from the
                // subscription is only printed and does not stop the connection.
                if (_ctrl == null) {
                    try {
                        // Control(String) resolves the text and needs an IPv4 result; any failure
                        // is caught below and closes whatever was opened.
                        _ctrl = new Control(_clbIpAddress.getText());
                        // Waits for the event-target reply; a failure here aborts the connect.
                        _ctrl.sys.eventTarget().get();
                        try {
                            // Subscribes the ids in SUBSCR_VARS and waits for the answer.
                            _ctrl.clb.subscribeVars(SUBSCR_VARS).get();
                        } catch (ResponseException e) {
                            e.printStackTrace();
                        }
                        // One blocking read of NET_WR_DELTA into the cache.
                        updateDelays();
                        // varUpdate events hand their id to value maps straight to the cache.
                        _ctrl.clb.varUpdate.add(new MessageEventHandler<Map<Integer, Object>>() {
                            @Override
                            public void handleEvent(MessageContext context,
                                    Map<Integer, Object> value) {
                                _varCache.update(value);
                            }
                        });
                        // Each update refreshes the load and temperature labels and also posts a
                        // new optics query.
                        _ctrl.clb.update.add(new MessageEventHandler<ClbUpdate>() {

                            @Override
                            public void handleEvent(MessageContext ctx,
                                    ClbUpdate update) {
                                _lbLdIdle.setText(String.format("%d %%", update.loadIdle));
                                _lbLdTask.setText(String.format("%d %%", update.loadTask));
                                _lbLdIRQ.setText(String.format("%d %%", update.loadIRQ));
                                // Two decimals; for example, 31.5 shows as 31.50 C.
                                _lbTemp.setText(String.format("%.2f C", update.boardTemp));
                                queryOptics();
                            }
                        });
                        // State lists come in through the message handler. They are stored in the
                        // volatile _states and the labels are updated later on the Swing event
                        // thread.
                        _ctrl.clb.stateChange.add(new MessageEventHandler<List<ClbSysState>>() {
                            @Override
                            public void handleEvent(MessageContext context,
                                    List<ClbSysState> states) {
                                _states = states;
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStates();
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        // printError first, then closeCtrl, which tries to clear the event target
                        // and close the processor; the button stays on Connect.
                        printError(e);
                        closeCtrl();
                        return;
                    }
                    // Reached only when every step succeeded.
                    _btnConnect.setText("Disconnect");
                    _clbIpAddress.setEnabled(false);
                    // Enables the listed controls and the allowed event buttons.
                    updateEnableState();
                } else {
                    try {
                        // Failures while clearing the event target are ignored so that
                        // disconnecting always completes.
                        _ctrl.sys.setEventTarget(null).get();
                    } catch (CommandException e) {
                    }
                    // A running console proxy is stopped before the control it uses is closed.
                    if (_cb != null) {
                        // toggleConsoleService sees a non-null _cb, so it shuts the bridge down
                        // and clears it.
                        toggleConsoleService();
                    }
                    // Clears the event target a second time, then closes the control and sets
                    // _ctrl to null.
                    closeCtrl();
                    _btnConnect.setText("Connect");
                    // Reset so the next session starts reading log lines from the beginning.
                    _lastLogId = 0;
                    _logText.append("--- END OF SESSION ---");
                    // The address can be edited again once disconnected.
                    _clbIpAddress.setEnabled(true);
                    // Disables every listed control and all event buttons.
                    updateEnableState();
                }
            }
        });
        
        panel_1.add(_btnConnect, "cell 1 0,alignx left");
        
        _btnConsoleCtrl = new JButton("Start");
        _btnConsoleCtrl.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                // Either starts or stops the bridge, depending on _cb.
                toggleConsoleService();
            }
        });
        
        JLabel lblConsoleProxy = new JLabel("Console Proxy");
        panel_1.add(lblConsoleProxy, "flowx,cell 2 0");
        // Both the caption and the button share cell 2 0, which flows left to right.
        panel_1.add(_btnConsoleCtrl, "cell 2 0");
        JLabel lblPort = new JLabel("base port");
        panel_1.add(lblPort, "cell 2 0");
        
        _serviceBasePort = new JSpinner();
        // Defaults to 10021, with steps of 100 between ports.
        _serviceBasePort.setModel(new SpinnerNumberModel(10021, 1, 65535, 100));
        panel_1.add(_serviceBasePort, "cell 2 0");
        
        JPanel panel_2 = new JPanel();
        // A 2-pixel empty margin around a lowered bevel frames the status bar.
        panel_2.setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2), new BevelBorder(BevelBorder.LOWERED, null, null, null, null)));
        _frame.getContentPane().add(panel_2, BorderLayout.SOUTH);
        panel_2.setLayout(new BorderLayout(0, 0));
        
        _statusBar = new JLabel("Welcome");
        _statusBar.setBorder(new EmptyBorder(1, 1, 1, 1));
        // Added without a constraint, so it takes the centre of its BorderLayout panel.
        panel_2.add(_statusBar);

        // Captured here; the event buttons are created near the end of initialize from this array.
        ClbEvent[] events = ClbEvent.values();

        JPanel network = new JPanel();
        _tabbedPane.addTab("Network", null, network, null);
        // The first column is 40 pixels wide and the state columns grow.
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

        // The three state labels start as uninitialized until variablesUpdated writes them.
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
        // Fills column 1 of row 4.
        network.add(_lblBitSlide, "cell 1 4,growx");
        
        JLabel lblRoundtrip = new JLabel("Cable Mu");
        network.add(lblRoundtrip, "cell 0 5");
        
        _lblRoundTrip = new JLabel("?");
        _lblRoundTrip.setHorizontalAlignment(SwingConstants.TRAILING);
        _lblRoundTrip.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
        // Shown as an integer string with ps beside it.
        network.add(_lblRoundTrip, "cell 1 5,growx");
        
        JLabel lblPs = new JLabel("ps");
        network.add(lblPs, "cell 2 5");
        
        JLabel lblRxPower = new JLabel("RX Power");
        network.add(lblRxPower, "cell 0 6");
        
        _lbRxPower = new JLabel("?");
        _lbRxPower.setHorizontalAlignment(SwingConstants.TRAILING);
        _lbRxPower.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
        // Shown with one decimal and uW beside it.
        network.add(_lbRxPower, "cell 1 6,growx");
        
        JLabel lblUw = new JLabel("uW");
        network.add(lblUw, "cell 2 6");

        _clbPanel = new JPanel();
        _tabbedPane.addTab("CLB", null, _clbPanel, null);
        // The first column is right-aligned and the six state columns are 15% each.
        _clbPanel.setLayout(new MigLayout("", "[grow 50,right][15%][15%][15%][15%][15%][15%]", "[][][][][][][][][][][][]"));

        JLabel lblServerIp = new JLabel("General Configuration");
        lblServerIp.setFont(new Font("Tahoma", Font.BOLD, 11));
        _clbPanel.add(lblServerIp, "cell 0 0,alignx left");

        // Text fields marked * stage only when Enter fires their action.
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
                    // Host names are resolved too. A name that resolves to IPv6 makes the cast
                    // throw ClassCastException, which this catch does not handle.
                    Inet4Address addr = Inet4Address.class.cast(InetAddress.getByName(_ebSvrIp.getText()));
                    byte[] bytes = addr.getAddress();
                    int addr4 = ((0xff & bytes[0]) << 24)
                            | ((0xff & bytes[1]) << 16)
                            | ((0xff & bytes[2]) << 8)
                            | ((0xff & bytes[3]) << 0);
                    
                    int[] macResolve = new int[] { 0xffff, 0xffff, 0xffff };
                    _varCache.stage(ProcVar.NET_IPMUX_SRV_IP, addr4);
                    // write it to the MAC variable too, so that it will be
                    // resolved during configuration
                    _varCache.stage(ProcVar.NET_IPMUX_SRV_MAC, macResolve);
                    
                } catch (UnknownHostException e) {
                    // Resolution failures reach the status bar, and nothing is staged.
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
                // Restages the whole mask from all four boxes.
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
                // The text must be exactly 12 hex digits, as checked below.
                String mac = _ebSvrMac.getText();
                
                try {
                    // The MAC must be exactly 12 hex digits with no separators. It is split into
                    // three 16-bit words; example "0011223344AA" gives {0x0011, 0x2233, 0x44AA}.
                    if (mac.length() != 12) {
                        throw new NumberFormatException("MAC address must be 12 hex digits");
                    }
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
                // Goes through the MAC field's own handler, which stages {0xffff, 0xffff, 0xffff}:
                // the same value the Server IP handler stages.
                _ebSvrMac.setText("FFFFFFFFFFFF");
                // postActionEvent fires the field's listeners as if Enter had been pressed.
                _ebSvrMac.postActionEvent();
            }
        });
        _clbPanel.add(btnResolveMac, "cell 3 3 2 1");
        
        _cbDisHv = new JCheckBox("Disable HV");
        _cbDisHv.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendSysDisable();
            }
        });
        _clbPanel.add(_cbDisHv, "cell 5 3 2 1");

        JLabel lblRunNo = new JLabel("Run Number");
        _clbPanel.add(lblRunNo, "cell 0 4");

        _spRunNo = new JSpinner();
        _spRunNo.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent arg0) {
                // Fires on every value change, whether the user made it or variablesUpdated called
                // setValue.
                _varCache.stage(ProcVar.SYS_RUN_NUMBER, Integer.class
                        .cast(_spRunNo.getValue()));
            }
        });
        // Null minimum and maximum leave the run number unbounded.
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
                // Stages the packet size on every change, whatever its source.
                _varCache.stage(ProcVar.SYS_STMACH_PKTSIZE, Integer.class.cast(_spPackSize.getValue()));
            }
        });
        // 256..8972 bytes in 256-byte steps.
        _spPackSize.setModel(new SpinnerNumberModel(1024, 256, 8972, 256));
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
                // Stages the slice duration on every change.
                _varCache.stage(ProcVar.SYS_TIME_SLICE_DUR,
                        Integer.class.cast(_spTimeSlice.getValue()));
            }
        });
        // 100 µs to 10 s in 100 µs steps; the default 10000 µs is 10 ms.
        _spTimeSlice.setModel(new SpinnerNumberModel(10000, 100, 10000000, 100));
        _clbPanel.add(_spTimeSlice, "cell 1 6 2 1,growx");

        JLabel lblUs = new JLabel("us");
        _clbPanel.add(lblUs, "cell 3 6");
        
        _cbDisableHrVeto = new JCheckBox("Disable HR Veto");
        _cbDisableHrVeto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Checked stages 0; unchecked stages Integer.MAX_VALUE.
                if (_cbDisableHrVeto.isSelected()) {
                    // Stages 0, which variablesUpdated later reads back as checked.
                    _varCache.stage(ProcVar.OPT_HR_VETO_ENA_CH, 0);
                } else {
                    _varCache.stage(ProcVar.OPT_HR_VETO_ENA_CH,
                            Integer.MAX_VALUE);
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
                if (_cbDisableMultihit.isSelected()) {
                    _varCache.stage(ProcVar.OPT_MULHIT_ENA_CH,
                            0);
                } else {
                    _varCache.stage(ProcVar.OPT_MULHIT_ENA_CH,
                            Integer.MAX_VALUE);
                }
            }
        });
        _clbPanel.add(_cbDisableMultihit, "cell 5 7 2 1");

        JSeparator separator_4 = new JSeparator();
        _clbPanel.add(separator_4, "cell 0 8 7 1,growx");

        JButton btnExtState = new JButton("Ext. Status");
        btnExtState.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                try {
                    // Replaces _states with the extended status reply and refreshes directly,
                    // since the button already runs on the event thread.
                    _states = _ctrl.clb.getExtendedStatus().get();
                    updateStates();
                } catch (CommandException e) {
                    // The labels keep their previous states.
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
        // Each subsystem label gets a lowered bevel and starts as unknown.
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
        // The row count is fixed at 2, so more than 12 event buttons add columns rather than rows.
        _pEvents.setLayout(new GridLayout(2, 6, 0, 0));

        JPanel _optPanel = new JPanel();
        _tabbedPane.addTab("TDC/Octopus", null, _optPanel, null);
        _optPanel.setLayout(new BorderLayout(0, 0));

        JScrollPane scrollPane_1 = new JScrollPane();
        _optPanel.add(scrollPane_1);

        // The model gets the shared cache; configure is then given the finished table.
        _tmOptics = new OpticsTableModel(_varCache);
        _tbOptics = new JTable(_tmOptics);
        _tmOptics.configure(_tbOptics);

        _tbOptics.addMouseListener(new MouseListener() {

            @Override
            public void mouseReleased(MouseEvent arg0) {
            }

            @Override
            public void mousePressed(MouseEvent arg0) {
            }

            @Override
            public void mouseExited(MouseEvent arg0) {
            }

            @Override
            public void mouseEntered(MouseEvent arg0) {
            }

            @Override
            public void mouseClicked(MouseEvent me) {
                // A right click clears the optics row selection, so the bottom bar falls back to
                // its no-selection behaviour.
                if (SwingUtilities.isRightMouseButton(me)) {
                    ((JTable)me.getSource()).getSelectionModel().clearSelection();
                }
            }
        });
        // The table scrolls inside the optics tab's centre area.
        scrollPane_1.setViewportView(_tbOptics);

        JPanel panel_6 = new JPanel();
        // A new JPanel uses FlowLayout by default, so the cast holds.
        FlowLayout flowLayout = (FlowLayout) panel_6.getLayout();
        flowLayout.setHgap(2);
        flowLayout.setVgap(2);
        flowLayout.setAlignment(FlowLayout.LEFT);
        _optPanel.add(panel_6, BorderLayout.NORTH);

        JButton btnSaveOptProfile = new JButton("Save");
        btnSaveOptProfile.addActionListener(new ActionListener() {
            @Override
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
        
        // A fixed 200-pixel gap separates the profile buttons from the hint.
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
            
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] chs = getSelectedChannels();
                // Starts from the staged mask, or 0 if nothing is staged, and sets one bit per
                // selected channel. Example: channels 0 and 3 OR in 0x9. Java masks shift counts
                // to 5 bits, so channel 32 would land on bit 0.
                int mask = _varCache.getStaged(
                        ProcVar.OPT_CHAN_ENABLE,
                        Integer.class, 0);
                for (int ch : chs) {
                    mask |= 1<<ch;
                }
                _varCache.stage(ProcVar.OPT_CHAN_ENABLE, mask);
            }
        });

        JLabel lblNewLabel_3 = new JLabel("Enable");
        panel_8.add(lblNewLabel_3);
        panel_8.add(btnEnableAll);

        JButton btnEnableNone = new JButton("None");
        btnEnableNone.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clears the bit of each selected channel; for example, channels 1 and 2 turn 0xF
                // into 0x9.
                int[] chs = getSelectedChannels();
                int mask = _varCache.getStaged(
                        ProcVar.OPT_CHAN_ENABLE,
                        Integer.class, 0);
                for (int ch : chs) {
                    mask &= ~(1<<ch);
                }
                _varCache.stage(ProcVar.OPT_CHAN_ENABLE, mask);
            }
        });
        panel_8.add(btnEnableNone);

        JButton btnEnableToggle = new JButton("Toggle");
        btnEnableToggle.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // XOR flips each selected channel's bit, so Toggle twice restores the mask; for
                // example, channel 0 on 0x5 gives 0x4.
                int[] chs = getSelectedChannels();
                int mask = _varCache.getStaged(
                        ProcVar.OPT_CHAN_ENABLE,
                        Integer.class, 0);
                for (int ch : chs) {
                    mask ^= 1<<ch;
                }
                _varCache.stage(ProcVar.OPT_CHAN_ENABLE, mask);
            }
        });
        panel_8.add(btnEnableToggle);

        JLabel lblNewLabel_4 = new JLabel("High Voltage [V]");
        panel_8.add(lblNewLabel_4);
        
        _spHighVoltage = new JSpinner();
        // Negative range from −1500 to −700 V in 10 V steps; converted with hvV2Dac before
        // staging.
        _spHighVoltage.setModel(new SpinnerNumberModel(-700, -1500, -700, 10));
        panel_8.add(_spHighVoltage);
        
        JButton btnApplyHv = new JButton("Apply");
        btnApplyHv.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The spinner's volts become one DAC value, written into each selected channel.
                int v = OpticsTableModel.hvV2Dac((Integer) _spHighVoltage.getValue());
                int[] hv = _varCache.getStaged(ProcVar.OPT_PMT_HIGHVOLT, int[].class, null);
                int[] chs = getSelectedChannels();
                
                // Works on a copy, so the array returned by getStaged is not modified in place;
                // the copy is what gets staged.
                hv = Arrays.copyOf(hv, hv.length);
                for (int ch : chs) {
                    // Selected rows index the array directly, so each one must be below its
                    // length.
                    hv[ch] = v;
                }
                
                // The modified copy replaces the staged array.
                _varCache.stage(ProcVar.OPT_PMT_HIGHVOLT, hv);
            }
        });
        panel_8.add(btnApplyHv);
        
        JLabel lblThresholdmv = new JLabel("Threshold [mV]");
        panel_8.add(lblThresholdmv);
        
        _spThreshold = new JSpinner();
        _spThreshold.setModel(new SpinnerNumberModel(800, 800, 2400, 100));
        panel_8.add(_spThreshold);
        
        JButton btnApplyThrs = new JButton("Apply");
        btnApplyThrs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The threshold (800..2400 mV) is converted with thrsMv2Dac and written only to
                // the selected channels.
                int v = OpticsTableModel.thrsMv2Dac((Integer) _spThreshold.getValue());
                int[] thrs = _varCache.getStaged(ProcVar.OPT_PMT_THRESHOLD, int[].class, null);
                int[] chs = getSelectedChannels();
                
                // Copied first so the array from getStaged is not changed in place.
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
        
        // Starts in the working directory and shows .bin files by default.
        _selectBitFile = new JFileChooser(".");
        _selectBitFile.setDialogTitle("Select bit file");
        FileFilter filter = new FileNameExtensionFilter("BIN File (*.bin)", "bin");
        _selectBitFile.addChoosableFileFilter(filter);
        _selectBitFile.setFileFilter(filter);
            
        // Only readable variables are listed in the table.
        List<VarInfo> varInfos = new ArrayList<VarInfo>(ProcVar.VAR_INFO.values());
        {
            Iterator<VarInfo> vii = varInfos.iterator();
            while (vii.hasNext()) {
                VarInfo vi = vii.next();
                if (!vi.isReadable()) {
                    vii.remove();
                }
            }
        }
        // The model gets only the readable variables, in the order VAR_INFO.values gives them.
        _pvModel = new PVTableModel(varInfos);
        
        
        JSplitPane splitPane = new JSplitPane();
        // The table gets 70% of any extra height.
        splitPane.setResizeWeight(0.7);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        panel.add(splitPane, BorderLayout.CENTER);
        
        JScrollPane scrollPane_2 = new JScrollPane();
        splitPane.setLeftComponent(scrollPane_2);
        // Both scroll bars always show.
        scrollPane_2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane_2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        
        _tblPV = new JTable();
        // Single selection, so _selectedPv is one row or -1.
        _tblPV.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollPane_2.setViewportView(_tblPV);
        _tblPV.setModel(_pvModel);
        // One renderer for every column, built with the model.
        _tblPV.setDefaultRenderer(Object.class, new PVTableCellRenderer(_pvModel));
        // Only the last column stretches when the table width changes.
        _tblPV.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        _tblPV.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // getSelectedRow gives −1 when nothing is selected; the hex check box then does
                // nothing.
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
            
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Stores the flag for that row only, then redraws both the detail text and the
                // table.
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
        
         
        final JCheckBox chckbxNanoBeacon = new JCheckBox("Nano Beacon");
        // Ties the check box to bit 0x00000008 of this variable through the cache.
        new CheckBoxMaskGlue(_varCache, ProcVar.SYS_SYS_RUN_ENA,
                0x00000008, chckbxNanoBeacon);
        chckbxNanoBeacon.setFont(new Font("Tahoma", Font.BOLD, 11));
        _otherTab.add(chckbxNanoBeacon, "cell 0 0");
        
        JSeparator separator_7 = new JSeparator();
        _otherTab.add(separator_7, "cell 0 1 7 1,growx");
        
        JLabel lblPulseLength = new JLabel("Pulse Period");
        _otherTab.add(lblPulseLength, "cell 0 2,alignx right");
        
        JSpinner spNanoPeriod = new JSpinner();
        // Starts at 0, has no upper limit, and steps by 100.
        spNanoPeriod.setModel(new SpinnerNumberModel(0, 0, null, 100));
        // Connects the spinner with OPT_NANO_PERIOD through the shared cache, like the other glue
        // calls on these tabs.
        new IntSpinnerGlue(_varCache, ProcVar.OPT_NANO_PERIOD,
                spNanoPeriod);
        _otherTab.add(spNanoPeriod, "cell 1 2,growx");

        
        JLabel lblPulseCount = new JLabel("Pulse count");
        _otherTab.add(lblPulseCount, "cell 3 2,alignx right");
        
        JSpinner spNanoCount = new JSpinner();
        new IntSpinnerGlue(_varCache,
                ProcVar.OPT_NANO_PCOUNT, spNanoCount);
        spNanoCount.setModel(new SpinnerNumberModel(new Integer(0), new Integer(0), null, new Integer(1)));
        _otherTab.add(spNanoCount, "cell 4 2,growx");
        
        JLabel lblPulseDuration = new JLabel("Pulse Duration");
        _otherTab.add(lblPulseDuration, "cell 0 3,alignx right");
        
        JSpinner spNanoDur = new JSpinner();
        spNanoDur.setModel(new SpinnerNumberModel(new Integer(0), new Integer(0), null, new Integer(1)));
        new IntSpinnerGlue(_varCache, ProcVar.OPT_NANO_LENGTH,
                spNanoDur);
        _otherTab.add(spNanoDur, "cell 1 3,growx");
        
        JLabel label = new JLabel("x 16ns");
        _otherTab.add(label, "cell 2 3");
        
        JLabel lblVoltage = new JLabel("Voltage");
        _otherTab.add(lblVoltage, "cell 3 3,alignx right");
        
        JSpinner spNanoVoltage = new JSpinner();
        // 0 to 30000 mV in steps of 1000.
        spNanoVoltage.setModel(new SpinnerNumberModel(0, 0, 30000, 1000));
        new IntSpinnerGlue(_varCache, ProcVar.OPT_NANO_VOLT,
                spNanoVoltage);
        _otherTab.add(spNanoVoltage, "cell 4 3,growx");
        
        JLabel lblV = new JLabel("mV");
        _otherTab.add(lblV, "cell 5 3");
        
        JLabel lblDelay_1 = new JLabel("Delay");
        _otherTab.add(lblDelay_1, "cell 0 4,alignx right");
        
        JSpinner spNanoDelay = new JSpinner();
        // Units of 16 ns, so the maximum 31,250,000 × 16 ns is 0.5 s.
        spNanoDelay.setModel(new SpinnerNumberModel(0, 0, 31250000, 1));
        _otherTab.add(spNanoDelay, "cell 1 4,growx");
        new IntSpinnerGlue(_varCache, ProcVar.OPT_NANO_DELAY,
                spNanoDelay);
        
        JLabel label_1 = new JLabel("x 16ns");
        _otherTab.add(label_1, "cell 2 4");
        
        final JCheckBox chckbxDisSUC = new JCheckBox("Disable step-up regulator");
        _otherTab.add(chckbxDisSUC, "cell 4 4 3 1");
        // Uses mask 0x00000008 on SYS_SYS_DISABLE, the bit that sendSysDisable leaves as it is.
        new CheckBoxMaskGlue(_varCache, ProcVar.SYS_SYS_DISABLE,
                0x00000008, chckbxDisSUC);
        // Tab order follows this array instead of placement order.
        _otherTab.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[]{chckbxNanoBeacon, spNanoPeriod, spNanoDur, spNanoDelay, spNanoCount, spNanoVoltage, chckbxDisSUC}));
        
        JPanel _mlcTab = new JPanel();
        _tabbedPane.addTab("Base Laser", null, _mlcTab, null);
        // Same column plan as the nano beacon tab.
        _mlcTab.setLayout(new MigLayout("", "[grow 15][grow 15][][grow 15][grow 15][][grow 30]", "[][][][][]"));
        
        final JCheckBox chckbxLaser = new JCheckBox("             Laser Trigger ON");
        chckbxLaser.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
               	// Checked stages 1; unchecked stages 0.
               	if(chckbxLaser.isSelected())
               		_varCache.stage(ProcVar.CUB_MLCTRIGGER_ENABLE, 1);
               	else
               		_varCache.stage(ProcVar.CUB_MLCTRIGGER_ENABLE, 0);
        	}
        });
        chckbxLaser.setFont(new Font("Tahoma", Font.BOLD, 11));
        // The check box sits in column 5 of row 2, to the right of the period spinner.
        _mlcTab.add(chckbxLaser, "cell 5 2,alignx right");
        
        JLabel laserPulseLength = new JLabel("Pulse Period (x 16 ns)");
        _mlcTab.add(laserPulseLength, "cell 2 2,alignx right");
        
        JSpinner spLaserPeriod = new JSpinner();
        // Starts at 0, with no upper limit.
        spLaserPeriod.setModel(new SpinnerNumberModel(new Integer(0), new Integer(0), null, new Integer(1)));
        new IntSpinnerGlue(_varCache, ProcVar.CUB_MLCTRIGGER_PERIOD,
                spLaserPeriod);
        _mlcTab.add(spLaserPeriod, "cell 3 2,growx");
        
        JLabel laserPulseCount = new JLabel("Pulse count");
        _mlcTab.add(laserPulseCount, "cell 4 4,alignx right");
        
        JSpinner spLaserCount = new JSpinner();
        spLaserCount.setModel(new SpinnerNumberModel(new Integer(0), new Integer(0), null, new Integer(1)));
        // Connects the count spinner with CUB_MLCTRIGGER_PCOUNT through the cache.
        new IntSpinnerGlue(_varCache, ProcVar.CUB_MLCTRIGGER_PCOUNT, spLaserCount);
        _mlcTab.add(spLaserCount, "cell 5 4,growx");
        
        JLabel laserDelay_1 = new JLabel("Delay (x 16 ns)");
        _mlcTab.add(laserDelay_1, "cell 2 4,alignx right");
        
        JSpinner spLaserDelay = new JSpinner();
        // Same limit as the nano beacon delay: 31,250,000 × 16 ns = 0.5 s.
        spLaserDelay.setModel(new SpinnerNumberModel(0, 0, 31250000, 1));
        _mlcTab.add(spLaserDelay, "cell 3 4,growx");
        new IntSpinnerGlue(_varCache, ProcVar.CUB_MLCTRIGGER_DELAY, spLaserDelay);
       
        JLabel minBatVolt_l = new JLabel("Min. Batt Volt (V)");
        _mlcTab.add(minBatVolt_l, "cell 0 2,alignx right");
        
        JSpinner spMinBatVolt = new JSpinner();
        // Default 1100 within 0 to 2500, in steps of 1.
        spMinBatVolt.setModel(new SpinnerNumberModel(new Integer(1100), new Integer(0), new Integer(2500), new Integer(1)));
        new IntSpinnerGlue(_varCache, ProcVar.CUB_MLCTRIGGER_MINVOLT, spMinBatVolt);
        _mlcTab.add(spMinBatVolt, "cell 1 2,growx");
        
        JLabel maxBatVolt_l = new JLabel("Max. Batt Volt (V)");
        _mlcTab.add(maxBatVolt_l, "cell 0 4,alignx right");
        
        JSpinner spMaxBatVolt = new JSpinner();
        // Default 1400 within the same 0 to 2500 range.
        spMaxBatVolt.setModel(new SpinnerNumberModel(new Integer(1400), new Integer(0), new Integer(2500), new Integer(1)));
        new IntSpinnerGlue(_varCache, ProcVar.CUB_MLCTRIGGER_MAXVOLT, spMaxBatVolt);
        _mlcTab.add(spMaxBatVolt, "cell 1 4,growx");
        
        JLabel mlcOutputLabel = new JLabel("MLC START OUTPUT");
        mlcOutputLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
        // Rows such as 60 and 65 lie far past the five rows the layout declares; MigLayout adds
        // implicit rows for them.
        _mlcTab.add(mlcOutputLabel, "cell 0 60");
        
        final JTextArea mlcOutput = new JTextArea(2,1);
        // Filled only by the PS Laser handler's start-up polling.
        mlcOutput.setEditable(false);
        _mlcTab.add(mlcOutput, "cell 0 65,growx");
        
        JSeparator separator_10 = new JSeparator();
        _mlcTab.add(separator_10, "cell 0 5 7 5,growx");
        
        JLabel confLaserLabel = new JLabel("CONFIGURATION PARAMETERS");
        confLaserLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
        _mlcTab.add(confLaserLabel, "cell 0 0");
        
        JLabel lpmiLabel = new JLabel("    LPMI INTERFACE");
        lpmiLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
        _mlcTab.add(lpmiLabel, "cell 1 16");
        
        JLabel mlcLabel = new JLabel("    MLC INTERFACE");
        mlcLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
        _mlcTab.add(mlcLabel, "cell 4 16");
   
        
        // Read-only outputs for the LPMI read buttons. vOptAtt stays editable because its text is
        // the attenuator value to send.
        final JTextField statusBatteryV = new JTextField();
        statusBatteryV.setEditable(false);
        final JTextField statusLaserV = new JTextField();
        statusLaserV.setEditable(false);
        final JTextField statusLaserC = new JTextField();
        statusLaserC.setEditable(false);
        final JTextField statusLaserTemp = new JTextField();
        statusLaserTemp.setEditable(false);
        final JTextField vOptAtt = new JTextField();
        
        
        
        _mlcTab.add(statusBatteryV, "cell 1 40,growx");
        _mlcTab.add(statusLaserV, "cell 1 44,growx");
        _mlcTab.add(statusLaserC, "cell 1 48,growx");
        _mlcTab.add(statusLaserTemp, "cell 1 52,growx");
        _mlcTab.add(vOptAtt, "cell 1 56,growx");
        
        // Every indicator starts black.
        statusLed3.setBackground(Color.black);
        statusLed4.setBackground(Color.black);
        statusBattery.setBackground(Color.black);
        status19V.setBackground(Color.black);
        statusPSLaser.setBackground(Color.black);
        
        _mlcTab.add(statusLed3, "cell 1 20");
        _mlcTab.add(statusLed4, "cell 1 24");
        _mlcTab.add(status19V, "cell 1 28");
        _mlcTab.add(statusPSLaser, "cell 1 32");
        _mlcTab.add(statusBattery, "cell 1 36");
        
        JButton btnLed3 = new JButton("LED 3 ON/OFF");
        JButton btnLed4 = new JButton("LED 4 ON/OFF");
        JButton btnBattery = new JButton("Baterry Charge ON/OFF");
        JButton btn19V = new JButton("19V ON/OFF");
        JButton btnPSLaser = new JButton("PS Laser ON/OFF");
        JButton btnLaserV = new JButton("Laser Voltage");
        JButton btnLaserC = new JButton("Laser Current");
        JButton btnLaserTemp = new JButton("Laser Temp");
        JButton btnOptAtt = new JButton("Optical Attenuator (3 Hex)");
        JButton btnBatteryV = new JButton("Battery Voltage");
        
        
        
		// Sends LPMI command "0" and waits for the reply on the event thread.
		btnLed3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// An ON reply lights the LED green and OFF turns it black. Any other reply
					// leaves the colour as it was.
					String s_reply = _ctrl.bse.lpmiCmd("0").get();
					if (s_reply.contains("ON"))
						statusLed3.setBackground(Color.GREEN);
					else if (s_reply.contains("OFF"))
						statusLed3.setBackground(Color.BLACK);
					System.out.printf("LED3 status: %s\n", s_reply);

				} catch (Exception ex) {
					// Any exception shows only a generic dialog, and the indicator keeps its
					// colour.
					printMsg("Action failed");
				}

			}
		});
		
		// Same pattern as LED 3, with command "1".
		btnLed4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					String s_reply = _ctrl.bse.lpmiCmd("1").get();
					if (s_reply.contains("ON"))
						statusLed4.setBackground(Color.GREEN);
					else if (s_reply.contains("OFF"))
						statusLed4.setBackground(Color.BLACK);
					System.out.printf("LED4 status: %s\n", s_reply);
				} catch (Exception ex) {
					printMsg("Action failed");
				}
			}
		});
		
		btnBattery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// After charging is switched on, the battery voltage is read back. Above 14 V,
					// command "3" is sent again to switch charging off. Example: a reading of 7500
					// gives 7500 × 1.933221 / 1000 ≈ 14.50 V, which triggers the switch-off.
					String s_reply = _ctrl.bse.lpmiCmd("3").get();
					if (s_reply.contains("ON")) {
						statusBattery.setBackground(Color.GREEN);
						System.out.printf("Baterry status: %s\n", s_reply);
					    double res = 0;
					    s_reply = _ctrl.bse.lpmiCmd("8").get();
					    // substring(1) drops the first reply character before Integer.valueOf, so
					    // a reply such as "X7500" parses as 7500.
					    s_reply = s_reply.substring(1);
					    Integer conv_int = Integer.valueOf(s_reply);
					   	res=(conv_int)*(1.933221)/1000;
					   	if(res>14){
					   		// Sending "3" a second time switches charging off; only an OFF reply
					   		// updates the indicator and shows the dialog.
					   		s_reply = _ctrl.bse.lpmiCmd("3").get();
							if (s_reply.contains("OFF")){
								statusBattery.setBackground(Color.BLACK);
								printMsg("Baterry Voltage>14V. Charge disabled");
							}
					   	}
					}
					else if (s_reply.contains("OFF")){
						statusBattery.setBackground(Color.BLACK);
						System.out.printf("Baterry status: %s\n", s_reply);
					}
				} catch (Exception ex) {
					// The indicator keeps whatever colour was set before the failure.
					printMsg("Action failed");
				}

			}
		});
		
		// Same pattern as the LED buttons, with command "2".
		btn19V.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					String s_reply = _ctrl.bse.lpmiCmd("2").get();
					if (s_reply.contains("ON"))
						status19V.setBackground(Color.GREEN);
					else if (s_reply.contains("OFF"))
						status19V.setBackground(Color.BLACK);
					System.out.printf("19V status: %s\n", s_reply);
				} catch (Exception ex) {
					printMsg("Action failed");
				}
			}
		});
       
    	btnPSLaser.addActionListener(new ActionListener() {
    		// A field of this listener, so it outlives a single click; it is reset before every
    		// poll.
    		private long _mlcTimeout = 0;
        	public void actionPerformed(ActionEvent e) {
        		try{
				if (LaserON == false){
					// Command "4" is sent in both branches; the reply text decides the outcome.
					String s_reply = _ctrl.bse.lpmiCmd("4").get();
					if (s_reply.contains("ON")){
						LaserON = true;
						boolean b_exit=false;
						// Serial reading becomes possible as soon as the supply reports ON.
						btnSerial.setEnabled(true);
						statusPSLaser.setBackground(Color.GREEN);
						// A first start-up output request whose reply is not shown; polling starts
						// 10 ms later.
						String s_reply_mlcstart = _ctrl.bse.mlcStartCmd(" \n\r").get();
						// Poll the start-up output until a failure is reported
						int ind = 1;
						// Polls the MLC start-up output at most 46 more times (ind 1..46) and
						// stops early when a reply contains "FAILED". Every reply is printed and
						// shown in the MLC START OUTPUT area, each poll at least 10 ms after the
						// last. This all runs on the event thread, so the GUI blocks until it
						// finishes.
						_mlcTimeout = System.currentTimeMillis() + 10;
						while(ind<47 && b_exit==false){
							if(System.currentTimeMillis()>=_mlcTimeout){ 
								s_reply_mlcstart = _ctrl.bse.mlcStartCmd(" \n\r").get();
								b_exit=s_reply_mlcstart.contains("FAILED");
								System.out.printf("%s\n",s_reply_mlcstart);
								mlcOutput.append(s_reply_mlcstart + "\n");
								ind++;
								_mlcTimeout = System.currentTimeMillis() + 10;
							}
						}
						// A FAILED reply disables serial reading again and marks the indicator
						// red.
						if(b_exit==true){
							btnSerial.setEnabled(false);
							printMsg("Laser ON but with errors");
							statusPSLaser.setBackground(Color.RED);
						}
						
					}
					// Set even when the reply lacked "ON", so the next click always takes the
					// switch-off branch.
					LaserON = true;
				}else{
					// Switch-off order: first ask the laser to stop ("SSSD 0"), then toggle the
					// laser supply with "4". LaserON is cleared whether or not "OFF" came back.
					String s_reply = _ctrl.bse.mlcCmd("SSSD 0".concat("\n\r")).get();
					if(s_reply.contains("SSSD")) {
						Integer start_ind = s_reply.indexOf("SSSD");
					} else
						printMsg("Laser coudn't be disable. Turn it off");
					// The supply is switched even when the stop reply lacked the SSSD tag.
					s_reply = _ctrl.bse.lpmiCmd("4").get();
					if (s_reply.contains("OFF")){
						LaserON = false;
						statusPSLaser.setBackground(Color.BLACK);
					}else
						statusPSLaser.setBackground(Color.RED);
					LaserON = false;
				}
				
        		}catch (Exception ex){
        			// Any exception in either branch shows this dialog. LaserON keeps whatever
        			// value it had before the failure.
        			printMsg("Some messages were lost");
        		}
       
			}
		});
        
    		
    	btnBatteryV.addActionListener(new ActionListener() {
	    		public void actionPerformed(ActionEvent e) {
	    			try {
					    double res = 0;
					    String s_reply = _ctrl.bse.lpmiCmd("8").get();
					    s_reply = s_reply.substring(1);
					    Integer conv_int = Integer.valueOf(s_reply);
					   	// Same scale as the battery check in the charge handler. Example: raw 7000
					   	// gives 7000 × 1.933221 / 1000 ≈ 13.53 V.
					   	res=(conv_int)*(1.933221)/1000;
					   	String s_res = Double.toString(res);
					   	// The double goes through a string and a float before being formatted with
					   	// two decimals.
					   	statusBatteryV.setText(String.format("%.2f", Float.parseFloat(s_res)).concat(" V"));
						System.out.printf("Battery Voltage: %s\n", s_reply);
	    			} catch (Exception ex) {
	    				printMsg("Action failed");
	    			}
	    		}
	    });
		
		btnLaserTemp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
				    double res = 0;
				    String s_reply = _ctrl.bse.lpmiCmd("5").get();
				    s_reply = s_reply.substring(1);
				    System.out.printf("Laser Temp: %s\n", s_reply);
				    Integer conv_int = Integer.valueOf(s_reply);
				   	// Converts the raw reading to degrees: raw × 3.3 / 10230 − 0.25, divided by
				   	// 0.028. Example: raw 5000 gives (1.6129 − 0.25) / 0.028 ≈ 48.68 °C.
				   	res=((conv_int)*(3.3)/10230-0.25)/0.028;
				   	String s_res = Double.toString(res);
				   	statusLaserTemp.setText(String.format("%.2f", Float.parseFloat(s_res)).concat(" \u00baC"));
				} catch (Exception ex) {
					printMsg("Action failed");
				}
			}
		});
		
		btnLaserV.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
				    double res = 0;
				    String s_reply = _ctrl.bse.lpmiCmd("6").get();
				    s_reply = s_reply.substring(1);
				    Integer conv_int = Integer.valueOf(s_reply);
				   	// Same ×1.933221/1000 scale as the battery voltage. The first reply character
				   	// is dropped before parsing, and a non-numeric rest ends in "Action failed".
				   	res=(conv_int)*(1.933221)/1000;
				   	String s_res = Double.toString(res);
				   	// Two decimals followed by V.
				   	statusLaserV.setText(String.format("%.2f", Float.parseFloat(s_res)).concat(" V"));
					System.out.printf("Laser Voltage: %s\n", s_reply);
				} catch (Exception ex) {
					printMsg("Action failed");
				}
			}
		});
		
		btnLaserC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					double res = 0;
					String s_reply = _ctrl.bse.lpmiCmd("7").get();
					s_reply = s_reply.substring(1);
					Integer conv_int = Integer.valueOf(s_reply);
					// Example: raw 2000 gives 2000 × 0.4535 / 1000 = 0.907, shown as "0.91 A".
					res = (conv_int) * (0.4535) / 1000;
					String s_res = Double.toString(res);
					// Two decimals followed by A.
					statusLaserC.setText(String.format("%.2f", Float.parseFloat(s_res))
							.concat(" A"));

					System.out.printf("Laser Current: %s\n", s_reply);
				} catch (Exception ex) {

					printMsg("Action failed");

				}
			}
		});
		
		btnOptAtt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Accepts exactly three characters matching the hex pattern; the pattern also
					// allows a leading '-'. Anything else resets the field to "000" and sends
					// nothing. The command is "9" plus the text, e.g. "91A0".
					boolean checkHex = (vOptAtt.getText().matches("-?[0-9a-fA-F]+")) & vOptAtt.getText().length() == 3;
					if(checkHex){
						// The command is the digit 9 followed directly by the three characters.
						String s_reply = _ctrl.bse.lpmiCmd("9"
								.concat(vOptAtt.getText())).get();
						System.out
								.printf("Optical Attenuator Value: %s\n", s_reply);
					}else{
					
						// Invalid input is replaced by 000 and nothing is sent.
						vOptAtt.setText("000");
						System.out.printf("Wrong Optical Attenuator Value");
					}

				} catch (Exception ex) {
					printMsg("Action failed");

				}

			}
		});
		
        // Each button sits in column 0 on the same row as its indicator or field in column 1.
        _mlcTab.add(btnLed3, "cell 0 20,growx");
        _mlcTab.add(btnLed4, "cell 0 24,growx");
        _mlcTab.add(btnBattery, "cell 0 36,growx");
        _mlcTab.add(btn19V, "cell 0 28,growx");
        _mlcTab.add(btnPSLaser, "cell 0 32,growx");
        _mlcTab.add(btnBatteryV, "cell 0 40,growx");
        _mlcTab.add(btnLaserV, "cell 0 44,growx");
        _mlcTab.add(btnLaserC, "cell 0 48,growx");
        _mlcTab.add(btnLaserTemp, "cell 0 52,growx");
        _mlcTab.add(btnOptAtt, "cell 0 56,growx");
        
        JButton btnEmt = new JButton("Laser Emitting Time");
        JButton btnFwv = new JButton("Firmware Version");
        JButton btnTemp = new JButton("Temperature");
        JButton btnErr = new JButton("Read Status Reg.");
        JButton btnSsd = new JButton("Conf. Laser");
        JButton btnTco = new JButton("Conf. TEC");
        
       

        // The serial button is the field created at class level, enabled and disabled by the PS
        // Laser handler.
        _mlcTab.add(btnSerial, "cell 3 20,growx");
        _mlcTab.add(btnFwv, "cell 3 24,growx");
        _mlcTab.add(btnEmt, "cell 3 28,growx");
        _mlcTab.add(btnSsd, "cell 3 32,growx");
        _mlcTab.add(btnTco, "cell 3 36,growx");
        _mlcTab.add(btnTemp, "cell 3 40,growx");
        _mlcTab.add(btnErr, "cell 3 44,growy");
        
        final JTextField statusEmt = new JTextField();
        statusEmt.setEditable(false);
        final JTextField statusFwv = new JTextField();
        statusFwv.setEditable(false);
        final JTextField statusSerial = new JTextField();
        statusSerial.setEditable(false);  
        comboSSD.addItem("Stop Laser");
        comboSSD.addItem("Start Laser");
        comboSSD.addItem("Laser Status");
        comboTEC.addItem("TEC1 OFF TEC2 OFF");
        comboTEC.addItem("TEC1 ON TEC2 OFF");
        comboTEC.addItem("TEC1 OFF TEC2 ON");
        comboTEC.addItem("TEC1 ON TEC2 ON");
        comboTEC.addItem("TECs status");
        
        // Outputs and selectors sit in column 4, beside their buttons.
        _mlcTab.add(statusSerial, "cell 4 20,growx");
        _mlcTab.add(statusFwv, "cell 4 24,growx");
        _mlcTab.add(statusEmt, "cell 4 28,growx");
        _mlcTab.add(comboSSD, "cell 4 32,growx");
        _mlcTab.add(comboTEC, "cell 4 36,growx");
        
        
		btnEmt.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				try {
				    // mlcCmd waits for the reply on the event thread; every command ends with
				    // \n\r.
				    String s_reply = _ctrl.bse.mlcCmd("GEMT\n\r").get();
				    // A bare ">" reply triggers one resend. The resent reply is neither parsed nor
				    // displayed.
				    if(s_reply.equals(">")){
				        s_reply = _ctrl.bse.mlcCmd("GEMT\n\r").get();
				    }else if(s_reply.contains("GEMT")){
				    	Integer start_ind = s_reply.indexOf("GEMT");
				    	// Fixed offsets after the 4-letter tag: +5..+10 and +10..+13 form the
				    	// diode time, +13..+20 and the rest form the laser time. A shorter reply
				    	// throws and ends in "Action failed".
				    	statusEmt.setText("Diode:".concat(s_reply.substring(start_ind +5,start_ind +10).concat(":").concat(s_reply.substring(start_ind +10,start_ind +13).concat(" Laser:").concat(s_reply.substring(start_ind +13,start_ind +20).concat(":").concat(s_reply.substring(start_ind +20))))));
				     	System.out.printf("Diode Suply: %s:%s\n", s_reply.substring(start_ind +5,start_ind +10), s_reply.substring(start_ind +10,start_ind +13));
						System.out.printf("Laser Emittin: %s:%s\n", s_reply.substring(start_ind +13,start_ind +20),s_reply.substring(start_ind +20));
				    }
				} catch (Exception ex) {
					printMsg("Action failed");
				}
			}
		});
		
		btnFwv.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
				    // A reply of ">" or a single space triggers one resend whose reply is only
				    // printed.
				    String s_reply = _ctrl.bse.mlcCmd("GFVE\n\r").get();
				    System.out.printf("test: %s\n", s_reply);
				    if(s_reply.equals(">") || s_reply.equals(" ")){
				        s_reply = _ctrl.bse.mlcCmd("GFVE\n\r").get(); 
				        System.out.printf("test2: %s\n", s_reply);
				    }else if(s_reply.contains("GFVE")){
				    	Integer start_ind = s_reply.indexOf("GFVE");
				    	// Personality is characters +5..+8 after the tag; the controller string is
				    	// everything after that.
				    	statusFwv.setText("Personality:".concat(s_reply.substring(start_ind +5,start_ind +8).concat(" Controller:").concat(s_reply.substring(start_ind +8))));
				     	System.out.printf("Personality Board: %s\n", s_reply.substring(start_ind +5,start_ind +8));
						System.out.printf("Controller Board: %s:\n", s_reply.substring(start_ind +8));
				    }
				} catch (Exception ex) {
					printMsg("Action failed");
				}
			}
		});
		
		btnSerial.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
				    String s_reply = _ctrl.bse.mlcCmd("GSEN\n\r").get();
				    // The resent reply after ">" is not displayed.
				    if(s_reply.equals(">")){
				        s_reply = _ctrl.bse.mlcCmd("GSEN\n\r").get();
				    }else if(s_reply.contains("GSEN")){
				    	Integer start_ind = s_reply.indexOf("GSEN");
				    	// The serial shown is everything from 5 characters after the tag.
				    	statusSerial.setText(s_reply.substring(start_ind +5));
				    }
				} catch (Exception ex) {
					printMsg("Action failed");
				}
			}
		});
		
		btnTemp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
				    String s_reply = _ctrl.bse.mlcCmd("GMTE\n\r").get();
				    if(s_reply.equals(">")){
				        s_reply = _ctrl.bse.mlcCmd("GMTE\n\r").get();
				    }else if(s_reply.contains("GMTE")){
				    	Integer start_ind = s_reply.indexOf("GMTE");
				    	System.out.printf("Temperature %s\n", s_reply);
				    	// Both fields are in hundredths of a degree after whitespace is removed.
				    	// Example: " 2534" becomes 25.34. The fields at +15..+18 and from +18 on
				    	// are shown as received.
				    	Integer conv_int = Integer.valueOf((s_reply.substring(start_ind + 5, start_ind + 10)).replaceAll("\\s",""));
				    	// Integer division by 100 in double arithmetic keeps two decimals.
				    	double res_0 = (double)conv_int/100;
				    	String s_res0 = Double.toString(res_0);
				        conv_int = Integer.valueOf((s_reply.substring(start_ind + 10, start_ind + 15)).replaceAll("\\s",""));
				    	double res_1 = (double)conv_int/100;
				    	String s_res1 = Double.toString(res_1);
				        String s_res2 = (s_reply.substring(start_ind + 15, start_ind + 18)).replaceAll("\\s","");
				    	String s_res3 = (s_reply.substring(start_ind + 18)).replaceAll("\\s","");
				    	// Diode, crystal, electronic and laser values in one dialog.
				    	printMsgTitle("Diode: ".concat(s_res0).concat("\u00baC Crystal: ").concat(s_res1).concat("\u00baC\nElectronic: ").concat(s_res2).concat("\u00baC Laser:").concat(s_res3).concat("\u00baC"),"Temperature status");
				    }
				} catch (Exception ex) {
					printMsg("Action failed");
				}
			}
		});
		
		btnSsd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The selected combo index itself is sent as the SSSD argument (0 stop, 1
					// start), and 2 means query. The item order at comboSSD must stay in step with
					// this.
					Integer ind = comboSSD.getSelectedIndex();
					if(ind == 2){
					    // Query only; the reply is printed from 5 characters after the tag.
					    String s_reply = _ctrl.bse.mlcCmd("GSSD\n\r").get();
					    if(s_reply.equals(">")){
					        s_reply = _ctrl.bse.mlcCmd("GSSD\n\r").get();
					    }else if(s_reply.contains("GSSD")){
					    	Integer start_ind = s_reply.indexOf("GSSD");
					    	System.out.printf("SSD Status: %s\n",s_reply.substring(start_ind+5));
					    }
					}else{
					    // The selected index itself is the SSSD argument.
					    String s_reply = _ctrl.bse.mlcCmd("SSSD ".concat(Integer.toString(ind)).concat("\n\r")).get();
					    System.out.println("envio: SSSD ".concat(Integer.toString(ind)).concat("\n\r"));
					    if(s_reply.equals(">")){
					        s_reply = _ctrl.bse.mlcCmd("SSSD ".concat(Integer.toString(ind)).concat("\n\r")).get();
					    }else if(s_reply.contains("SSSD")){
					    	Integer start_ind = s_reply.indexOf("SSSD");
					    	System.out.printf("SSD Conf: %s\n", s_reply.substring(start_ind+5));
					    }
					    // After "Start Laser", battery charging is checked. If the reply shows ON,
					    // "3" is sent again to switch it off; an OFF reply is left alone.
					    if(ind == 1){
					    	try{
							    // Reads the charging state with LPMI command "3".
							    s_reply = _ctrl.bse.lpmiCmd("3").get();
								if (s_reply.contains("ON")){
									statusBattery.setBackground(Color.GREEN);
							        s_reply = _ctrl.bse.lpmiCmd("3").get();
									if (s_reply.contains("OFF")){
										statusBattery.setBackground(Color.BLACK);
									}
								}else if (s_reply.contains("OFF")){
									statusBattery.setBackground(Color.BLACK);
								}
								System.out.printf("Baterry status: %s\n",s_reply);
							} catch (Exception ex) {
								printMsg("Action failed");
							}
				    	}
					}
				} catch (Exception ex) {
					printMsg("Action failed");
				}
			}
		});
		
		btnTco.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Indices 0..3 are sent as the STCO argument; index 4 is the status query. The
					// item order at comboTEC must match.
					Integer ind = comboTEC.getSelectedIndex();
					if(ind == 4){
					    // Query only; the reply is printed from 5 characters after the tag.
					    String s_reply = _ctrl.bse.mlcCmd("GTCO\n\r").get();
					    if(s_reply.equals(">")){
					        s_reply = _ctrl.bse.mlcCmd("GTCO\n\r").get();
					    }else if(s_reply.contains("GTCO")){
					    	Integer start_ind = s_reply.indexOf("GTCO");
					    	System.out.printf("TCO Status: %s\n",s_reply.substring(start_ind+5));
					    }
					}else{
					    // The selected index itself is the STCO argument.
					    String s_reply = _ctrl.bse.mlcCmd("STCO ".concat(Integer.toString(ind)).concat("\n\r")).get();
					    if(s_reply.equals(">")){
					        s_reply = _ctrl.bse.mlcCmd("STCO ".concat(Integer.toString(ind)).concat("\n\r")).get();
					    }else if(s_reply.contains("STCO")){
					    	Integer start_ind = s_reply.indexOf("STCO");
					    	System.out.printf("TCO Conf: %s\n",s_reply.substring(start_ind+5));
					    }
					}
				} catch (Exception ex) {
					printMsg("Action failed");
				}
			}
		});
		
		btnErr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
				    String s_reply = _ctrl.bse.mlcCmd("GSER\n\r").get();
				    if(s_reply.equals(">")){
				        s_reply = _ctrl.bse.mlcCmd("GSER\n\r").get();
				    }else if(s_reply.contains("GSER")){
				    	Integer start_ind = s_reply.indexOf("GSER");
				    	System.out.printf("%s\n",s_reply);
				        
				        String s_err = "";
				        String data1,b1 = "";
				        String s_err_t ="";
				        // The GSER payload starts 5 characters after the tag and holds 6 registers
				        // of two hex digits each, 3 characters apart (digits plus separator). Each
				        // digit becomes 4 bits, so s_err ends up 48 bits long. Example: "A3" adds
				        // "10100011".
				        int i1 = start_ind+5;
				        int i2 = start_ind+6;
				        
				        // expand each hex digit of the status registers into 4 bits
				        for(int ind=1;ind<=6;ind++){
				        	// Each register is two consecutive characters; i1 and i2 bracket the
				        	// first, and the +1 offsets reach the second.
				        	data1 = s_reply.substring(i1, i2);
				        	// Base-16 parsing gives 0 to 15 per digit, padded to 4 bits below; for
				        	// example, 5 becomes 0101.
				        	int i = Integer.parseInt(data1, 16);
				        	b1 = Integer.toBinaryString(i);
					        while (b1.length() < 4) { b1 = "0" + b1; }
					        s_err += b1;
					        data1 = s_reply.substring(i1+1, i2+1);
				        	i = Integer.parseInt(data1, 16);
				        	b1 = Integer.toBinaryString(i);
					        while (b1.length() < 4) { b1 = "0" + b1; }
					        s_err += b1;
					        i1 += 3;
					        i2 += 3;					                
				        }
				        
				        System.out.printf("errores: %s\n",s_err);
				        
				        // Scans from bit index 1, so bit 0 of s_err never adds a message. mlc_err
				        // is indexed by bit position and needs at least 48 entries.
				        for (int i = 1; i < s_err.length(); i++) {
				            // Each set bit appends its message; the messages carry their own
				            // newlines.
				            if ('1' == s_err.charAt(i)) { s_err_t += mlc_err[i]; }
				        }
					// An empty text gives an empty dialog when no bit past the first is set.
					printMsgTitle(s_err_t,"Status registers");
				    
				    }
				} catch (Exception ex) {
					printMsg("Action failed");
				}
    	   }
		});
		_mlcTab.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[]{spLaserPeriod, spLaserDelay, spLaserCount, spMinBatVolt, spMaxBatVolt, chckbxLaser}));
		
		
		// EDFA tab
		
		JPanel _edfaTab = new JPanel();
	       _tabbedPane.addTab("EDFA", null, _edfaTab, null);
	       // Same column plan as the other device tabs.
	       _edfaTab.setLayout(new MigLayout("", "[grow 15][grow 15][][grow 15][grow 15][][grow 30]", "[][][][][]"));
	       
	        JLabel edfaLabel = new JLabel("       EDFA INTERFACE");
	        edfaLabel.setFont(new Font("Tahoma", Font.BOLD, 18));
	        // Rows here also lie past the declared ones and are added implicitly.
	        _edfaTab.add(edfaLabel, "cell 0 16");
	        
	        JLabel blank = new JLabel("           ");
	        _edfaTab.add(blank, "cell 0 19");
	        
	        JLabel blank2 = new JLabel("           ");
	        _edfaTab.add(blank2, "cell 2 18");
	        
	        _edfaTab.add(Bedfa_emi, "cell 2 20");
	        // Starts black.
	        Bedfa_emi.setBackground(Color.black);
	        
	        JLabel edfa_xy = new JLabel("                 Choose your EDFA X/Y");
	        _edfaTab.add(edfa_xy, "cell 0 18");
	        
	        JButton edfa_op = new JButton("Read Out Power");
	        _edfaTab.add(edfa_op, "cell 0 24,growx");
	        
	        JButton edfa_ip = new JButton("Read In Power");
	        _edfaTab.add(edfa_ip, "cell 0 28,growx");
	        
	        JButton edfa_pdcu = new JButton("Read Pump Diodes I");
	        _edfaTab.add(edfa_pdcu, "cell 0 32,growx");
	        
	        JButton edfa_temp = new JButton("Read Case Temperature");
	        _edfaTab.add(edfa_temp, "cell 0 36,growx");
	        
	        JButton edfa_mode = new JButton("EDFA Mode");
	        _edfaTab.add(edfa_mode, "cell 0 40,growx");
	        
	        JButton edfa_gain = new JButton("Read Actual Gain");
	        _edfaTab.add(edfa_gain, "cell 0 44,growx");
	        
	        JButton edfa_maxgain = new JButton("Read Max. Gain AGC mode");
	        _edfaTab.add(edfa_maxgain, "cell 0 48,growx");
	        
	        JButton edfa_mingain = new JButton("Read Min.Gain AGC mode");
	        _edfaTab.add(edfa_mingain, "cell 0 52,growx");
	        
	        JButton edfa_sp = new JButton("Read gain setpoint AGC mode");
	        _edfaTab.add(edfa_sp, "cell 0 56,growx");
	        
	        JButton edfa_powsp = new JButton("Read Power setpoint APC mode");
	        _edfaTab.add(edfa_powsp, "cell 3 24,growx");
	        
	        JButton edfa_maxop = new JButton("Max. Out Power APC mode");
	        _edfaTab.add(edfa_maxop, "cell 3 28,growx");
	        
	        JButton edfa_maxtemp = new JButton("Read Max. Temeperature");
	        _edfaTab.add(edfa_maxtemp, "cell 3 32,growx");
	        
	        JButton edfa_maxpdcu = new JButton("Read Max. Pump Diodes I");
	        _edfaTab.add(edfa_maxpdcu, "cell 3 36,growx");
	        
	        JButton edfa_setop = new JButton("SET Out Power APC mode(dBm)");
	        _edfaTab.add(edfa_setop, "cell 3 40,growx");
	        
	        JButton edfa_setoptest = new JButton("SET Out Power TEST APC mode(dBm)");
	        _edfaTab.add(edfa_setoptest, "cell 3 44,growx");
	        
	        JButton edfa_setgain = new JButton("SET Gain (dB)");
	        _edfaTab.add(edfa_setgain, "cell 3 48,growx");
	        
	        JButton edfa_info = new JButton("EDFA Info.");
	        _edfaTab.add(edfa_info, "cell 3 52,growx");
	        
	        JButton edfa_status = new JButton("EDFA READ Status.");
	        _edfaTab.add(edfa_status, "cell 3 56,growx");
	        
	        // Read-only output fields. setop and setgain are editable because their text is sent
	        // with the set commands.
	        final JTextField readop = new JTextField();
	        readop.setEditable(false);
	        _edfaTab.add(readop, "cell 1 24,growx");
	        
	        final JTextField readip = new JTextField();
	        readip.setEditable(false);
	        _edfaTab.add(readip, "cell 1 28,growx");
	        
	        final JTextField readpdcu = new JTextField();
	        readpdcu.setEditable(false);
	        _edfaTab.add(readpdcu, "cell 1 32,growx");
	        
	        final JTextField readedfatemp = new JTextField();
	        readedfatemp.setEditable(false);
	        _edfaTab.add(readedfatemp, "cell 1 36,growx");
	        
	        final JTextField readgain = new JTextField();
	        readgain.setEditable(false);
	        _edfaTab.add(readgain, "cell 1 44,growx");
	        
	        final JTextField readmaxgain = new JTextField();
	        readmaxgain.setEditable(false);
	        _edfaTab.add(readmaxgain, "cell 1 48,growx");
	        
	        final JTextField readmingain = new JTextField();
	        readmingain.setEditable(false);
	        _edfaTab.add(readmingain, "cell 1 52,growx");
	        
	        final JTextField readsp = new JTextField();
	        readsp.setEditable(false);
	        _edfaTab.add(readsp, "cell 1 56,growx");
	        
	        final JTextField readpowsp = new JTextField();
	        readpowsp.setEditable(false);
	        _edfaTab.add(readpowsp, "cell 4 24,growx");
	        
	        final JTextField readmaxop = new JTextField();
	        readmaxop.setEditable(false);
	        _edfaTab.add(readmaxop, "cell 4 28,growx");
	        
	        final JTextField readmaxtemp = new JTextField();
	        readmaxtemp.setEditable(false);
	        _edfaTab.add(readmaxtemp, "cell 4 32,growx");
	        
	        final JTextField readmaxpdcu = new JTextField();
	        readmaxpdcu.setEditable(false);
	        _edfaTab.add(readmaxpdcu, "cell 4 36,growx");
	        
	        final JTextField setop = new JTextField();
	        setop.setEditable(true);
	        _edfaTab.add(setop, "cell 4 40,growx");
	        
	        final JTextField setoptest = new JTextField();
	        setoptest.setEditable(false);
	        _edfaTab.add(setoptest, "cell 4 44,growx");
	        
	        final JTextField setgain = new JTextField();
	        setgain.setEditable(true);
	        _edfaTab.add(setgain, "cell 4 48,growx");
	        
	        final JTextField edfainfo = new JTextField();
	        edfainfo.setEditable(false);
	        _edfaTab.add(edfainfo, "cell 4 52,growx");
	        
	        final JTextField edfastatus = new JTextField();
	        edfastatus.setEditable(false);
	        _edfaTab.add(edfastatus, "cell 4 56,growx");
	 
	        // Item texts APC mode and AGC mode are compared in the EDFA Mode handler.
	        _edfaTab.add(comboMODE, "cell 1 40,growx");
	        comboMODE.addItem("APC mode");
	        comboMODE.addItem("AGC mode");
	        
	        _edfaTab.add(comboEDFA, "cell 1 18,growx");
	        // Item texts EDFA X and EDFA Y are compared in every EDFA handler.
	        comboEDFA.addItem("EDFA X");
	        comboEDFA.addItem("EDFA Y");
	        
	        edfa_op.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						String s_reply;
						s_edfa = (String) comboEDFA.getSelectedItem();
						// Chooses the amplifier by comparing item text, so these strings must
						// match the items added at comboEDFA.
						if(s_edfa.equals("EDFA X")){
							// Commands to the amplifiers end with a single carriage return.
							s_reply = _ctrl.bse.edfaXCmd("ROP\r").get();
							System.out.printf("resultado rop: %s", s_reply);
						}else{
							s_reply = _ctrl.bse.edfaYCmd("rop\r").get();
							System.out.printf("resultado ropp: %s", s_reply);
						}
						// Drops the first 4 reply characters before display. A reply shorter than
						// that throws and ends in "Action failed".
						readop.setText(s_reply.substring(4).concat(" dBm"));
					} catch (Exception ex) {
						printMsg("Action failed");
					}
				}
			});
	        
	        // Same pattern: RIP, with the reply from its fifth character shown in dBm.
	        edfa_ip.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						String s_reply;
						s_edfa = (String) comboEDFA.getSelectedItem();
						if(s_edfa.equals("EDFA X")){
							s_reply = _ctrl.bse.edfaXCmd("RIP\r").get();
						}else{
							s_reply = _ctrl.bse.edfaYCmd("RIP\r").get();
						}
						readip.setText(s_reply.substring(4).concat(" dBm"));
					} catch (Exception ex) {
						printMsg("Action failed");
					}
				}
			});
	        
	        // Same pattern: RDC, shown in mA.
	        edfa_pdcu.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			String s_reply;
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			if(s_edfa.equals("EDFA X")){
	        				s_reply = _ctrl.bse.edfaXCmd("RDC\r").get();
	        			}else{
	        				s_reply = _ctrl.bse.edfaYCmd("RDC\r").get();
	        			}
	        			readpdcu.setText(s_reply.substring(4).concat(" mA"));
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });
	        
	        // Same pattern: RCT, shown with a degree mark.
	        edfa_temp.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			String s_reply;
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			if(s_edfa.equals("EDFA X")){
	        				s_reply = _ctrl.bse.edfaXCmd("RCT\r").get();
	        			}else{
	        				s_reply = _ctrl.bse.edfaYCmd("RCT\r").get();
	        			}
	        			readedfatemp.setText(s_reply.substring(4).concat(" \u00baC"));
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });
	        
	        // Sends AGC or APC, chosen by comboMODE's text. A reply other than the exact command
	        // name shows the dialog "Error. Emission is already ON".
	        edfa_mode.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			m_edfa = (String) comboMODE.getSelectedItem();
	        			if(m_edfa.equals("AGC mode")){
	        			    if(s_edfa.equals("EDFA X")){
	        			    	String s_reply = _ctrl.bse.edfaXCmd("AGC\r").get();
	        			    	if(!s_reply.equals("AGC"))
	        			    		printMsgTitle("Error. Emission is already ON", "Error");
	        			    }else{
	        			    	String s_reply = _ctrl.bse.edfaYCmd("AGC\r").get();
	        			    	if(!s_reply.equals("AGC"))
	        			    		printMsgTitle("Error. Emission is already ON", "Error");
	        			    }
	        			}else if(m_edfa.equals("APC mode")){
	        				if(s_edfa.equals("EDFA X")){
	        					String s_reply = _ctrl.bse.edfaXCmd("APC\r").get();
	        					if(!s_reply.equals("APC"))
	        						printMsgTitle("Error. Emission is already ON", "Error");
	        				}else{
	        					String s_reply = _ctrl.bse.edfaYCmd("APC\r").get();
	        					if(!s_reply.equals("APC"))
	        						printMsgTitle("Error. Emission is already ON", "Error");
	        				}
	        			}
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });
	        
	        // Same pattern: RGS, shown in dB.
	        edfa_gain.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						String s_reply; 
						s_edfa = (String) comboEDFA.getSelectedItem();
						if(s_edfa.equals("EDFA X")){
							s_reply = _ctrl.bse.edfaXCmd("RGS\r").get();
						}else{
							s_reply = _ctrl.bse.edfaYCmd("RGS\r").get();
						}
						readgain.setText(s_reply.substring(4).concat(" dB"));
					} catch (Exception ex) {
						printMsg("Action failed");
					}
				}
			});
	        
	        // Same pattern: RPS, shown in dBm.
	        edfa_powsp.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						String s_reply;
						s_edfa = (String) comboEDFA.getSelectedItem();
						if(s_edfa.equals("EDFA X")){
							s_reply = _ctrl.bse.edfaXCmd("RPS\r").get();
						}else{
							s_reply = _ctrl.bse.edfaYCmd("RPS\r").get();
						}
						readpowsp.setText(s_reply.substring(4).concat(" dBm"));
					} catch (Exception ex) {
						printMsg("Action failed");
					}
				}
			});
	        
	        // Same pattern: RMP, shown in dBm.
	        edfa_maxop.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			String s_reply;
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			if(s_edfa.equals("EDFA X")){
	        				s_reply = _ctrl.bse.edfaXCmd("RMP\r").get();
	        			}else{
	        				s_reply = _ctrl.bse.edfaYCmd("RMP\r").get();
	        			}
	        			readmaxop.setText(s_reply.substring(4).concat(" dBm"));
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });
	        
	        // Sends RGS, the same query as Read Actual Gain, and shows the result in its own
	        // field.
	        edfa_sp.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			String s_reply;
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			if(s_edfa.equals("EDFA X")){
	        				s_reply = _ctrl.bse.edfaXCmd("RGS\r").get();
	        			}else{
	        				s_reply = _ctrl.bse.edfaYCmd("RGS\r").get();
	        			}
	        			readsp.setText(s_reply.substring(4).concat(" dB"));
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });

	        // Same pattern: RMG, shown in dB.
	        edfa_maxgain.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			String s_reply;
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			if(s_edfa.equals("EDFA X")){
	        				s_reply = _ctrl.bse.edfaXCmd("RMG\r").get();
	        			}else{
	        				s_reply = _ctrl.bse.edfaYCmd("RMG\r").get();
	        			}
	        			readmaxgain.setText(s_reply.substring(4).concat(" dB"));
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });
	        
	        // Same pattern: RNG, shown in dB.
	        edfa_mingain.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			String s_reply;
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			if(s_edfa.equals("EDFA X")){
	        				s_reply = _ctrl.bse.edfaXCmd("RNG\r").get();
	        			}else{
	        				s_reply = _ctrl.bse.edfaYCmd("RNG\r").get();
	        			}
	        			readmingain.setText(s_reply.substring(4).concat(" dB"));
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });
	        
	        // Same pattern: RMT, shown with a degree mark.
	        edfa_maxtemp.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			String s_reply;
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			if(s_edfa.equals("EDFA X")){
	        				s_reply = _ctrl.bse.edfaXCmd("RMT\r").get();
	        			}else{
	        				s_reply = _ctrl.bse.edfaYCmd("RMT\r").get();
	        			}
	        			readmaxtemp.setText(s_reply.substring(4).concat(" \u00baC"));
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });
	        
	        // Same pattern: RMC, shown in mA.
	        edfa_maxpdcu.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			String s_reply;
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			if(s_edfa.equals("EDFA X")){
	        				s_reply = _ctrl.bse.edfaXCmd("RMC\r").get();
	        			}else{
	        				s_reply = _ctrl.bse.edfaYCmd("RMC\r").get();
	        			}
	        			readmaxpdcu.setText(s_reply.substring(4).concat(" mA"));
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });

	        // Four queries in a row, each waiting for its reply; any failure skips the rest and
	        // shows the generic dialog.
	        edfa_info.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			String s_reply_part,s_reply_fw,s_reply_data,s_reply_serial;
	        			if(s_edfa.equals("EDFA X")){
	        				s_reply_part = _ctrl.bse.edfaXCmd("RPN\r").get();
	        				s_reply_part =s_reply_part.substring(4);
	        				s_reply_fw = _ctrl.bse.edfaXCmd("RFV\r").get();
	        				s_reply_fw=s_reply_fw.substring(4);
	        				s_reply_data = _ctrl.bse.edfaXCmd("RDATE\r").get();
	        				// The date reply has a 6-character prefix instead of the 4 used by the
	        				// other queries.
	        				s_reply_data=s_reply_data.substring(6);
	        				s_reply_serial = _ctrl.bse.edfaXCmd("RSN\r").get();
	        				s_reply_serial=s_reply_serial.substring(4);
	        				printMsgTitle("Part Number: ".concat(s_reply_part).concat("\nFirmware Version: ").concat(s_reply_fw).concat("\nDate: ").concat(s_reply_data).concat("\nSerial: ").concat(s_reply_serial), "EDFA X Info");
	        			}else{
	        				s_reply_part = _ctrl.bse.edfaYCmd("RPN\r").get();
	        				s_reply_part =s_reply_part.substring(4);
	        				s_reply_fw = _ctrl.bse.edfaYCmd("RFV\r").get();
	        				s_reply_fw=s_reply_fw.substring(4);
	        				s_reply_data = _ctrl.bse.edfaYCmd("RDATE\r").get();
	        				s_reply_data=s_reply_data.substring(6);
	        				s_reply_serial = _ctrl.bse.edfaYCmd("RSN\r").get();
	        				s_reply_serial=s_reply_serial.substring(4);
	        				printMsgTitle("Part Number: ".concat(s_reply_part).concat("\nFirmware Version: ").concat(s_reply_fw).concat("\nDate: ").concat(s_reply_data).concat("\nSerial: ").concat(s_reply_serial), "EDFA Y Info");
	        			}
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });
	        
	        edfa_setop.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			String s_reply = "";
	        			if(s_edfa.equals("EDFA X")){
	        				// EDFA X accepts only negative set points and EDFA Y only positive
	        				// ones. Otherwise an error dialog appears and an empty reply is
	        				// printed.
	        				if(isNumeric(setop.getText()) && (Double.valueOf(setop.getText())<0))
	        					s_reply = _ctrl.bse.edfaXCmd("SPS ".concat(setop.getText()).concat("\r")).get();
	        				else
	        					printMsgTitle("Bad Parammeter. Should be a negative number","Error");
	        			}else{
	        				if(isNumeric(setop.getText()) && (Double.valueOf(setop.getText())>0))
	        					s_reply = _ctrl.bse.edfaYCmd("SPS ".concat(setop.getText()).concat("\r")).get();
	        				else
	        					printMsgTitle("Bad Parammeter. Should be a positive number","Error");
	        			}
	        			System.out.println("Set composite Output Power:"+s_reply);
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });

	        // The fixed text "set optest" is sent and the reply is only printed.
	        edfa_setoptest.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			String s_reply;
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			if(s_edfa.equals("EDFA X")){
	        				s_reply = _ctrl.bse.edfaXCmd("set optest\r").get();
	        			}else{
	        				s_reply = _ctrl.bse.edfaYCmd("set optest\r").get();
	        			}
	        			System.out.printf("Set composite Output Power Test: %s\n",s_reply );
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });
	        
	        // Only isNumeric is checked; the text goes out unchanged, so "12.5" is sent as "SGS
	        // 12.5".
	        edfa_setgain.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			String s_reply="";
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			if(s_edfa.equals("EDFA X")){
	        				if(isNumeric(setgain.getText()))
	        					s_reply = _ctrl.bse.edfaXCmd("SGS ".concat(setgain.getText()).concat("\r")).get();
	        				else
	        					printMsgTitle("Bad Parammeter", "Error");
	        			}else{
	        				if(isNumeric(setgain.getText()))
	        					s_reply = _ctrl.bse.edfaYCmd("SGS ".concat(setgain.getText()).concat("\r")).get();
	        				else
	        					printMsgTitle("Bad Parammeter", "Error");
	        			}
	        			System.out.println("Set Gain: "+s_reply);
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });
	        
	        edfa_status.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		try {
	        			String s_reply,data1,b1 = "";
	        			s_edfa = (String) comboEDFA.getSelectedItem();
	        			if(s_edfa.equals("EDFA X")){
	        				s_reply = _ctrl.bse.edfaXCmd("STA\r").get();
	        			}else{
	        				s_reply = _ctrl.bse.edfaYCmd("STA\r").get();
	        			}
	        			// The status value is read as decimal from character 5 on and padded to 17
	        			// binary digits. length-3 is bit 2 and length-16 is bit 15. Examples: 0
	        			// gives "Emi. off", 4 gives "Emi. on", 32772 (bits 15 and 2) gives "Emi.
	        			// on in startup".
	        			data1 = s_reply.substring(5);
	        			// Integer.valueOf parses decimal, so any non-digit after the fifth
	        			// character makes it throw and shows the generic dialog.
	        			Integer i = Integer.valueOf(data1);
	        			b1 = Integer.toBinaryString(i);
	        			while (b1.length() < 17) { b1 = "0" + b1; }
	        			if('0' == b1.charAt(b1.length() - 3)){
	        				edfastatus.setText("Emi. off");
	        			}else if('0' == b1.charAt(b1.length() - 16)){
	        				edfastatus.setText("Emi. on");
	        			}else{
	        				edfastatus.setText("Emi. on in startup");
	        			}
	        			System.out.printf("Status: %s\n",s_reply);
	        		} catch (Exception ex) {
	        			printMsg("Action failed");
	        		}
	        	}
	        });
	        
		// LBL tab
	         JPanel _lblTab = new JPanel();
	         _tabbedPane.addTab("LBL", null, _lblTab, null);
	         // Same column plan as the other device tabs.
	         _lblTab.setLayout(new MigLayout("", "[grow 15][grow 15][][grow 15][grow 15][][grow 30]", "[][][][][]"));
	       
	         JLabel lblLabel = new JLabel("       LBL INTERFACE");
	         lblLabel.setFont(new Font("Tahoma", Font.BOLD, 18));
	         _lblTab.add(lblLabel, "cell 0 16");
	       
	         JLabel blanklbl = new JLabel("           ");
	         _lblTab.add(blanklbl, "cell 0 19");
	         
	         // Starts black; the trigger buttons recolour it.
	         _lblTab.add(lbl_triggerled, "cell 4 20");
	         lbl_triggerled.setBackground(Color.black);
	        
	         JButton ranges = new JButton("SHOW RANGES");
	         _lblTab.add(ranges, "cell 1 18,growx");
	       
	        JLabel blanklbl2 = new JLabel("           ");
	        _lblTab.add(blanklbl2, "cell 2 18");
	        
	        JLabel signalgen = new JLabel("SIGNAL GENERATION");
	        _lblTab.add(signalgen, "cell 0 20");
	        
	        JButton lbl_sin = new JButton("Sine <f1,amp,len>");
	        _lblTab.add(lbl_sin, "cell 0 24,growx");
	        
	        JButton lbl_sweep = new JButton("Sweep <f1,f2,amp,len>");
	        _lblTab.add(lbl_sweep, "cell 0 28,growx");
	        
	        JButton lbl_mls = new JButton("MLS <in,out>");
	        _lblTab.add(lbl_mls, "cell 0 32,growx");
	        
	        JButton lbl_upload = new JButton("Upload");
	        _lblTab.add(lbl_upload, "cell 0 36,growx");
	       
	        JButton lbl_download = new JButton("Download");
	        _lblTab.add(lbl_download, "cell 0 40,growx");
	        
	        JLabel powerem = new JLabel("POWER EMMISSION");
	        _lblTab.add(powerem, "cell 0 44");
	        
	        JButton lbl_scv = new JButton("SET Voltage Cap.");
	        _lblTab.add(lbl_scv, "cell 0 48,growx");
	        
	        JButton lbl_gcv = new JButton("READ Voltage Cap.");
	        _lblTab.add(lbl_gcv, "cell 0 52,growx");
	        
	        JLabel filem = new JLabel("FILE MANAGEMENT");
	        _lblTab.add(filem, "cell 0 56");
	        
	        JButton lbl_save = new JButton("Save");
	        _lblTab.add(lbl_save, "cell 0 60,growx");
	        
	        JButton lbl_load = new JButton("Load");
	        _lblTab.add(lbl_load, "cell 0 64,growx");
	        
	        JButton lbl_rm = new JButton("Remove");
	        _lblTab.add(lbl_rm, "cell 0 68,growx");
	        
	        JButton lbl_ls = new JButton("Show Signal List");
	        _lblTab.add(lbl_ls, "cell 0 72,growx");
	        
	        JLabel lbltrigger = new JLabel("EXTERNAL TRIGGER");
	        _lblTab.add(lbltrigger, "cell 3 20");
	        
	        JLabel lbltrigger_period = new JLabel("Flashing period (seconds)");
	        _lblTab.add(lbltrigger_period, "cell 4 20");
	        
	        JButton lbl_ent = new JButton("Enable trigger");
	        _lblTab.add(lbl_ent, "cell 3 24,growx");
	        
	        JButton lbl_dist = new JButton("Disable trigger");
	        _lblTab.add(lbl_dist, "cell 3 28,growx");
	        
	        JLabel lbltriggerint = new JLabel("INTERNAL TRIGGER");
	        _lblTab.add(lbltriggerint, "cell 3 30");
	        
	        JButton lbl_go = new JButton("Emmit pulse");
	        _lblTab.add(lbl_go, "cell 3 32,growx");
	        
	        JLabel extrafunc = new JLabel("EXTRA FUNCTIONS");
	        _lblTab.add(extrafunc, "cell 3 36");
	        
	        JButton lbl_time = new JButton("Change time (HH:MM:SS)");
	        _lblTab.add(lbl_time, "cell 3 40,growx");
	        
	        JButton lbl_ith = new JButton("Temp/Hum");
	        _lblTab.add(lbl_ith, "cell 3 44,growx");
	        
	        JButton lbl_gsc = new JButton("Show commands");
	        _lblTab.add(lbl_gsc, "cell 3 48,growx");
	        
	        JButton lbl_ssc = new JButton("Set commands");
	        _lblTab.add(lbl_ssc, "cell 3 52,growx");
	        
	        JButton lbl_reboot = new JButton("Reboot");
	        _lblTab.add(lbl_reboot, "cell 3 56,growx");
	        
	        JButton lbl_ver = new JButton("Show version");
	        _lblTab.add(lbl_ver, "cell 3 60,growx");
	        
	        // The three sine fields share cell 1 24; MigLayout places a component added to an
	        // occupied cell into that same cell.
	        final JTextField setsinf = new JTextField();
	        setsinf.setEditable(true);
	        _lblTab.add(setsinf, "cell 1 24, growx");
	        
	        final JTextField setsina = new JTextField();
	        setsina.setEditable(true);
	        _lblTab.add(setsina, "cell 1 24, growx");
	        
	        final JTextField setsinl = new JTextField();
	        setsinl.setEditable(true);
	        _lblTab.add(setsinl, "cell 1 24,growx");
	        
	        // The four sweep fields share cell 1 28 in the same way.
	        final JTextField setsweepf1 = new JTextField();
	        setsweepf1.setEditable(true);
	        _lblTab.add(setsweepf1, "cell 1 28,growx");
	        
	        final JTextField setsweepf2 = new JTextField();
	        setsweepf2.setEditable(true);
	        _lblTab.add(setsweepf2, "cell 1 28, growx");
	        
	        final JTextField setsweepa = new JTextField();
	        setsweepa.setEditable(true);
	        _lblTab.add(setsweepa, "cell 1 28,growx");
	        
	        final JTextField setsweepl = new JTextField();
	        setsweepl.setEditable(true);
	        _lblTab.add(setsweepl, "cell 1 28,growx");
	        
	        // The two MLS fields share cell 1 32.
	        final JTextField setmlsin = new JTextField();
	        setmlsin.setEditable(true);
	        _lblTab.add(setmlsin, "cell 1 32,growx");
	        
	        final JTextField setmlsout = new JTextField();
	        setmlsout.setEditable(true);
	        _lblTab.add(setmlsout, "cell 1 32,growx");
	        
	        final JTextField setscv = new JTextField();
	        setscv.setEditable(true);
	        _lblTab.add(setscv, "cell 1 48,growx");
	        
	        final JTextField readgcv = new JTextField();
	        readgcv.setEditable(false);
	        _lblTab.add(readgcv, "cell 1 52,growx");
	        
	        final JTextField save = new JTextField();
	        save.setEditable(true);
	        _lblTab.add(save, "cell 1 60,growx");
	        
	        final JTextField load = new JTextField();
	        load.setEditable(true);
	        _lblTab.add(load, "cell 1 64,growx");
	        
	        final JTextField rm = new JTextField();
	        rm.setEditable(true);
	        _lblTab.add(rm, "cell 1 68,growx");
	        
	        final JTextField ls = new JTextField();
	        ls.setEditable(false);
	        _lblTab.add(ls, "cell 1 72,growx");
	       
	        // 1 to 60 while the trigger is enabled; it starts disabled until Enable trigger
	        // succeeds.
	        final JSpinner spLblFreq = new JSpinner();
	        spLblFreq.setModel(new SpinnerNumberModel(1, 1, 60, 1));
	        spLblFreq.setEnabled(false);
	        // Connects the flashing period with CUB_LBLTRIGGER_FREQ through the cache.
	        new IntSpinnerGlue(_varCache, ProcVar.CUB_LBLTRIGGER_FREQ,
	                spLblFreq);
	        _lblTab.add(spLblFreq, "cell 4 24,growx");
	        
	        final JTextField setgo = new JTextField();
	        setgo.setEditable(true);
	        _lblTab.add(setgo, "cell 4 32,growx");
	        
	        // Hours, minutes and seconds share cell 4 40.
	        final JTextField settimeh = new JTextField();
	        settimeh.setEditable(true);
	        _lblTab.add(settimeh, "cell 4 40,growx");
	        
	        final JTextField settimem = new JTextField();
	        settimem.setEditable(true);
	        _lblTab.add(settimem, "cell 4 40,growx");
	        
	        final JTextField settimes = new JTextField();
	        settimes.setEditable(true);
	        _lblTab.add(settimes, "cell 4 40,growx");
	        
	        final JTextField readith = new JTextField();
	        readith.setEditable(false);
	        _lblTab.add(readith, "cell 4 44,growx");
	        
	        final JTextField setcommands = new JTextField();
	        setcommands.setEditable(true);
	        _lblTab.add(setcommands, "cell 4 52,growx");
	       
	        final JTextField readver = new JTextField();
	        readver.setEditable(false);
	        _lblTab.add(readver, "cell 4 60,growx");
	       
	        // Only shows static help text; nothing is sent.
	        ranges.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		printMsgTitle("RANGES:\nsin <freq[15000,50000]Hz> <Amp[0,1]> <lenght[Max 25000]> "
	        		        + "\nsweep <freq[15000,50000]Hz> <freq2[15000,50000]Hz> <Amp[0,1]> <lenght[Max 25000]>"
	        		        + "\nmls <in[0,65534]> <out>[0,65534]\nscv <volt[0,60]V>\nEmmit pulse <sec[0,120]s>"
	        		        + "\nSet commands (max.124) <C1|C2|C3...>  time <t[HH:MM:SS]>", "LBL RANGES");
	        	}
	        });
	       	lbl_sin.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						    Integer freq = Integer.valueOf(setsinf.getText());
						    Double amp = Double.valueOf(setsina.getText());
						    Integer len = Integer.valueOf(setsinl.getText());
						    // Frequency must be 15000..50000 Hz, amplitude in (0, 1] and length
						    // 1..24999. The original field text, not the parsed value, goes into
						    // the command.
						    if(freq>=15000 && freq<=50000 && amp > 0 && amp <= 1 && len > 0 && len < 25000){
							    // Command format is sin, frequency, amplitude and length, ending
							    // in a newline; for example, "sin 20000 0.5 1000\n".
							    String s_reply = _ctrl.bse.lblCmd("sin ".concat(setsinf.getText()).concat(" ").concat(setsina.getText()).concat(" ").concat(setsinl.getText()).concat("\n")).get();
							    printMsgTitle(s_reply,"Sine");
							}
						    else	
						    	printMsgTitle("Bad Parammeters, check the ranges", "Bad Parammeters");
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_sweep.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						    Integer freq = Integer.valueOf(setsweepf1.getText());
						    Integer freq2 = Integer.valueOf(setsweepf2.getText());
						    Double amp = Double.valueOf(setsweepa.getText());
						    Integer len = Integer.valueOf(setsweepl.getText());
						    // Same limits as the sine, applied to both frequencies.
						    if(freq>=15000 && freq<=50000 && freq2>=15000 && freq2<=50000 && amp > 0 && amp <= 1 && len > 0 && len < 25000){
							    // Same format with both frequencies before the amplitude and
							    // length.
							    String s_reply = _ctrl.bse.lblCmd("sweep ".concat(setsweepf1.getText()).concat(" ").concat(setsweepf2.getText()).concat(" ").concat(setsweepa.getText()).concat(" ").concat(setsweepl.getText()).concat("\n")).get();
							    printMsgTitle(s_reply,"Sweep");
							}
						    else
						    	printMsgTitle("Bad Parammeters, check the ranges", "Bad Parammeters");
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_mls.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						    Integer in = Integer.valueOf(setmlsin.getText());
						    Integer out = Integer.valueOf(setmlsout.getText());
						    
						    // Both bounds must be 1..65533, with out strictly greater than in.
						    if(in>0 && in<65534 && out>0 && out<65534 && out > in){
							    // Sent as "mls in out" followed by a newline.
							    String s_reply = _ctrl.bse.lblCmd("mls ".concat(setmlsin.getText()).concat(" ").concat(setmlsout.getText()).concat("\n")).get();
							    printMsgTitle(s_reply,"Maximun length sequence");
							}
						    else
						    	printMsgTitle("Bad Parammeters, check the ranges", "Bad Parammeters");
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_upload.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						    // The success dialog appears once any reply arrives, whatever its
						    // text.
						    String s_reply = _ctrl.bse.lblCmd("upload".concat("\n")).get();
						    printMsg("Upload completed successfully");
						    System.out.println(s_reply);
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_download.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						    // The reply is shown in a dialog titled Download.
						    String s_reply = _ctrl.bse.lblCmd("download".concat("\n")).get();
						    printMsgTitle(s_reply, "Download");
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_scv.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
					    Integer volt = Integer.valueOf(setscv.getText());
					    // Only 1..60 V is sent.
					    if(volt>0 && volt <=60){
						    // Sent as "scv" and the volts, followed by a newline.
						    String s_reply = _ctrl.bse.lblCmd("scv ".concat(setscv.getText()).concat("\n")).get();
						    printMsgTitle(s_reply,"Capacitor Voltage (V)");
						}
					    else	
					    	printMsgTitle("Bad Parammeters, check the ranges", "Bad Parammeters");
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_gcv.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						    String s_reply = _ctrl.bse.lblCmd("gcv".concat("\n")).get();
						    // The reply replaces the field's text.
						    readgcv.setText(s_reply);
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_ent.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						    // Only a successful reply enables the spinner and turns the indicator
						    // green.
						    String s_reply = _ctrl.bse.lblCmd("ent".concat("\n")).get();
						    lbl_triggerled.setBackground(Color.GREEN);
						    spLblFreq.setEnabled(true);
						    // Enabling the trigger installs a fresh 1..60 model; disabling
						    // installs 0..60 at value 0 and greys the spinner out.
						    spLblFreq.setModel(new SpinnerNumberModel(1, 1, 60, 1));
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_dist.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						    String s_reply = _ctrl.bse.lblCmd("dist".concat("\n")).get();
						    lbl_triggerled.setBackground(Color.black);
						    // Value 0 with range 0 to 60, then the spinner is greyed out.
						    spLblFreq.setModel(new SpinnerNumberModel(0, 0, 60, 1));
						    spLblFreq.setEnabled(false);
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_go.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
					    Integer sec = Integer.valueOf(setgo.getText());
					    
					    // 0..120 s inclusive.
					    if(sec >=0 && sec <121){
						    // The reply is only printed.
						    String s_reply = _ctrl.bse.lblCmd("go ".concat(setgo.getText()).concat("\n")).get();
						    System.out.println(s_reply);
						}
					    else
					    	printMsgTitle("Bad Parammeters, check the ranges", "Bad Parammeters");
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_time.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
					    Integer h = Integer.valueOf(settimeh.getText());
					    Integer m = Integer.valueOf(settimem.getText());
					    Integer s = Integer.valueOf(settimes.getText());
					    // Hours 0..23, minutes and seconds 0..59. The fields are sent as typed, so
					    // "7" is not padded to "07".
					    if(h<24 && h>=0 && m<60 && m>=0 && s <60 && s >=0){
						    // Sent as "time h:m:s" followed by a newline.
						    String s_reply = _ctrl.bse.lblCmd("time ".concat(settimeh.getText()).concat(":").concat(settimem.getText()).concat(":").concat(settimes.getText()).concat("\n")).get();
						    printMsgTitle(s_reply,"New time");
						}
					    else	
					    	printMsgTitle("Bad Parammeters, check the ranges", "Bad Parammeters");
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_reboot.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
					    
						    // The reply is not awaited.
						    _ctrl.bse.lblCmd("reboot".concat("\n"));
						  
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_ver.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						    // The reply replaces the version field's text.
						    String s_reply = _ctrl.bse.lblCmd("ver".concat("\n")).get();
						    readver.setText(s_reply);
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_ith.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						    // The reply replaces the temperature and humidity field's text.
						    String s_reply = _ctrl.bse.lblCmd("ith".concat("\n")).get();
						    readith.setText(s_reply);
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
	       	lbl_gsc.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						    // The reply is shown in a dialog.
						    String s_reply = _ctrl.bse.lblCmd("gsc".concat("\n")).get();
						    printMsgTitle(s_reply,"List of commands");
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
	       	
       		lbl_ssc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				  try {
					  // Any non-empty text is sent without further checks after "ssc".
					  if(setcommands.getText().length()>0){
					    	String s_reply = _ctrl.bse.lblCmd("ssc ".concat(setcommands.getText()).concat("\n")).get();
					    	printMsgTitle(s_reply,"Commands configuration" );
					    }else
					    	printMsg("No commands");
					} catch (Exception ex) {
					    printMsg("Action failed");
					}
			}
		});
       		
       		lbl_save.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						   // The name must be 1..19 characters long.
						   if(save.getText().length()<20 && save.getText().length()>0){
						    	String s_reply = _ctrl.bse.lblCmd("save ".concat(save.getText()).concat("\n")).get();
						    	printMsgTitle(s_reply,"Save" );
						    	lbl_triggerled.setBackground(Color.black);
						    }else
						    	printMsg("Bad Parammeters. File length is 0 or larger than 20");
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
       		
       		lbl_load.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						  // Same 1 to 19 character rule as Save.
						  if(load.getText().length()<20 && load.getText().length()>0){
						    	String s_reply = _ctrl.bse.lblCmd("load ".concat(load.getText()).concat("\n")).get();
						    	printMsgTitle(s_reply,"Load" );
						    	lbl_triggerled.setBackground(Color.black);
						    }else
						    	printMsg("Bad Parammeters. File length is 0 or larger than 20");
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
					}
				});
       		
       		lbl_rm.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					  try {
						  // Same 1 to 19 character rule as Save.
						  if(rm.getText().length()<20 && rm.getText().length()>0){
						    	String s_reply = _ctrl.bse.lblCmd("rm ".concat(rm.getText()).concat("\n")).get();
						    	printMsgTitle(s_reply,"Remove" );
						    	lbl_triggerled.setBackground(Color.black);
						    }else
						    	printMsg("Bad Parammeters. File length is 0 or larger than 20");
						} catch (Exception ex) {
						    printMsg("Action failed");
						}
				}
			});
       		
       		lbl_ls.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					  try {
					    	// The file list appears in a dialog and the trigger indicator turns
					    	// black.
					    	String s_reply = _ctrl.bse.lblCmd("ls".concat("\n")).get();
					    	printMsgTitle(s_reply,"File List" );
					    	lbl_triggerled.setBackground(Color.black);
					     
					} catch (Exception ex) {
					    printMsg("Action failed");
					}
			}
		});
       		
       		// The only focusable entry in the tab's traversal order.
       		_lblTab.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[]{spLblFreq}));
       		
        // AC/DC tab
		JPanel _acdcTab = new JPanel();
	       _tabbedPane.addTab("AC/DC", null, _acdcTab, null);
	       // Same column plan as the other device tabs.
	       _acdcTab.setLayout(new MigLayout("", "[grow 15][grow 15][][grow 15][grow 15][][grow 30]", "[][][][][]"));
	       
	        JLabel acdcLabel = new JLabel("AC/DC INTERFACE");
	        acdcLabel.setFont(new Font("Tahoma", Font.BOLD, 18));
	        _acdcTab.add(acdcLabel, "cell 0 16");
	        
	        JLabel blank3 = new JLabel("           ");
	        _acdcTab.add(blank3, "cell 0 19");
	        
	        JLabel blank4 = new JLabel("           ");
	        _acdcTab.add(blank4, "cell 0 38");
	        
	        // Read-only and filled only by variablesUpdated from BSE_ACDC_TEMP.
	        _acdcTemp = new JTextField();
	        _acdcTemp.setEditable(false);
	        _acdcTab.add(_acdcTemp, "cell 0 24,growx");
	        
	        _acdcVin = new JTextField();
	        _acdcVin.setEditable(false);
	        _acdcTab.add(_acdcVin, "cell 0 28,growx");
	        
	        _acdcCurr = new JTextField();
	        _acdcCurr.setEditable(false);
	        _acdcTab.add(_acdcCurr, "cell 0 32,growx");
	        
	        _acdcVout = new JTextField();
	        _acdcVout.setEditable(false);
	        _acdcTab.add(_acdcVout, "cell 0 36,growx");

		 	JLabel acdcTempLabel = new JLabel("Temperature (\u00baC)");
	        acdcTempLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
	        _acdcTab.add(acdcTempLabel, "cell 0 22");
	        
	        JLabel acdcVinLabel = new JLabel("Input Voltage (V)");
	        acdcVinLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
	        _acdcTab.add(acdcVinLabel, "cell 0 26");
	        
	        JLabel acdcCurrLabel = new JLabel("Input Current (A)");
	        acdcCurrLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
	        _acdcTab.add(acdcCurrLabel, "cell 0 30");
	        
	        JLabel acdcVoutLabel = new JLabel("Output Voltage (V)");
	        acdcVoutLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
	        _acdcTab.add(acdcVoutLabel, "cell 0 34");
	        
	        // IU tab
	        JPanel _iuTab = new JPanel();
	        _tabbedPane.addTab("IU", null, _iuTab, null);
	        // Two equal columns; the script and output areas share the growing third row.
	        _iuTab.setLayout(new MigLayout("wrap 2, fill", "[50%][50%]", "[][][grow][]"));
	        
	        JLabel iuLabel = new JLabel("IU INTERFACE");
	        iuLabel.setFont(new Font("Tahoma", Font.BOLD, 18));
	        _iuTab.add(iuLabel, "span 2, growx, wrap");

	        _iuTab.add(new JLabel("Script"));
	        _iuTab.add(new JLabel("Output"), "wrap");
	       
	        // The default text shows the format: lines starting with % are comments, and the
	        // others are a command, a semicolon and a delay in milliseconds.
	        _iuScript = new JTextArea(
	                "% Each line must be:\n% "
	                + "  IU command ; delay in ms\n"
	                + "getcd ; 2000\n"
	                + "fcl ; 4000\n"
	                + "!31samplegetlast ; 2000\n"
	        );
	        _iuScript.setFont(new Font(Font.MONOSPACED, _iuScript.getFont().getStyle(),_iuScript.getFont().getSize()));
	        _iuTab.add(new JScrollPane(_iuScript), "grow");
	        
	        _iuLog = new JTextArea();
	        _iuLog.setFont(new Font(Font.MONOSPACED, _iuLog.getFont().getStyle(),_iuLog.getFont().getSize()));
	        // Read-only; only the runner and Clear output change it.
	        _iuLog.setEditable(false);
	        JScrollPane uiLogSp = new JScrollPane(_iuLog);
	        _iuTab.add(uiLogSp, "grow, wrap");
	        
	        new SmartScroller(uiLogSp);
	        
	        _sendcom = new JButton("Send");
	        // split 6 puts Send, the repeat spinner, two labels, the delay spinner and Cancel in
	        // one cell.
	        _iuTab.add(_sendcom,"split 6");
	        
	        _spRepeat = new JSpinner();
	        // 1..100 repetitions.
	        _spRepeat.setModel(new SpinnerNumberModel(1, 1, 100, 1));
	        _iuTab.add(_spRepeat);
	        
	        _iuTab.add(new JLabel(" time(s) with "));
	        
	        _spDelay = new JSpinner();
	        // 0..86400 s (up to 24 h) in 60 s steps.
	        _spDelay.setModel(new SpinnerNumberModel(60, 0, 86400, 60)); 
	        _iuTab.add(_spDelay);
	        
	        _iuTab.add(new JLabel(" s delay"));
	        
	        _stopcom = new JButton("Cancel");
	        _iuTab.add(_stopcom);
	        
	        JButton clearLog = new JButton("Clear output");
	        // split 2 puts Clear output and Save output side by side.
	        _iuTab.add(clearLog,"split 2");
	        clearLog.addActionListener(new ActionListener() {
	            @Override public void actionPerformed(ActionEvent e) {
	                _iuLog.setText("");
	            }
	        });
	        
	        final JButton saveOutput = new JButton("Save output");
	        _iuTab.add(saveOutput,"wrap");
	        
	        FileNameExtensionFilter filter2 = new FileNameExtensionFilter("Text files", "txt");
	        _saveIULog.setFileFilter(filter2);
	        saveOutput.addActionListener(new ActionListener() {
	            @Override public void actionPerformed(ActionEvent e) {
	                // The default file name carries a yyyyMMdd_HHmmss timestamp.
	                DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
	                String now = df.format(new Date());
	                _saveIULog.setSelectedFile(new File(String.format("iulog_%s.txt", now)));
	                if (_saveIULog.showSaveDialog(saveOutput)
	                        != JFileChooser.APPROVE_OPTION) {
	                    return;
	                }
	                File file = _saveIULog.getSelectedFile();
	                // An existing file is overwritten only after a Yes. Write errors go to the
	                // stack trace only.
	                if (file.exists() && 
	                        JOptionPane.showConfirmDialog(
	                                _iuTab,
	                                "File already exists! Do you want to overwrite?",
	                                "Warning",
	                                JOptionPane.YES_NO_OPTION,
	                                JOptionPane.WARNING_MESSAGE)
	                                != JOptionPane.YES_OPTION) {
	                    return;
	                }
	                // try-with-resources closes the writer even if write throws.
	                try (FileWriter fw = new FileWriter(file)) {
	                    fw.write(_iuLog.getText());
	                } catch (IOException ioException) {
	                    // Write failures go only to the stack trace; no dialog appears.
	                    ioException.printStackTrace();
	                }

	            }
	        });
	        
	        _sendcom.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// startIUTest ignores the press unless the runner is IDLE.
					startIUTest();
					  
				}
	        });

	        _stopcom.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					 // Cancel only sets the state to FAIL; nothing is stopped directly here.
					 _cuTestState = CUTestState.FAIL;
				}
	        });
	       
	        JPanel logPane = new JPanel();
	       _tabbedPane.addTab("Logging", null, logPane, null);
	       // Log text in the centre and controls in the south strip.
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
	           @Override public void actionPerformed(ActionEvent e) {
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
	           @Override public void actionPerformed(ActionEvent e) {
	               // Asks for the number of lines in the spinner; the lines stream into _logText
	               // through _pLogCb.
	               getPersistentLogLines((Integer) _spRetrieveLog.getValue());
	           }
	       });
	       panel_7.add(btnRetrieveLog);
	       
	       JLabel lblLoad_1 = new JLabel(" last");
	       panel_7.add(lblLoad_1);
	       
	       _spRetrieveLog = new JSpinner();
	       // 0..100000 lines in steps of 10.
	       _spRetrieveLog.setModel(new SpinnerNumberModel(100, 0, 100000, 10));
	       panel_7.add(_spRetrieveLog);
	       
	       JLabel lblPersistentLogLines = new JLabel(" persistent log lines");
	       panel_7.add(lblPersistentLogLines);
	       
	       JScrollPane scrollPane_4 = new JScrollPane();
	       scrollPane_4.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
	       logPane.add(scrollPane_4, BorderLayout.CENTER);
	       
	       _logText = new JTextArea();
	       _logText.setFont(new Font(Font.MONOSPACED, _logText.getFont().getStyle(),_logText.getFont().getSize()));
	       // The log area takes no focus and cannot be edited, so its caret does not move.
	       _logText.setFocusTraversalKeysEnabled(false);
	       _logText.setFocusable(false);
	       _logText.setEditable(false);
	       scrollPane_4.setViewportView(_logText);
	       
	       new SmartScroller(scrollPane_4);
	       
	       // One button per ClbEvent. The handler looks its event up by source button in
	       // _buttonEventMapping.
	       for (ClbEvent event : events) {
	            // The button text is the event's toString.
	            JButton button = new JButton(event.toString());
	            _buttonEventMapping.put(button, event);
	            button.addActionListener(new ActionListener() {

	                @Override
	                public void actionPerformed(ActionEvent e) {
	                    // The cast holds because only these JButtons get this listener.
	                    ClbEvent event = _buttonEventMapping.get(JButton.class.cast(e.getSource()));
	                    tryEvent(event);
	                }
	            });
	            _pEvents.add(button);
	        }
	       
       // Deferred with invokeLater so the widths apply after the current setup finishes. This
       // assumes the model has at least 4 columns.
       SwingUtilities.invokeLater(new Runnable() {
           @Override
            public void run() {
                // Preferred widths in pixels for the first four columns; the fourth also absorbs
                // extra width under AUTO_RESIZE_LAST_COLUMN.
                _tblPV.getColumnModel().getColumn(0).setPreferredWidth(80);
                _tblPV.getColumnModel().getColumn(1).setPreferredWidth(120);
                _tblPV.getColumnModel().getColumn(2).setPreferredWidth(60);
                _tblPV.getColumnModel().getColumn(3).setPreferredWidth(400);
            } 
        });
       
       // Created at the end because only the profile handlers use it, and they run after
       // initialize.
       _fcOptProfile = new JFileChooser();
       _fcOptProfile.setDialogTitle("Optics profile");
       
       FileFilter optfilter = new FileNameExtensionFilter("OPT File (*.opt)", "opt");
       // Profiles show with the .opt filter selected.
       _fcOptProfile.addChoosableFileFilter(optfilter);
       _fcOptProfile.setFileFilter(optfilter);
       
       // Components that updateEnableState enables or disables with the connection. New controls
       // that need a CLB must be added here.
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
           _ebSvrIp,
           _ebSvrMac,
           _spPackSize,
           _spTimeSlice,
           _spRunNo,
           btnResolveMac,
           spNanoCount,
           spNanoDelay,
           spNanoDur,
           spNanoPeriod,
           spNanoVoltage,
           chckbxDisSUC,
           chckbxNanoBeacon,
           spLaserDelay,
           spLaserPeriod,
           spLaserCount,
           chckbxLaser,
           spMinBatVolt,
           spMaxBatVolt,
           spLblFreq,
           _btnConsoleCtrl,
           _sendcom,
           _stopcom,
           _spRepeat,
           _spDelay,
           btnReload,
           _cbDisPwrAdc,
           _cbDisableHrVeto,
           _cbDisableMultihit,
           btnEnableAll,
           btnEnableNone,
           btnEnableToggle,
           btnApplyHv,
           btnApplyThrs
       });
    }


  /**
   * Appends a banner without a newline, then starts the chained persistent retrieval; _pLogCb
   * appends each line and a completion banner.
   */
  protected void getPersistentLogLines(int value) {
    _logText.append(String.format("=== Requesting up to %d persisted log Lines ===", value));
    // Posts only the first request with the line count; each later request is posted by the
    // callback itself.
    _ctrl.sys.logPersistentGet(value, _pLogCb);
  }

  /**
   * Hand-off queue between any thread that calls addToIUConsole and the event thread that appends
   * to _iuLog.
   */
  private Queue<String> _consoleOut = new ConcurrentLinkedQueue<>();
  /**
   * commands and delays are parallel lists filled by compileIuCommands: commands.get(i) is sent,
   * then the runner waits delays.get(i) ms.
   */
  private List<String> commands = new ArrayList<>();
  private List<Integer> delays = new ArrayList<>();
  /**
   * Passes left, including the current one; DONE decrements it and the runner stops at 0.
   */
  private int _repeat;

  /**
   * Parses the script into commands and delays. On the first bad line it shows a dialog naming
   * that line and returns false, leaving the lists with only the lines parsed so far and
   * currentNum unchanged.
   */
  public boolean compileIuCommands() {
    // Splits on LF or CRLF and drops trailing blanks on each line; blank lines stay, so line
    // numbers match the editor.
    String text[] = _iuScript.getText().split("[ \\t]*\\r?\\n");
    // Counts every line, including comments and blanks.
    int lineNo = 0;
    String lastLine = "<unknown>";
    commands.clear();
    delays.clear();
    int cmds = 0;

    try {
      for (String x : text) {
        lineNo++;
        // Kept untrimmed so the error dialog shows the line as typed.
        lastLine = x;
        x = x.trim();
        // Lines starting with % are comments; they and blank lines are still counted in lineNo.
        if (x.startsWith("%") || x.equals(""))
          continue;

        // Each line has the form "command ; delay", e.g. "status;500" gives command "status" and a
        // 500 ms delay.
        String[] cmdDelay = x.split("\\s*;\\s*");
        // A line with several semicolons, such as "a;1;2", is rejected; so is "getcd;", because
        // split drops the trailing empty string and leaves one element.
        if (cmdDelay.length != 2)
          throw new RuntimeException("Expected one ';' per line");

        int delay;
        try {
          // A negative delay parses fine and means no wait before the next command.
          delay = Integer.parseInt(cmdDelay[1]);
        } catch (NumberFormatException nfe) {
          throw new RuntimeException("Delay parameter must be an integer");
        }
        commands.add(cmdDelay[0]);
        delays.add(delay);
        cmds++;
      }
      // Set only after every line parsed successfully.
      currentNum = cmds;
    } catch (RuntimeException re) {
      // lineNo counts every line, including skipped ones, so it matches the line in the script
      // editor.
      String message = String.format("Failed to compile line %d:\n%s\nError: %s",
          lineNo, lastLine, re.getMessage());
      // The dialog blocks until closed; then the test does not start.
      JOptionPane.showMessageDialog(_frame.getContentPane(), message,
          "Script error", JOptionPane.ERROR_MESSAGE);
      return false;
    }

    return true;
  }

  /**
   * Callable from any thread; the text reaches the log area only on the event dispatch thread, in
   * the order it was queued.
   */
  public void addToIUConsole(String text) {
    // The text is queued first, so texts from different threads come out in queue order.
    _consoleOut.add(text);

    // One Runnable is queued per call, even though one run may drain several texts.
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Drains everything queued so far in one pass, so a later scheduled run may find the queue
        // empty and append nothing.
        for (String text = _consoleOut.poll(); text != null; text = _consoleOut.poll()) {
          _iuLog.append(text);
        }
      }
    });
  }

  /**
   * Runs for every IU command response, including replies to the empty poll commands.
   */
  public ResponseHandler<String> _responseHandler = new ResponseHandler<String>() {
    // Runs on whatever thread delivers responses; it queues console text and advances the runner.
    @Override
    public void responseValue(Response<String> r, String value) {
      // Empty replies add nothing to the console.
      if (value.length() > 0) {
        addToIUConsole(value);
      }

      // Every reply, empty or not, moves the script one step.
      runCUTest();
    }

    @Override
    public void responseException(Response<String> r, Exception e) {
      // Timeouts are not fatal; the script keeps its current state and moves on.
      if (e instanceof ResponseException
          && e.getMessage().contains("Response Timeout")) {
        addToIUConsole(String.format("%s (continuing anyway)\n", e.getMessage()));
        runCUTest();
      } else {
        addToIUConsole(String.format("Failed! %s\n", e.getMessage()));
        // Any other error ends this pass through FAIL and then DONE, so the repeat count still
        // decreases.
        _cuTestState = CUTestState.FAIL;
        runCUTest();
      }
    }
  };

  /**
   * Starts a test only from IDLE and only after the script compiles.
   */
  private void startIUTest() {
    // A test only starts from IDLE, so a second press cannot start a parallel loop over the same
    // state.
    if (_cuTestState != CUTestState.IDLE)
      return;
    if (!compileIuCommands())
      return;

    // Read as a Number, so any numeric model value works.
    _repeat = ((Number)_spRepeat.getValue()).intValue();
    // The first call runs the IDLE step, which disables the controls and sends the first line
    // break.
    runCUTest();
  }

  /**
   * Puts back the controls that IDLE disabled when the test started.
   */
  private void endCUTest() {
    // Resets timing and the command index so the next start begins from the first command.
    _cuTimeout = 0;
    _cuTestState = CUTestState.IDLE;
    _cuSubState = 0;
    // Re-enables Send and disables Cancel, the reverse of the IDLE step.
    _sendcom.setEnabled(true);
    _stopcom.setEnabled(false);
    _iuScript.setEditable(true);
    _spRepeat.setEnabled(true);
    _spDelay.setEnabled(true);
  }

  /**
   * Each call advances the test by at most one step. A non-null command is sent and the response
   * handler calls back in. A null command reschedules this method on the event queue.
   */
  public void runCUTest() {
    // Used only to timestamp the console banners.
    DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    // Formatted on every call, though only the banners use it.
    String now = df.format(new Date());

    try {
      String cmdToIssue = null;

      switch (_cuTestState) {
      case IDLE:
        // Printed once at the start of every pass, with the passes left.
        addToIUConsole(String.format("=== Starting UI test at %s, remaining tests=%d ===\n", now, _repeat));
        _sendcom.setEnabled(false);
        _stopcom.setEnabled(true);
        _iuScript.setEditable(false);
        _spRepeat.setEnabled(false);
        _spDelay.setEnabled(false);

        /* Wake the console with a line break */
        _cuTestState = CUTestState.WAKING;
        cmdToIssue = "\r\n";
        // Gives the console 400 ms after the first line break before the second one is sent.
        _cuTimeout = System.currentTimeMillis() + 400;
        break;

      case WAKING:
        // The second line break goes out 400 ms after the first; SENDING then starts at command 0
        // after another 400 ms.
        if (_cuTimeout <= System.currentTimeMillis()) {
          cmdToIssue = "\r\n";
          _cuTimeout = System.currentTimeMillis() + 400;
          _cuTestState = CUTestState.SENDING;
          _cuSubState = 0;
        } else {
          // An empty command still goes through the device, so waiting is paced by round trips
          // rather than by a busy loop.
          cmdToIssue = "";
        }
        break;

      case SENDING:
        if (_cuTimeout <= System.currentTimeMillis()) {
          // commands and delays always have the same length; currentNum holds their count from the
          // last successful compile.
          if (_cuSubState < currentNum) {
            // Each command gets CR LF appended before sending.
            cmdToIssue = commands.get(_cuSubState).concat("\r\n");
            // Each line's delay is in milliseconds and runs before the next line is sent.
            _cuTimeout = System.currentTimeMillis() + delays.get(_cuSubState);
            _cuSubState++;
          } else {
            // No command is issued here, so the DONE step runs from the event queue on the next
            // call.
            _cuTestState = CUTestState.DONE;
          }
        } else {
          // An empty poll is sent while the command's delay runs.
          cmdToIssue = "";
        }
        break;
      // FAIL issues no command, so the DONE step runs on the next pass through the event queue.
      case FAIL:
        _cuTestState = CUTestState.DONE;
        break;
      case DONE:
        // One pass has finished, whether it succeeded or failed; the whole test stops when the
        // count reaches zero.
        _repeat--;
        // With a repeat of 3, for example, three passes run; after the third DONE the count
        // reaches 0 and the runner stops.
        if (_repeat == 0) {
          addToIUConsole(String.format("=== Stopping UI at %s ===\n", now));
          _cuTestState = CUTestState.IDLE;
          // Puts the controls back to their idle state.
          endCUTest();
          /* Return in order to not queue up another attempt */
          return;
        }
        // Prints the pause length in seconds before waiting.
        addToIUConsole(String.format("=== Waiting at %s for %s seconds ===\n", now, _spDelay.getValue()));
        // Spinner seconds to milliseconds; the long literal keeps large values from overflowing
        // int, e.g. 5 gives 5000 ms.
        _cuTimeout = System.currentTimeMillis() + ((Number)_spDelay.getValue()).intValue()*1000L;
        _cuTestState = CUTestState.WAITING;
        /* fall through into the wait */
      case WAITING:
        // Compared with >, so the wait lasts at least the full delay.
        if (System.currentTimeMillis() > _cuTimeout) {
          // Returning to IDLE makes the next call start a fresh pass with a new banner.
          _cuTestState = CUTestState.IDLE;
        } else {
          // Limits rescheduled polls during the pause to about one every 10 ms.
          Thread.sleep(10);
        }
        break;
      }

      // The empty string is a valid command here and serves only as a poll.
      if (cmdToIssue != null) {
        // The handler calls runCUTest again on every reply or exception, which chains the script
        // line by line.
        _ctrl.bse.iuCmd(cmdToIssue).setHandler(_responseHandler);
      } else {
        // Null means no command this step (FAIL, the end of SENDING, WAITING), so the next step is
        // queued on the event thread directly.
        EventQueue.invokeLater(new Runnable() {
          public void run() {runCUTest();};
        });
      }
    } catch (Exception ex) {
      // An exception inside a step, such as from a null _ctrl, moves to FAIL and reschedules, so
      // the pass still ends through DONE.
      addToIUConsole(String.format("Failed! %s\n", ex.getMessage()));
      _cuTestState = CUTestState.FAIL;
      // Keep the test going after an error
      EventQueue.invokeLater(new Runnable() {
        public void run() {runCUTest();};
      });
    }
  }
  /**
   * Callback for the chained persistent-log retrieval. newLine appends each line, and finished
   * writes a completion banner plus the error if there was one.
   */
  private final CmdSystem.PersistentLogLines _pLogCb =
      new CmdSystem.PersistentLogLines() {
    @Override
    public void newLine(String line) {
      // Each line gets a newline of its own.
      _logText.append(line + "\n");
    }

    @Override
    public void finished(Exception e) {
      // The banner is written on both success and failure.
      _logText.append("=== Persistent Log Request Completed ===\n");
      if (e != null)
        printError(e);
    }
  };

  static {
      // Text for each White Rabbit general state code, used by the Network tab's General label.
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
  }
  static {
    // Text for each PTP state code, used by the PTP label.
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
  }
  static {
      // Text for each servo state code, used by the Servo label.
      WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_SYNC_NSEC, "SYNC_NSEC");
      WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_SYNC_TAI, "SYNC_TAI");
      WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_SYNC_PHASE, "SYNC_PHASE");
      WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_TRACK_PHASE, "TRACK_PHASE");
      WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_WAIT_SYNC_IDLE, "WAIT_SYNC_IDLE");
      WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_WAIT_OFFSET_STABLE, "WAIT_OFFSET_STABLE");
      WR_ST_SERV.put(ProcVar.NET_WR_ST_SERV_UNINITIALIZED, "UNINITIALIZED");
  }

  /**
   * Cache callback with the ids that changed. Each branch re-reads its value through getStaged
   * with a default used when nothing is cached, and updates only its own widget.
   */
  @Override
  public void variablesUpdated(Collection<Integer> varIds) {
    if (varIds.contains(ProcVar.SYS_RUN_NUMBER)) {
      // setValue fires the spinner's change listener if the value differs, and that listener
      // stages it.
      _spRunNo.setValue(_varCache.getStaged(ProcVar.SYS_RUN_NUMBER, Integer.class, 0));
    }
    if (varIds.contains(ProcVar.SYS_STMACH_PKTSIZE)) {
      _spPackSize.setValue(_varCache.getStaged(ProcVar.SYS_STMACH_PKTSIZE, Integer.class, 0));
    }
    if (varIds.contains(ProcVar.SYS_TIME_SLICE_DUR)) {
      _spTimeSlice.setValue(_varCache.getStaged(ProcVar.SYS_TIME_SLICE_DUR, Integer.class, 0));
    }
    if (varIds.contains(ProcVar.NET_IPMUX_SRV_IP)) {
      // IPv4 address packed into the low 32 bits, most significant octet first
      long l = _varCache.getStaged(ProcVar.NET_IPMUX_SRV_IP, Long.class, 0L);
      int[] comps = new int[4];
      // Shift binds tighter than &, so each octet is shifted down and then masked, e.g. 0xC0A80001
      // gives 192.168.0.1.
      comps[0] = (int) (0xffL & l >> 24);
      comps[1] = (int) (0xffL & l >> 16);
      comps[2] = (int) (0xffL & l >> 8);
      comps[3] = (int) (0xffL & l >> 0);
      _ebSvrIp.setText(String.format("%d.%d.%d.%d", comps[0], comps[1], comps[2], comps[3]));
    }
    if (varIds.contains(ProcVar.NET_IPMUX_SRV_MAC)) {
      // Null default, so a missing MAC leaves the field unchanged.
      int[] vals = _varCache.getStaged(ProcVar.NET_IPMUX_SRV_MAC, int[].class, null);
      // Three 16-bit words, each printed as four hex digits, e.g. {0x0012, 0x3456, 0x789A} gives
      // "00123456789A". A missing or wrong-length MAC is not shown; the other updates still are.
      if (vals != null && vals.length == 3)
        _ebSvrMac.setText(String.format("%04X%04X%04X", vals[0], vals[1], vals[2]));
    }
    if (varIds.contains(ProcVar.SYS_SYS_DISABLE)) {
      // Default 0 unticks all four boxes.
      int val = _varCache.getStaged(ProcVar.SYS_SYS_DISABLE, Integer.class, 0);
      // Bit 0 is AHRS, bit 1 is temperature/humidity, bit 2 is HV and bit 4 is the power ADC,
      // e.g. 5 checks AHRS and HV.
      _cbDisAHRS.setSelected((val & ProcVar.SYS_SYS_DISABLE_AHRS) != 0);
      _cbDisHv.setSelected((val & ProcVar.SYS_SYS_DISABLE_HV) != 0);
      _cbDisTmpHum.setSelected((val & ProcVar.SYS_SYS_DISABLE_TEMP_HUM) != 0);
      _cbDisPwrAdc.setSelected((val & ProcVar.SYS_SYS_DISABLE_PWR_MEAS) != 0);
    }
    if (varIds.contains(ProcVar.NET_WR_BITSLIDE)) {
      // -1 is shown when nothing is cached.
      _lblBitSlide.setText(Integer.toString(_varCache.getStaged(ProcVar.NET_WR_BITSLIDE, Integer.class, -1)));
    }
    if (varIds.contains(ProcVar.NET_WR_MU)) {
      // NET_WR_MU is handled here as a BigInteger and again further down as a Long; the later
      // branch sets the label last.
      _lblRoundTrip.setText(_varCache.getStaged(ProcVar.NET_WR_MU, BigInteger.class, BigInteger.ZERO).toString());
    }
    if (varIds.contains(ProcVar.NET_WR_ST_GEN)) {
      // When nothing is cached the default is -1, which each state table maps to an uninitialized
      // label.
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
    if (varIds.contains(ProcVar.NET_WR_MU)) {
      // The value is read as a Long with default 0 and shown in decimal.
      long l = _varCache.getStaged(ProcVar.NET_WR_MU, Long.class, 0L);
      _lblRoundTrip.setText(String.valueOf(l));
    }
    if (varIds.contains(ProcVar.NET_RX_INPUT_POWER)) {
      // Received power is reported in tenths
      float f = _varCache.getStaged(ProcVar.NET_RX_INPUT_POWER, Integer.class, 0);
      // For example, a reading of 123 shows as "12.3".
      _lbRxPower.setText(String.format("%.1f", f / 10.0F));
    }
    if (varIds.contains(ProcVar.OPT_HR_VETO_ENA_CH)) {
      // Default 0, so with nothing cached the box shows as checked.
      int t = _varCache.getStaged(ProcVar.OPT_HR_VETO_ENA_CH, Integer.class, 0);
      // A value of 0 means the feature is off, so the "disable" box is checked.
      _cbDisableHrVeto.setSelected(t == 0);
    }
    if (varIds.contains(ProcVar.OPT_MULHIT_ENA_CH)) {
      int t = _varCache.getStaged(ProcVar.OPT_MULHIT_ENA_CH, Integer.class, 0);
      // Same rule as the HR veto: 0 checks the disable box.
      _cbDisableMultihit.setSelected(t == 0);
    }
    if (varIds.contains(ProcVar.BSE_ACDC_CUR)) {
      // -1 is shown when nothing is cached; values are shown unscaled.
      _acdcCurr.setText(_varCache.getStaged(ProcVar.BSE_ACDC_CUR, Integer.class, -1).toString());
    }
    if (varIds.contains(ProcVar.BSE_ACDC_TEMP)) {
      // Shown unscaled, or -1 when nothing is cached.
      _acdcTemp.setText(_varCache.getStaged(ProcVar.BSE_ACDC_TEMP, Integer.class, -1).toString());
    }
    if (varIds.contains(ProcVar.BSE_ACDC_VOLT)) {
      // Shown unscaled, or -1 when nothing is cached.
      _acdcVin.setText(_varCache.getStaged(ProcVar.BSE_ACDC_VOLT, Integer.class, -1).toString());
    }
    if (varIds.contains(ProcVar.BSE_ACDC_VOLTOUT)) {
      // Shown unscaled, or -1 when nothing is cached.
      _acdcVout.setText(_varCache.getStaged(ProcVar.BSE_ACDC_VOLTOUT, Integer.class, -1).toString());
    }
  }

  /**
   * Cache callback after staging; varIds is not read, because everything staged is sent at once.
   */
  @Override
  public void variablesStaged(Collection<Integer> varIds) {
    // All staged values are taken and sent together. The call waits for the device's answer, and
    // failures are only printed.
    Map<Integer, Object> toModify = _varCache.flushStaged();
    try {
      // Blocks whichever thread the cache calls this on until the reply arrives.
      _ctrl.clb.setVars(toModify).get();
    } catch (CommandException e) {
      // Both error types only reach the status bar.
      printError(e);
    } catch (MessageException e) {
      printError(e);
    }
  }
}
