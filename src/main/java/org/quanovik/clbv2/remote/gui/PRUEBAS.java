/*
 * Builds a Swing test window for a remote board reached through a Control made from the typed
 * address. It has an "lpmi" tab of switches and readouts, and an "mlc trigger" tab whose controls
 * are built on the first press of its only button. The five toggle buttons and the attenuator SET
 * button send short LPMI command strings through sendLpmi, while the READ buttons only write fixed
 * text into their fields. The trigger controls are glued to one shared VarCache; when values are
 * staged and a Control exists, the constructor's listener writes them to the board and then
 * records them in the cache. _ctrl is the shared connection state: null means disconnected,
 * Connect or any toggle handler builds it, and only closeCtrl clears it. Board calls wait on get()
 * in the calling handler, and most failures end in a modal message or a printed stack trace.
 */
package org.quanovik.clbv2.remote.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.eclipse.wb.swing.FocusTraversalOnArray;
import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.clbv2.remote.pv.VarCache;
import org.quanovik.clbv2.remote.pv.VariableListener;

/**
 * Each frame keeps its own connection in _ctrl and its own cache in _varCache. main opens a single
 * frame, so in practice these are the program's only connection and cache.
 */
public class PRUEBAS extends javax.swing.JFrame {
	/**
	 * Null while disconnected. ConnectActionPerformed and the five toggle handlers assign it only
	 * when it is null, and closeCtrl is the one place that sets it back to null. Any non-null
	 * value is therefore reused by every later board call until Disconnect is pressed.
	 */
	private Control _ctrl;
	/**
	 * Milliseconds slept after each write attempt in writeValue.
	 */
	private final int AHRS_WAIT_WRITE = 500;
	private final int MAX_READ_TRIALS = 10;

	/**
	 * setLocationRelativeTo(null) centres the frame on screen. It has to come after
	 * initComponents, whose pack() sets the frame size that the centring uses.
	 */
	public PRUEBAS() {
		initComponents();
		setLocationRelativeTo(null);

		// As in TestGui, staged values go to the board together once connected; failures are only
		// printed. Nothing subscribes here, so the values sent become the confirmed ones.
		_varCache.addVarListener(VarCache.ANY, new VariableListener() {
			public void variablesUpdated(Collection<Integer> varIds) {
			}

			public void variablesStaged(Collection<Integer> varIds) {
				// With no Control, nothing is flushed here, and the staged values are left for the
				// flushStaged call that ConnectActionPerformed makes after the board answers INIT.
				if (_ctrl == null)
					return;
				try {
					// The staged map goes to the board first, and update runs only if get()
					// returns without an exception. A CommandException skips update, so those
					// values are not recorded as confirmed in the cache.
					Map<Integer, Object> vars = _varCache.flushStaged();
					_ctrl.clb.setVars(vars).get();
					_varCache.update(vars);
				} catch (CommandException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shared by the staging listener in the constructor, the three IntSpinnerGlue objects and the
	 * one CheckBoxMaskGlue made in TRIGGERActionPerformed, and ConnectActionPerformed. That last
	 * one pushes the staged values to the board and then fills the cache with four variables read
	 * back from it.
	 */
	private VarCache _varCache = new VarCache();
	private javax.swing.JTabbedPane _tabbedPane;
	private javax.swing.JButton Connect;
	private javax.swing.JToggleButton Led3;
	private javax.swing.JToggleButton Led4;
	private javax.swing.JTabbedPane TAB;
	private javax.swing.JButton TRIGGER;
	/**
	 * The four readout text fields start with a caption as their text, and READ or READ ALL
	 * overwrite it. They are left editable, so the user can also type over them.
	 */
	private javax.swing.JTextField Tempfield;
	private javax.swing.JTextField _clbIpAddress;
	private javax.swing.JPanel _mlcTab;
	private javax.swing.JToggleButton bat_ch;
	private javax.swing.JTextField batfield;
	private javax.swing.JTextField currentfield;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel10;
	private javax.swing.JLabel jLabel11;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JLabel jLabel8;
	private javax.swing.JLabel jLabel9;
	private javax.swing.JScrollPane jScrollPane1;
	/**
	 * Starts empty, since initComponents never sets its text. setoptActionPerformed reads it as a
	 * decimal integer when SET is pressed.
	 */
	private javax.swing.JTextArea opt_attfield;
	private javax.swing.JPanel panel_lpmi;
	private javax.swing.JToggleButton ps_laser;
	private javax.swing.JButton rbattery;
	private javax.swing.JButton rcurrent;
	private javax.swing.JButton read_all;
	private javax.swing.JButton rtemp;
	private javax.swing.JButton rvolt;
	private javax.swing.JButton setopt;
	private javax.swing.JToggleButton volt19;
	private javax.swing.JTextField voltagefield;

	/**
	 * Creates every widget first, then sets fonts, captions and listeners, then lays out the two
	 * tabs and packs the frame. Each listener only forwards to a private ...ActionPerformed
	 * method, so changing what a button does needs no edit here. Called once, from the
	 * constructor, before the frame is centred.
	 */
	private void initComponents() {
		TAB = new javax.swing.JTabbedPane();
		panel_lpmi = new javax.swing.JPanel();
		_clbIpAddress = new javax.swing.JTextField();
		Connect = new javax.swing.JButton();
		jLabel5 = new javax.swing.JLabel();
		ps_laser = new javax.swing.JToggleButton();
		jLabel6 = new javax.swing.JLabel();
		Led3 = new javax.swing.JToggleButton();
		Led4 = new javax.swing.JToggleButton();
		volt19 = new javax.swing.JToggleButton();
		bat_ch = new javax.swing.JToggleButton();
		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		jLabel11 = new javax.swing.JLabel();
		rtemp = new javax.swing.JButton();
		rcurrent = new javax.swing.JButton();
		rvolt = new javax.swing.JButton();
		rbattery = new javax.swing.JButton();
		setopt = new javax.swing.JButton();
		read_all = new javax.swing.JButton();
		Tempfield = new javax.swing.JTextField();
		voltagefield = new javax.swing.JTextField();
		currentfield = new javax.swing.JTextField();
		batfield = new javax.swing.JTextField();
		jScrollPane1 = new javax.swing.JScrollPane();
		opt_attfield = new javax.swing.JTextArea();
		jLabel7 = new javax.swing.JLabel();
		jLabel8 = new javax.swing.JLabel();
		jLabel9 = new javax.swing.JLabel();
		jLabel10 = new javax.swing.JLabel();
		_mlcTab = new javax.swing.JPanel();
		TRIGGER = new javax.swing.JButton();

		// Closing the window ends the JVM without going through closeCtrl.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		_clbIpAddress.setBackground(new java.awt.Color(255, 255, 255));
		// In these Font constructors, style 0 is Font.PLAIN and 1 is Font.BOLD, and the last
		// number is the point size.
		_clbIpAddress.setFont(new java.awt.Font("Dialog", 0, 24));
		_clbIpAddress.setForeground(new java.awt.Color(153, 0, 0));
		_clbIpAddress.setHorizontalAlignment(javax.swing.JTextField.CENTER);
		// Default board address. Every handler reads this field when it builds a new Control.
		_clbIpAddress.setText("192.168.1.47");
		// Pressing Enter here calls an empty handler. A typed address takes effect only when a
		// connect path next builds a Control from this field.
		_clbIpAddress.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				_clbIpAddressActionPerformed(evt);
			}
		});

		// The caption starts in capitals, but after a disconnect ConnectActionPerformed writes
		// "Connect". After the first connect and disconnect, the caption therefore changes case.
		Connect.setFont(new java.awt.Font("Dialog", 1, 14));
		Connect.setText("CONNECT");
		Connect.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				ConnectActionPerformed(evt);
			}
		});

		jLabel5.setFont(new java.awt.Font("Dialog", 1, 18));
		jLabel5.setText("CLB IPV.4 ADDRESS");

		// A toggle button keeps its own selected state, and its handler never reads or resets it.
		// The button's pressed look and the board's output can therefore differ, for example after
		// the first click, which only connects.
		ps_laser.setFont(new java.awt.Font("Dialog", 1, 24));
		ps_laser.setText("ON/OFF");
		ps_laser.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				ps_laserActionPerformed(evt);
			}
		});

		jLabel6.setFont(new java.awt.Font("Dialog", 1, 18));
		jLabel6.setText("PS LASER");

		// The five ON/OFF toggles share the same font and caption. Only the caption label placed
		// next to each one in the layout tells them apart.
		Led3.setFont(new java.awt.Font("Dialog", 1, 24));
		Led3.setText("ON/OFF");
		Led3.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				Led3ActionPerformed(evt);
			}
		});

		Led4.setFont(new java.awt.Font("Dialog", 1, 24));
		Led4.setText("ON/OFF");
		Led4.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				Led4ActionPerformed(evt);
			}
		});

		volt19.setFont(new java.awt.Font("Dialog", 1, 24));
		volt19.setText("ON/OFF");
		volt19.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				volt19ActionPerformed(evt);
			}
		});

		bat_ch.setFont(new java.awt.Font("Dialog", 1, 24));
		bat_ch.setText("ON/OFF");
		bat_ch.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				bat_chActionPerformed(evt);
			}
		});

		jLabel1.setFont(new java.awt.Font("Dialog", 1, 18));
		jLabel1.setText("LED D3");

		jLabel2.setFont(new java.awt.Font("Dialog", 1, 18));
		jLabel2.setText("LED D4");

		jLabel3.setFont(new java.awt.Font("Dialog", 1, 18));
		jLabel3.setText("19V DC-DC");

		jLabel4.setFont(new java.awt.Font("Dialog", 1, 18));
		jLabel4.setText("BATTERY CHARGE");

		jLabel11.setFont(new java.awt.Font("Dialog", 1, 18));
		jLabel11.setText("OPTICAL ATTENUATOR");

		// None of the four READ buttons uses _ctrl. They only write fixed text into their fields,
		// so they behave the same with or without a connection.
		rtemp.setFont(new java.awt.Font("Dialog", 1, 14));
		rtemp.setText("READ");
		rtemp.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				rtempActionPerformed(evt);
			}
		});

		rcurrent.setFont(new java.awt.Font("Dialog", 1, 14));
		rcurrent.setText("READ");
		rcurrent.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				rcurrentActionPerformed(evt);
			}
		});

		rvolt.setFont(new java.awt.Font("Dialog", 1, 14));
		rvolt.setText("READ");
		rvolt.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				rvoltActionPerformed(evt);
			}
		});

		rbattery.setFont(new java.awt.Font("Dialog", 1, 14));
		rbattery.setText("READ");
		rbattery.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				rbatteryActionPerformed(evt);
			}
		});

		setopt.setFont(new java.awt.Font("Dialog", 1, 14));
		setopt.setText("SET");
		setopt.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				setoptActionPerformed(evt);
			}
		});

		// READ ALL calls readAll, which also writes fixed text. Its temperature, voltage and
		// current text differ from what the single READ buttons write, and only the battery text
		// matches.
		read_all.setBackground(new java.awt.Color(255, 255, 255));
		read_all.setFont(new java.awt.Font("Dialog", 1, 24));
		read_all.setForeground(new java.awt.Color(0, 153, 153));
		read_all.setText("READ ALL");
		read_all.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				read_allActionPerformed(evt);
			}
		});

		// Enter in Tempfield, voltagefield or currentfield reaches an empty handler, and batfield
		// has no listener at all. Editing these fields therefore never reaches the board.
		Tempfield.setFont(new java.awt.Font("Dialog", 0, 18));
		Tempfield.setHorizontalAlignment(javax.swing.JTextField.CENTER);
		Tempfield.setText("Vessel Temperature");
		Tempfield.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				TempfieldActionPerformed(evt);
			}
		});

		voltagefield.setFont(new java.awt.Font("Dialog", 0, 18));
		voltagefield.setHorizontalAlignment(javax.swing.JTextField.CENTER);
		voltagefield.setText("PS laser Voltage");
		voltagefield.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				voltagefieldActionPerformed(evt);
			}
		});

		currentfield.setFont(new java.awt.Font("Dialog", 0, 18));
		currentfield.setHorizontalAlignment(javax.swing.JTextField.CENTER);
		currentfield.setText("Laser Current");
		currentfield.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				currentfieldActionPerformed(evt);
			}
		});

		batfield.setFont(new java.awt.Font("Dialog", 0, 18));
		batfield.setHorizontalAlignment(javax.swing.JTextField.CENTER);
		batfield.setText("Battery Voltage");

		// The 20 columns and 5 rows set the text area's preferred size inside the scroll pane. The
		// layout fixes the scroll pane itself at 185 by 78 pixels, so text longer than that
		// scrolls instead of growing the window.
		opt_attfield.setColumns(20);
		opt_attfield.setFont(new java.awt.Font("Dialog", 0, 18));
		opt_attfield.setRows(5);
		jScrollPane1.setViewportView(opt_attfield);

		jLabel7.setFont(new java.awt.Font("Dialog", 1, 18));
		jLabel7.setText("TEMPERATURE");

		jLabel8.setFont(new java.awt.Font("Dialog", 1, 18));
		jLabel8.setText("PS-VOLTAGE");

		jLabel9.setFont(new java.awt.Font("Dialog", 1, 18));
		jLabel9.setText("LASER CURRENT");

		jLabel10.setFont(new java.awt.Font("Dialog", 1, 18));
		jLabel10.setText("BATTERY VOLTAGE");

		// Fixed pixel gaps and sizes place the widgets. The large trailing container gaps absorb
		// extra width and height, so growing the window adds space at the edges rather than
		// stretching the widgets.
		javax.swing.GroupLayout panel_lpmiLayout = new javax.swing.GroupLayout(panel_lpmi);
		panel_lpmi.setLayout(panel_lpmiLayout);
		// In the horizontal group, the top row places the address field at 191 pixels, a fixed
		// 68-pixel gap and Connect at 115 pixels. Its trailing container gap prefers 1195 pixels,
		// so the tab's preferred width is at least 191 + 68 + 115 + 1195 = 1569 pixels, and pack
		// gives the frame at least that width.
		panel_lpmiLayout
				.setHorizontalGroup(panel_lpmiLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panel_lpmiLayout
										.createSequentialGroup()
										.addGroup(
												panel_lpmiLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																panel_lpmiLayout
																		.createSequentialGroup()
																		.addComponent(
																				_clbIpAddress,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				191,
																				javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addGap(68,
																				68,
																				68)
																		.addComponent(
																				Connect,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				115,
																				javax.swing.GroupLayout.PREFERRED_SIZE))
														.addGroup(
																panel_lpmiLayout
																		.createSequentialGroup()
																		.addGap(162,
																				162,
																				162)
																		.addComponent(
																				jLabel5)))
										.addContainerGap(1195, Short.MAX_VALUE))
						.addGroup(
								panel_lpmiLayout
										.createSequentialGroup()
										.addGap(267, 267, 267)
										.addComponent(
												ps_laser)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addComponent(
												setopt,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												139,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(510, 510, 510))
						.addGroup(
								panel_lpmiLayout
										.createSequentialGroup()
										.addGroup(
												panel_lpmiLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																panel_lpmiLayout
																		.createSequentialGroup()
																		.addGap(91,
																				91,
																				91)
																		.addGroup(
																				panel_lpmiLayout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.LEADING)
																						.addComponent(
																								volt19,
																								javax.swing.GroupLayout.Alignment.TRAILING,
																								javax.swing.GroupLayout.PREFERRED_SIZE,
																								133,
																								javax.swing.GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								Led3,
																								javax.swing.GroupLayout.PREFERRED_SIZE,
																								133,
																								javax.swing.GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								jLabel3)
																						.addGroup(
																								panel_lpmiLayout
																										.createSequentialGroup()
																										.addGap(23,
																												23,
																												23)
																										.addComponent(
																												jLabel1)))
														.addGroup(
																panel_lpmiLayout
																		.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																		.addGroup(
																				panel_lpmiLayout
																						.createSequentialGroup()
																						.addGap(239,
																								239,
																								239)
																						.addComponent(
																								jLabel2))
																		.addGroup(
																				panel_lpmiLayout
																						.createSequentialGroup()
																						.addGap(217,
																								217,
																								217)
																						.addComponent(
																								bat_ch))
																		.addGroup(
																				panel_lpmiLayout
																						.createSequentialGroup()
																						.addGap(214,
																								214,
																								214)
																						.addComponent(
																								Led4))
																		.addGroup(
																				panel_lpmiLayout
																						.createSequentialGroup()
																						.addGap(202,
																								202,
																								202)
																						.addComponent(
																								jLabel4))))
										.addGroup(
												panel_lpmiLayout
														.createSequentialGroup()
														.addGap(276,
																276,
																276)
														.addComponent(
																jLabel6,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																111,
																javax.swing.GroupLayout.PREFERRED_SIZE)))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addGroup(
												panel_lpmiLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																panel_lpmiLayout
																		.createSequentialGroup()
																		.addGroup(
																				panel_lpmiLayout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.LEADING,
																								false)
																						.addComponent(
																								Tempfield)
																						.addComponent(
																								currentfield,
																								javax.swing.GroupLayout.PREFERRED_SIZE,
																								183,
																								javax.swing.GroupLayout.PREFERRED_SIZE))
																		.addGroup(
																				panel_lpmiLayout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.LEADING)
																						.addGroup(
																								panel_lpmiLayout
																										.createSequentialGroup()
																										.addGap(218,
																												218,
																												218)
																										.addComponent(
																												voltagefield,
																												javax.swing.GroupLayout.PREFERRED_SIZE,
																												177,
																												javax.swing.GroupLayout.PREFERRED_SIZE))
																						.addGroup(
																								panel_lpmiLayout
																										.createSequentialGroup()
																										.addGap(204,
																												204,
																												204)
																										.addComponent(
																												batfield,
																												javax.swing.GroupLayout.PREFERRED_SIZE,
																												176,
																												javax.swing.GroupLayout.PREFERRED_SIZE)))
																		.addGap(119,
																				119,
																				119))
														.addGroup(
																javax.swing.GroupLayout.Alignment.TRAILING,
																panel_lpmiLayout
																		.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING,
																				false)
																		.addGroup(
																				javax.swing.GroupLayout.Alignment.TRAILING,
																				panel_lpmiLayout
																						.createSequentialGroup()
																						.addGroup(
																								panel_lpmiLayout
																										.createParallelGroup(
																												javax.swing.GroupLayout.Alignment.TRAILING)
																										.addGroup(
																												panel_lpmiLayout
																														.createSequentialGroup()
																														.addComponent(
																																rcurrent,
																																javax.swing.GroupLayout.PREFERRED_SIZE,
																																147,
																																javax.swing.GroupLayout.PREFERRED_SIZE)
																														.addPreferredGap(
																																javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																																javax.swing.GroupLayout.DEFAULT_SIZE,
																																Short.MAX_VALUE)
																														.addComponent(
																																rbattery,
																																javax.swing.GroupLayout.PREFERRED_SIZE,
																																145,
																																javax.swing.GroupLayout.PREFERRED_SIZE)
																														.addGap(18,
																																18,
																																18))
																										.addGroup(
																												panel_lpmiLayout
																														.createSequentialGroup()
																														.addComponent(
																																jScrollPane1,
																																javax.swing.GroupLayout.PREFERRED_SIZE,
																																185,
																																javax.swing.GroupLayout.PREFERRED_SIZE)
																														.addPreferredGap(
																																javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																																javax.swing.GroupLayout.DEFAULT_SIZE,
																																Short.MAX_VALUE)
																														.addComponent(
																																read_all,
																																javax.swing.GroupLayout.PREFERRED_SIZE,
																																176,
																																javax.swing.GroupLayout.PREFERRED_SIZE)))
																						.addGap(127,
																								127,
																								127))
														.addGroup(
																javax.swing.GroupLayout.Alignment.TRAILING,
																panel_lpmiLayout
																		.createSequentialGroup()
																		.addGroup(
																				panel_lpmiLayout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.TRAILING)
																						.addGroup(
																								panel_lpmiLayout
																										.createSequentialGroup()
																										.addComponent(
																												jLabel7,
																												javax.swing.GroupLayout.PREFERRED_SIZE,
																												183,
																												javax.swing.GroupLayout.PREFERRED_SIZE)
																										.addGap(227,
																												227,
																												227)
																										.addComponent(
																												jLabel8)
																										.addGap(11,
																												11,
																												11))
																						.addGroup(
																								panel_lpmiLayout
																										.createParallelGroup(
																												javax.swing.GroupLayout.Alignment.LEADING,
																												false)
																										.addGroup(
																												panel_lpmiLayout
																														.createSequentialGroup()
																														.addComponent(
																																rtemp,
																																javax.swing.GroupLayout.PREFERRED_SIZE,
																																157,
																																javax.swing.GroupLayout.PREFERRED_SIZE)
																														.addPreferredGap(
																																javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																																javax.swing.GroupLayout.DEFAULT_SIZE,
																																Short.MAX_VALUE)
																														.addComponent(
																																rvolt,
																																javax.swing.GroupLayout.PREFERRED_SIZE,
																																145,
																																javax.swing.GroupLayout.PREFERRED_SIZE))
																										.addGroup(
																												panel_lpmiLayout
																														.createSequentialGroup()
																														.addComponent(
																																jLabel9)
																														.addGap(214,
																																214,
																																214)
																														.addComponent(
																																jLabel10)))
																						.addComponent(
																								jLabel11,
																								javax.swing.GroupLayout.Alignment.LEADING))
																		.addGap(134,
																				134,
																				134))))));
		// The left column of the vertical group stacks these preferred sizes in order: a 177-pixel
		// container gap, the address caption, 18 pixels, the 64-pixel address row, 446 pixels, the
		// PS LASER caption, an unrelated gap, the 73-pixel ps_laser button and 215 pixels. The
		// right column sits beside it in the same parallel group, so the taller of the two sets
		// the tab's height.
		panel_lpmiLayout
				.setVerticalGroup(panel_lpmiLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panel_lpmiLayout
										.createSequentialGroup()
										.addContainerGap(177, Short.MAX_VALUE)
										.addComponent(
												jLabel5)
										.addGap(18,
												18,
												18)
										.addGroup(
												panel_lpmiLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																Connect,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																64,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(
																_clbIpAddress,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																64,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(446, 446, 446)
										.addComponent(jLabel6)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(ps_laser, javax.swing.GroupLayout.PREFERRED_SIZE,
												73, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(215, 215, 215))
						.addGroup(
								panel_lpmiLayout
										.createSequentialGroup()
										.addGroup(
												panel_lpmiLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																panel_lpmiLayout
																		.createSequentialGroup()
																		.addGap(212,
																				212,
																				212)
																		.addGroup(
																				panel_lpmiLayout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.LEADING)
																						.addGroup(
																								panel_lpmiLayout
																										.createSequentialGroup()
																										.addComponent(
																												jLabel7)
																										.addPreferredGap(
																												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(
																												Tempfield,
																												javax.swing.GroupLayout.PREFERRED_SIZE,
																												79,
																												javax.swing.GroupLayout.PREFERRED_SIZE)
																										.addGap(18,
																												18,
																												18)
																										.addComponent(
																												rtemp,
																												javax.swing.GroupLayout.PREFERRED_SIZE,
																												43,
																												javax.swing.GroupLayout.PREFERRED_SIZE)
																										.addGap(49,
																												49,
																												49)
																										.addGroup(
																												panel_lpmiLayout
																														.createParallelGroup(
																																javax.swing.GroupLayout.Alignment.BASELINE)
																														.addComponent(
																																jLabel9)
																														.addComponent(
																																jLabel10))
																										.addGap(18,
																												18,
																												18)
																										.addGroup(
																												panel_lpmiLayout
																														.createParallelGroup(
																																javax.swing.GroupLayout.Alignment.BASELINE)
																														.addComponent(
																																currentfield,
																																javax.swing.GroupLayout.PREFERRED_SIZE,
																																79,
																																javax.swing.GroupLayout.PREFERRED_SIZE)
																														.addComponent(
																																batfield,
																																javax.swing.GroupLayout.PREFERRED_SIZE,
																																79,
																																javax.swing.GroupLayout.PREFERRED_SIZE)))
																						.addGroup(
																								panel_lpmiLayout
																										.createSequentialGroup()
																										.addComponent(
																												jLabel8)
																										.addPreferredGap(
																												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(
																												voltagefield,
																												javax.swing.GroupLayout.PREFERRED_SIZE,
																												79,
																												javax.swing.GroupLayout.PREFERRED_SIZE)
																										.addGap(18,
																												18,
																												18)
																										.addComponent(
																												rvolt,
																												javax.swing.GroupLayout.PREFERRED_SIZE,
																												43,
																												javax.swing.GroupLayout.PREFERRED_SIZE)))
																		.addGap(24,
																				24,
																				24)
																		.addGroup(
																				panel_lpmiLayout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.LEADING)
																						.addComponent(
																								rcurrent,
																								javax.swing.GroupLayout.PREFERRED_SIZE,
																								43,
																								javax.swing.GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								rbattery,
																								javax.swing.GroupLayout.PREFERRED_SIZE,
																								46,
																								javax.swing.GroupLayout.PREFERRED_SIZE))
																		.addGap(56,
																				56,
																				56)
																		.addGroup(
																				panel_lpmiLayout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.LEADING)
																						.addGroup(
																								javax.swing.GroupLayout.Alignment.TRAILING,
																								panel_lpmiLayout
																										.createSequentialGroup()
																										.addComponent(
																												jLabel11)
																										.addGap(18,
																												18,
																												18)
																										.addComponent(
																												jScrollPane1,
																												javax.swing.GroupLayout.PREFERRED_SIZE,
																												78,
																												javax.swing.GroupLayout.PREFERRED_SIZE))
																						.addComponent(
																								read_all,
																								javax.swing.GroupLayout.Alignment.TRAILING,
																								javax.swing.GroupLayout.PREFERRED_SIZE,
																								103,
																								javax.swing.GroupLayout.PREFERRED_SIZE))
																		.addGap(18,
																				18,
																				18)
																		.addComponent(
																				setopt,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				42,
																				javax.swing.GroupLayout.PREFERRED_SIZE))
														.addGroup(
																panel_lpmiLayout
																		.createSequentialGroup()
																		.addGap(370,
																				370,
																				370)
																		.addGroup(
																				panel_lpmiLayout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.TRAILING,
																								false)
																						.addGroup(
																								panel_lpmiLayout
																										.createParallelGroup(
																												javax.swing.GroupLayout.Alignment.LEADING)
																										.addGroup(
																												panel_lpmiLayout
																														.createSequentialGroup()
																														.addGap(174,
																																174,
																																174)
																														.addComponent(
																																jLabel3)
																														.addGap(16,
																																16,
																																16)
																														.addComponent(
																																volt19,
																																javax.swing.GroupLayout.PREFERRED_SIZE,
																																78,
																																javax.swing.GroupLayout.PREFERRED_SIZE))
																										.addGroup(
																												panel_lpmiLayout
																														.createSequentialGroup()
																														.addComponent(
																																jLabel1)
																														.addPreferredGap(
																																javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																														.addComponent(
																																Led3,
																																javax.swing.GroupLayout.PREFERRED_SIZE,
																																78,
																																javax.swing.GroupLayout.PREFERRED_SIZE)))
																						.addGroup(
																								panel_lpmiLayout
																										.createSequentialGroup()
																										.addComponent(
																												jLabel2)
																										.addPreferredGap(
																												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(
																												Led4,
																												javax.swing.GroupLayout.PREFERRED_SIZE,
																												78,
																												javax.swing.GroupLayout.PREFERRED_SIZE)
																										.addPreferredGap(
																												javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																												javax.swing.GroupLayout.DEFAULT_SIZE,
																												Short.MAX_VALUE)
																										.addComponent(
																												jLabel4)
																										.addPreferredGap(
																												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																										.addComponent(
																												bat_ch,
																												javax.swing.GroupLayout.PREFERRED_SIZE,
																												78,
																												javax.swing.GroupLayout.PREFERRED_SIZE)))))
										.addContainerGap(-1, Short.MAX_VALUE)));

		// Tab title "lpmi" is the first tab, so it is the one shown at start-up.
		TAB.addTab("lpmi", panel_lpmi);

		// Pressing this button builds the trigger controls a single time. The button then hides
		// itself, so it can't run the build twice.
		TRIGGER.setText("jButton1");
		TRIGGER.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				TRIGGERActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout _mlcTabLayout = new javax.swing.GroupLayout(_mlcTab);
		_mlcTab.setLayout(_mlcTabLayout);
		// A 549-pixel left gap with a 450-pixel-wide button, and a 388-pixel top gap with a
		// 240-pixel-high button, place the button near the middle of the tab. The trailing
		// container gaps of 570 and 427 pixels take up any extra space.
		_mlcTabLayout.setHorizontalGroup(_mlcTabLayout
				.createParallelGroup(
						javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						_mlcTabLayout
								.createSequentialGroup()
								.addGap(549, 549, 549)
								.addComponent(TRIGGER,
										javax.swing.GroupLayout.PREFERRED_SIZE,
										450,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addContainerGap(570, Short.MAX_VALUE)));
		_mlcTabLayout.setVerticalGroup(_mlcTabLayout
				.createParallelGroup(
						javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						_mlcTabLayout
								.createSequentialGroup()
								.addGap(388, 388, 388)
								.addComponent(TRIGGER,
										javax.swing.GroupLayout.PREFERRED_SIZE,
										240,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addContainerGap(427, Short.MAX_VALUE)));

		// Until TRIGGER is pressed, this tab holds only that button.
		TAB.addTab("mlc trigger", _mlcTab);

		// The content pane holds only TAB. TAB spans the full width and has a container gap under
		// it.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(
						javax.swing.GroupLayout.Alignment.LEADING).addComponent(
						TAB));
		layout.setVerticalGroup(layout
				.createParallelGroup(
						javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addComponent(TAB).addContainerGap()));

		// Called last, once both tabs and the content layout exist, so the computed size covers
		// both tabs. The constructor's centring then uses that size.
		pack();
	}

	/**
	 * Replaces the tab's GroupLayout with a MigLayout and builds the laser trigger controls in
	 * place. TRIGGER is hidden at the end, so this runs only once. A second run would add a second
	 * set of controls to the same panel.
	 */
	private void TRIGGERActionPerformed(
			java.awt.event.ActionEvent evt) {
		// The panel is already a tab of TAB. In the column spec, columns 0, 1, 3 and 4 grow with
		// weight 15, column 6 with weight 30, and columns 2 and 5 keep their preferred width. With
		// 90 spare pixels, columns 0, 1, 3 and 4 each get 15 and column 6 gets 30.
		_mlcTab.setVisible(true);
		// Seven columns are declared. The separator below spans all seven with "cell 0 1 7 1".
		_mlcTab.setLayout(new MigLayout("", "[grow 15][grow 15][][grow 15][grow 15][][grow 30]",
				"[][][][][]"));

		JCheckBox chckbxLaser = new JCheckBox("Laser Trigger");
		// Binds the checkbox to the shared _varCache under the id and mask shown. _varCache is a
		// field initializer, so it already exists before the constructor body runs.
		new CheckBoxMaskGlue(_varCache, ProcVar.SYS_SYS_RUN_ENA, 0x08, chckbxLaser);
		chckbxLaser.setFont(new Font("Tahoma", Font.BOLD, 18));
		// In MigLayout, "cell x y" gives the column first and then the row, so "cell 0 0" is the
		// top-left cell.
		_mlcTab.add(chckbxLaser, "cell 0 0");

		JSeparator separator_9 = new JSeparator();
		_mlcTab.add(separator_9, "cell 0 1 7 1,growx");

		JLabel laserPulseLength = new JLabel("Pulse Period");
		laserPulseLength.setFont(new Font("Tahoma", Font.BOLD, 18));
		// "alignx right" pushes the caption against the spinner in column 1, so the caption and
		// its value read as one pair.
		_mlcTab.add(laserPulseLength, "cell 0 2,alignx right");

		JSpinner spLaserPeriod = new JSpinner();
		// The step of 100 moves the period by 100 x 16 ns = 1.6 µs per click.
		spLaserPeriod.setModel(new SpinnerNumberModel(new Integer(0), new Integer(0), null,
				new Integer(100)));
		// ConnectActionPerformed fetches this id, together with CUB_MLCTRIGGER_PCOUNT,
		// CUB_MLCTRIGGER_DELAY and SYS_SYS_RUN_ENA, from the board into _varCache.
		new IntSpinnerGlue(_varCache, ProcVar.CUB_MLCTRIGGER_PERIOD, spLaserPeriod);
		_mlcTab.add(spLaserPeriod, "cell 1 2,growx");

		JLabel laserXns = new JLabel("x 16ns");
		laserXns.setFont(new Font("Tahoma", Font.BOLD, 18));
		_mlcTab.add(laserXns, "cell 2 2");

		JLabel laserPulseCount = new JLabel("Pulse count");
		laserPulseCount.setFont(new Font("Tahoma", Font.BOLD, 18));
		_mlcTab.add(laserPulseCount, "cell 3 2,alignx right");

		JSpinner spLaserCount = new JSpinner();
		// Unlike the period and delay spinners, this glue is attached before setModel replaces the
		// spinner's model.
		new IntSpinnerGlue(_varCache, ProcVar.CUB_MLCTRIGGER_PCOUNT, spLaserCount);
		// A step of 1 counts single pulses, and the minimum of 0 keeps the spinner from going
		// negative.
		spLaserCount
				.setModel(new SpinnerNumberModel(new Integer(0), new Integer(0), null, new Integer(1)));
		_mlcTab.add(spLaserCount, "cell 4 2,growx");

		JLabel laserDelay_1 = new JLabel("Delay");
		laserDelay_1.setFont(new Font("Tahoma", Font.BOLD, 18));
		// Row 3 is left empty, so the delay row sits one row below the period and count row, under
		// the separator.
		_mlcTab.add(laserDelay_1, "cell 0 4,alignx right");

		JSpinner spLaserDelay = new JSpinner();
		// The upper bound of 31250000 steps of 16 ns gives a delay of at most 0.5 s. The other two
		// spinners have a null maximum, so they have no upper limit.
		spLaserDelay.setModel(new SpinnerNumberModel(0, 0, 31250000, 1));
		_mlcTab.add(spLaserDelay, "cell 1 4,growx");
		new IntSpinnerGlue(_varCache, ProcVar.CUB_MLCTRIGGER_DELAY, spLaserDelay);

		JLabel label_2 = new JLabel("x 16ns");
		label_2.setFont(new Font("Tahoma", Font.BOLD, 18));
		_mlcTab.add(label_2, "cell 2 4");

		JButton Start = new JButton("Start");
		// MigLayout creates rows beyond the five declared, so cells in rows 10 and 12 still place
		// these buttons below the spinners.
		_mlcTab.add(Start, "cell 6 10,alignx right");
		// Start sits in column 6, the column with the largest grow weight. "alignx right" keeps it
		// against the right edge as the window widens.
		Start.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Start and Configure show only a message dialog and send nothing to the board.
				printMsg("Start");
			}
		});

		JButton Configure = new JButton("Configure");
		// Configure goes two rows below Start in the same column. MigLayout creates the rows in
		// between with no content.
		_mlcTab.add(Configure, "cell 6 12,alignx right");
		Configure.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printMsg("Configure");
			}
		});

		// Tab order is checkbox, period, delay, count. This is not the on-screen order, where
		// count sits on the period row and delay sits below it.
		_mlcTab.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[] {
				chckbxLaser, spLaserPeriod, spLaserDelay, spLaserCount }));
		// TRIGGER stays a child of _mlcTab and is only made invisible. It keeps its place in the
		// component list but takes no part in what is shown.
		TRIGGER.setVisible(false);
	}

	/**
	 * Empty; Enter in the current field does nothing.
	 */
	private void currentfieldActionPerformed(
			java.awt.event.ActionEvent evt) {
	}

	/**
	 * Empty; Enter in the voltage field does nothing.
	 */
	private void voltagefieldActionPerformed(
			java.awt.event.ActionEvent evt) {
	}

	/**
	 * Empty; Enter in the temperature field does nothing.
	 */
	private void TempfieldActionPerformed(
			java.awt.event.ActionEvent evt) {
	}

	/**
	 * Both exception types are only printed to standard error, and no message is shown in the
	 * window.
	 */
	private void read_allActionPerformed(
			java.awt.event.ActionEvent evt) {
		// Both catches are needed because readAll declares these two checked exceptions, even
		// though its body only sets text.
		try {
			readAll();
		} catch (CommandException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the toggle handlers, this never connects first. With _ctrl null, sendLpmi fails and
	 * shows "Action failed". %03X pads to at least three digits, so values above 4095 give more:
	 * 4096 becomes "91000". A negative number is formatted as its 32-bit two's complement, so -1
	 * becomes "9FFFFFFF".
	 */
	private void setoptActionPerformed(
			java.awt.event.ActionEvent evt) {
		// The attenuator text must be a whole decimal number. Integer.parseInt throws on empty or
		// non-numeric text, and nothing here catches it. It goes to the LPMI attenuator command
		// "9" as three hex digits, so 42 is sent as "902A".
		sendLpmi(String.format("9%03X", Integer.parseInt(opt_attfield.getText())));
	}

	/**
	 * Writes the same fixed text that readAll puts in the battery field. Nothing is requested from
	 * the board.
	 */
	private void rbatteryActionPerformed(
			java.awt.event.ActionEvent evt) {
		batfield.setText("Battery(%): 1614180352");
	}

	/**
	 * Writes fixed text into the voltage field without using _ctrl.
	 */
	private void rvoltActionPerformed(
			java.awt.event.ActionEvent evt) {
		voltagefield.setText("V(Volts): 3120567.3542737924");
	}

	/**
	 * Writes fixed text into the current field without using _ctrl.
	 */
	private void rcurrentActionPerformed(
			java.awt.event.ActionEvent evt) {
		currentfield.setText("I(Amp): 732506.3188479999");
	}

	/**
	 * Writes fixed text into the temperature field without using _ctrl.
	 */
	private void rtempActionPerformed(
			java.awt.event.ActionEvent evt) {
		Tempfield.setText("T(ºC): 1348878336");
	}

	private void bat_chActionPerformed(
			java.awt.event.ActionEvent evt) {
		// When _ctrl is null, this opens a connection to the typed address. Otherwise it switches
		// the board's output over the shared connection.
		if (_ctrl == null) {
			// Unlike ConnectActionPerformed, this path neither flushes staged values nor reads the
			// trigger variables back. It also leaves the Connect caption and the address field as
			// they were.
			try {
				// The address text is used exactly as typed. Whatever the Control constructor or
				// the INIT call throws is caught below.
				_ctrl = new Control(_clbIpAddress.getText());
				_ctrl.setBatchMode(false);

				// Test if we get a reply from the CLB
				_ctrl.clb.event(0xff, CmdLogicBoard.ClbEvent.INIT).get();

				// Wait a little
				Thread.sleep(2000);
			} catch (Exception e) {
				// _ctrl keeps whatever was assigned before the failure. If the Control was built
				// but INIT failed, the next click skips the connect branch and sends "3" over that
				// Control.
				printMsg("Action failed");

			}
		} else
			sendLpmi("3");

	}

	/**
	 * Same two branches as bat_chActionPerformed. Once connected, a click sends command "2".
	 */
	private void volt19ActionPerformed(
			java.awt.event.ActionEvent evt) {
		if (_ctrl == null) {
			try {
				_ctrl = new Control(_clbIpAddress.getText());
				_ctrl.setBatchMode(false);

				// Test if we get a reply from the CLB
				_ctrl.clb.event(0xff, CmdLogicBoard.ClbEvent.INIT).get();

				// Wait a little
				Thread.sleep(2000);
			} catch (Exception e) {
				// The 2000 ms sleep runs only when INIT succeeded. A failure jumps here before the
				// pause.
				printMsg("Action failed");

			}
		} else
			sendLpmi("2");
	}

	/**
	 * Same connect-or-send logic as the other toggles, with command "1".
	 */
	private void Led4ActionPerformed(
			java.awt.event.ActionEvent evt) {
		if (_ctrl == null) {
			try {
				_ctrl = new Control(_clbIpAddress.getText());
				_ctrl.setBatchMode(false);

				// Test if we get a reply from the CLB
				_ctrl.clb.event(0xff, CmdLogicBoard.ClbEvent.INIT).get();

				// Wait a little
				Thread.sleep(2000);
			} catch (Exception e) {
				// A click that connects sends nothing, so it takes a second click to send "1".
				printMsg("Action failed");

			}
		} else
			sendLpmi("1");
	}

	/**
	 * Same connect-or-send logic as the other toggles, with command "0".
	 */
	private void Led3ActionPerformed(
			java.awt.event.ActionEvent evt) {
		if (_ctrl == null) {
			try {
				_ctrl = new Control(_clbIpAddress.getText());
				_ctrl.setBatchMode(false);

				// Test if we get a reply from the CLB
				_ctrl.clb.event(0xff, CmdLogicBoard.ClbEvent.INIT).get();

				// Wait a little
				Thread.sleep(2000);
			} catch (Exception e) {
				// As in the other toggles, a Control built before the failure stays in _ctrl.
				printMsg("Action failed");

			}
		} else
			sendLpmi("0");
	}

	/**
	 * Does the same connect-or-switch step as the other four toggle handlers. Nothing here depends
	 * on the button's own selected state, and the Connect button text and address field are not
	 * updated. Any failure shows only a generic message.
	 */
	private void ps_laserActionPerformed(
			java.awt.event.ActionEvent evt) {
		if (_ctrl == null) {
			try {
				_ctrl = new Control(_clbIpAddress.getText());
				_ctrl.setBatchMode(false);

				// Test if we get a reply from the CLB
				_ctrl.clb.event(0xff, CmdLogicBoard.ClbEvent.INIT).get();

				// Wait a little
				Thread.sleep(2000);
			} catch (Exception e) {
				// The caught exception is dropped, so the dialog can't tell a bad address from a
				// board that did not answer.
				printMsg("Action failed");

			}
		} else
			sendLpmi("4");
	}

	/**
	 * Toggles the connection. When no Control exists, it builds one for the typed address and
	 * sends an INIT event to check that the board replies. The button text and the address field
	 * change only on success. This runs on the event dispatch thread, so the window stays
	 * unresponsive until get() returns and the 2 s pause ends.
	 */
	private void ConnectActionPerformed(
			java.awt.event.ActionEvent evt) {
		// _ctrl decides between connect and disconnect. If a toggle handler built _ctrl, the
		// caption still reads CONNECT, but a click takes the disconnect branch and closes that
		// Control.
		if (_ctrl == null) {
			{
				try {
					// The dialog is modal, so the connection attempt starts only after the user
					// dismisses it.
					printMsg("Trying to connect to CLBV2");
					// Built from the field's current text. After success the field is disabled, so
					// this text matches the open Control until Disconnect.
					_ctrl = new Control(_clbIpAddress.getText());
					_ctrl.setBatchMode(false);

					// Test if we get a reply from the CLB
					_ctrl.clb.event(0xff, CmdLogicBoard.ClbEvent.INIT).get();

					// Staged trigger settings go to the board first; the board's values of the
					// glued variables then fill the cache, so the glues have a value to change.
					_ctrl.clb.setVars(_varCache.flushStaged()).get();
					_varCache.update(_ctrl.clb.getVars(ProcVar.SYS_SYS_RUN_ENA, ProcVar.CUB_MLCTRIGGER_PERIOD, ProcVar.CUB_MLCTRIGGER_PCOUNT, ProcVar.CUB_MLCTRIGGER_DELAY).get());

					// Wait a little
					Thread.sleep(2000);
				} catch (Exception e) {
					// A half-open connection is closed, so the next click connects again.
					closeCtrl();
					printMsg("Connection failed");
					return;
				}
				Connect.setText("Disconnect");
				// The address is locked while connected, because the open Control was built from
				// this text.
				_clbIpAddress.setEnabled(false);
			}
		} else {
			// closeCtrl sets _ctrl to null even if close is interrupted, so the caption and field
			// are reset in every case. Trigger changes made after this stay staged, because the
			// listener returns early.
			closeCtrl();
			Connect.setText("Connect");
			_clbIpAddress.setEnabled(true);
		}
	}

	/**
	 * Empty; Enter in the address field does nothing.
	 */
	private void _clbIpAddressActionPerformed(
			java.awt.event.ActionEvent evt) {
	}

	/**
	 * The look and feel is set before the frame is built, so every component picks it up.
	 */
	public static void main(String args[]) {
		/*
		 * Set the Nimbus look and feel
		 */
		// <editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
		/*
		 * If Nimbus is not available, stay with the default look and feel.
		 */
		try {
			// Matches on each installed look and feel's display name and applies that entry's
			// class name. break stops at the first match.
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager
					.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			// Each failure is logged at SEVERE with no message text, and the program goes on with
			// whatever look and feel is active.
			java.util.logging.Logger.getLogger(PRUEBAS.class.getName()).log(java.util.logging.Level.SEVERE, null,
					ex);
		} catch (InstantiationException ex) {
			java.util.logging.Logger.getLogger(PRUEBAS.class.getName()).log(java.util.logging.Level.SEVERE, null,
					ex);
		} catch (IllegalAccessException ex) {
			java.util.logging.Logger.getLogger(PRUEBAS.class.getName()).log(java.util.logging.Level.SEVERE, null,
					ex);
		} catch (javax.swing.UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(PRUEBAS.class.getName()).log(java.util.logging.Level.SEVERE, null,
					ex);
		}
		// </editor-fold>

		/*
		 * Create and display the form
		 */
		java.awt.EventQueue.invokeLater(new Runnable() {
			// invokeLater builds the frame on the event dispatch thread. That is where Swing
			// components are created and where the action handlers above run.
			public void run() {
				new PRUEBAS().setVisible(true);
			}
		});
	}

	/**
	 * An interrupt during close is swallowed, but _ctrl is still cleared, so the next action
	 * always builds a fresh Control.
	 */
	private void closeCtrl() {
		// Does nothing when already disconnected. Both the failed-connect path and Disconnect can
		// therefore call it without checking first.
		if (_ctrl != null) {
			try {
				_ctrl.close();
			} catch (InterruptedException e) {
			}
			_ctrl = null;

		}
	}

	/**
	 * Writes fixed text into the four readout fields. The declared exceptions are handled by
	 * read_allActionPerformed, which only prints them.
	 */
	private void readAll() throws CommandException, InterruptedException {
		// No board call is made here, so neither declared exception is ever thrown from this body.
		currentfield.setText("I(Amp): 1615228928");

		batfield.setText("Battery(%): 1614180352");

		Tempfield.setText("T(ºC): 1614180352");

		voltagefield.setText("V(Volts): 1614180352");

	}

	/**
	 * Tries the write up to 10 times and stops after the first attempt whose get() returns without
	 * throwing. It pauses AHRS_WAIT_WRITE ms after every attempt, including the successful one, so
	 * one call takes at least 500 ms, and 10 failures take about 5 s. Only the last failure is
	 * shown in a dialog; the earlier ones are dropped.
	 */
	private void writeValue(int r, float val) {
		// Counts down from 10. On the first attempt the decrement gives 9, and on the tenth it
		// gives 0, which is the only value at which the catch shows a message. Failures on
		// attempts 1 to 9 are dropped. r and val go to ahrsSetReg unchanged on every attempt.
		int falsecounter = 10;
		while (falsecounter > 0) {
			falsecounter--;
			try {
				// With no connection, _ctrl is null. The resulting exception is caught below like
				// any other failure, so the call still uses up all 10 attempts and prints one
				// error.
				_ctrl.ins.ahrsSetReg(r, val).get();
				// Setting the counter to 0 ends the loop after this pass, but the sleep below
				// still runs once.
				falsecounter = 0;
			} catch (Exception e) {
				if (falsecounter == 0)
					printMsg("ERROR: " + e.getMessage());
			}
			try {
				// This sleep also runs after the tenth failure, so an all-failing call returns
				// only after the last 500 ms pause: 10 × 500 ms = 5000 ms in total.
				Thread.sleep(AHRS_WAIT_WRITE);
			} catch (InterruptedException e1) {
				// An interrupt is printed and the loop goes on, so it does not cut the retries
				// short. Thread.sleep clears the thread's interrupt flag when it throws.
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Sends an LPMI command: "0" to "4" toggle LED D3, LED D4, the 19V DC-DC, the battery charge
	 * and the PS laser; "9" and three hex digits set the optical attenuator. A failure shows only
	 * a generic message.
	 */
	private void sendLpmi(String cmd) {
		try {
			// get() waits for the reply, so the calling handler holds the event thread until the
			// board answers or the call fails. With _ctrl null, the dereference throws
			// NullPointerException, which the catch below also turns into "Action failed".
			_ctrl.bse.lpmiCmd(cmd).get();
		} catch (Exception e) {
			printMsg("Action failed");
		}
	}

	/**
	 * The same text is used for the dialog title and the message. The dialog is modal and is
	 * placed relative to the tab pane. It blocks the event thread until dismissed.
	 */
	private void printMsg(String s) {
		// Connect, the toggle handlers, sendLpmi, writeValue and the Start and Configure buttons
		// all report through here. readAll's exceptions and the listener's CommandException are
		// only printed.
		JOptionPane.showMessageDialog(TAB, s, s, JOptionPane.INFORMATION_MESSAGE);
	}
}
