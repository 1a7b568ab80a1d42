/*
 * Runs a Swing window that connects to a CLB through Control and calibrates its AHRS by writing
 * and reading numbered float registers. Connect opens the link and enables the other buttons. Set
 * writes fixed offsets, gains, rotation matrices and the chosen site declination, then prints
 * registers 1 to 41. Start samples the magnetometer for about two minutes and stores the X and Y
 * extremes. Each register write is followed by a two-second pause and most reads by a 50 ms pause,
 * all inside the button handlers, so a click returns only when its sequence ends.
 */
package org.quanovik.clbv2.remote.test;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.gui.PVTableModel;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.ResponseHandler;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.clbv2.remote.pv.VarInfo;

public class AHRSCalib {
	/**
	 * Pause in milliseconds after each read in the register-printing helpers and in doHCalib.
	 */
	private final int AHRS_WAIT_READ = 50;
	/**
	 * Pause in milliseconds after every register write; doCalib makes 41 writes, so a Set click
	 * spends about 82 seconds sleeping.
	 */
	private final int AHRS_WAIT_WRITE = 2000;

	/**
	 * Written to register 35 when the France button is chosen; the Italian value is used
	 * otherwise.
	 */
	private final float FRANCE_SITE_DECLINATION = 1.46f;
	private final float ITALIAN_SITE_DECLINATION = 2.94f;

	/**
	 * Set only by the Set handler, just before doCalib writes it to register 35.
	 */
	private float _decl; // Magnetic declination value

	/**
	 * Filled by getData's response handler. As sorted sets, first() and last() give the smallest
	 * and largest value seen, and repeated readings are stored once. Compound steps also hold the
	 * set's lock.
	 */
	private SortedSet<Float> _Hx = Collections.synchronizedSortedSet(new TreeSet<Float>());
	private SortedSet<Float> _Hy = Collections.synchronizedSortedSet(new TreeSet<Float>());
	private SortedSet<Float> _Hz = Collections.synchronizedSortedSet(new TreeSet<Float>());

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Builds the window on the event thread; a failure while constructing only prints its
		// stack trace.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					AHRSCalib window = new AHRSCalib();
					window._frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Close the control connection.....
	 */
	private void closeCtrl() {
		// Does nothing when no link is open. Otherwise it closes the link and clears _ctrl, so the
		// Connect handler's null test sees the disconnected state; an interrupt during close is
		// printed and the field is still cleared.
		if (_ctrl != null) {
			try {
				_ctrl.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			_ctrl = null;
		}
	}

	private void printError(Exception e) {
		// Shows the message in a modal error dialog titled with the exception's simple class name,
		// then prints the stack trace.
		JOptionPane.showMessageDialog(_frame, e.getMessage(),
				"Oh no, an " + e.getClass().getSimpleName() + " error", JOptionPane.ERROR_MESSAGE);
		e.printStackTrace();
	}

	/**
	 * Print a message
	 * 
	 * @param s
	 *            the string to be printed
	 */
	private void printMsg(String s) {
		JOptionPane.showMessageDialog(_frame, s, s, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Create the application.
	 */
	public AHRSCalib() {
		initialize();
	}

	private JFrame _frame;
	private JTextField _clbIpAddress;
	private Control _ctrl;
	private JButton _btnConnect;
	private JRadioButton _rdbtnFranceSite;
	private JRadioButton _rdbtnItalianSite;
	private JButton _btnStart;
	private JButton _btnSet;
	private JButton btnReadcalib;

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		_frame = new JFrame();
		_frame.setTitle("QuanoVik CLBv2 AHRS Calibration GUI");
		_frame.setBounds(100, 100, 717, 512);
		_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		_frame.addWindowListener(new WindowListener() {

			public void windowActivated(WindowEvent e) {
			}

			public void windowClosed(WindowEvent e) {
			}

			// Closing the window drops the CLB link before the frame is disposed.
			public void windowClosing(WindowEvent e) {
				closeCtrl();
			}

			public void windowDeactivated(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowOpened(WindowEvent e) {
			}
		});

		JPanel _mainPanel = new JPanel();
		_mainPanel.setLayout(new MigLayout("", "[][46px,grow]", "[14px][][][][grow]"));
		_frame.getContentPane().add(_mainPanel, BorderLayout.CENTER);

		JLabel lblMagneticDeclination = new JLabel("Magnetic Declination");
		_mainPanel.add(lblMagneticDeclination, "cell 1 0,alignx center");

		_rdbtnFranceSite = new JRadioButton("France site");
		_mainPanel.add(_rdbtnFranceSite, "cell 1 1,alignx center");

		_rdbtnItalianSite = new JRadioButton("Italian site");
		_rdbtnItalianSite.setSelected(true);
		_mainPanel.add(_rdbtnItalianSite, "cell 1 2,alignx center");

		ButtonGroup rdbGroup = new ButtonGroup();
		rdbGroup.add(_rdbtnFranceSite);
		rdbGroup.add(_rdbtnItalianSite);

		_btnSet = new JButton("Set");
		// Set, Start and ReadCalib stay disabled until a connection succeeds, since each one uses
		// _ctrl.
		_btnSet.setEnabled(false);
		_btnSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				/*
				 * Writes a set of CONFIGURATION setting that are common to
				 * every sensor board.
				 */
				try {
					// Example: with France chosen, _decl becomes 1.46, and doCalib writes it to
					// register 35 after doInit's own value for that register. Any exception ends
					// the sequence and shows an error dialog.
					if (_rdbtnFranceSite.isSelected())
						_decl = FRANCE_SITE_DECLINATION;
					else
						_decl = ITALIAN_SITE_DECLINATION;

					doCalib();
					readCalib();
					printMsg("Initial Calibration done!");
				} catch (Exception ef) {
					printError(ef);
				}
			}
		});
		_mainPanel.add(_btnSet, "cell 1 3,alignx center");

		JTextArea lblHCalib = new JTextArea();
		lblHCalib.setText("Magnetometer Calibration... \nAfter the first procedure of parameters"
				+ "initialization is done,\npress the Start button and slowly rotate the CLB."
				+ "\nIt has to make a full360° rotation in about 2 minutes.");
		_mainPanel.add(lblHCalib, "flowy,cell 1 4,alignx center");

		_btnStart = new JButton("Start");
		_btnStart.setEnabled(false);
		_btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				try {
					// A CommandException only prints a stack trace, while an interrupt is shown in
					// a dialog; either way the success message is skipped.
					doHCalib();
					printMsg("Magnetic Calibration done!!");
				} catch (InterruptedException ek) {
					printError(ek);
				} catch (CommandException e1) {
					e1.printStackTrace();
				}
			}
		});
		_mainPanel.add(_btnStart, "cell 1 4,alignx center");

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
			/**
			 * This action connects/disconnects to the CLB specified by the
			 * given IP address
			 */
			public void actionPerformed(ActionEvent arg0) {
				// The button toggles: a null _ctrl means disconnected, so a click connects;
				// otherwise it disconnects.
				if (_ctrl == null) {
					try {
						// Connect to the CLB
						_ctrl = new Control(_clbIpAddress.getText());
						// Non-batch mode is set first, then the INIT event is sent with target 255
						// and its get() called. A two-second pause follows before the buttons are
						// enabled.
						_ctrl.setBatchMode(false);
						_ctrl.clb.event(255, CmdLogicBoard.ClbEvent.INIT).get();
						Thread.sleep(2000);
					} catch (Exception e1) {
						// Error connecting to the CLB; a half-open connection is closed, so the
						// next click connects again
						e1.printStackTrace();
						closeCtrl();
						return;
					}

					_btnConnect.setText("Disconnect");
					_clbIpAddress.setEnabled(false);

					_btnSet.setEnabled(true);
					_btnStart.setEnabled(true);
					btnReadcalib.setEnabled(true);
				} else {
					closeCtrl();

					// reset the GUI
					_btnConnect.setText("Connect");
					_clbIpAddress.setEnabled(true);

					_btnSet.setEnabled(false);
					_btnStart.setEnabled(false);
					btnReadcalib.setEnabled(false);
				}
			}
		});
		panel_1.add(_btnConnect, "cell 1 0,alignx left");

		btnReadcalib = new JButton("ReadCalib");
		btnReadcalib.setEnabled(false);
		btnReadcalib.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					readCalib();
				} catch (CommandException e1) {
					e1.printStackTrace();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		});
		panel_1.add(btnReadcalib, "cell 1 0");

		List<VarInfo> varInfos = new ArrayList<VarInfo>(ProcVar.VAR_INFO.values());
		PVTableModel model = new PVTableModel(varInfos);
	}

	/**
	 * Writes 41 registers in a fixed order: doInit's gains and offsets, doInvert's matrices, then
	 * registers 42 and 35. The declination write must come after doInit, which also writes
	 * register 35.
	 */
	private void doCalib() throws CommandException, InterruptedException {
		System.out.println("Initialize Gains and Offsets...");
		doInit();
		System.out.println("Initialize Rotation Matrix...");
		doInvert();

		// Sets Horizontal position
		System.out.println("Set Horizontal Position (reg42 \tVal: 0)...");
		_ctrl.ins.ahrsSetReg(42, 0f).get();
		Thread.sleep(AHRS_WAIT_WRITE);

		// Write the selected magnetic declination
		System.out
				.printf("Writing magnetic declination (reg35 \tVal: %f\n",
						_decl);
		_ctrl.ins.ahrsSetReg(35, _decl).get();
		Thread.sleep(AHRS_WAIT_WRITE);
	}

	/**
	 * Prints registers 1 through 41 in ascending order under the labels below: 1-27 as three
	 * matrices, then 28-30, 31-34, 35, 36-38 and 39-41. Register 35 is read directly, without the
	 * helpers' pause.
	 */
	private void readCalib() throws CommandException, InterruptedException {
		System.out.println("\n\nRead back the settings...");
		load3x3UnityMatrix(1, "Acc. vector rotation");
		load3x3UnityMatrix(10, "Gyr. vector rotation");
		load3x3UnityMatrix(19, "Mag. vector rotation");
		load3Tuple(28, "Offsett acc. (X, Y, Z)");
		load4Tuple(31, "Magn (Xmax, Ymax, Xmin, Ymin)");

		System.out.printf("Magnetic Declination: ");
		float f = _ctrl.ins.ahrsGetReg(35).get();
		System.out.printf("%8.3f ", f);
		System.out.println();

		load3Tuple(36, "Gain acc.");
		load3Tuple(39, "Gain gyr.");
	}

	/**
	 * Reads nine consecutive registers starting at r and prints them three per row. r is a local
	 * copy, so the caller's value is unchanged. Example: r = 19 reads registers 19 to 27.
	 */
	private void load3x3UnityMatrix(int r, String name) throws CommandException, InterruptedException {
		System.out.printf("3x3 unity matrix of: %s\n", name);
		float f;

		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 3; x++) {
				f = _ctrl.ins.ahrsGetReg(r).get();
				System.out.printf("%5.3f ", f);
				r++;
				Thread.sleep(AHRS_WAIT_READ);
			}
			System.out.println();
		}
	}

	private void load3Tuple(int r, String name) throws CommandException, InterruptedException {
		System.out.printf("Tuple %s: ", name);
		float f;

		for (int y = 0; y < 3; y++) {
			f = _ctrl.ins.ahrsGetReg(r).get();
			System.out.printf("%8.3f ", f);
			r++;
			Thread.sleep(AHRS_WAIT_READ);
		}
		System.out.println();
	}

	/**
	 * Works like load3Tuple but reads four registers; r = 31 covers registers 31 to 34.
	 */
	private void load4Tuple(int r, String name) throws CommandException, InterruptedException {
		System.out.printf("Tuple %s: ", name);
		float f;

		for (int y = 0; y < 4; y++) {
			f = _ctrl.ins.ahrsGetReg(r).get();
			System.out.printf("%8.3f ", f);
			r++;
			Thread.sleep(AHRS_WAIT_READ);
		}
		System.out.println();
	}

	/*
	 * Writes the initial gains and offsets
	 */
	private void doInit() throws CommandException, InterruptedException {
		// Parallel arrays of 12 entries each, matching the loop bound: regnum[i] receives
		// regval[i].
		int[] regnum = { 43, 28, 29, 30, 31, 32, 33, 34, 35, 39, 40, 41 };
		float[] regval = { 0.0f, 0.0320f, -0.0160f, -0.0510f, 0.1245f, 0.0336f,
				-0.0945f, -0.1018f, 1.8900f, 13.3300f, 13.3300f, 13.3300f };

		for (int i = 0; i < 12; i++) {
			System.out.printf("Writing Reg: %d\tVal: %f\n", regnum[i],
					regval[i]);
			_ctrl.ins.ahrsSetReg(regnum[i], regval[i]).get();
			Thread.sleep(AHRS_WAIT_WRITE);
		}

	}

	/*
	 * Writes the acc., gyr. and mag. rotation matrices
	 */
	private void doInvert()	throws CommandException, InterruptedException {
		// One row-major 3x3 matrix with diagonal 1, -1, -1 is written to all three blocks, with
		// register 9*i + j + 1 taking element j for block i. Example: i = 1, j = 4 gives register
		// 14 and value -1. The blocks span registers 1-9, 10-18 and 19-27.
		float[] matrVal = { 1.0000f, 0.0000f, 0.0000f, 0.0000f, -1.0000f, 0.0000f, 0.0000f, 0.0000f, -1.0000f };

		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 9; j++) {
				System.out.printf("Writing Reg: %d\tVal: %f\n",
						9 * i + j + 1, matrVal[j]);
				_ctrl.ins.ahrsSetReg(9 * i + j + 1, matrVal[j]).get();
				Thread.sleep(AHRS_WAIT_WRITE);
			}
	}

	/*
	 * Magnetometer Calibration
	 */

	private void doHCalib() throws InterruptedException, CommandException {
		synchronized (_Hx) {
			_Hx.clear();
		}
		synchronized (_Hy) {
			_Hy.clear();
		}
		synchronized (_Hz) {
			_Hz.clear();
		}

		/*
		 * Setting magnetic declination to 0
		 */
		System.out.printf("Setting magnetic declination to 0: ");
		// The current declination is saved and then zeroed for the sampling. The finally block
		// writes it back even if the sampling or the limit writes fail.
		float magdecl = _ctrl.ins.ahrsGetReg(35).get();
		Thread.sleep(AHRS_WAIT_READ);
		_ctrl.ins.ahrsSetReg(35, 0.0f).get();
		Thread.sleep(AHRS_WAIT_WRITE);

		try {
			// 120 rounds of one request and a one-second pause give the roughly two minutes of
			// rotation the on-screen text asks for. getData only sends a request; its values are
			// added later by the response handler.
			for (int i = 0; i < 120; i++) {
				getData();
				Thread.sleep(1000);
				// first() throws NoSuchElementException while a set is still empty, e.g. before the
				// first response has arrived; the declination is restored all the same.
				System.out.println(_Hx.first() + " " + _Hx.last() + " "
						+ _Hy.first() + " " + _Hy.last());
			}

			float Hminx;
			float Hmaxx;
			synchronized (_Hx) {
				Hminx = _Hx.first().floatValue();
				Hmaxx = _Hx.last().floatValue();
			}

			float Hminy;
			float Hmaxy;
			synchronized (_Hy) {
				Hminy = _Hy.first().floatValue();
				Hmaxy = _Hy.last().floatValue();
			}
			synchronized (_Hz) {
				_Hz.first().floatValue();
				_Hz.last().floatValue();
			}

			System.out.println("setting the magnetic min/max");
			// The limits are written as register 31 = max X, 32 = max Y, 33 = min X and 34 = min
			// Y, the order readCalib labels.
			_ctrl.ins.ahrsSetReg(31, Hmaxx).get();
			Thread.sleep(AHRS_WAIT_WRITE);
			_ctrl.ins.ahrsSetReg(32, Hmaxy).get();
			Thread.sleep(AHRS_WAIT_WRITE);
			_ctrl.ins.ahrsSetReg(33, Hminx).get();
			Thread.sleep(AHRS_WAIT_WRITE);
			_ctrl.ins.ahrsSetReg(34, Hminy).get();
			Thread.sleep(AHRS_WAIT_WRITE);
		} finally {
			/*
			 * Restoring magnetic declination
			 */
			System.out.printf("Restoring magnetic declination: ");
			_ctrl.ins.ahrsSetReg(35, magdecl).get();
			Thread.sleep(AHRS_WAIT_WRITE);
		}
	}

	private void getData() {
		// Requests the single process variable INS_AHRS_H; the handler is attached before flush()
		// is called.
		int[] ids = new int[1];
		ids[0] = ProcVar.INS_AHRS_H;
		Response<Map<Integer, Object>> resp = _ctrl.clb.getVars(ids);
		resp.setHandler(new ResponseHandler<Map<Integer, Object>>() {
			public void responseValue(Response<Map<Integer, Object>> r,
					Map<Integer, Object> value) {
				// A null map adds nothing. For each entry, only array values with at least three
				// elements are used, and elements 0, 1 and 2 go to the X, Y and Z sets.
				if (value == null)
					return;

				for (Map.Entry<Integer, Object> entry : value.entrySet()) {
					Object data = entry.getValue();
					if (data.getClass().isArray()) {
						int len = Array.getLength(data);
						if (len > 2) {
							Number vx = Number.class.cast(Array.get(
									data, 0));
							Number vy = Number.class.cast(Array.get(
									data, 1));
							Number vz = Number.class.cast(Array.get(
									data, 2));

							synchronized (_Hx) {
								_Hx.add((Float) vx);
							}

							synchronized (_Hy) {
								_Hy.add((Float) vy);
							}

							synchronized (_Hz) {
								_Hz.add((Float) vz);
							}
						}
					}
				}
			}

			public void responseException(Response<Map<Integer, Object>> r,
					Exception e) {
				// A failed request is shown in an error dialog, and that round adds no samples.
				printError(e);
			}
		});
		_ctrl.flush();
	}
}
