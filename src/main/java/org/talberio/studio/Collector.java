package org.talberio.studio;

import java.sql.Connection;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** A collector window: it holds the database connection and shares one message area. */
public class Collector extends JFrame {
	private static final long serialVersionUID = 1L;

	public static final String newLine = "\n";

	/** The message area all collectors write into. */
	public static MyTxtArea msgArea = new MyTxtArea(6, 40);

	protected Connection conn;

	public Collector() {
	}

	public Collector(String title) {
		super(title);
	}

	/** Appends a line to the shared message area. */
	public static void setMsg(String msg) {
		msgArea.appendNewLine(msg);
	}

	public void setConnection(Connection con) {
		conn = con;
	}

	/** A text area for messages; it may be written from any thread. */
	public static class MyTxtArea extends JTextArea {
		private static final long serialVersionUID = 1L;

		public MyTxtArea(int rows, int cols) {
			super(rows, cols);
			setEditable(false);
			setLineWrap(true);
			setWrapStyleWord(true);
		}

		public void appendNewLine(final String line) {
			onEDT(new Runnable() {
				public void run() {
					append(line + newLine);
					setCaretPosition(getDocument().getLength());
				}
			});
		}

		/** Clears the text (and removes any child components). */
		public void removeAll() {
			onEDT(new Runnable() {
				public void run() {
					MyTxtArea.super.removeAll();
					setText("");
				}
			});
		}

		private static void onEDT(Runnable r) {
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeLater(r);
		}
	}
}
