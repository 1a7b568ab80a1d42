/*
 * Swing window for stepping a remote tune word up or down and following the device's tuning state
 * through a Control connection. Connecting either requests the device's tune info first and waits
 * for it (normal mode) or goes straight to editing (blind mode, no replies expected). Each step
 * sends a change command and starts a one-second Swing timer. In normal mode the timer polls for
 * tune info, and the replies drive SENDING to ACKING to EDITING. In blind mode the timer counts
 * ticks, sends the acknowledgement and finishes without any reply. All state lives in fields
 * shared by the button handlers, the timer and the two response handlers.
 */
package org.quanovik.clbv2.remote.gui;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

import org.quanovik.clbv2.remote.CmdNetwork;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.ResponseHandler;
import org.quanovik.tools.Utils;

public class WLTune extends JFrame {

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			// A look-and-feel failure is ignored, so the window opens with the default look and
			// feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (UnsupportedLookAndFeelException | ClassNotFoundException
				| InstantiationException | IllegalAccessException e) {			
		}
		WLTune tune = new WLTune();
		tune.setVisible(true);
	}

	/**
	 * Its connected and pending flags decide which controls updateAppState enables and whether
	 * updateInterval keeps the timer running.
	 */
	private AppState _appState = AppState.DISCONNECTED;

	private Control _ctrl;
	
	/**
	 * In blind mode, there is no report path. 
	 */
	private boolean _blindMode = false;
	
	/**
	 * The current tuning value in the GUI.
	 * In blind mode, this is a signed 16-bit value, else 
	 * it is a 16-bit unsigned value;
	 */
	private int _tuningValue = 0;
	
	/**
	 * Most recent reply from CLB. Or <code>null</code> if none.
	 * You must access this from the GUI thread.
	 */
	private CmdNetwork.WlTuneInfo _wlTuneInfo;
	
	/**
	 * Swing timer that updates the state machine.
	 * You must access this from the GUI thread.
	 */
	private Timer _timer;
	
	/**
	 * General timeout counter.
	 * Only used to time sending and acking on a blind connection.
	 * You must access this from the GUI thread.
	 */
	private int _generalTo;

	private static Boolean designerMode;

	private JTextField tfIP;
	private JTextField tfSetTuneWord;
	private JTextField tfCurTuneWord;
	private JTextField tfCurWavelength;
	private JTextField tfTuneState;
	private JTextField tfStatus;
	private JButton btnIncTw;
	private JButton btnDecTw;
	private JCheckBox cbBlind;
	private JButton btnReload;
	private JButton btnConnect;


	/**
	 * Some hack to allow WindowBuilder to open the editor
	 * @return <code>true</code> if WindowBuilder/Designer is used
	 */
	public static boolean isDesignerMode() {
		// The stack check runs once and its result is cached in the static field for every later
		// call from any instance.
		if (designerMode== null) {
			String s = Utils.getStackTraceAsString(new RuntimeException(
					"Just to get the Stacktrace."));
			designerMode = s.contains("com.instantiations.designer");
		}
		return designerMode;
	}

	/**
	 * Create the frame.
	 */
	public WLTune() {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Closing the window closes an open connection too.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				// The check skips disconnect when nothing was ever connected, since disconnect
				// closes _ctrl without testing it.
				if (_ctrl != null) disconnect();
			}
		});
		setTitle("Wavelength Tuning");

		getContentPane().setLayout(
				new MigLayout("", "[][grow][100px]", "[][][][][][][][][grow]"));

		JLabel lblConnectTo = new JLabel("Connect to IP: ");
		getContentPane().add(lblConnectTo, "cell 0 0,alignx right,growy");

		tfIP = new JTextField();
		tfIP.setText("192.168.1.2");
		tfIP.setEnabled(false);
		getContentPane().add(tfIP, "cell 1 0,grow");
		tfIP.setColumns(1);

		btnConnect = new JButton("Connect");
		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_appState.connected) {
					disconnect();
				} else {
					connect();
				}
				// connect and disconnect change _appState, but connect does not refresh the
				// controls itself, so this call makes the buttons follow the new state.
				updateAppState();
			}
		});
		btnConnect.setEnabled(false);
		getContentPane().add(btnConnect, "cell 2 0,growx");

		cbBlind = new JCheckBox("Connect blind (no backpath)");
		cbBlind.setEnabled(false);
		getContentPane().add(cbBlind, "cell 1 1 2 1,growx,aligny top");

		JSeparator separator = new JSeparator();
		getContentPane().add(separator, "cell 0 2 3 1,growx");

		JLabel lblTuneWord = new JLabel("Set tune word:");
		lblTuneWord.setHorizontalAlignment(SwingConstants.TRAILING);
		getContentPane().add(lblTuneWord, "cell 0 3,alignx right");

		tfSetTuneWord = new JTextField();
		tfSetTuneWord.setEditable(false);
		getContentPane().add(tfSetTuneWord, "cell 1 3,growx");
		tfSetTuneWord.setColumns(10);

		JPanel panel = new JPanel();
		getContentPane().add(panel, "cell 2 3,growx");
		panel.setLayout(new GridLayout(1, 2, 0, 0));

		btnIncTw = new JButton("+");
		btnIncTw.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doWLTune(+1);
			}
		});
		btnIncTw.setEnabled(false);
		btnIncTw.setMargin(new Insets(2, 2, 2, 2));
		panel.add(btnIncTw);

		btnDecTw = new JButton("-");
		btnDecTw.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doWLTune(-1);
			}
		});
		btnDecTw.setEnabled(false);
		btnDecTw.setMargin(new Insets(2, 2, 2, 2));
		panel.add(btnDecTw);

		JSeparator separator_1 = new JSeparator();
		getContentPane().add(separator_1, "cell 0 4 3 1,growx");

		JLabel lblCurrentTuneWord = new JLabel("Current Tune word:");
		getContentPane().add(lblCurrentTuneWord, "cell 0 5,alignx right");

		tfCurTuneWord = new JTextField();
		tfCurTuneWord.setEditable(false);
		getContentPane().add(tfCurTuneWord, "cell 1 5,growx");
		tfCurTuneWord.setColumns(10);

		btnReload = new JButton("Reload");
		btnReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The reply goes through _wlInfoResponseHandler, which refreshes the fields; the
				// button is disabled in blind mode, where no reply comes back.
				_ctrl.net.getWlInfo().setHandler(_wlInfoResponseHandler);
			}
		});
		btnReload.setEnabled(false);
		getContentPane().add(btnReload, "cell 2 5 1 3,grow");

		JLabel lblCurrentWavelenth = new JLabel("Current wavelenth:");
		getContentPane().add(lblCurrentWavelenth, "cell 0 6,alignx trailing");

		tfCurWavelength = new JTextField();
		tfCurWavelength.setEditable(false);
		getContentPane().add(tfCurWavelength, "cell 1 6,growx");
		tfCurWavelength.setColumns(10);

		JLabel lblTuningState = new JLabel("Tuning state:");
		getContentPane().add(lblTuningState, "cell 0 7,alignx trailing");

		tfTuneState = new JTextField();
		tfTuneState.setEditable(false);
		getContentPane().add(tfTuneState, "cell 1 7,growx");
		tfTuneState.setColumns(10);
		
		tfStatus = new JTextField();
		tfStatus.setEditable(false);
		getContentPane().add(tfStatus, "cell 0 8 3 1,growx,aligny bottom");
		tfStatus.setColumns(10);

		// In the designer the frame keeps its editable size, and updateAppState also returns early
		// there.
		if (!isDesignerMode()) {
			pack();
			setResizable(false);
		}
		
		updateAppState();
	}
	
	private void setMessage(String message, boolean error) {
		tfStatus.setText(message);
	}
	
	private void setExceptionMessage(Exception e) {
		setMessage(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage(), true);
	}

	/**
	 * Updates the fields in the app, depending on the app state,
	 * blind mode, and the received wltuneinfo. When called,
	 * make sure the app state and the wltuneinfoare correct.
	 */
	protected void updateAppFields() {
		// Clearing here is what blanks the readouts after a step, because doWLTune sets
		// _wlTuneInfo to null until the next reply.
		if (_wlTuneInfo == null) {
			tfCurWavelength.setText("");
			tfCurTuneWord.setText("");
			tfTuneState.setText("");
		} else {
			tfCurWavelength.setText(String.format("%d",  _wlTuneInfo.laserTemp));
			
			tfCurTuneWord.setText(String.format("%d",  _wlTuneInfo.tuneWord));

			// Device codes go through two mappings, first to the display constants and then to a
			// label. A code outside the four known ones keeps 99, hits the default branch and
			// shows its raw value, e.g. "Unknown code <7>".
			final int UNKNOWN = 99; 
			int tuneState = UNKNOWN;
			switch (_wlTuneInfo.tuneState) {
			case CmdNetwork.WL_TUNE_STATE_IDLE: tuneState = TUNING_STATE_IDLE; break;
			case CmdNetwork.WL_TUNE_STATE_BUSY: tuneState = TUNING_STATE_BUSY; break;
			case CmdNetwork.WL_TUNE_STATE_WAITACK: tuneState = TUNING_STATE_WAIT_FOR_ACK; break;
			case CmdNetwork.WL_TUNE_STATE_ERROR: tuneState = TUNING_STATE_ERROR; break;
			}
			String tuneStateStr;
			switch (tuneState) {
			case TUNING_STATE_IDLE: tuneStateStr = "Idle"; break;
			case TUNING_STATE_BUSY: tuneStateStr = "Busy"; break;
			case TUNING_STATE_WAIT_FOR_ACK: tuneStateStr = "Wait for ACK"; break;
			case TUNING_STATE_ERROR: tuneStateStr = "Error"; break;
			default: 
				tuneStateStr = String.format("Unknown code <%d>", _wlTuneInfo.tuneState);
				break;
			}
			tfTuneState.setText(tuneStateStr);
		}
		
		if (_appState == AppState.DISCONNECTED) {
			tfSetTuneWord.setText("");
		} else {
			if (_blindMode) {
				// The "?" and forced sign mark a relative, unconfirmed value, e.g. 3 shows as
				// "?+3" and -2 as "?-2".
				tfSetTuneWord.setText(String.format("?%+d",  _tuningValue));				
			} else {
				tfSetTuneWord.setText(String.format("%d",  _tuningValue));
			}
		}
	}

	private void updateAppState() {
		if (isDesignerMode()) return;
		// Host entry and the blind option can only change while fully disconnected, so the mode
		// cannot switch under a live connection.
		tfIP.setEnabled(!_appState.connected && !_appState.pending);
		btnConnect.setEnabled(!_appState.pending);
		cbBlind.setEnabled(!_appState.connected && !_appState.pending);
		tfSetTuneWord.setEnabled(_appState.connected && !_appState.pending);
		btnIncTw.setEnabled(_appState.connected && !_appState.pending);
		btnDecTw.setEnabled(_appState.connected && !_appState.pending);
		// Reload stays off in blind mode because blind connections get no tune info back.
		btnReload.setEnabled(_appState.connected && !_appState.pending && !_blindMode);
		btnConnect.setText(_appState.connected ? "Disconnect" : "Connect");
	}

							
	/**
	 * Symbolic tuning states used for display.
	 */
	
	private static final int TUNING_STATE_IDLE = 0; 
	private static final int TUNING_STATE_BUSY = 1;
	private static final int TUNING_STATE_WAIT_FOR_ACK = 2;
	private static final int TUNING_STATE_ERROR = 3;	
	

	/**
	 * Increases or decreases tuning word by given amount.
	 * Takes care of state transitions.
	 * @param i Should be +1 or -1
	 */
	private void doWLTune(int i) {
		// Only the step i is sent to the device; _tuningValue is the window's own running figure,
		// clamped to the signed 16-bit range in blind mode and the unsigned range otherwise, e.g.
		// stepping -1 from 0 in normal mode stays at 0.
		_tuningValue += i;
		if (_blindMode) {
			if (_tuningValue < -32768) _tuningValue = -32768;
			else if (_tuningValue > 32767) _tuningValue = 32767;			
			
			// Two ticks of delay before updateIntervalBlind acts. With the one-second timer, the
			// ack goes out on the third tick and the operation completes on the fifth.
			_generalTo = 2;
		} else {
			if (_tuningValue < 0) _tuningValue = 0;
			else if (_tuningValue > 65535) _tuningValue = 65535;			
		}
		_ctrl.net.changeWLTuneWord(i).setHandler(_stateResponseHandler);
		
		_appState = AppState.SENDING;		
		// Dropping the old info makes updateIntervalNormal2 wait for a fresh reply instead of
		// judging the new step by the state from before it.
		_wlTuneInfo = null;
		setMessage("Sending value", false);

		updateAppFields();
		updateAppState();
		
		// The timer is created on the first step only; restart also resets the delay when a new
		// step arrives while one is pending.
		if (_timer == null) {
			_timer = new Timer(1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateInterval();
				}
			});
		}
		_timer.restart();
	}
	
	private void updateIntervalBlind() {
		// Each tick either spends one unit of the countdown or advances the state, so SENDING and
		// ACKING each last a fixed number of ticks.
		if (_generalTo > 0) {
			_generalTo--;
			return;
		}
		switch (_appState) {
		case SENDING: {
			_ctrl.net.sendWlAck().setHandler(_stateResponseHandler);
			_generalTo = 1;
			setMessage("Acknowleding", false);
			_appState = AppState.ACKING;
			break;
		}
		case ACKING: {
			setMessage("Operation complete", false);
			_appState = AppState.EDITING;
			break;
		}
			
		default:
			// ignore
		}
	}

	private void updateIntervalNormal() {
		System.out.println("Update");
		// Normal mode only polls here; the state change happens when the reply reaches
		// _wlInfoResponseHandler, which calls updateIntervalNormal2.
		_ctrl.net.getWlInfo().setHandler(_wlInfoResponseHandler);
	}

	private void updateIntervalNormal2() {
		// Without fresh info after a step there is nothing to judge, so the state stays pending
		// and the timer keeps polling.
		if (_wlTuneInfo == null) return;
		System.out.printf("My state=%s, WL State=%d\n", _appState, _wlTuneInfo.tuneState);
		switch(_appState) {
		case SENDING: {
			switch (_wlTuneInfo.tuneState) {
			case CmdNetwork.WL_TUNE_STATE_IDLE:
				// IDLE while sending means the device dropped back without waiting for an ack, so
				// the step is treated as not applied.
				setMessage("Could not set last tune value", true);
				_appState = AppState.EDITING;
				return;
			case CmdNetwork.WL_TUNE_STATE_BUSY:
				return;
			case CmdNetwork.WL_TUNE_STATE_WAITACK:
				// WAITACK means the device accepted the value and is waiting for confirmation, so
				// the ack is sent and the window waits for IDLE again.
				_ctrl.net.sendWlAck().setHandler(_stateResponseHandler);
				setMessage("Acknowleding",false);
				_appState = AppState.ACKING;
				_generalTo = 10;
				return;			
			default:
				setMessage(String.format("Illegal state while sending: %d", _wlTuneInfo.tuneState), false);
				_appState = AppState.EDITING;
				return;
			}		
		}
		case ACKING: {
			// While acking, BUSY and WAITACK keep waiting, IDLE completes the operation and any
			// other code ends it with a message.
			if (_wlTuneInfo.tuneState == CmdNetwork.WL_TUNE_STATE_IDLE) {
				setMessage("Operation complete",false);
				_appState = AppState.EDITING;
			} else {
				if (_wlTuneInfo.tuneState != CmdNetwork.WL_TUNE_STATE_BUSY && _wlTuneInfo.tuneState != CmdNetwork.WL_TUNE_STATE_WAITACK) {
					setMessage(String.format("Illegal state while acking: %d", _wlTuneInfo.tuneState), false);
					_appState = AppState.EDITING;
				}
			}
			break;
		}
		default:
			// nothing to do if editing or disconnected
			break;
		}
	}

	private void updateInterval() {
		if (_blindMode) updateIntervalBlind(); else updateIntervalNormal();
		// The timer stops as soon as a handler or this tick has moved the state to EDITING or
		// DISCONNECTED.
		if (!_appState.pending) _timer.stop();
		updateAppState();
	}

	private void connect() {
		// The field is validated before any Control is created, so an invalid entry leaves the
		// state DISCONNECTED and _ctrl untouched.
		if (!Utils.validIP(tfIP.getText())) {
			setMessage("Not a valid IP address", true);
			return;
		}
		// Make connection
		try {
			_ctrl = new Control(tfIP.getText());
			_ctrl.setBatchMode(false);
		} catch (UnknownHostException e) {
			setExceptionMessage(e);
			return;
		} catch (IOException e) {
			setExceptionMessage(e);
			return;
		}
		if (cbBlind.isSelected()) {
			_blindMode = true;
			// Blind mode cannot confirm the link, so it counts as connected as soon as Control is
			// constructed.
			_appState = AppState.EDITING;
			setMessage("Connected", false);
		} else {
			_blindMode = false;
			_appState = AppState.CONNECTING;
			setMessage("Connecting...", false);
			// The connection stays CONNECTING until this first reply succeeds or fails in
			// _wlInfoResponseHandler.
			_ctrl.net.getWlInfo().setHandler(_wlInfoResponseHandler);
		}
		updateAppFields();
	}
	/**
	 * Handles replies to change and ack commands; in normal mode a successful reply re-runs the
	 * state check against the most recent tune info.
	 */
	private ResponseHandler<Void> _stateResponseHandler = new ResponseHandler<Void>() {
		@Override
		public void responseValue(Response<Void> r, Void value) {
			if (_blindMode) {
				// ignore,
			} else {
				updateIntervalNormal2();
			}
		}

		@Override
		public void responseException(Response<Void> r, Exception e) {
			if (_blindMode) {
				// ignore,
			} else {
				setMessage("Response error", true);
			}
		}
	};

	private ResponseHandler<CmdNetwork.WlTuneInfo> _wlInfoResponseHandler = new ResponseHandler<CmdNetwork.WlTuneInfo>() {
		@Override
		public void responseValue(Response<CmdNetwork.WlTuneInfo> r, CmdNetwork.WlTuneInfo value) {
			// The first successful reply after connect confirms the link and moves the state to
			// EDITING.
			if (_appState == AppState.CONNECTING) {
				_appState = AppState.EDITING;
				setMessage("Connected", false);
				updateAppState();
			}
			
			_wlTuneInfo = value;
			// Except in the case this test treats as busy, the device's tune word replaces the
			// local figure, so the field shows what the device reports.
			if (_wlTuneInfo.tuneState != TUNING_STATE_BUSY) {
				_tuningValue = _wlTuneInfo.tuneWord;
			}
			updateAppFields();
			
			if (_appState == AppState.SENDING || _appState == AppState.ACKING) {
				updateIntervalNormal2();
			}
		}

		@Override
		public void responseException(Response<CmdNetwork.WlTuneInfo> r, Exception e) {
			// A failure while connecting rolls back to DISCONNECTED and drops the Control.
			// Failures in other states only refresh the display.
			if (_appState == AppState.CONNECTING) {
				_appState = AppState.DISCONNECTED;
				setMessage("Failed to connect", true);
				try {
					_ctrl.close();
				} catch (InterruptedException e1) {
				}
				_ctrl = null;
				_wlTuneInfo = null;
			}
			updateAppState();
			updateAppFields();
		}
	};

	private void disconnect() {
		// The state is set first, so the refresh calls below already see a disconnected window and
		// clear the fields.
		_appState = AppState.DISCONNECTED;
		try {
			_ctrl.close();
		} catch (InterruptedException e) {
		}
		_ctrl = null;
		_wlTuneInfo = null;
		_tuningValue = 0;
		updateAppState();
		updateAppFields();
		setMessage("Disconnected", false);
	}

	/**
	 * Pending states have a request in flight: controls are disabled and the timer keeps running
	 * until a handler or tick moves to EDITING or DISCONNECTED.
	 */
	private enum AppState {
		DISCONNECTED(false, false),
		CONNECTING(true, true),
		EDITING(true, false),
		SENDING(true, true),
		ACKING(true, true);	

		final boolean connected;
		final boolean pending;
		
		AppState(boolean connected, boolean pending) {
			this.connected = connected;
			this.pending = pending;
		}
	}
}
