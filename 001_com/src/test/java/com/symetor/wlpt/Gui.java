package com.symetor.wlpt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the setup windows as a user does: buttons by their text, fields in the order the code adds
 * them, and the modal JOptionPane messages the code shows (they block the thread that pressed the
 * button, so a press runs on a thread of its own). Needs a display (Xvfb).
 */
public class Gui {

	/** The components of a type inside a container, in the order they were added. */
	public static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	public static JButton button(Container c, String text) {
		for (JButton b : all(c, JButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Presses a button on a thread of its own; get() waits until its handler has returned. */
	public static FutureTask<Void> press(Container c, String text) {
		JButton b = button(c, text);
		FutureTask<Void> task = new FutureTask<Void>(b::doClick, null);
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
		return task;
	}

	/** Waits for a window of a type to show. */
	public static <T extends Window> T window(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** Waits for a JOptionPane message, answers it (JOptionPane.OK_OPTION, YES_OPTION ...) and returns its text. */
	public static String answer(int value) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows()) {
				List<JOptionPane> pane = w instanceof JDialog && w.isShowing() ? all((JDialog) w, JOptionPane.class) : new ArrayList<JOptionPane>();
				if (!pane.isEmpty()) {
					SwingUtilities.invokeAndWait(() -> pane.get(0).setValue(value));
					return String.valueOf(pane.get(0).getMessage());
				}
			}
		throw new AssertionError("no message shown");
	}
}
