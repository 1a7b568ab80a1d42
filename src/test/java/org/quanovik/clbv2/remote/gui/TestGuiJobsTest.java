package org.quanovik.clbv2.remote.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.swing.JButton;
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
import org.quanovik.clbv2.remote.Control;

/** Jobs of the main window, driven through its controls against the stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TestGuiJobsTest {

	private static final String IP = "127.0.0.5";
	private static TestGui gui;
	private static JFrame frame;

	@BeforeAll
	public static void connect() throws Exception {
		Run.board(IP);
		Control c = new Control(IP);
		try {
			c.clb.setVars(Map.of(0x00127000, 42L, 0x00000000 | 0x10327000, 0xC0A80001L)).get();
		} finally {
			c.close();
		}
		SwingUtilities.invokeAndWait(() -> {
			gui = new TestGui();
			try {
				frame = Swing.field(gui, "_frame");
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			frame.setVisible(true);
		});
		JTextField ip = Swing.field(gui, "_clbIpAddress");
		SwingUtilities.invokeAndWait(() -> ip.setText(IP));
		Swing.click(frame, "Connect");
	}

	@AfterAll
	public static void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	@Order(1)
	public void connectShowsTheSubscribedVariables() throws Exception {
		JSpinner runNo = Swing.field(gui, "_spRunNo");
		JTextField svrIp = Swing.field(gui, "_ebSvrIp");
		Swing.await(() -> Integer.valueOf(42).equals(runNo.getValue()));
		Swing.await(() -> "192.168.0.1".equals(svrIp.getText()));
		JLabel temp = Swing.field(gui, "_lbTemp");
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
		Control c = new Control(IP);
		try {
			c.dbg.busWrite(0x100, new int[] {7, 8}).get();
		} finally {
			c.close();
		}
		JTextField addr = Swing.field(gui, "_busReadAddr");
		JSpinner count = Swing.field(gui, "_busReadCount");
		SwingUtilities.invokeAndWait(() -> {
			addr.setText("00000100");
			count.setValue(2);
		});
		Swing.click(frame, "Read Data");
		assertEquals("00000100: 00000007\n00000104: 00000008\n", ((JTextPane) Swing.field(gui, "_busReadOut")).getText());
	}

	@Test
	@Order(4)
	public void eventButtonsFollowTheBoardState() throws Exception {
		JLabel sys = Swing.field(gui, "_subSysStatus");
		Swing.click(frame, "Ext. Status");
		Swing.await(() -> sys.getText().equals("Idle"));
		JButton init = Swing.find(frame, JButton.class, b -> "Init".equals(b.getText()));
		JButton start = Swing.find(frame, JButton.class, b -> "Start".equals(b.getText()));
		assertTrue(init.isEnabled());
		assertFalse(start.isEnabled());
		Swing.click(frame, "Init");
		Swing.await(() -> sys.getText().equals("StandBy"));
		assertFalse(init.isEnabled());
		Swing.click(frame, "Reset");
		Swing.await(() -> sys.getText().equals("Idle"));
	}

	@Test
	@Order(99)
	public void disconnectEndsTheSession() throws Exception {
		Swing.click(frame, "Disconnect");
		assertTrue(((JTextArea) Swing.field(gui, "_logText")).getText().endsWith("--- END OF SESSION ---"));
		assertEquals("Connect", ((JButton) Swing.field(gui, "_btnConnect")).getText());
	}
}
