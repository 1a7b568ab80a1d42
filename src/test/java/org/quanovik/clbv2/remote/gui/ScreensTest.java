/*
 * Drives four tool windows (AHRSCalib, PRUEBAS, WLTune, ResetSender) against the BoardStandIn that
 * Run.board serves on a loopback address, and checks both what the windows show and what reached
 * the board. Private widgets are reached by reflection through Swing.field, buttons are pressed on
 * the event thread through Swing.click and Swing.dialog, and board values are read back over a
 * separate short-lived Control. Run.board must be called before a window connects, so that the
 * board is listening. The board object is kept for the whole run, so board state changed by one
 * test is still there in the next.
 */
package org.quanovik.clbv2.remote.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.quanovik.clbv2.Run;
import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.test.AHRSCalib;
import org.quanovik.clbv2.standin.BoardStandIn;
import org.quanovik.clbv2.standin.Boards;

/** The other screens, driven through their controls against the stand-in. */
public class ScreensTest {

	/**
	 * Run.board keeps one BoardStandIn per address, so every test in this class talks to the same
	 * board.
	 */
	private static final String IP = "127.0.0.6";

	/**
	 * Runs c on the event thread and returns its result. The one-element array carries the value
	 * out of the Runnable that invokeAndWait takes. A checked exception from c is wrapped so that
	 * it can leave the lambda.
	 */
	private static <T> T onEdt(java.util.concurrent.Callable<T> c) throws Exception {
		Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The cast is unchecked, so a wrong T only fails where the caller assigns the result.
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	/**
	 * Each read opens and closes its own Control through Run.control, so it does not share the
	 * window's connection; get() blocks until the reply arrives.
	 */
	private static float ahrs(int reg) throws Exception {
		return Run.control(IP, c -> c.ins.ahrsGetReg(reg).get());
	}

	/**
	 * getVars answers with a map keyed by variable id, and the value keeps the board's boxed type;
	 * that is why the assertions compare against (Object) 500 or (short) 8.
	 */
	private static Object boardVar(int id) throws Exception {
		return Run.control(IP, c -> c.clb.getVars(id).get().get(id));
	}

	/**
	 * Lets a test that holds only the returned frame reach the AHRSCalib object that owns it, for
	 * Swing.field lookups.
	 */
	private static final java.util.Map<JFrame, AHRSCalib> CALIBS = new java.util.HashMap<>();

	private static AHRSCalib calib(JFrame frame) {
		return CALIBS.get(frame);
	}

	/** An AHRSCalib window connected to the stand-in, after Connect was tried on the given addresses. */
	private static JFrame ahrsCalibConnected(String... tried) throws Exception {
		Run.board(IP);
		AHRSCalib calib = onEdt(AHRSCalib::new);
		JFrame frame = Swing.field(calib, "_frame");
		CALIBS.put(frame, calib);
		JTextField ip = Swing.field(calib, "_clbIpAddress");
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		// Each address in tried is expected to fail with a dialog whose title starts with "Oh no",
		// answered with option 0, before the served IP is entered.
		for (String addr : tried) {
			SwingUtilities.invokeAndWait(() -> ip.setText(addr));
			assertTrue(Swing.dialog(frame, "Connect", 0).startsWith("Oh no"));
		}
		SwingUtilities.invokeAndWait(() -> ip.setText(IP));
		Swing.click(frame, "Connect");
		// An enabled _btnSet is taken as the sign that Connect succeeded.
		assertTrue(((JButton) Swing.field(calib, "_btnSet")).isEnabled());
		return frame;
	}

	@Test
	public void ahrsCalibSetsTheInitialCalibrationAndReadsItBack() throws Exception {
		JFrame frame = ahrsCalibConnected();
		Swing.click(frame, "France site");
		// The button, not the attenuator's "Set" box
		assertEquals("Initial Calibration done!\nInitial Calibration done!",
				Swing.dialog((JButton) Swing.field(calib(frame), "_btnSet"), 0));
		// The registers are read over a new connection, so the values really reached the board;
		// the 1e-6 tolerance allows for float rounding.
		assertEquals(1.46f, ahrs(35), 1e-6);
		assertEquals(-1f, ahrs(5), 1e-6);
		assertEquals(8.66f, ahrs(41), 1e-6);
		// System.out is swapped for an autoflushing buffer to capture what ReadCalib and
		// ReadValues print, and it is restored in finally even when await times out.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Swing.click(frame, "ReadCalib");
			Swing.click(frame, "ReadValues");
			Swing.await(() -> buf.toString().contains("0.000000"));
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("Magnetic Declination") && buf.toString().contains("1.460"), buf.toString());
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	public void ahrsCalibConnectsAtTheFirstClickAfterAFailedConnect() throws Exception {
		JFrame frame = ahrsCalibConnected("127.0.6.9");
		JButton connect = Swing.field(calib(frame), "_btnConnect");
		assertEquals("Disconnect", connect.getText());
		// Switching an LED back closes the connection, and the window shows it.
		JButton led3 = Swing.field(calib(frame), "led3");
		// Two clicks switch the LED on and back off; the asserts below expect the window to be
		// disconnected afterwards.
		SwingUtilities.invokeAndWait(led3::doClick);
		SwingUtilities.invokeAndWait(led3::doClick);
		assertEquals("Connect", connect.getText());
		assertTrue(!((JButton) Swing.field(calib(frame), "btnReadValues")).isEnabled());
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	public void ahrsCalibStartTakesTheMagnetometerExtremes() throws Exception {
		BoardStandIn board = Run.board(IP);
		// Before Start, variable 0x306A4002 holds X 1.5, Y -2; five seconds in, it changes to X 3,
		// Y 1. So the extremes are Xmax 3, Ymax 1, Xmin 1.5, Ymin -2.
		Boards.setFloats(board, 0x306A4002, 1.5f, -2f, 0.5f);
		JFrame frame = ahrsCalibConnected();
		JButton start = Swing.find(frame, JButton.class, b -> "Start".equals(b.getText()));
		// invokeLater leaves this thread free to change the floats while the handler samples.
		SwingUtilities.invokeLater(start::doClick);
		Thread.sleep(5000);
		Boards.setFloats(board, 0x306A4002, 3f, 1f, 0.5f);
		// The calibration samples for about 150 s.
		javax.swing.JDialog d = Swing.waitForDialog(240);
		assertEquals("Magnetic Calibration done!!", d.getTitle());
		SwingUtilities.invokeAndWait(d::dispose);
		// Xmax, Ymax, Xmin, Ymin
		assertEquals(3f, ahrs(31));
		assertEquals(1f, ahrs(32));
		assertEquals(1.5f, ahrs(33));
		assertEquals(-2f, ahrs(34));
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	public void pruebasConnectsAndHandsTheTriggerSettingsOn() throws Exception {
		Run.board(IP);
		PRUEBAS p = onEdt(PRUEBAS::new);
		JTextField ip = Swing.field(p, "_clbIpAddress");
		SwingUtilities.invokeAndWait(() -> p.setVisible(true));
		// A period set before Connect reaches the board at Connect, after a failed Connect.
		Swing.click(p, "jButton1");
		// The period spinner is the one whose number model steps by 100.
		JSpinner period = Swing.find(p, JSpinner.class, s -> s.getModel() instanceof javax.swing.SpinnerNumberModel
				&& ((javax.swing.SpinnerNumberModel) s.getModel()).getStepSize().equals(100));
		SwingUtilities.invokeAndWait(() -> {
			period.setValue(500);
			ip.setText("127.0.6.9");
		});
		// The first dialog is answered with option 0; a second dialog, "Connection failed",
		// follows and is awaited separately.
		Swing.dialog(p, "CONNECT", 0);
		javax.swing.JDialog failed = Swing.waitForDialog(30);
		assertEquals("Connection failed", failed.getTitle());
		SwingUtilities.invokeAndWait(failed::dispose);
		SwingUtilities.invokeAndWait(() -> ip.setText(IP));
		assertEquals("Trying to connect to CLBV2\nTrying to connect to CLBV2", Swing.dialog(p, "CONNECT", 0));
		assertEquals("Disconnect", ((JButton) Swing.field(p, "Connect")).getText());
		assertEquals((Object) 500, boardVar(0x60367000));
		Swing.click(p, "Laser Trigger");
		// Laser Trigger toggles this short variable between 8 and 0.
		assertEquals((Object) (short) 8, boardVar(0x00A07000));
		Swing.click(p, "Laser Trigger");
		assertEquals((Object) (short) 0, boardVar(0x00A07000));
		// A period set back to the one the board held at Connect reaches the board too.
		SwingUtilities.invokeAndWait(() -> period.setValue(9000));
		assertEquals((Object) 9000, boardVar(0x60367000));
		SwingUtilities.invokeAndWait(() -> period.setValue(500));
		assertEquals((Object) 500, boardVar(0x60367000));
		// An ON/OFF toggle switches its board output and keeps the connection.
		Object base = Swing.field(Run.board(IP), "_base");
		boolean[] outputs = Swing.field(base, "_outputs");
		Swing.click(p, "ON/OFF");
		assertEquals(1, java.util.stream.IntStream.range(0, outputs.length).filter(i -> outputs[i]).count());
		Swing.click(p, "ON/OFF");
		assertEquals(0, java.util.stream.IntStream.range(0, outputs.length).filter(i -> outputs[i]).count());
		JTextArea att = Swing.field(p, "opt_attfield");
		SwingUtilities.invokeAndWait(() -> att.setText("42"));
		Swing.click(p, "SET");
		// The 42 typed in arrives as 0x2A, written as three hex digits.
		assertEquals("02A", Swing.field(base, "_attenuator"));
		Swing.click(p, "Disconnect");
		SwingUtilities.invokeAndWait(p::dispose);
	}

	@Test
	public void wlTuneStepsTheTuneWordWithTheHandshake() throws Exception {
		Run.board(IP);
		WLTune w = onEdt(WLTune::new);
		JTextField ip = Swing.field(w, "tfIP");
		JTextField status = Swing.field(w, "tfStatus");
		JTextField word = Swing.field(w, "tfCurTuneWord");
		SwingUtilities.invokeAndWait(() -> {
			w.setVisible(true);
			ip.setText(IP);
		});
		Swing.click(w, "Connect");
		// The reply handler sets the status just before it fills the word.
		Swing.await(() -> "Connected".equals(status.getText()) && !word.getText().isEmpty());
		int before = Integer.parseInt(word.getText());
		Swing.click(w, "+");
		// Up to three ten-second waits, since the handshake can take longer than one await allows.
		for (int i = 0; i < 3 && !"Operation complete".equals(status.getText()); i++) {
			Swing.await(() -> "Operation complete".equals(status.getText()));
		}
		Swing.click(w, "Reload");
		// Reload reads the word back from the board, so it must now be one above the starting
		// value.
		Swing.await(() -> Integer.toString(before + 1).equals(word.getText()));
		Swing.click(w, "Disconnect");
		// Blind: no replies are read, the acknowledge follows on the timer.
		Swing.click(w, "Connect blind (no backpath)");
		Swing.click(w, "Connect");
		Swing.click(w, "-");
		for (int i = 0; i < 3 && !"Operation complete".equals(status.getText()); i++) {
			Swing.await(() -> "Operation complete".equals(status.getText()));
		}
		Swing.click(w, "Disconnect");
		Swing.click(w, "Connect blind (no backpath)");
		Swing.click(w, "Connect");
		Swing.await(() -> Integer.toString(before).equals(word.getText()));
		Swing.click(w, "Disconnect");
		SwingUtilities.invokeAndWait(w::dispose);
	}

	@Test
	public void resetSenderResetsTheBoardAndKeepsTheMac() throws Exception {
		Run.board(IP);
		String home = System.getProperty("user.home");
		// A temporary user.home keeps the address book that ResetSender writes out of the real
		// home directory; the old value is restored in finally.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Control c = new Control(IP);
		try {
			ResetSender r = onEdt(ResetSender::new);
			JTextField host = Swing.field(r, "_tfHost");
			JFormattedTextField mac = Swing.field(r, "_ftfMACAddress");
			JLabel msg = Swing.field(r, "_lblMsg");
			SwingUtilities.invokeAndWait(() -> {
				r.setVisible(true);
				host.setText(IP);
				// A MAC with only four octets must be rejected, which shows as a red message.
				mac.setText("08:00:7F:00");
			});
			Swing.click(r, "Reset node");
			assertEquals(Color.RED, msg.getForeground());
			// Sends the INIT event to 255 before the full MAC is sent; the await below then waits
			// for status entry 0 to read IDLE.
			c.clb.event(255, CmdLogicBoard.ClbEvent.INIT).get();
			SwingUtilities.invokeAndWait(() -> mac.setText("08:00:7F:00:00:06"));
			Swing.click(r, "Reset node");
			assertEquals("Packet send", msg.getText());
			Swing.await(() -> c.clb.getExtendedStatus().get().get(0).state == CmdLogicBoard.ClbState.IDLE);
			SwingUtilities.invokeAndWait(r::dispose);
			// A new window finds the MAC in the address book.
			ResetSender r2 = onEdt(ResetSender::new);
			JTextField host2 = Swing.field(r2, "_tfHost");
			SwingUtilities.invokeAndWait(() -> {
				r2.setVisible(true);
				host2.setText(IP);
				// Firing the host field's action makes the new window look the host up and fill in
				// the stored MAC.
				host2.postActionEvent();
			});
			assertEquals("08:00:7F:00:00:06", ((JFormattedTextField) Swing.field(r2, "_ftfMACAddress")).getText());
			Swing.click(r2, "Broadcast");
			assertEquals("255.255.255.255", host2.getText());
			SwingUtilities.invokeAndWait(r2::dispose);
		} finally {
			c.close();
			System.setProperty("user.home", home);
		}
	}
}
