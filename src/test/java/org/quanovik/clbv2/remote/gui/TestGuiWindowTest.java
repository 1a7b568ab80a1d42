package org.quanovik.clbv2.remote.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class TestGuiWindowTest {

	@Test
	public void mainOpensTheWindowWithAllTabs() throws Exception {
		TestGui.main(new String[0]);
		JFrame frame = Swing.waitForFrame("QuanoVik CLBv2 Slow Control Test GUI");
		List<String> tabs = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			JTabbedPane tp = Swing.find(frame, JTabbedPane.class, t -> true);
			for (int i = 0; i < tp.getTabCount(); i++) {
				tabs.add(tp.getTitleAt(i));
			}
		});
		assertEquals(Arrays.asList("Debug", "Variables", "System", "Network", "CLB", "TDC/Octopus",
				"Nano Beacon", "Base Laser", "EDFA", "LBL", "AC/DC", "IU", "Logging"), tabs);
		assertEquals(900, frame.getWidth());
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
