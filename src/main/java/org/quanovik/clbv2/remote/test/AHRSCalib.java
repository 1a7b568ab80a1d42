/*
 * Runs a Swing window that connects to a board through Control, writes AHRS calibration registers,
 * reads them back to the console and runs a magnetometer min/max sweep. Connect creates the
 * Control, sends an INIT event and only then enables the command buttons; closeCtrl undoes this.
 * Set runs doCalib, a fixed chain of writers that each check their own checkbox or radio button,
 * and then readCalib. Start runs doHCalib, which polls the H vector through getData into three
 * sorted sets and writes the extremes back. All register traffic from doCalib and readCalib goes
 * through readValue and writeValue, which retry and pause, and every handler runs on the Swing
 * event thread, so a button press returns only after that traffic and its sleeps finish.
 */
package org.quanovik.clbv2.remote.test;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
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
import javax.swing.JCheckBox;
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

@SuppressWarnings("serial")
public class AHRSCalib {

	// time waiting for AHRS to respond between 2 read/write
	private final int AHRS_WAIT_READ = 100; // read registers
	/**
	 * Each pause follows every attempt, including a successful one, so a readValue costs at least
	 * 100 ms and a writeValue at least 500 ms. With the default selections Set writes 12
	 * registers, taking at least 6 s.
	 */
	private final int AHRS_WAIT_WRITE = 500; // write registers

	// maximum number of times to try to read an register until it
	// considers it a permanent error
	private final int MAX_READ_TRIALS = 10;

	// Site declination values
	private final float FRANCE_SITE_DECLINATION = 1.46F;
	/**
	 * setMagneticDeclination writes one of these to register 35 according to the selected site
	 * button.
	 */
	private final float ITALIAN_SITE_DECLINATION = 2.94F;

	/**
	 * Sorted sets, so first() is the smallest and last() the largest sample; repeated values
	 * collapse, which leaves min and max unchanged. getData's handler fills them, doHCalib clears
	 * and reads them, and both lock on the set itself around each access.
	 */
	private SortedSet<Float> _Hx = Collections
			.synchronizedSortedSet(new TreeSet<Float>());
	private SortedSet<Float> _Hy = Collections
			.synchronizedSortedSet(new TreeSet<Float>());
	private SortedSet<Float> _Hz = Collections
			.synchronizedSortedSet(new TreeSet<Float>());

	/**
	 * Also the "connected" flag: null means no connection, and the command buttons are enabled
	 * only while it is non-null.
	 */
	private JFrame _frame;
	private JTextField _clbIpAddress;
	private Control _ctrl;
	private JButton _btnConnect;
	private JRadioButton _rdbtnFranceSite;
	private JRadioButton _rdbtnItalianSite;
	private JRadioButton _rdbtnKeepMag;
	private JButton _btnStart;
	private JButton _btnSet;
	private JButton btnReadcalib;
	private JRadioButton rdbtnInverted;
	private JRadioButton rdbtnNormal;
	private JRadioButton rdbtnKeep;
	private JLabel lblAxis;
	private JCheckBox chckbxSetHorizontal;
	private JCheckBox chckbxSetAccOff;
	private JTextField txtAccOff;
	private JCheckBox chckbxSetGyroGains;
	private JCheckBox chckbxSetInitialValues;
	private JLabel lblKalman;
	private JRadioButton rdbtnKalmanOn;
	private JRadioButton rdbtnKalmanOff;
	private JRadioButton rdbtnKalmanKeep;
	private JCheckBox chckbxSetMagoffsets;
	private JTextField txtXmaxYmaxXmin;
	private JCheckBox chckbxSetMagoffsetsZ;
	private JTextField txtZmaxZmin;
	private JRadioButton _rdbtnMag0;

	private JButton  btnReadValues;
	private JButton led3;
	private JButton led4; 
	private JButton volt19;
	private JButton bat_charge;
	private JButton laser;

	private JTextField temp_field;
	private JTextField voltage_field;
	private JTextField current_field;
	private JTextField battery_field;
	private JTextField att_field;
	
	private JCheckBox readtemp;
	private JCheckBox readvoltage;
	private JCheckBox readcurrent;
	private JCheckBox readbattery;
	private JCheckBox setatt;
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Applied before any component exists so every widget uses it; on failure the default look
		// is kept and the program continues.
		try {
			UIManager.setLookAndFeel(UIManager
					.getSystemLookAndFeelClassName());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Builds and shows the window on the Swing event thread, where all later handlers also
		// run.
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
	 * Safe to call repeatedly. _ctrl is cleared even when close() is interrupted, so the next
	 * Connect opens a new Control, and the window shows the disconnected state.
	 */
	private void closeCtrl() {
		if (_ctrl != null) {
			try {
				_ctrl.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			_ctrl = null;
			_btnConnect.setText("Connect");
			_clbIpAddress.setEnabled(true);
			_btnSet.setEnabled(false);
			_btnStart.setEnabled(false);
			btnReadcalib.setEnabled(false);
			btnReadValues.setEnabled(false);
		}
	}

	/**
	 * The title names the exception class, e.g. an InterruptedException gives "Oh no, an
	 * InterruptedException error"; the message text can be null, giving an empty body.
	 */
	private void printError(Exception e) {
		JOptionPane.showMessageDialog(_frame, e.getMessage(),
				"Oh no, an " + e.getClass().getSimpleName() + " error",
				JOptionPane.ERROR_MESSAGE);
		e.printStackTrace();
	}

	/**
	 * The same text serves as both dialog title and message.
	 */
	private void printMsg(String s) {
		JOptionPane.showMessageDialog(_frame, s, s,
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Create the application.
	 */
	public AHRSCalib() {
		// Builds every widget and listener; nothing is visible until main calls setVisible.
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		_frame = new JFrame();
		_frame.setTitle("LPMI-PLUS _V01_R1 Command List");
		_frame.setBounds(100, 100, 600, 780);
		// Centres the frame on screen, replacing the 100,100 position from setBounds while keeping
		// the 600 × 780 size.
		_frame.setLocationRelativeTo(null);
		// The frame is only disposed, so closeCtrl in windowClosing is where the board connection
		// is released.
		_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Only windowClosing does any work; the other callbacks are required by the interface and
		// left empty.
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

		JPanel _mainPanel = new JPanel();
		// Components are placed with "cell column row"; column 1 holds the output switches and
		// column 2 the readings. A constraint such as "cell 1 10 2 1" spans columns 1 and 2, and
		// several components given the same cell sit side by side in it.
		_mainPanel.setLayout(new MigLayout("",
						"[][56px,grow][]",
						"[14px][][][][][][][][][][][][][][][][][][grow]"));
		_frame.getContentPane().add(_mainPanel, BorderLayout.CENTER);

		JLabel led3_label = new JLabel("0-LED D3");
		_mainPanel.add(led3_label, "cell 1 0,alignx left");
		led3_label.setForeground(Color.darkGray);
		led3_label.setFont(new Font("Serif", Font.BOLD, 20));

		led3 = new JButton("ON");
		led3.setSelected(false);
		_mainPanel.add(led3, "flowy,cell 1 1");

		JLabel led4_label = new JLabel("1-LED D4");
		_mainPanel.add(led4_label, "cell 1 2,alignx left");
		led4_label.setForeground(Color.darkGray);
		led4_label.setFont(new Font("Serif", Font.BOLD, 20));

		led4 = new JButton("ON");
		led4.setSelected(false);
		_mainPanel.add(led4, "flowy,cell 1 3");

		JLabel volt19_label = new JLabel("2-19 V DC-DC");
		_mainPanel.add(volt19_label, "cell 1 4,alignx left");
		volt19_label.setForeground(Color.darkGray);
		volt19_label.setFont(new Font("Serif", Font.BOLD, 20));

		volt19 = new JButton("ON");
		volt19.setSelected(false);
		_mainPanel.add(volt19, "flowy,cell 1 5");
		
		JLabel bat_charge_label = new JLabel("3-BATTERY CHARGE");
		_mainPanel.add(bat_charge_label, "cell 1 6,alignx left");
		bat_charge_label.setForeground(Color.darkGray);
		bat_charge_label.setFont(new Font("Serif", Font.BOLD, 20));

		bat_charge = new JButton("ON");
		bat_charge.setSelected(false);
		_mainPanel.add(bat_charge, "flowy,cell 1 7");
		
		JLabel laser_label = new JLabel("4-PS LASER");
		_mainPanel.add(laser_label, "cell 1 8,alignx left");
		laser_label.setForeground(Color.darkGray);
		laser_label.setFont(new Font("Serif", Font.BOLD, 20));

		laser = new JButton("ON");
		laser.setSelected(false);
		_mainPanel.add(laser, "flowy,cell 1 9");
		
		JLabel temp_label = new JLabel("5-TEMPERATURE");
		_mainPanel.add(temp_label, "cell 2 0,alignx left");
		temp_label.setForeground(Color.darkGray);
		temp_label.setFont(new Font("Serif", Font.BOLD, 20));
		
		temp_field = new JTextField();
		temp_field.setText("Temp Value (ºC)");
		_mainPanel.add(temp_field, "cell 2 1,alignx left");
		temp_field.setColumns(10);
		
		// Shares the cell with temp_field, so the checkbox appears next to its text field.
		readtemp = new JCheckBox("Read");
		readtemp.setSelected(false);
		_mainPanel.add(readtemp, "cell 2 1,alignx center");
		
		JLabel voltage_label = new JLabel("6-PS LASER VOLTAGE");
		_mainPanel.add(voltage_label, "cell 2 2,alignx left");
		voltage_label.setForeground(Color.darkGray);
		voltage_label.setFont(new Font("Serif", Font.BOLD, 20));
		
		voltage_field = new JTextField();
		voltage_field.setText("Voltage Value (V)");
		_mainPanel.add(voltage_field, "cell 2 3,alignx left");
		voltage_field.setColumns(10);
		
        readvoltage = new JCheckBox("Read");
        readvoltage.setSelected(false);
		_mainPanel.add(readvoltage, "cell 2 3,alignx center");
		
		JLabel current_label = new JLabel("7-LASER CURRENT");
		_mainPanel.add(current_label, "cell 2 4,alignx left");
		current_label.setForeground(Color.darkGray);
		current_label.setFont(new Font("Serif", Font.BOLD, 20));
		
		current_field = new JTextField();
		current_field.setText("Current Value (mA)");
		_mainPanel.add(current_field, "cell 2 5,alignx left");
		current_field.setColumns(10);
		
		readcurrent = new JCheckBox("Read");
		readcurrent.setSelected(false);
		_mainPanel.add(readcurrent, "cell 2 5,alignx center");
		
		JLabel battery_label = new JLabel("8-BATTERY VOLTAGE");
		_mainPanel.add(battery_label, "cell 2 6,alignx left");
		battery_label.setForeground(Color.darkGray);
		battery_label.setFont(new Font("Serif", Font.BOLD, 20));
		
		battery_field = new JTextField();
		battery_field.setText("battery voltage (%)");
		_mainPanel.add(battery_field, "cell 2 7,alignx left");
		battery_field.setColumns(10);
		
		readbattery = new JCheckBox("Read");
		readbattery.setSelected(false);
		_mainPanel.add(readbattery, "cell 2 7,alignx center");
		
		JLabel att_label = new JLabel("9-SET OPTICAL ATTENUATOR");
		_mainPanel.add(att_label, "cell 2 8,alignx left");
		att_label.setForeground(Color.darkGray);
		att_label.setFont(new Font("Serif", Font.BOLD, 20));
		
		att_field = new JTextField();
		att_field.setText("Ex: FFF");
		_mainPanel.add(att_field, "cell 2 9,alignx left");
		att_field.setColumns(10);
		
		setatt = new JCheckBox("Set");
		setatt.setSelected(false);
		_mainPanel.add(setatt, "cell 2 9,alignx center");

		// Initial calibration settings read by doCalib
		lblAxis = new JLabel("Rotation matrix");
		_mainPanel.add(lblAxis, "flowx,cell 1 10 2 1");
		rdbtnInverted = new JRadioButton("Inverted");
		// Inverted is the default; with Keep selected doInvert writes nothing.
		rdbtnInverted.setSelected(true);
		_mainPanel.add(rdbtnInverted, "cell 1 10 2 1");
		rdbtnNormal = new JRadioButton("Normal");
		_mainPanel.add(rdbtnNormal, "cell 1 10 2 1");
		rdbtnKeep = new JRadioButton("Keep");
		_mainPanel.add(rdbtnKeep, "cell 1 10 2 1");
		ButtonGroup axisGroup = new ButtonGroup();
		axisGroup.add(rdbtnInverted);
		axisGroup.add(rdbtnNormal);
		axisGroup.add(rdbtnKeep);

		chckbxSetInitialValues = new JCheckBox("Set initial values");
		// These three are ticked by default and control doInit, setHorizontal and setGyroGains
		// respectively.
		chckbxSetInitialValues.setSelected(true);
		_mainPanel.add(chckbxSetInitialValues, "flowx,cell 1 11 2 1");
		chckbxSetHorizontal = new JCheckBox("Set horizontal");
		chckbxSetHorizontal.setSelected(true);
		_mainPanel.add(chckbxSetHorizontal, "cell 1 11 2 1");
		chckbxSetGyroGains = new JCheckBox("Set gyro gains");
		chckbxSetGyroGains.setSelected(true);
		_mainPanel.add(chckbxSetGyroGains, "cell 1 11 2 1");

		chckbxSetAccOff = new JCheckBox("Set acc. offsets (X,Y,Z)");
		_mainPanel.add(chckbxSetAccOff, "flowx,cell 1 12 2 1");
		// Only used when its checkbox is ticked: setAccOffsets needs exactly three comma-separated
		// numbers for registers 28, 29 and 30, otherwise it writes nothing. Float.parseFloat
		// ignores surrounding spaces, so "1, 2, 3" is accepted.
		txtAccOff = new JTextField("-0.0023,0.0003,-0.0273");
		txtAccOff.setColumns(20);
		_mainPanel.add(txtAccOff, "cell 1 12 2 1");

		chckbxSetMagoffsets = new JCheckBox("Set mag. offsets (Xmax,Ymax,Xmin,Ymin)");
		_mainPanel.add(chckbxSetMagoffsets, "flowx,cell 1 13 2 1");
		// Four comma-separated numbers, written in order to registers 31 to 34 by setMagOffsets.
		txtXmaxYmaxXmin = new JTextField("0,0,0,0");
		txtXmaxYmaxXmin.setColumns(20);
		_mainPanel.add(txtXmaxYmaxXmin, "cell 1 13 2 1");

		chckbxSetMagoffsetsZ = new JCheckBox("Set mag. offsets (Zmax,Zmin)");
		_mainPanel.add(chckbxSetMagoffsetsZ, "flowx,cell 1 14 2 1");
		// Two comma-separated numbers, written to registers 52 and 53 by setMagOffsetsZ.
		txtZmaxZmin = new JTextField("0,0");
		txtZmaxZmin.setColumns(20);
		_mainPanel.add(txtZmaxZmin, "cell 1 14 2 1");

		lblKalman = new JLabel("Kalman");
		_mainPanel.add(lblKalman, "flowx,cell 1 15 2 1");
		rdbtnKalmanOn = new JRadioButton("On");
		_mainPanel.add(rdbtnKalmanOn, "cell 1 15 2 1");
		rdbtnKalmanOff = new JRadioButton("Off");
		_mainPanel.add(rdbtnKalmanOff, "cell 1 15 2 1");
		rdbtnKalmanKeep = new JRadioButton("Keep");
		// Keep is the default, so setKalman leaves register 50 untouched unless On or Off is
		// chosen.
		rdbtnKalmanKeep.setSelected(true);
		_mainPanel.add(rdbtnKalmanKeep, "cell 1 15 2 1");
		ButtonGroup kalmanGroup = new ButtonGroup();
		kalmanGroup.add(rdbtnKalmanOn);
		kalmanGroup.add(rdbtnKalmanOff);
		kalmanGroup.add(rdbtnKalmanKeep);

		JLabel lblMagneticDeclination = new JLabel("Magnetic Declination");
		_mainPanel.add(lblMagneticDeclination, "flowx,cell 1 16 2 1");
		_rdbtnFranceSite = new JRadioButton("France site");
		_mainPanel.add(_rdbtnFranceSite, "cell 1 16 2 1");
		_rdbtnItalianSite = new JRadioButton("Italian site");
		// The default site; "0" writes a declination of 0 and Keep skips the write.
		_rdbtnItalianSite.setSelected(true);
		_mainPanel.add(_rdbtnItalianSite, "cell 1 16 2 1");
		_rdbtnMag0 = new JRadioButton("0");
		_mainPanel.add(_rdbtnMag0, "cell 1 16 2 1");
		_rdbtnKeepMag = new JRadioButton("Keep");
		_mainPanel.add(_rdbtnKeepMag, "cell 1 16 2 1");
		ButtonGroup rdbGroup = new ButtonGroup();
		rdbGroup.add(_rdbtnFranceSite);
		rdbGroup.add(_rdbtnItalianSite);
		rdbGroup.add(_rdbtnMag0);
		rdbGroup.add(_rdbtnKeepMag);

		_btnSet = new JButton("Set");
		_btnSet.setEnabled(false);
		_btnSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Writes the initial calibration chosen above, then reads it all back.
				try {
					// readValue and writeValue catch their own failures, so an error dialog here
					// comes from the other steps, such as a NumberFormatException when an offset
					// field holds text. Steps that ran before the error stay written, and
					// readCalib is skipped.
					doCalib();
					readCalib();
					printMsg("Initial Calibration done!");
				} catch (Exception ef) {
					printError(ef);
				}
			}
		});
		_mainPanel.add(_btnSet, "cell 1 17 2 1,alignx center");

		JTextArea lblHCalib = new JTextArea();
		lblHCalib.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblHCalib.setText("Magnetometer Calibration... \nAfter the first procedure of parameters"
				+ "initialization is done,\npress the Start button and slowly rotate the CLB.\nIt has to make a full"
				+ "360° rotation in about 2 minutes.");
		_mainPanel.add(lblHCalib, "flowx,cell 1 18 2 1");
		_btnStart = new JButton("Start");
		_btnStart.setEnabled(false);
		_btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					// An InterruptedException is shown in a dialog while a CommandException only
					// goes to the console.
					doHCalib();
					printMsg("Magnetic Calibration done!!");
				} catch (InterruptedException e) {
					printError(e);
				} catch (CommandException e) {
					e.printStackTrace();
				}
			}
		});

		_mainPanel.add(_btnStart, "cell 1 18 2 1");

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
			public void actionPerformed(ActionEvent e) {
				// The same button connects or disconnects depending on whether _ctrl is set.
				if (_ctrl == null) {
					try {
						// connection attempt
						_ctrl = new Control(_clbIpAddress.getText());
						_ctrl.setBatchMode(false);
						// asks for init the board
						_ctrl.clb.event(0xFF, CmdLogicBoard.ClbEvent.INIT).get();
						// waits for 2 seconds before proceeding
						Thread.sleep(2000);
					} catch (Exception e1) {
						// Discards a Control that was already created, so the next press starts
						// from scratch; return keeps the button in its "Connect" state.
						closeCtrl();
						printError(e1);
						return;
					}
					// Only reached when construction, INIT and the pause all succeeded.
					_btnConnect.setText("Disconnect");
					_clbIpAddress.setEnabled(false);
					_btnSet.setEnabled(true);
					_btnStart.setEnabled(true);
					btnReadcalib.setEnabled(true);
					btnReadValues.setEnabled(true);
				} else {
					// closeCtrl already resets the caption, address field and buttons.
					closeCtrl();
					_btnConnect.setText("Connect");
					_clbIpAddress.setEnabled(true);
					_btnSet.setEnabled(false);
					_btnStart.setEnabled(false);
				}
			}
		});
		
		led4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (led4.getText() == "ON") {
					led4.setText("OFF");
				} else {
					closeCtrl();			
					led4.setText("ON");
				}
			}
		});
		
		led3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (led3.getText() == "ON") {
					led3.setText("OFF");
				} else {
					closeCtrl();			
					led3.setText("ON");
				}
			}
		});
		
		volt19.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (volt19.getText() == "ON") {
					volt19.setText("OFF");
				} else {
					closeCtrl();			
					volt19.setText("ON");
				}
			}
		});
		
		bat_charge.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (bat_charge.getText() == "ON") {
					bat_charge.setText("OFF");
				} else {
					closeCtrl();			
					bat_charge.setText("ON");
				}
			}
		});
		
		laser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (laser.getText() == "ON") {
					laser.setText("OFF");
				} else {
					closeCtrl();			
					laser.setText("ON");
				}
			}
		});
		
		readtemp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (readtemp.isSelected()) {
					temp_field.setText("25ºC");
				} else {
					closeCtrl();			
					temp_field.setText("No reading");
				}
			}
		});
		
		readvoltage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (readvoltage.isSelected()) {
					voltage_field.setText("11.39V");
				} else {
					closeCtrl();			
					voltage_field.setText("No read voltage");
				}
			}
		});
		
		readcurrent.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (readcurrent.isSelected()) {
					current_field.setText("10 mA");
				} else {
					closeCtrl();			
					current_field.setText("No reading");
				}
			}
		});
		
		readbattery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (readbattery.isSelected()) {
					battery_field.setText("87%");
				} else {
					closeCtrl();			
					battery_field.setText("No reading");
				}
			}
		});
		
		setatt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (setatt.isSelected()) {
					att_field.setText("Sending");
				} else {
					closeCtrl();			
					att_field.setText("No value");
				}
			}
		});
		
		panel_1.add(_btnConnect, "cell 1 0,alignx left");

		btnReadcalib = new JButton("ReadCalib");
		btnReadcalib.setEnabled(false);
		btnReadcalib.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Results and failures go to the console only; nothing is shown in the window.
					readCalib();
				} catch (CommandException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		panel_1.add(btnReadcalib, "cell 1 0");
		
		btnReadValues = new JButton("ReadValues");
		btnReadValues.setEnabled(false);
		btnReadValues.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] ids = new int[6];
				// returns an array of objects for getVars or a simple object
				// for getVar (not array!)
				// if the value of the register read is 3 floats, returns a float
				// array with lenght = 3
				// the returned array is an object that can be cast to Object or
				// float [] !
				// for the single value, it can only be cast to Object, as it
				// has no
				// idea how to represent a single float!

				// process variable ids: A, G, H, YAW, PITCH, ROLL
				ids[0] = ProcVar.INS_AHRS_A;
				ids[1] = ProcVar.INS_AHRS_G;
				ids[2] = ProcVar.INS_AHRS_H;
				ids[3] = ProcVar.INS_AHRS_YAW;
				ids[4] = ProcVar.INS_AHRS_PITCH;
				ids[5] = ProcVar.INS_AHRS_ROLL;

				// Requests the six variables in one call; the values arrive later through the
				// handler attached below.
				Response<Map<Integer, Object>> resp = _ctrl.clb.getVars(ids);
				// The handler is attached before _ctrl.flush(), the same order getData uses.
				resp.setHandler(new ResponseHandler<Map<Integer, Object>>() {
					@Override
					public void responseValue(Response<Map<Integer, Object>> response,
							Map<Integer, Object> value) {
						if (null == value)
							return; // Is do not see this happens, but anyway!
						int num = 0;
						for (Map.Entry<Integer, Object> entry : value
								.entrySet()) {
							Object o = entry.getValue(); // Extract the read
															// value
							switch (entry.getKey()) {
							case ProcVar.INS_AHRS_A:
								System.out.print("A: ");
								break;
							case ProcVar.INS_AHRS_G:
								System.out.print("G: ");
								break;
							case ProcVar.INS_AHRS_H:
								System.out.print("H: ");
								break;
							case ProcVar.INS_AHRS_YAW:
								System.out.print("YAW: ");
								break;
							case ProcVar.INS_AHRS_ROLL:
								System.out.print("ROLL: ");
								break;
							case ProcVar.INS_AHRS_PITCH:
								System.out.print("PITCH: ");
								break;
							}
							// Vector values are printed only when they have exactly three
							// elements; other lengths print nothing after the label.
							if (o.getClass().isArray()) {
								int len = Array.getLength(o); // Array length
																// check
								if (len == 3) {
									Number vx = Number.class.cast(Array.get(o,
											0));
									Number vy = Number.class.cast(Array.get(o,
											1));
									Number vz = Number.class.cast(Array.get(o,
											2));
									// The (Float) casts require every element to be a Float; %f
									// prints six decimals, e.g. 0.5f as "0.500000".
									System.out.println(String.format("%f %f %f",
											(Float) vx, (Float) vy,
											(Float) vz));
								}
							} else {
								Number vx = Number.class.cast(o);
								System.out.println(String.format("%f",
										(Float) vx));
							}
						}
					}

					@Override
					public void responseException(Response<Map<Integer, Object>> response,
							Exception e) {
						// Request failures are shown in a dialog rather than only printed.
						printError(e);
					}
				});
				_ctrl.flush();
			}
		});

		panel_1.add(btnReadValues, "cell 1 0");

		List<VarInfo> varInfos = new ArrayList<VarInfo>(ProcVar.VAR_INFO.values());

		PVTableModel pvModel = new PVTableModel(varInfos);
	}

	private void doCalib() throws CommandException, InterruptedException {
		// Each step checks its own widget and writes nothing when deselected. With the defaults
		// this writes register 43 once, six rotation-matrix entries, register 42, the declination
		// and three gyro gains: 12 writes in all.
		doInit();
		doInvert();
		setHorizontal();
		setAccOffsets();
		setMagneticDeclination();
		setGyroGains();
		setKalman();
		setMagOffsets();
		setMagOffsetsZ();
	}

	private void readCalib() throws CommandException, InterruptedException {
		// Reads 45 registers (1 to 41 plus 50 to 53) one at a time, so it takes at least 4.5 s.
		// Each value prints NaN when all its read attempts fail.
		loadValue(51, "FW version");
		loadValue(50, "Kalman (0 = OFF, 1 = ON)");
		load3x3UnityMatrix(1, "Acc. vector rotation");
		load3x3UnityMatrix(10, "Gyr. vector rotation");
		load3x3UnityMatrix(19, "Mag. vector rotation");
		load3Tuple(28, "Offsett acc. (X, Y, Z)");
		load4Tuple(31, "Magn (Xmax, Ymax, Xmin, Ymin)");
		loadValue(52, "Zmax");
		loadValue(53, "Zmin");
		loadValue(35, "Magnetic Declination");
		load3Tuple(36, "Gain acc.");
		load3Tuple(39, "Gain gyr.");
	}

	/**
	 * Returns NaN unless a read succeeds within MAX_READ_TRIALS attempts. A success sets the
	 * counter to 0, so the loop ends after that attempt's pause; e.g. one failure then a success
	 * makes 2 calls and sleeps 200 ms. The error text is printed, without a newline, only for the
	 * last failed attempt.
	 */
	private float readValue(int register) {
		float f = Float.NaN;
		int falsecounter = MAX_READ_TRIALS; // Number of trials to read the
											// register
		while (falsecounter > 0) {
			falsecounter -= 1;
			try {
				f = _ctrl.ins.ahrsGetReg(register).get();
				falsecounter = 0;
			} catch (Exception e) {
				if (falsecounter == 0)
					System.out.print("ERROR: " + e.getMessage());
			}
			try {
				Thread.sleep(AHRS_WAIT_READ);
			} catch (InterruptedException e1) {
				// An interrupt during the pause is only printed, which clears the thread's
				// interrupt flag, and the loop carries on.
				e1.printStackTrace();
			}
		}
		return f;
	}

	/**
	 * Same retry pattern as readValue with the longer write pause; the caller is not told whether
	 * any attempt succeeded.
	 */
	private void writeValue(int register, float val) {
		int falsecounter = MAX_READ_TRIALS;
		while (falsecounter > 0) {
			falsecounter -= 1;
			try {
				_ctrl.ins.ahrsSetReg(register, val).get();
				falsecounter = 0;
			} catch (Exception e) {
				if (falsecounter == 0)
					System.out.print("ERROR: " + e.getMessage());
			}
			try {
				Thread.sleep(AHRS_WAIT_WRITE);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void loadValue(int register, String name)
			throws CommandException, InterruptedException {
		// Prints the label and value on one line with eight decimals.
		System.out.printf("A value of: %s ", name);
		float f = readValue(register);
		System.out.printf("%8.8f ", f);

		System.out.println();
	}

	/**
	 * Reads three consecutive registers starting at register, e.g. 36 reads 36, 37 and 38.
	 */
	private void load3Tuple(int register, String name)
			throws CommandException, InterruptedException {
		System.out.printf("Tuple %s: ", name);

		for (int y = 0; y < 3; y++) {
			float f = readValue(register);
			System.out.printf("%8.6f ", f);
			register += 1;
		}
		System.out.println();
	}

	/**
	 * Reads four consecutive registers, e.g. 31 reads 31 to 34, printed in the Xmax, Ymax, Xmin,
	 * Ymin order used by setMagOffsets.
	 */
	private void load4Tuple(int register, String name)
			throws CommandException, InterruptedException {
		System.out.printf("Tuple %s: ", name);
		for (int y = 0; y < 4; y++) {
			float f = readValue(register);
			System.out.printf("%8.6f ", f);
			register += 1;
		}
		System.out.println();
	}

	/**
	 * Reads nine consecutive registers row by row, so row y, column x comes from register + 3y +
	 * x; starting at 10, the middle entry is register 14.
	 */
	private void load3x3UnityMatrix(int register, String name)
			throws CommandException, InterruptedException {		
		System.out.printf("3x3 unity matrix of: %s\n", name);		
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 3; x++) {
				float f = readValue(register);
				System.out.printf("%5.3f ", f);				
				register += 1;
			}
			System.out.println();
		}
	}

	private void doInit() throws CommandException, InterruptedException {
		// The arrays hold more entries, but the loop bound of 1 means only the first pair,
		// register 43 with 0.0, is written.
		if (chckbxSetInitialValues.isSelected()) {
			System.out.println("Initialize...");

			int[] regnum = new int[] { 43, 28, 29, 30, 31, 32, 33, 34 };

			float[] regval = new float[] { 0.0f, -0.0023f, 0.0003f, -0.0273f };
			for (int i = 0; i < 1; i++) {
				System.out.printf("Writing Reg: %d\tVal: %f\n", regnum[i],
						regval[i]);
				writeValue(regnum[i], regval[i]);
			}
		}
	}

	/**
	 * Writes 8.66 to registers 39, 40 and 41, which readCalib prints as "Gain gyr.".
	 */
	private void setGyroGains() throws CommandException, InterruptedException {
		if (chckbxSetGyroGains.isSelected()) {
			final int reglength = 3;
			int[] regnum = new int[] { 39, 40, 41 };
			float[] regval = new float[] { 8.66f, 8.66f, 8.66f };
			for (int i = 0; i < reglength; i++) {
				System.out.printf("Writing Reg: %d\tVal: %f\n", regnum[i],
						regval[i]);
				writeValue(regnum[i], regval[i]);
			}
		}
	}

	/**
	 * Registers 5 + 9i and 9 + 9i give 5, 9, 14, 18, 23 and 27. Within the matrices that readCalib
	 * reads from 1, 10 and 19, these are the second and third diagonal entries. All six are set to
	 * -1 for Inverted or +1 for Normal, while the first diagonal entries and the off-diagonal
	 * entries are left as they are.
	 */
	private void doInvert() throws CommandException, InterruptedException {
		if (rdbtnInverted.isSelected()) {
			System.out.println("Initialize Inverted Rotation Matrix...");
			final int mreglen = 3;
			for (int i = 0; i < mreglen; i++) {
				System.out.printf("Writing Reg: %d\n", 5 + 9 * i);
				writeValue(5 + 9 * i, -1.0f);
				System.out.printf("Writing Reg: %d\n", 9 + 9 * i);
				writeValue(9 + 9 * i, -1.0f);
			}
		} else if (rdbtnNormal.isSelected()) {
			System.out.println("Initialize Normal Rotation Matrix...");
			final int mreglen = 3;
			for (int i = 0; i < mreglen; i++) {
				System.out.printf("Writing Reg: %d\n", 5 + 9 * i);
				writeValue(5 + 9 * i, 1.0f);
				System.out.printf("Writing Reg: %d\n", 9 + 9 * i);
				writeValue(9 + 9 * i, 1.0f);
			}
		}
	}

	private void setHorizontal() throws CommandException, InterruptedException {
		if (chckbxSetHorizontal.isSelected()) {
			// Writes 0.0 to register 42.
			System.out.println("Set Horizontal Position (reg42 \tVal: 0)...");
			writeValue(42, 0.0f);
		}
	}

	/**
	 * Sets the declination of the magnetic north, depending on the selected
	 * site.
	 * 
	 * @throws CommandException
	 * @throws InterruptedException
	 */
	private void setMagneticDeclination() throws CommandException,
			InterruptedException {
		// Stays 0 when Keep is selected, but in that case nothing is written.
		float _decl = 0.0F;

		if (_rdbtnFranceSite.isSelected())
			_decl = FRANCE_SITE_DECLINATION;
		else if (_rdbtnItalianSite.isSelected())
			_decl = ITALIAN_SITE_DECLINATION;
		else if (_rdbtnMag0.isSelected())
			_decl = 0.0F;

		if (!_rdbtnKeepMag.isSelected()) {
			System.out.printf("Writing reg: %d\tVal: %f\n", 35,
					_decl);
			writeValue(35, _decl);
		}
	}

	/**
	 * Writes 1 or 0 to register 50, which readCalib prints as "Kalman (0 = OFF, 1 = ON)". Keep
	 * writes nothing.
	 */
	private void setKalman() throws CommandException, InterruptedException {
		if (rdbtnKalmanOn.isSelected()) {
			System.out.printf("Writing reg: %d\tVal: %f\n", 50,
					1F);
			writeValue(50, 1.0F);
		} else if (rdbtnKalmanOff.isSelected()) {
			System.out.printf("Writing reg: %d\tVal: %f\n", 50,
					0F);
			writeValue(50, 0.0F);
		}
	}

	private void setMagOffsets() throws CommandException, InterruptedException {
		if (chckbxSetMagoffsets.isSelected()) {
			float[] magoffsets = new float[] { 0F, 0F, 0F, 0F };
			// split drops trailing empty items, so "1,2,3,4," still gives four parts, while any
			// other count skips the write. A part that fails to parse throws after the earlier
			// parts were already written.
			String[] spl = txtXmaxYmaxXmin.getText().split(",");
			if (spl.length == 4) {
				for (int ii = 0; ii < 4; ii++) {
					magoffsets[ii] = Float.parseFloat(spl[ii]);
					System.out.println(String.format("Setting %d to %f",
							31 + ii, magoffsets[ii]));
					writeValue(31 + ii, magoffsets[ii]);
				}
			}
		}
	}

	private void setMagOffsetsZ() throws CommandException, InterruptedException {
		if (chckbxSetMagoffsetsZ.isSelected()) {
			float[] magoffsets = new float[] { 0F, 0F };

			String[] spl = txtZmaxZmin.getText().split(",");
			// Same rule as setMagOffsets but with exactly two parts, for registers 52 and 53.
			if (spl.length == 2) {
				for (int ii = 0; ii < 2; ii++) {
					magoffsets[ii] = Float.parseFloat(spl[ii]);
					System.out.println(String.format("Setting %d to %f",
							52 + ii, magoffsets[ii]));
					writeValue(52 + ii, magoffsets[ii]);
				}
			}
		}
	}

	private void setAccOffsets() throws CommandException, InterruptedException {
		if (chckbxSetAccOff.isSelected()) {
			float[] magoffsets = new float[] { 0F, 0F, 0F };
			String[] spl = txtAccOff.getText().split(",");
			// Exactly three parts, written to registers 28 to 30; the array name is reused from
			// the magnetometer writers but holds acceleration offsets.
			if (spl.length == 3) {
				for (int ii = 0; ii < 3; ii++) {
					magoffsets[ii] = Float.parseFloat(spl[ii]);
					System.out.println(String.format("Setting %d to %f",
							28 + ii, magoffsets[ii]));
					writeValue(28 + ii, magoffsets[ii]);
				}
			}
		}
	}

	private void doHCalib() throws InterruptedException, CommandException {

		// Empties the sets so min and max come only from this sweep.
		synchronized (_Hx) {
			_Hx.clear();
		}
		synchronized (_Hy) {
			_Hy.clear();
		}
		synchronized (_Hz) {
			_Hz.clear();
		}
		System.out.printf("Setting magnetic declination to 0: ");

		// Read directly rather than through readValue, so a failure here throws before the
		// declination is changed and before the finally block is entered.
		float magdecl = _ctrl.ins.ahrsGetReg(35).get();
		Thread.sleep(100);
		writeValue(35, 0.0f);

		try {
			// 150 samples with a 1 s pause each make a sweep of about two and a half minutes.
			// first() throws NoSuchElementException if no H sample has arrived yet, which ends the
			// sweep early.
			for (int i = 0; i < 150; i++) {
				getData();
				Thread.sleep(1000);

				System.out.println(_Hx.first() + " " + _Hx.last() + " "
						+ _Hy.first() + " " + _Hy.last() + " " + _Hz.first() + " "
						+ _Hz.last());
			}

			float Hminx, Hmaxx, Hminy, Hmaxy, Hminz, Hmaxz;
			synchronized (_Hx) {
				Hminx = _Hx.first();
				Hmaxx = _Hx.last();
			}
			synchronized (_Hy) {
				Hminy = _Hy.first();
				Hmaxy = _Hy.last();
			}
			synchronized (_Hz) {
				Hminz = _Hz.first();
				Hmaxz = _Hz.last();
			}

			System.out.println("setting the magnetic min/max");
			// Writes the order Xmax, Ymax, Xmin, Ymin to registers 31 to 34. For example, X
			// samples of -0.3, 0.1 and 0.45 give 0.45 in register 31 and -0.3 in register 33.
			writeValue(31, Hmaxx);
			writeValue(32, Hmaxy);
			writeValue(33, Hminx);
			writeValue(34, Hminy);
		} finally {
			// Runs on every exit from the sweep, including exceptions, so the declination read
			// before the sweep is written back.
			System.out.printf("Restoring magnetic declination: ");
			writeValue(35, magdecl);
		}
	}

	/**
	 * Requests only the H vector. Samples reach the sets only through this handler, and doHCalib
	 * reads them after its one-second pause.
	 */
	private void getData() {	
		int[] ids = new int[1];

		// magnetometer (H) process variable
		ids[0] = ProcVar.INS_AHRS_H;
		Response<Map<Integer, Object>> resp = _ctrl.clb.getVars(ids);
		resp.setHandler(new ResponseHandler<Map<Integer, Object>>() {
			@Override
			public void responseValue(Response<Map<Integer, Object>> response,
					Map<Integer, Object> value) {
				if (null == value)
					return; // Is do not see this happens, but anyway!
				for (Map.Entry<Integer, Object> entry : value.entrySet()) {
					Object o = entry.getValue(); // Extract the read value
					if (o.getClass().isArray()) {
						int len = Array.getLength(o); // Array length check
						// Arrays of at least three elements are used, taking the first three as X,
						// Y and Z; non-array values and shorter arrays are ignored. Each element
						// must be a Float for the casts to succeed.
						if (len > 2) {
							Number vx = Number.class.cast(Array.get(o, 0));
							Number vy = Number.class.cast(Array.get(o, 1));
							Number vz = Number.class.cast(Array.get(o, 2));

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

			@Override
			public void responseException(Response<Map<Integer, Object>> response, Exception e) {
				printError(e);
			}
		});
		_ctrl.flush();
	}
}
