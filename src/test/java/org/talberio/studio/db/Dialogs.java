package org.talberio.studio.db;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Test support: finds the showing dialogs and their components, and works them on the EDT. */
public class Dialogs {

	/** Waits up to 10 s for a showing dialog with the title. */
	public static JDialog await(String title) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** The n-th component of the type (and text, for buttons) in the container's tree. */
	public static <T extends Component> T find(Container c, Class<T> type, String text, int n) {
		List<T> all = new ArrayList<T>();
		collect(c, type, text, all);
		return n < all.size() ? all.get(n) : null;
	}

	private static <T extends Component> void collect(Container c, Class<T> type, String text, List<T> all) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				all.add(type.cast(k));
			if (k instanceof Container)
				collect((Container) k, type, text, all);
		}
	}

	/** Clicks the button later on the EDT, so a modal window it opens does not block the test. */
	public static void click(Container c, String text) throws Exception {
		final AbstractButton b = edt(() -> find(c, AbstractButton.class, text, 0));
		SwingUtilities.invokeLater(b::doClick);
		edt(() -> null);
	}

	/** Runs on the EDT and waits for the result. */
	public static <T> T edt(Callable<T> r) throws Exception {
		FutureTask<T> f = new FutureTask<T>(r);
		SwingUtilities.invokeAndWait(f);
		return f.get();
	}
}
