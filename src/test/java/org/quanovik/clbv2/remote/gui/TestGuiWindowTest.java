/*
 * Starts the window through its main method, with and without --unsafe, and checks its title, its
 * thirteen tabs in order, its width and whether the golden image controls show. Each test finds
 * the new frame by title and disposes it at the end.
 */
package org.quanovik.clbv2.remote.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// UNSAFE stays set once a start with --unsafe has set it, so the plain start goes first.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TestGuiWindowTest {

	@Test
	@Order(1)
	public void mainOpensTheWindowWithAllTabs() throws Exception {
		// No arguments: the window opens without the unsafe controls.
		TestGui.main(new String[0]);
		JFrame frame = Swing.waitForFrame("QuanoVik CLBv2 Slow Control Test GUI");
		List<String> tabs = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			JTabbedPane tp = Swing.find(frame, JTabbedPane.class, t -> true);
			for (int i = 0; i < tp.getTabCount(); i++) {
				tabs.add(tp.getTitleAt(i));
			}
		});
		// Tab titles are read on the event thread and compared in order.
		assertEquals(Arrays.asList("Debug", "Variables", "System", "Network", "CLB", "TDC/Octopus",
				"Nano Beacon", "Base Laser", "EDFA", "LBL", "AC/DC", "IU", "Logging"), tabs);
		assertEquals(900, frame.getWidth());
		javax.swing.JButton unlock = Swing.find(frame, javax.swing.JButton.class, b -> "Unlock Golden Image".equals(b.getText()));
		// Without --unsafe the unlock button exists but stays hidden.
		assertEquals(false, unlock.isVisible());
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	@Order(2)
	public void unsafeShowsTheGoldenImageControls() throws Exception {
		TestGui.main(new String[] {"--unsafe"});
		JFrame frame = Swing.waitForFrame("QuanoVik CLBv2 Slow Control Test GUI");
		javax.swing.JButton unlock = Swing.find(frame, javax.swing.JButton.class, b -> "Unlock Golden Image".equals(b.getText()));
		// With --unsafe the same button is visible.
		assertEquals(true, unlock.isVisible());
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
