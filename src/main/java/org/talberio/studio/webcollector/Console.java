package org.talberio.studio.webcollector;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.talberio.studio.Collector;
import org.talberio.studio.db.DBTableCreator;

/**
 * A collector window with a Database menu that opens or creates the database it works on, a start
 * button (made by the subclass) and the message and error areas.
 */
public class Console extends Collector {
	private static final long serialVersionUID = 1L;

	public static MyTxtArea errorMsgArea = new MyTxtArea(4, 40);

	static {
		errorMsgArea.setForeground(Color.RED);
	}

	protected JButton startBut;

	/**
	 * @param dbType
	 *            - the DBTableCreator tag of the tables "New database…" creates.
	 */
	public Console(String title, final byte dbType) {
		super(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JMenuBar bar = new JMenuBar();
		JMenu menu = new JMenu("Database");
		JMenuItem open = new JMenuItem("Open database\u2026");
		JMenuItem create = new JMenuItem("New database\u2026");
		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showDBDialog((byte) 0);
			}
		});
		create.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showDBDialog(dbType);
			}
		});
		menu.add(open);
		menu.add(create);
		bar.add(menu);
		setJMenuBar(bar);
	}

	private void showDBDialog(byte tag) {
		DBTableCreator dialog = new DBTableCreator(this, tag);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	/** Keeps the connection and enables the start button. */
	public void setConnection(Connection con) {
		super.setConnection(con);
		if (startBut != null && con != null)
			startBut.setEnabled(true);
	}

	/** Writes the message into the message area; append false replaces its text. */
	public static void setMsg(String msg, boolean append) {
		if (!append)
			msgArea.removeAll();
		msgArea.appendNewLine(msg);
	}

	/** Writes the message into the error area; append false replaces its text. */
	public static void setErrorMsg(String msg, boolean append) {
		if (!append)
			errorMsgArea.removeAll();
		errorMsgArea.appendNewLine(msg);
	}

	public static void resetMsgs() {
		msgArea.removeAll();
	}

	public static void resetErrorMsgs() {
		errorMsgArea.removeAll();
	}
}
