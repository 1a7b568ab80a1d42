package org.quanovik.clbv2.remote.gui;

import java.awt.EventQueue;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import org.quanovik.clbv2.remote.CmdSystem;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.MessageException;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.ResponseException;
import org.quanovik.clbv2.remote.msg.ResponseHandler;
import org.quanovik.clbv2.remote.pv.VarCache;
import org.quanovik.clbv2.remote.pv.VariableListener;
import org.quanovik.tools.Utils;

/**
 * Binds cached device variables to the widgets and runs the scripted IU console test as a state
 * machine driven by command responses.
 */
public class TestGui implements VariableListener {
  private static final Map<Integer, String> WR_ST_GEN = new HashMap<>();
  private static final Map<Integer, String> WR_ST_SERV = new HashMap<>();
  private static final Map<Integer, String> WR_ST_PTP = new HashMap<>();
  private JFrame _frame;
  private Control _ctrl;
  private JButton _btnConnect;
  private JTabbedPane _tabbedPane;
  private JPanel _sysPanel;

  private enum CUTestState { IDLE, WAKING, SENDING, DONE, FAIL, WAITING };
  private CUTestState _cuTestState = CUTestState.IDLE;
  private int _cuSubState = 0;
  private long _cuTimeout = 0;
  private JTextField _ebSvrIp;

  protected JButton getBtnConnect() {
    return _btnConnect;
  }
  protected JTabbedPane getTabbedPane() {
    return _tabbedPane;
  }
  protected JPanel getPanel_3() {
    return _sysPanel;
  }

  private VarCache _varCache = new VarCache();
  private JSpinner _spRunNo;
  private JSpinner _spPackSize;
  private JSpinner _spTimeSlice;
  private JTextField _ebSvrMac;
  private static boolean UNSAFE = false;
  private JCheckBox _cbDisTmpHum;
  private JCheckBox _cbDisHv;
  private JCheckBox _cbDisAHRS;
  private JLabel _lblWrStGen;
  private JLabel _lblWrStPtp;
  private JLabel _lblWrStServo;
  private JLabel _lblBitSlide;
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
  private Integer currentNum = 0;

  private static final int[] SUBSCR_VARS = {
    1208320,
    4288512,
    3305472,
    271740928,
    272723970,
    9461760,
    275857408,
    277037056,
    282148864,
    551710720,
    552759296,
    545419264,
    279199744,
    278151168,
    280248320,
    10514432,
    549548032,
    546402304,
    550596608,
    547450880,
    548499456,
    1360084992,
    1359036416,
    1361330176,
    1384202240,
    1616277504,
    1612083200,
    1617326080,
    1613131776,
    1615228928,
    1614180352,
  };

  private JLabel _lblRoundTrip;
  private JTextArea _logText;
  private JTextArea _iuLog;
  private JTextArea _iuScript;
  private JButton _sendcom;
  private JButton _stopcom;
  private JSpinner _spRepeat;
  private JSpinner _spDelay;
  private JTextField _acdcTemp;
  private JTextField _acdcVout;
  private JTextField _acdcVin;
  private JTextField _acdcCurr;
  protected void getPersistentLogLines(int value) {
    _logText.append(String.format("=== Requesting up to %d persisted log Lines ===", value));
    _ctrl.sys.logPersistentGet(value, _pLogCb);
  }

  private Queue<String> _consoleOut = new ConcurrentLinkedQueue<>();
  private List<String> commands = new ArrayList<>();
  private List<Integer> delays = new ArrayList<>();
  private int _repeat;

  public boolean compileIuCommands() {
    // Splits on LF or CRLF and drops trailing whitespace on each line.
    String text[] = _iuScript.getText().split("\\s*\\r?\\n");
    int lineNo = 0;
    String lastLine = "<unknown>";
    commands.clear();
    delays.clear();
    int cmds = 0;

    try {
      for (String x : text) {
        lineNo++;
        lastLine = x;
        x = x.trim();
        // Lines starting with % are comments; they and blank lines are still counted in lineNo.
        if (x.startsWith("%") || x.equals(""))
          continue;

        // Each line has the form "command ; delay", e.g. "status;500" gives command "status" and a
        // 500 ms delay.
        String[] cmdDelay = x.split("\\s*;\\s*");
        if (cmdDelay.length != 2)
          throw new RuntimeException("Expected one ';' per line");

        int delay;
        try {
          delay = Integer.parseInt(cmdDelay[1]);
        } catch (NumberFormatException nfe) {
          throw new RuntimeException("Delay parameter must be an integer");
        }
        commands.add(cmdDelay[0]);
        delays.add(delay);
        cmds++;
      }
      currentNum = cmds;
    } catch (RuntimeException re) {
      // lineNo counts every line, including skipped ones, so it matches the line in the script
      // editor.
      String message = String.format("Failed to compile line %d:\n%s\nError: %s",
          lineNo, lastLine, re.getMessage());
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
    _consoleOut.add(text);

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
    @Override
    public void responseValue(Response<String> r, String value) {
      if (value.length() > 0) {
        addToIUConsole(value);
      }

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

  private void startIUTest() {
    // A test only starts from IDLE, so a second press cannot start a parallel loop over the same
    // state.
    if (_cuTestState != CUTestState.IDLE)
      return;
    if (!compileIuCommands())
      return;

    _repeat = ((Number)_spRepeat.getValue()).intValue();
    runCUTest();
  }

  /**
   * Puts back the controls that IDLE disabled when the test started.
   */
  private void endCUTest() {
    _cuTimeout = 0;
    _cuTestState = CUTestState.IDLE;
    _cuSubState = 0;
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
    String now = df.format(new Date());

    try {
      String cmdToIssue = null;

      switch (_cuTestState) {
      case IDLE:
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
          cmdToIssue = "";
        }
        break;
      case FAIL:
        _cuTestState = CUTestState.DONE;
        break;
      case DONE:
        // One pass has finished, whether it succeeded or failed; the whole test stops when the
        // count reaches zero.
        _repeat--;
        if (_repeat == 0) {
          addToIUConsole(String.format("=== Stopping UI at %s ===\n", now));
          _cuTestState = CUTestState.IDLE;
          endCUTest();
          /* Return in order to not queue up another attempt */
          return;
        }
        addToIUConsole(String.format("=== Waiting at %s for %s seconds ===\n", now, _spDelay.getValue()));
        // Spinner seconds to milliseconds; the long literal keeps large values from overflowing
        // int, e.g. 5 gives 5000 ms.
        _cuTimeout = System.currentTimeMillis() + ((Number)_spDelay.getValue()).intValue()*1000L;
        _cuTestState = CUTestState.WAITING;
        /* fall through into the wait */
      case WAITING:
        if (System.currentTimeMillis() > _cuTimeout) {
          // Returning to IDLE makes the next call start a fresh pass with a new banner.
          _cuTestState = CUTestState.IDLE;
        } else {
          // Limits rescheduled polls during the pause to about one every 10 ms.
          Thread.sleep(10);
        }
        break;
      }

      if (cmdToIssue != null) {
        // The handler calls runCUTest again on every reply or exception, which chains the script
        // line by line.
        _ctrl.bse.iuCmd(cmdToIssue).setHandler(_responseHandler);
      } else {
        EventQueue.invokeLater(new Runnable() {
          public void run() {runCUTest();};
        });
      }
    } catch (Exception ex) {
      addToIUConsole(String.format("Failed! %s\n", ex.getMessage()));
      _cuTestState = CUTestState.FAIL;
      // Keep the test going after an error
      EventQueue.invokeLater(new Runnable() {
        public void run() {runCUTest();};
      });
    }
  }
  private final CmdSystem.PersistentLogLines _pLogCb =
      new CmdSystem.PersistentLogLines() {
    @Override
    public void newLine(String line) {
      _logText.append(line + "\n");
    }

    @Override
    public void finished(Exception e) {
      _logText.append("=== Persistent Log Request Completed ===\n");
      if (e != null)
        printError(e);
    }
  };
  private JButton _btnConsoleCtrl;
  private JSpinner _serviceBasePort;
  private JLabel _lbRxPower;
  private JCheckBox _cbDisPwrAdc;
  private JCheckBox _cbDisableHrVeto;
  private JCheckBox _cbDisableMultihit;

  private static final int[] ALL_ROWS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
    14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};

  static {
      WR_ST_GEN.put(0, "PRESENT");
      WR_ST_GEN.put(1, "S_LOCK");
      WR_ST_GEN.put(2, "M_LOCK");
      WR_ST_GEN.put(3, "LOCKED");
      WR_ST_GEN.put(4, "CALIBRATION");
      WR_ST_GEN.put(5, "CALIBRATED");
      WR_ST_GEN.put(6, "RESP_CALIB_REQ");
      WR_ST_GEN.put(7, "WR_LINK_ON");
      WR_ST_GEN.put(8, "TIMER_ARRAY_SIZE");
      WR_ST_GEN.put(9, "IDLE");
      WR_ST_GEN.put(10, "S_LOCK_1");
      WR_ST_GEN.put(11, "S_LOCK_2");
      WR_ST_GEN.put(12, "CALIBRATION_1");
      WR_ST_GEN.put(13, "CALIBRATION_2");
      WR_ST_GEN.put(14, "CALIBRATION_3");
      WR_ST_GEN.put(15, "CALIBRATION_4");
      WR_ST_GEN.put(16, "CALIBRATION_5");
      WR_ST_GEN.put(17, "CALIBRATION_6");
      WR_ST_GEN.put(18, "CALIBRATION_7");
      WR_ST_GEN.put(19, "CALIBRATION_8");
      WR_ST_GEN.put(20, "RESP_CALIB_REQ_1");
      WR_ST_GEN.put(21, "RESP_CALIB_REQ_2");
      WR_ST_GEN.put(22, "RESP_CALIB_REQ_3");
      WR_ST_GEN.put(-1, "uninitialized");
  }
  static {
    WR_ST_PTP.put(0, "INITIALIZING");
    WR_ST_PTP.put(1, "FAULTY");
    WR_ST_PTP.put(2, "DISABLED");
    WR_ST_PTP.put(3, "LISTENING");
    WR_ST_PTP.put(4, "PRE_MASTER");
    WR_ST_PTP.put(5, "MASTER");
    WR_ST_PTP.put(6, "PASSIVE");
    WR_ST_PTP.put(7, "UNCALIBRATED");
    WR_ST_PTP.put(8, "SLAVE");
    WR_ST_PTP.put(-1, "UNINITIALIZED");
  }
  static {
      WR_ST_SERV.put(1, "SYNC_NSEC");
      WR_ST_SERV.put(2, "SYNC_TAI");
      WR_ST_SERV.put(3, "SYNC_PHASE");
      WR_ST_SERV.put(4, "TRACK_PHASE");
      WR_ST_SERV.put(5, "WAIT_SYNC_IDLE");
      WR_ST_SERV.put(6, "WAIT_OFFSET_STABLE");
      WR_ST_SERV.put(-1, "UNINITIALIZED");
  }

  @Override
  public void variablesUpdated(Collection<Integer> varIds) {
    if (varIds.contains(1208320)) {
      _spRunNo.setValue(_varCache.getStaged(1208320, Integer.class, 0));
    }
    if (varIds.contains(4288512)) {
      _spPackSize.setValue(_varCache.getStaged(4288512, Integer.class, 0));
    }
    if (varIds.contains(3305472)) {
      _spTimeSlice.setValue(_varCache.getStaged(3305472, Integer.class, 0));
    }
    if (varIds.contains(271740928)) {
      // IPv4 address packed into the low 32 bits, most significant octet first
      long l = _varCache.getStaged(271740928, Long.class, 0L);
      int[] comps = new int[4];
      // Shift binds tighter than &, so each octet is shifted down and then masked, e.g. 0xC0A80001
      // gives 192.168.0.1.
      comps[0] = (int) (0xffL & l >> 24);
      comps[1] = (int) (0xffL & l >> 16);
      comps[2] = (int) (0xffL & l >> 8);
      comps[3] = (int) (0xffL & l >> 0);
      _ebSvrIp.setText(String.format("%d.%d.%d.%d", comps[0], comps[1], comps[2], comps[3]));
    }
    if (varIds.contains(272723970)) {
      int[] vals = _varCache.getStaged(272723970, int[].class, null);
      if (vals == null || vals.length != 3)
        return;
      // Three 16-bit words, each printed as four hex digits, e.g. {0x0012, 0x3456, 0x789A} gives
      // "00123456789A".
      _ebSvrMac.setText(String.format("%04X%04X%04X", vals[0], vals[1], vals[2]));
    }
    if (varIds.contains(9461760)) {
      int val = _varCache.getStaged(9461760, Integer.class, 0);
      // Bit 0 is AHRS, bit 1 is temperature/humidity and bit 2 is HV, e.g. 5 checks AHRS and HV.
      _cbDisAHRS.setSelected((val & 1) != 0);
      _cbDisHv.setSelected((val & 4) != 0);
      _cbDisTmpHum.setSelected((val & 2) != 0);
    }
    if (varIds.contains(275857408)) {
      _lblBitSlide.setText(Integer.toString(_varCache.getStaged(275857408, Integer.class, -1)));
    }
    if (varIds.contains(277037056)) {
      _lblRoundTrip.setText(_varCache.getStaged(277037056, BigInteger.class, BigInteger.ZERO).toString());
    }
    if (varIds.contains(279199744)) {
      // When nothing is cached the default is -1, which each state table maps to an uninitialized
      // label.
      _lblWrStGen.setText(Utils.safeLookup(WR_ST_GEN,
          _varCache.getStaged(279199744, Integer.class, -1)));
    }
    if (varIds.contains(278151168)) {
      _lblWrStPtp.setText(Utils.safeLookup(WR_ST_PTP,
          _varCache.getStaged(278151168, Integer.class, -1)));
    }
    if (varIds.contains(280248320)) {
      _lblWrStServo.setText(Utils.safeLookup(WR_ST_SERV,
          _varCache.getStaged(280248320, Integer.class, -1)));
    }
    if (varIds.contains(277037056)) {
      long l = _varCache.getStaged(277037056, Long.class, 0L);
      _lblRoundTrip.setText(String.valueOf(l));
    }
    if (varIds.contains(282148864)) {
      // Received power is reported in tenths
      float f = _varCache.getStaged(282148864, Integer.class, 0);
      // For example, a reading of 123 shows as "12.3".
      _lbRxPower.setText(String.format("%.1f", f / 10.0F));
    }
    if (varIds.contains(551710720)) {
      int t = _varCache.getStaged(551710720, Integer.class, 0);
      // A value of 0 means the feature is off, so the "disable" box is checked.
      _cbDisableHrVeto.setSelected(t == 0);
    }
    if (varIds.contains(552759296)) {
      int t = _varCache.getStaged(552759296, Integer.class, 0);
      _cbDisableMultihit.setSelected(t == 0);
    }
    if (varIds.contains(1360084992)) {
      _acdcCurr.setText(_varCache.getStaged(1360084992, Integer.class, -1).toString());
    }
    if (varIds.contains(1361330176)) {
      _acdcTemp.setText(_varCache.getStaged(1361330176, Integer.class, -1).toString());
    }
    if (varIds.contains(1359036416)) {
      _acdcVin.setText(_varCache.getStaged(1359036416, Integer.class, -1).toString());
    }
    if (varIds.contains(1384202240)) {
      _acdcVout.setText(_varCache.getStaged(1384202240, Integer.class, -1).toString());
    }
  }

  @Override
  public void variablesStaged(Collection<Integer> varIds) {
    // All staged values are taken and sent together. The call waits for the device's answer, and
    // failures are only printed.
    Map<Integer, Object> toModify = _varCache.flushStaged();
    try {
      _ctrl.clb.setVars(toModify).get();
    } catch (CommandException e) {
      printError(e);
    } catch (MessageException e) {
      printError(e);
    }
  }
}
