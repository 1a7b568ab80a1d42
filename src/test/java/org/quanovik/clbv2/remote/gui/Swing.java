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

	/** A private field of the window object, such as one of its widgets. */
	public static <T> T field(Object o, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		T t = (T) f.get(o);
		return t;
	}

	/** Clicks the button with that text, on the event thread, and waits for its handler. */
	public static void click(Container root, String text) throws Exception {
		javax.swing.AbstractButton b = find(root, javax.swing.AbstractButton.class, x -> text.equals(x.getText()));
		if (b == null) {
			throw new AssertionError("No button " + text);
		}
		javax.swing.SwingUtilities.invokeAndWait(b::doClick);
	}

	/** Waits up to five seconds for a condition that the window's updates make true. */
	public static void await(java.util.concurrent.Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 100 && !c.call(); i++) {
			Thread.sleep(50);
		}
		if (!c.call()) {
			throw new AssertionError("Condition not met");
		}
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
