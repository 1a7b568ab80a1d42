/*
 * Drives the main test window end to end against one board: the board is started, two of its
 * variables are preset, and the window is built on the event thread and connected once for all
 * tests. Each test then presses controls and checks either the window's own labels or the board's
 * variables, read back over a separate control connection. The order annotations carry state from
 * test to test: the run number 77 set in test 5 is looked up in the variable browser in test 16,
 * and the channel mask set in test 6 is what test 7 saves. Tests 97 to 99 disconnect, reboot and
 * reconnect, so they come last.
 */
package org.quanovik.clbv2.remote.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.quanovik.clbv2.Run;

/** Jobs of the main window, driven through its controls against the stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TestGuiJobsTest {

	/**
	 * Board address used only by this class, so its board state is not shared with the other test
	 * classes.
	 */
	private static final String IP = "127.0.0.5";
	/**
	 * Window under test and its frame, built once in connect() and shared by every test.
	 */
	private static TestGui gui;
	private static JFrame frame;

	@BeforeAll
	public static void connect() throws Exception {
		// The board must run before any control call or window connect.
		Run.board(IP);
		// Preset before the window connects, so the first test can check that these two values,
		// run number 42 and the server address, arrive through the window's subscription.
		Run.control(IP, c -> c.clb.setVars(Map.of(0x00127000, 42L, 0x10327000, 0xC0A80001L)).get());
		// Swing components are created and shown on the event thread; the reflective read cannot
		// throw a checked exception out of the Runnable, so it is wrapped.
		SwingUtilities.invokeAndWait(() -> {
			gui = new TestGui();
			try {
				frame = Swing.field(gui, "_frame");
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			frame.setVisible(true);
		});
		// The field is fetched on the test thread, but its text is set on the event thread.
		JTextField ip = Swing.field(gui, "_clbIpAddress");
		SwingUtilities.invokeAndWait(() -> ip.setText(IP));
		Swing.click(frame, "Connect");
	}

	@AfterAll
	public static void close() throws Exception {
		// Disposing the frame on the event thread ends the window after all tests.
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	@Order(1)
	public void connectShowsTheSubscribedVariables() throws Exception {
		JSpinner runNo = Swing.field(gui, "_spRunNo");
		JTextField svrIp = Swing.field(gui, "_ebSvrIp");
		// Swing.await polls, because the subscribed values arrive some time after Connect; the
		// spinner holds an Integer, so 42 is compared as Integer.valueOf(42).
		Swing.await(() -> Integer.valueOf(42).equals(runNo.getValue()));
		// The long 0xC0A80001 preset in connect() must show here in dotted form.
		Swing.await(() -> "192.168.0.1".equals(svrIp.getText()));
		JLabel temp = Swing.field(gui, "_lbTemp");
		// Only the format is checked, since the temperature value is whatever the board reports.
		Swing.await(() -> temp.getText().endsWith(" C"));
	}

	@Test
	@Order(2)
	public void pingAndSystemInfo() throws Exception {
		Swing.click(frame, "Execute Ping");
		assertEquals("Success", ((JLabel) Swing.field(gui, "_lblPingResult")).getText());
		Swing.click(frame, "System Info");
		assertEquals("20140301", ((JLabel) Swing.field(gui, "_lbHwRev")).getText());
	}

	@Test
	@Order(3)
	public void busReadListsTheWords() throws Exception {
		// Two words are placed at bus address 0x100 by a separate client, so the window's read has
		// known data to list.
		Run.control(IP, c -> c.dbg.busWrite(0x100, new int[] {7, 8}).get());
		JTextField addr = Swing.field(gui, "_busReadAddr");
		JSpinner count = Swing.field(gui, "_busReadCount");
		SwingUtilities.invokeAndWait(() -> {
			// The address field is hex text without a prefix; count 2 asks for two words.
			addr.setText("00000100");
			count.setValue(2);
		});
		Swing.click(frame, "Read Data");
		// One line per word, with the address stepping by 4: 0x100 holds 7 and 0x104 holds 8.
		assertEquals("00000100: 00000007\n00000104: 00000008\n", ((JTextPane) Swing.field(gui, "_busReadOut")).getText());
		// A read-modify-write changes only the bits of its mask and answers the old word.
		assertEquals(7, Run.control(IP, c -> c.dbg.busRmw(0x100, new int[] {0x30}, new int[] {0xF0}).get())[0]);
		// Worked: old word 7, value 0x30 and mask 0xF0 give (7 & ~0xF0) | (0x30 & 0xF0) = 0x37, so
		// the low nibble survives.
		assertEquals(0x37, Run.control(IP, c -> c.dbg.busRead(0x100, 1).get())[0]);
	}

	@Test
	@Order(4)
	public void eventButtonsFollowTheBoardState() throws Exception {
		JLabel sys = Swing.field(gui, "_subSysStatus");
		// Refreshes the state label before the button states are checked.
		Swing.click(frame, "Ext. Status");
		Swing.await(() -> sys.getText().equals("Idle"));
		JButton init = Swing.find(frame, JButton.class, b -> "Init".equals(b.getText()));
		JButton start = Swing.find(frame, JButton.class, b -> "Start".equals(b.getText()));
		// In Idle only Init is allowed; Start stays disabled until the board reaches a later
		// state.
		assertTrue(init.isEnabled());
		assertFalse(start.isEnabled());
		// Init moves the board to StandBy and disables Init; Reset takes it back to Idle, so later
		// tests start from Idle.
		Swing.click(frame, "Init");
		Swing.await(() -> sys.getText().equals("StandBy"));
		assertFalse(init.isEnabled());
		Swing.click(frame, "Reset");
		Swing.await(() -> sys.getText().equals("Idle"));
	}

	/**
	 * Reads one variable straight from the board over its own control connection, bypassing the
	 * window, so the checks see what actually reached the board.
	 */
	private static Object boardVar(int id) throws Exception {
		return Run.control(IP, c -> c.clb.getVars(id).get().get(id));
	}

	/**
	 * The expected value must have the same boxed type the board returns (Long, Short, Integer or
	 * an array), since equals across types is false: 77L matches, 77 would not.
	 */
	private static void awaitBoard(int id, Object expected) throws Exception {
		Swing.await(() -> expected.equals(boardVar(id)));
	}

	@Test
	@Order(5)
	public void generalConfigurationReachesTheBoard() throws Exception {
		JTextField svrIp = Swing.field(gui, "_ebSvrIp");
		SwingUtilities.invokeAndWait(() -> {
			svrIp.setText("10.0.0.7");
			// The field only commits on its action event, as if Enter were pressed; setting the
			// text alone would not write the board.
			svrIp.postActionEvent();
		});
		awaitBoard(0x10327000, 0x0A000007L);
		// Setting the server address also leaves this variable holding three 0xFFFF words.
		assertTrue(java.util.Arrays.equals(new int[] {0xFFFF, 0xFFFF, 0xFFFF}, (int[]) boardVar(0x10417002)));
		JSpinner runNo = Swing.field(gui, "_spRunNo");
		SwingUtilities.invokeAndWait(() -> runNo.setValue(77));
		// Changing the spinner alone writes the board, with no action event; 77 is later looked up
		// in the variable browser.
		awaitBoard(0x00127000, 77L);
		Swing.click(frame, "Disable HV");
		// Disable HV sets bit value 4 of the sys-disable variable, which starts at 0 here.
		awaitBoard(0x00906000, (short) 4);
		// A second click unchecks the box again, so the HV bit is cleared for the tests that
		// follow.
		Swing.click(frame, "Disable HV");
		// The board's mask is 0, so the box came up checked; unchecking enables every channel.
		assertTrue(((javax.swing.JCheckBox) Swing.field(gui, "_cbDisableHrVeto")).isSelected());
		Swing.click(frame, "Disable HR Veto");
		// Unchecking writes 0x7FFFFFFF, all bits but the top one.
		awaitBoard(0x20E27000, 0x7FFFFFFFL);
	}

	@Test
	@Order(6)
	public void channelTableBulkControls() throws Exception {
		Swing.click(frame, "All");
		// The All button writes the same all-but-top-bit mask to the channel-enable variable; test
		// 7 expects this value in its saved profile.
		awaitBoard(0x20827000, 0x7FFFFFFFL);
		JSpinner thr = Swing.field(gui, "_spThreshold");
		// The spinner is in millivolts; nothing reaches the board until its Apply button is
		// pressed.
		SwingUtilities.invokeAndWait(() -> thr.setValue(1600));
		// The threshold's own Apply button follows its spinner in the bottom bar.
		java.awt.Container bar = thr.getParent();
		// Takes the component right after the spinner in its container, so the test depends on
		// that layout order.
		JButton apply = (JButton) bar.getComponent(java.util.Arrays.asList(bar.getComponents()).indexOf(thr) + 1);
		SwingUtilities.invokeAndWait(apply::doClick);
		// The expected DAC word is computed with the same conversion the table model uses, so no
		// value is hard-coded; entry 30 of the per-channel array is the one checked.
		short dac = (short) OpticsTableModel.thrsMv2Dac(1600);
		Swing.await(() -> ((short[]) boardVar(0x2040701E))[30] == dac);
	}

	@Test
	@Order(7)
	public void opticsProfileSaveAndLoadWithTheIdCheck() throws Exception {
		// The window saves what its cache holds, which the next variable update brings.
		org.quanovik.clbv2.remote.pv.VarCache cache = Swing.field(gui, "_varCache");
		// Saving before the cache holds 0x7FFFFFFF would write a stale mask.
		Swing.await(() -> cache.getStaged(0x20827000, Integer.class, 0) == 0x7FFFFFFF);
		java.io.File f = java.io.File.createTempFile("profile", ".opt");
		f.deleteOnExit();
		Swing.chooseFile(frame, "Save", f);
		java.util.Properties p = new java.util.Properties();
		try (java.io.FileReader r = new java.io.FileReader(f)) {
			p.load(r);
		}
		// The mask is saved as lowercase hex without a prefix.
		assertEquals("7fffffff", p.getProperty("ch_enabled"));
		// Same ids as the board: loaded without a question.
		p.setProperty("ch_enabled", "5");
		try (java.io.FileWriter w = new java.io.FileWriter(f)) {
			p.store(w, null);
		}
		Swing.chooseFile(frame, "Load", f);
		// Worked: "5" loaded with matching ids reaches the board as 5.
		awaitBoard(0x20827000, 5L);
		// Other ids: the question comes, and No, or closing it, leaves the board as it is.
		p.setProperty("ch0.id", "1234");
		p.setProperty("ch_enabled", "3");
		try (java.io.FileWriter w = new java.io.FileWriter(f)) {
			p.store(w, null);
		}
		javax.swing.AbstractButton load = Swing.find(frame, javax.swing.AbstractButton.class, b -> "Load".equals(b.getText()));
		// Two passes: answering No, and closing the question with no answer (null); neither may
		// write the 3 to the board.
		for (Object answer : new Object[] {javax.swing.JOptionPane.NO_OPTION, null}) {
			// invokeLater, because the click opens a modal chooser that would block invokeAndWait
			// until it closed.
			SwingUtilities.invokeLater(load::doClick);
			javax.swing.JDialog d = Swing.waitForDialog();
			javax.swing.JFileChooser fc = Swing.find(d, javax.swing.JFileChooser.class, x -> true);
			SwingUtilities.invokeAndWait(() -> {
				fc.setSelectedFile(f);
				fc.approveSelection();
			});
			javax.swing.JDialog q = Swing.waitForDialog();
			// The changed ch0.id no longer matches the board, so a confirmation comes before any
			// write.
			assertEquals("PMT ID mismatch", q.getTitle());
			javax.swing.JOptionPane op = Swing.find(q, javax.swing.JOptionPane.class, x -> true);
			SwingUtilities.invokeAndWait(() -> {
				// Setting the option pane's value and disposing it stands for the user's answer.
				op.setValue(answer);
				q.dispose();
			});
			// Leaves time for any write the load might still make, so the check below would catch
			// it.
			Thread.sleep(300);
			assertEquals(5L, boardVar(0x20827000));
		}
	}

	@Test
	@Order(8)
	public void nanoBeaconAndLaserTriggerSettings() throws Exception {
		Swing.click(frame, "Nano Beacon");
		awaitBoard(0x00A07000, (short) 8);
		// The leading spaces are part of the button's text, which the lookup matches exactly.
		Swing.click(frame, "             Laser Trigger ON");
		// This variable compares as an Integer, unlike the Short values above.
		awaitBoard(0x60167000, 1);
	}

	@Test
	@Order(8)
	public void disableBoxesKeepTheOtherSysDisableBits() throws Exception {
		// As a user would, waits each time until the window's subscription has brought the board's
		// value back.
		org.quanovik.clbv2.remote.pv.VarCache cache = Swing.field(gui, "_varCache");
		// Resetting to 0 first makes this test independent of the HV clicks in test 5, and of the
		// other test with the same order number.
		Run.control(IP, c -> c.clb.setVars(Map.of(0x00906000, (short) 0)).get());
		Swing.await(() -> cache.getStaged(0x00906000, Integer.class, -1) == 0);
		Swing.click(frame, "Disable step-up regulator");
		awaitBoard(0x00906000, (short) 8);
		// Waiting for the cache keeps the next click from building on the old value 0.
		Swing.await(() -> cache.getStaged(0x00906000, Integer.class, -1) == 8);
		Swing.click(frame, "Disable HV");
		// Worked: step-up regulator 8 plus HV 4 gives 12, so the second box keeps the first box's
		// bit.
		awaitBoard(0x00906000, (short) 12);
		Run.control(IP, c -> c.clb.setVars(Map.of(0x00906000, (short) 16)).get());
		JCheckBox adc = Swing.field(gui, "_cbDisPwrAdc");
		// A value written by another client, 16, must tick the ADC box through the subscription
		// alone.
		Swing.await(adc::isSelected);
		// Clears the bits again so later tests see an all-zero sys-disable.
		Run.control(IP, c -> c.clb.setVars(Map.of(0x00906000, (short) 0)).get());
	}

	@Test
	@Order(9)
	public void whiteRabbitAndAcDcLabelsFollowTheBoard() throws Exception {
		// Both variables are byte-typed on the board; the label shows state 3 as "LOCKED" and the
		// temperature field shows 35.
		Run.control(IP, c -> c.clb.setVars(Map.of(0x10A44000, (byte) 3, 0x51244000, (byte) 35)).get());
		JLabel gen = Swing.field(gui, "_lblWrStGen");
		JTextField temp = Swing.field(gui, "_acdcTemp");
		Swing.await(() -> "LOCKED".equals(gen.getText()));
		Swing.await(() -> "35".equals(temp.getText()));
	}

	@Test
	@Order(10)
	public void lpmiAndMlcInterfaces() throws Exception {
		// A status LED shows a red circle until its first reply.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ButtonLED led = Swing.field(gui, "statusLed4");
		SwingUtilities.invokeAndWait(() -> {
			// Painting uses the component's size, so it is sized before painting into the
			// off-screen image; no visible window is needed.
			led.setSize(200, 200);
			led.paint(img.getGraphics());
		});
		// Before any reply the LED paints red; the pixel at (150,150) of the 200 by 200 image is
		// checked.
		assertEquals(java.awt.Color.RED.getRGB(), img.getRGB(150, 150));
		Swing.click(frame, "LED 3 ON/OFF");
		// A reply turns LED 3 green.
		assertEquals(java.awt.Color.GREEN, ((ButtonLED) Swing.field(gui, "statusLed3")).getBackground());
		Swing.click(frame, "Laser Temp");
		// Values are found by tab title and layout cell, since these fields have no named member.
		assertEquals("20.00 \u00baC", Swing.text(frame, "Base Laser", "cell 1 52"));
		Swing.click(frame, "19V ON/OFF");
		// With 19V on, the PS Laser button turns its LED green, and the log at the cell below
		// gains both supply lines.
		Swing.click(frame, "PS Laser ON/OFF");
		assertEquals(java.awt.Color.GREEN, ((ButtonLED) Swing.field(gui, "statusPSLaser")).getBackground());
		assertTrue(Swing.text(frame, "Base Laser", "cell 0 65").contains("19V supply OK\nTEC init done\n"));
		Swing.click(frame, "Firmware Version");
		assertEquals("Personality:P02 Controller:C3.1.4", Swing.text(frame, "Base Laser", "cell 4 24"));
		// Presses the button, answers the resulting dialog with OK and returns its text.
		String status = Swing.dialog(frame, "Read Status Reg.", javax.swing.JOptionPane.OK_OPTION);
		assertTrue(status.startsWith("Status registers") && status.contains("Laser in free running mode"), status);
		Swing.click(frame, "PS Laser ON/OFF");
		// A second press turns the PS laser off, shown as a black LED.
		assertEquals(java.awt.Color.BLACK, ((ButtonLED) Swing.field(gui, "statusPSLaser")).getBackground());
	}

	@Test
	@Order(11)
	public void edfaReadsAndSetsThePower() throws Exception {
		Swing.click(frame, "Read In Power");
		assertEquals("-12.0 dBm", Swing.text(frame, "EDFA", "cell 1 28"));
		// Index 0 picks the first text field in that cell.
		Swing.setText(frame, "EDFA", "cell 4 40", 0, "-2.5");
		Swing.click(frame, "SET Out Power APC mode(dBm)");
		Swing.click(frame, "Read Out Power");
		// Reading back after the set shows the value written, in dBm.
		assertEquals("-2.5 dBm", Swing.text(frame, "EDFA", "cell 1 24"));
	}

	@Test
	@Order(12)
	public void lblBeaconCommands() throws Exception {
		// The three fields of one cell are f1, amplitude and length, in that order.
		Swing.setText(frame, "LBL", "cell 1 24", 0, "20000");
		Swing.setText(frame, "LBL", "cell 1 24", 1, "0.5");
		Swing.setText(frame, "LBL", "cell 1 24", 2, "100");
		assertEquals("Sine\nSignal ready: sin 20000 0.5 100", Swing.dialog(frame, "Sine <f1,amp,len>", 0));
		// Only f1 changes, to 900, which the command refuses; the other two fields keep their
		// valid values.
		Swing.setText(frame, "LBL", "cell 1 24", 0, "900");
		assertTrue(Swing.dialog(frame, "Sine <f1,amp,len>", 0).startsWith("Bad Parammeters"));
	}

	@Test
	@Order(13)
	public void iuScriptRunsAndItsOutputIsSaved() throws Exception {
		JTextArea script = Swing.field(gui, "_iuScript");
		JTextArea log = Swing.field(gui, "_iuLog");
		// Script lines are "command ; delay", and lines starting with % are comments.
		SwingUtilities.invokeAndWait(() -> script.setText("% test\nstatus ; 100\n"));
		Swing.click(frame, "Send");
		// The run is over when its stop marker appears in the log.
		Swing.await(() -> log.getText().contains("=== Stopping UI"));
		assertTrue(log.getText().contains("OK status"), log.getText());
		java.io.File f = java.io.File.createTempFile("iulog", ".txt");
		// Only the path is used, so the file is deleted first and the save creates it.
		f.delete();
		f.deleteOnExit();
		Swing.chooseFile(frame, "Save output", f);
		assertTrue(new String(java.nio.file.Files.readAllBytes(f.toPath())).contains("OK status"));
	}

	@Test
	@Order(13)
	public void iuScriptLinesNeedOneSemicolonAndAnIntegerDelay() throws Exception {
		JTextArea script = Swing.field(gui, "_iuScript");
		SwingUtilities.invokeAndWait(() -> script.setText("% comment\n\nstatus 100\n"));
		assertEquals("Script error\nFailed to compile line 3:\nstatus 100\nError: Expected one ';' per line",
				Swing.dialog(frame, "Send", 0));
		SwingUtilities.invokeAndWait(() -> script.setText("status ; soon\n"));
		// A delay that is not an integer fails compilation with its own message.
		assertTrue(Swing.dialog(frame, "Send", 0).endsWith("Error: Delay parameter must be an integer"));
	}

	@Test
	@Order(14)
	public void liveAndPersistentLog() throws Exception {
		JTextArea log = Swing.field(gui, "_logText");
		Swing.click(frame, "Show live logging");
		// The ping message of the window's own session shows that live logging is streaming.
		Swing.await(() -> log.getText().contains("MSG_SYS_PING"));
		// A second click turns live logging off before the persistent log is requested.
		Swing.click(frame, "Show live logging");
		Swing.click(frame, "Retrieve");
		Swing.await(() -> log.getText().contains("=== Persistent Log Request Completed ==="));
	}

	@Test
	@Order(15)
	public void consoleProxyBridgesTheTunnel() throws Exception {
		JButton proxy = Swing.field(gui, "_btnConsoleCtrl");
		SwingUtilities.invokeAndWait(proxy::doClick);
		// The proxy listens on 10021 with the base-port setting at its default.
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", 10021)) {
			s.getOutputStream().write("help\r".getBytes());
			java.io.InputStream in = s.getInputStream();
			StringBuilder sb = new StringBuilder();
			while (!sb.toString().contains("help")) {
				int c = in.read();
				// Bytes 255 and 241 are dropped, so only text is collected until the echoed "help"
				// arrives.
				if (c != 255 && c != 241) {
					sb.append((char) c);
				}
			}
		}
		SwingUtilities.invokeAndWait(proxy::doClick);
		// Stopping returns the button to "Start".
		assertEquals("Start", proxy.getText());
	}

	@Test
	@Order(16)
	public void variableBrowserShowsTheValues() throws Exception {
		Swing.click(frame, "Reload");
		PVTableModel m = Swing.field(gui, "_pvModel");
		// A one-entry array lets the lambda hand the found row back.
		int[] row = {-1};
		Swing.await(() -> {
			for (int r = 0; r < m.getRowCount(); r++) {
				// Column 1 holds the name and column 3 the value; run_number is 77 since test 5.
				if ("run_number".equals(m.getValueAt(r, 1)) && Long.valueOf(77).equals(m.getValueAt(r, 3))) {
					row[0] = r;
					return true;
				}
			}
			return false;
		});
		javax.swing.JTable table = Swing.field(gui, "_tblPV");
		JTextArea value = Swing.field(gui, "_taVars");
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row[0], row[0]));
		// Rows start out in hex; the box switches the selected row to decimal.
		assertEquals("x0000004d", value.getText());
		Swing.click(frame, "Show as Hex");
		assertEquals("77", value.getText());
	}

	@Test
	@Order(17)
	public void firmwareUpdateAndVerify() throws Exception {
		java.io.File f = java.io.File.createTempFile("firmware", ".bin");
		f.deleteOnExit();
		// 3000 random bytes from a fixed seed give the same file on every run.
		byte[] b = new byte[3000];
		new java.util.Random(9).nextBytes(b);
		java.nio.file.Files.write(f.toPath(), b);
		Swing.chooseFile(frame, "Select...", f);
		// Choosing a file puts its absolute path into the bit-file field.
		assertEquals(f.getAbsolutePath(), ((JTextField) Swing.field(gui, "_tfBitFile")).getText());
		javax.swing.AbstractButton up = Swing.find(frame, javax.swing.AbstractButton.class, x -> "Update!".equals(x.getText()));
		// The update opens a dialog, whose title is the result.
		SwingUtilities.invokeAndWait(up::doClick);
		javax.swing.JDialog d = Swing.waitForDialog();
		assertEquals("Ok!", d.getTitle());
		SwingUtilities.invokeAndWait(d::dispose);
		javax.swing.AbstractButton ver = Swing.find(frame, javax.swing.AbstractButton.class, x -> "Verify".equals(x.getText()));
		// Verify compares the board's image against the same file.
		SwingUtilities.invokeAndWait(ver::doClick);
		d = Swing.waitForDialog();
		assertEquals("No errors detected", d.getTitle());
		SwingUtilities.invokeAndWait(d::dispose);
	}

	@Test
	@Order(97)
	public void consoleProxyOnABusyPortFailsAndDisconnectStillWorks() throws Exception {
		JSpinner port = Swing.field(gui, "_serviceBasePort");
		JButton proxy = Swing.field(gui, "_btnConsoleCtrl");
		// Holding the port open makes the proxy's start fail; the socket is closed again once the
		// click has been made.
		try (java.net.ServerSocket busy = new java.net.ServerSocket(10121)) {
			SwingUtilities.invokeAndWait(() -> port.setValue(10121));
			SwingUtilities.invokeAndWait(proxy::doClick);
		}
		// The failure goes to the status bar, and the button stays "Start".
		assertTrue(((JLabel) Swing.field(gui, "_statusBar")).getText().contains("ERROR"));
		assertEquals("Start", proxy.getText());
		Swing.click(frame, "Disconnect");
		assertEquals("Connect", ((JButton) Swing.field(gui, "_btnConnect")).getText());
		// Reconnects, since the next two tests need a live session.
		Swing.click(frame, "Connect");
	}

	@Test
	@Order(98)
	public void bootRestartsTheBoardAndDisconnects() throws Exception {
		// Boots image 2 after Stop Golden Image; the boot ends the session, as the log's last line
		// shows.
		Swing.click(frame, "Stop Golden Image");
		JSpinner img = Swing.field(gui, "_spBootImage");
		SwingUtilities.invokeAndWait(() -> img.setValue(2));
		Swing.click(frame, "Boot");
		assertTrue(((JTextArea) Swing.field(gui, "_logText")).getText().endsWith("--- END OF SESSION ---"));
		Swing.click(frame, "Connect");
		Swing.click(frame, "System Info");
		// After reconnecting, the board reports a runtime image.
		assertEquals("Runtime", ((JLabel) Swing.field(gui, "_lbImgType")).getText());
	}

	@Test
	@Order(99)
	public void disconnectEndsTheSession() throws Exception {
		Swing.click(frame, "Disconnect");
		// Disconnect writes the end-of-session line and restores the Connect button.
		assertTrue(((JTextArea) Swing.field(gui, "_logText")).getText().endsWith("--- END OF SESSION ---"));
		assertEquals("Connect", ((JButton) Swing.field(gui, "_btnConnect")).getText());
	}
}
