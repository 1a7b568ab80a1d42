package org.quanovik.clbv2.remote.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.function.Predicate;

import javax.swing.JFrame;

/** Test helper: finds the program's windows and their components. */
public class Swing {

	public static JFrame waitForFrame(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof JFrame && f.isShowing() && title.equals(f.getTitle())) {
					return (JFrame) f;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No window " + title);
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T t = find((Container) c, type, p);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
