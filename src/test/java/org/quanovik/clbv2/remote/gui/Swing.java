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
		// As a user would, waits for a greyed-out button to come back.
		await(b::isEnabled);
		java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
		javax.swing.SwingUtilities.invokeLater(() -> {
			b.doClick();
			done.set(true);
		});
		// A dialog that the handler opens unasked is closed and fails the test with its message.
		for (int i = 0; !done.get(); i++) {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w instanceof javax.swing.JDialog && w.isShowing()) {
					javax.swing.JOptionPane p = find((Container) w, javax.swing.JOptionPane.class, x -> true);
					javax.swing.SwingUtilities.invokeLater(w::dispose);
					throw new AssertionError(text + " opened: " + (p == null ? w : p.getMessage()));
				}
			}
			if (i > 1200) {
				throw new AssertionError(text + " did not finish");
			}
			Thread.sleep(50);
		}
	}

	/** Waits up to ten seconds for a condition that the window's updates make true. */
	public static void await(java.util.concurrent.Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 200 && !c.call(); i++) {
			Thread.sleep(50);
		}
		if (!c.call()) {
			throw new AssertionError("Condition not met");
		}
	}

	/**
	 * Clicks the button with that text and returns the title and message of the dialog it opens,
	 * answering it with the given option (or closing it), and waits for the handler to end.
	 */
	public static String dialog(Container root, String text, Object answer) throws Exception {
		return dialog(find(root, javax.swing.AbstractButton.class, x -> text.equals(x.getText())), answer);
	}

	public static String dialog(javax.swing.AbstractButton b, Object answer) throws Exception {
		javax.swing.SwingUtilities.invokeLater(b::doClick);
		javax.swing.JDialog d = waitForDialog(60);
		javax.swing.JOptionPane p = find(d, javax.swing.JOptionPane.class, x -> true);
		String msg = d.getTitle() + "\n" + p.getMessage();
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			p.setValue(answer);
			d.dispose();
		});
		javax.swing.SwingUtilities.invokeAndWait(() -> { });
		return msg;
	}

	/** Clicks the button with that text and picks the file in the file dialog it opens. */
	public static void chooseFile(Container root, String text, java.io.File f) throws Exception {
		javax.swing.AbstractButton b = find(root, javax.swing.AbstractButton.class, x -> text.equals(x.getText()));
		javax.swing.SwingUtilities.invokeLater(b::doClick);
		javax.swing.JDialog d = waitForDialog();
		javax.swing.JFileChooser fc = find(d, javax.swing.JFileChooser.class, x -> true);
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
		javax.swing.SwingUtilities.invokeAndWait(() -> { });
	}

	public static javax.swing.JDialog waitForDialog() throws InterruptedException {
		return waitForDialog(20);
	}

	public static javax.swing.JDialog waitForDialog(int seconds) throws InterruptedException {
		for (int i = 0; i < 20 * seconds; i++) {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w instanceof javax.swing.JDialog && w.isShowing()) {
					return (javax.swing.JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog");
	}

	/** The components that a tab of the main window lays out in a MigLayout cell, in order. */
	public static java.util.List<Component> cell(JFrame frame, String tab, String cell) {
		javax.swing.JTabbedPane tp = find(frame, javax.swing.JTabbedPane.class, t -> true);
		Container panel = (Container) tp.getComponentAt(tp.indexOfTab(tab));
		net.miginfocom.swing.MigLayout mig = (net.miginfocom.swing.MigLayout) panel.getLayout();
		java.util.List<Component> l = new java.util.ArrayList<>();
		for (Component c : panel.getComponents()) {
			Object cc = mig.getComponentConstraints(c);
			if (cc != null && cc.toString().replace(" ", "").startsWith(cell.replace(" ", "") + ",")) {
				l.add(c);
			}
		}
		return l;
	}

	public static String text(JFrame frame, String tab, String cell) {
		return ((javax.swing.text.JTextComponent) cell(frame, tab, cell).get(0)).getText();
	}

	public static void setText(JFrame frame, String tab, String cell, int i, String text) throws Exception {
		javax.swing.text.JTextComponent t = (javax.swing.text.JTextComponent) cell(frame, tab, cell).get(i);
		javax.swing.SwingUtilities.invokeAndWait(() -> t.setText(text));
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
