/*
 * Swing window that steps a remote device's wavelength tune word up or down over a Control
 * connection. An AppState value carries two flags, connected and pending, and updateAppState
 * derives every widget's enabled state from them. Pressing + or - sends a relative change, enters
 * SENDING and starts a one-second Timer. In normal mode each tick polls device info, and the
 * replies drive the switch to ACKING and back to EDITING. In blind mode the sequence runs on tick
 * countdowns alone, with no device readback.
 */
package org.quanovik.clbv2.remote.gui;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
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

	private JTextField tfIP;
	private JTextField tfSetTuneWord;
	private JTextField tfCurTuneWord;
	private JTextField tfCurWavelength;
	private JTextField tfTuneState;
	private JTextField tfStatus;

	/**
	 * connected marks states in which a Control exists and the IP and blind options are locked.
	 * pending disables every input, including the Connect button, so a connect attempt or tune
	 * cycle cannot be interrupted from the window.
	 */
	private enum AppState {
		DISCONNECTED(false,false),
		CONNECTING(true,true),
		EDITING(true,false),
		SENDING(true,true),
		ACKING(true,true);
		
		final boolean connected;
		final boolean pending;
		
		AppState(boolean connected, boolean pending) {
			this.connected=connected;
			this.pending=pending;
		}
	};
	private AppState _appState=AppState.DISCONNECTED;
	
	private Control _ctrl;
	private boolean _blindMode=false;
	/**
	 * In normal mode this mirrors the device tune word, within 0..65535. In blind mode it is the
	 * running sum of deltas since connecting, within -32768..32767.
	 */
	private long _tuningValue=0;
	/**
	 * Latest info read from the device. It is null until a reply arrives, and it is reset to null
	 * when a tune step starts.
	 */
	private CmdNetwork.WlTuneInfo _wlTuneInfo;
	private Timer _timer;
	/**
	 * Tick countdown for the blind sequence: while it is above zero, each timer tick only
	 * decrements it.
	 */
	private int _generalTo;
	private JButton btnIncTw;
	private JButton btnDecTw;
	private JCheckBox cbBlind;
	private JButton btnReload;
	private JButton btnConnect;
	
	/**
	 * Cached result of isDesignerMode; null means it has not been computed yet.
	 */
	private static Boolean designerMode;
	
	/**
	 * Detects whether the frame is running inside a GUI designer by searching the current stack
	 * trace for the designer's package name. The answer is computed once and then cached.
	 */
	public static boolean isDesignerMode() {
		if (designerMode==null) {
			String s=Utils.getStackTraceAsString(new RuntimeException("Just to get the Stacktrace."));
			designerMode=s.contains("com.instantiations.designer");
		}
		return designerMode;
	}
	
	/**
	 * Create the frame.
	 */
	public WLTune() {

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		// Closing the window goes through closeWlTune, which releases the connection and stops the
		// timer before the frame is disposed.
		addWindowListener(new WindowListener() {

			public void windowActivated(WindowEvent e) {}

			public void windowClosed(WindowEvent e) {}

			public void windowClosing(WindowEvent e) {
				closeWlTune();
			}

			public void windowDeactivated(WindowEvent e) {}

			public void windowDeiconified(WindowEvent e) {}

			public void windowIconified(WindowEvent e) {}

			public void windowOpened(WindowEvent e) {}

		});
		
		setTitle("Wavelength Tuning");
		// Three columns (label, growing field, 100 px button) and nine rows. The last row grows,
		// so the status line sits at the bottom.
		getContentPane().setLayout(new MigLayout("", "[][grow][100px]", "[][][][][][][][][grow]"));
		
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
				// One button both connects and disconnects. updateAppState runs after every press
				// and sets the label from _appState.connected.
				if (_appState.connected) {
					disconnect();
				} else {
					connect();
				}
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
				doWLTune(1);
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
		
		JSeparator separator2 = new JSeparator();
		getContentPane().add(separator2, "cell 0 4 3 1,growx");
		
		JLabel lblCurrentTuneWord = new JLabel("Current Tune word:");
		getContentPane().add(lblCurrentTuneWord, "cell 0 5,alignx right");
		
		tfCurTuneWord = new JTextField();
		tfCurTuneWord.setEditable(false);
		getContentPane().add(tfCurTuneWord, "cell 1 5,growx");
		tfCurTuneWord.setColumns(10);
		
		btnReload = new JButton("Reload");
		btnReload.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				// Requests fresh info. The reply reaches _wlInfoResponseHandler, which refreshes
				// the fields.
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
		
		// Inside the designer, the frame is neither packed nor fixed in size.
		if (!isDesignerMode()) {
			pack();
			setResizable(false);
		}
		
		// Every widget starts disabled. This call enables the IP field, the blind box and the
		// Connect button for the DISCONNECTED state.
		updateAppState();
	}

	/**
	 * In normal mode, a tick arriving after disconnect would call into _ctrl, which disconnect has
	 * set to null; stopping the timer prevents that.
	 */
	private void closeWlTune() {
		disconnect();
		if (_timer!=null) _timer.stop();
	}
	
	private void setMessage(String message, boolean error) {
		tfStatus.setText(message);
	}

	private void setExceptionMessage(Exception e) {
		setMessage(e.getClass().getSimpleName()+": "+e.getLocalizedMessage(),true);
	}
	
	/**
	 * Fills the read-only fields from _wlTuneInfo, or blanks them when no info is held. In blind
	 * mode the set-word field shows '?' and a sign: a value of -3 shows as ?-3, and 5 shows as
	 * ?+5.
	 */
	protected void updateAppFields() {
		
		if (_wlTuneInfo == null) {
			tfCurWavelength.setText("");
			tfCurTuneWord.setText("");
			tfTuneState.setText("");
		} else {
			// The wavelength field displays the laserTemp value as a plain decimal.
			tfCurWavelength.setText(String.format("%d", _wlTuneInfo.laserTemp));
			tfCurTuneWord.setText(String.format("%d", _wlTuneInfo.tuneWord));
			String tuneStateStr;
			switch (_wlTuneInfo.tuneState) {
			case CmdNetwork.WL_TUNE_STATE_IDLE: tuneStateStr="Idle"; break; 
			case CmdNetwork.WL_TUNE_STATE_WAITACK: tuneStateStr="Wait for ACK"; break;
			case CmdNetwork.WL_TUNE_STATE_BUSY: tuneStateStr="Busy"; break;
			case CmdNetwork.WL_TUNE_STATE_ERROR:tuneStateStr="Error"; break;
			// An unrecognised state code is shown with its number instead of being dropped.
			default: tuneStateStr=String.format("Unknown code <%d>", _wlTuneInfo.tuneState); break;
			}
			tfTuneState.setText(tuneStateStr);
		}
		
		if (_appState == AppState.DISCONNECTED) {
			tfSetTuneWord.setText("");
		} else if (_blindMode) {
			tfSetTuneWord.setText(String.format("?%+d", _tuningValue));
		} else {
			tfSetTuneWord.setText(String.format("%d", _tuningValue));
		}
	}

	/**
	 * SENDING (connected and pending) disables all inputs, while EDITING enables tuning. Reload
	 * stays off in blind mode, which never reads device info.
	 */
	private void updateAppState() {

		if (isDesignerMode()) return;
		
		tfIP.setEnabled(!_appState.connected && !_appState.pending);
		btnConnect.setEnabled(!_appState.pending);
		cbBlind.setEnabled(!_appState.connected && !_appState.pending);
		tfSetTuneWord.setEnabled(_appState.connected && !_appState.pending); 
		btnIncTw.setEnabled(_appState.connected && !_appState.pending);
		btnDecTw.setEnabled(_appState.connected && !_appState.pending);
		btnReload.setEnabled(_appState.connected && !_appState.pending && !_blindMode);
		btnConnect.setText(_appState.connected?"Disconnect":"Connect");
		
	}
	
	/**
	 * Moves the local tune value by delta and sends only the delta to the device. It then starts
	 * the one-second timer that drives the send and acknowledge sequence.
	 */
	private void doWLTune(int delta) {
		_tuningValue+=delta;
		if (_blindMode) {
			// Blind mode clamps to the signed 16-bit range, and normal mode clamps to 0..65535.
			// The clamp applies only to the local value; the request still carries delta.
			if (_tuningValue < -32768) {
				_tuningValue=-32768;
			} else if (_tuningValue > 32767) {
				_tuningValue = 32767;
			}
			// Gives the blind sequence two idle ticks before it sends its acknowledge.
			_generalTo = 2;
		} else {
			if (_tuningValue < 0) {
				_tuningValue=0;
			} else if (_tuningValue > 65535) {
				_tuningValue = 65535;
			}
		}
		
		_ctrl.net.changeWLTuneWord(delta).setHandler(_stateResponseHandler);
		_appState=AppState.SENDING;
		// Cleared so that updateIntervalNormal2 ignores replies until a fresh info reply arrives.
		_wlTuneInfo=null;
		
		setMessage("Sending value",false);
		updateAppFields();
		updateAppState();
		// The timer is created once and reused; restart resets the one-second delay for each step.
		if (_timer==null) {
			_timer=new Timer(1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateInterval();
				}
			});
		}
		_timer.restart();
		
	}
	
	/**
	 * The blind sequence runs by time alone. With _generalTo set to 2 by doWLTune, ticks 1 and 2
	 * only count down. Tick 3 sends the acknowledge and sets the counter to 1, tick 4 counts down,
	 * and tick 5 reports completion; updateInterval then stops the timer.
	 */
	private void updateIntervalBlind() {
		if (_generalTo>0) {
			_generalTo--;
			return;
		}
		switch(_appState) {
		case SENDING: 
			_ctrl.net.sendWlAck().setHandler(_stateResponseHandler);
			_generalTo=1;
			setMessage("Sending acknowledge", false);
			_appState=AppState.ACKING; 
			break;
		case ACKING:
			setMessage("Operation complete",false);
			_appState=AppState.EDITING;
			break;
		default: break; // nothing to do
		}
		
	}
	
	/**
	 * Each tick only polls device info. The state changes when the reply reaches
	 * _wlInfoResponseHandler, which calls updateIntervalNormal2.
	 */
	private void updateIntervalNormal() {
		System.out.println("Update");
		_ctrl.net.getWlInfo().setHandler(_wlInfoResponseHandler);
	}
	
	/**
	 * Advances SENDING and ACKING from the tune state the device reports. WAITACK while sending
	 * triggers the acknowledge, and IDLE while acking ends the cycle. BUSY waits for a later poll,
	 * and any other code returns to EDITING.
	 */
	private void updateIntervalNormal2() {
		if (_wlTuneInfo==null) return; 
		
		System.out.printf("My state=%s, WL State=%d\n",_appState,_wlTuneInfo.tuneState);

		switch(_appState) {
		case SENDING:
			switch(_wlTuneInfo.tuneState) {
			case CmdNetwork.WL_TUNE_STATE_IDLE:
				// The device went back to idle without asking for an acknowledge, so the step is
				// treated as not applied.
				setMessage("Could not set last tune value",true);
				_appState=AppState.EDITING;
				break;
			case CmdNetwork.WL_TUNE_STATE_BUSY:
				//ignore
				break;
			case CmdNetwork.WL_TUNE_STATE_WAITACK:
				_ctrl.net.sendWlAck().setHandler(_stateResponseHandler);
				setMessage("Acknowleding",false);
				_appState=AppState.ACKING;
				_generalTo = 10;
				break;
			default:
				setMessage(String.format("Illegal state while sending: %d",_wlTuneInfo.tuneState),false);
				_appState=AppState.EDITING;
				break;
			}
			break;
		case ACKING:
			if (_wlTuneInfo.tuneState==CmdNetwork.WL_TUNE_STATE_IDLE) {
				setMessage("Operation complete",false);
				_appState=AppState.EDITING; 
			} else if (_wlTuneInfo.tuneState==CmdNetwork.WL_TUNE_STATE_BUSY || _wlTuneInfo.tuneState==CmdNetwork.WL_TUNE_STATE_WAITACK) {
				// ignore
			} else {
				setMessage(String.format("Illegal state while acking: %d",_wlTuneInfo.tuneState),false);
				_appState=AppState.EDITING;
			}
			break;
		default: break; // nothing to do
		}
	}
	
	/**
	 * The timer stops once the state is no longer pending. In normal mode the state changes inside
	 * a reply handler, so the timer stops on the following tick, which still sends one more poll.
	 */
	private void updateInterval() {
		if (_blindMode) {
			updateIntervalBlind();
		} else {
			updateIntervalNormal();
		}
		if (!_appState.pending) _timer.stop();
		updateAppState();
	}
	
	/**
	 * Blind mode enters EDITING at once, with no round trip. Normal mode stays in CONNECTING until
	 * the first info reply, or drops back to DISCONNECTED if that request fails. The caller runs
	 * updateAppState afterwards.
	 */
	private void connect() {
		if (!Utils.validIP(tfIP.getText())) {
			setMessage("Not a valid IP address",true);
			return;
		}
		try {
			_ctrl=new Control(tfIP.getText());
			_ctrl.setBatchMode(false);
		} catch (UnknownHostException e) {
			setExceptionMessage(e);
			return;
		} catch (IOException e) {
			setExceptionMessage(e);
			return;
		}
		if (cbBlind.isSelected()) {
			_blindMode=true;
			_appState=AppState.EDITING;
			setMessage("Connected",false);
		} else {		
			_blindMode=false;
			_appState=AppState.CONNECTING;
			setMessage("Connecting...", false);
			_ctrl.net.getWlInfo().setHandler(_wlInfoResponseHandler);
		}
		updateAppFields();
	}
	
	/**
	 * Handles replies to tune and acknowledge requests. In normal mode it re-evaluates the state,
	 * which does nothing until an info reply refills _wlTuneInfo.
	 */
	private ResponseHandler<Void> _stateResponseHandler =new ResponseHandler<Void>() {

		public void responseValue(Response<Void> r, Void value) {
			if (_blindMode) return;	
			updateIntervalNormal2();
		}

		public void responseException(Response<Void> r, Exception e) {
			if (_blindMode) return;
			setMessage("Response error", true);
		}
	};
	
	/**
	 * Receives device info from connect, from Reload and from each normal-mode tick. The first
	 * reply completes CONNECTING.
	 */
	private ResponseHandler<CmdNetwork.WlTuneInfo> _wlInfoResponseHandler =new ResponseHandler<CmdNetwork.WlTuneInfo>() {

		public void responseValue(Response<CmdNetwork.WlTuneInfo> r, CmdNetwork.WlTuneInfo value) {
			if (_appState==AppState.CONNECTING) {
				_appState = AppState.EDITING;
				setMessage("Connected",false);
				updateAppState();
			}
			
			_wlTuneInfo=value;
			// keep the local value while the device is busy
			if (_wlTuneInfo.tuneState!=CmdNetwork.WL_TUNE_STATE_BUSY) {
				// Adopts the device's tune word, replacing any local value, except while the
				// device reports BUSY.
				_tuningValue=_wlTuneInfo.tuneWord;
			}
			updateAppFields();
			// Only a cycle in progress needs the state advanced. Polls in EDITING just refresh the
			// fields.
			if (_appState==AppState.SENDING || _appState==AppState.ACKING) {			
				updateIntervalNormal2();
			}
		}

		// A failure during CONNECTING tears down the Control. A later failure only refreshes the
		// display and leaves the connection open.
		public void responseException(Response<CmdNetwork.WlTuneInfo> r, Exception e) {
			if (_appState==AppState.CONNECTING) {
				_appState = AppState.DISCONNECTED;
				setMessage("Failed to connect", true);
				try {
					_ctrl.close();
				} catch (InterruptedException e1) {
					// ignore
				}
				_ctrl=null;
				_wlTuneInfo=null;
			}
			updateAppState();
			updateAppFields();
		}
	};
	
	/**
	 * Does nothing when there is no Control. Otherwise it returns to a blank DISCONNECTED view
	 * with the tune value reset to 0.
	 */
	private void disconnect() {
		if (_ctrl==null) return;
		_appState=AppState.DISCONNECTED;
		try {
			_ctrl.close();
		} catch (InterruptedException e) {
			// ignore
		}
		_ctrl=null;
		_wlTuneInfo=null;
		_tuningValue=0;
		updateAppState();
		updateAppFields();
		setMessage("Disconnected",false);
	}
	
	/**
	 * Standalone entry point. It tries the system look and feel, and any failure leaves the
	 * default look in place.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (UnsupportedLookAndFeelException e) {
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
		WLTune tune=new WLTune();
		tune.setVisible(true); 
	}
}
