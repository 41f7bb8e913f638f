package org.talberio.studio.db;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.talberio.studio.CommType;

import com.ga.condor.utils.Conf;

/**
 * Host, user, password and database name of a database. Tag 0 logs into an existing database; any
 * other tag creates the database and the tables of that tag.
 */
public class DBLoginPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	protected final byte dbInfoTag;
	protected JTextField hostField = new JTextField(Conf.getHost());
	protected JTextField userField = new JTextField(Conf.getUser());
	protected JPasswordField pwField = new JPasswordField(Conf.getPw());
	protected JTextField dbField = new JTextField();
	protected JButton registerBut;
	/** The name of the database last connected to. */
	protected String database;

	public DBLoginPanel(byte dbInfoTag) {
		super(new BorderLayout(5, 5));
		this.dbInfoTag = dbInfoTag;
		JPanel fields = new JPanel(new GridLayout(4, 2, 5, 2));
		fields.add(new JLabel("Host:"));
		fields.add(hostField);
		fields.add(new JLabel("User:"));
		fields.add(userField);
		fields.add(new JLabel("Password:"));
		fields.add(pwField);
		fields.add(new JLabel("Database:"));
		fields.add(dbField);
		registerBut = new JButton(dbInfoTag == 0 ? "Login" : "Create");
		registerBut.addActionListener(this);
		JPanel buttons = new JPanel(new BorderLayout());
		buttons.add(registerBut, BorderLayout.EAST);
		add(fields, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	/** Subclasses handle the button. */
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Connects to the database of the fields, after creating it and its tables when the tag asks for
	 * a new one. Host, user and password of a working connection are stored in the settings.
	 */
	public Connection getDBconnection(JDialog owner) throws Exception {
		String host = hostField.getText().trim(), user = userField.getText().trim();
		String pw = new String(pwField.getPassword());
		String name = dbField.getText().trim();
		if (name.length() == 0 || name.indexOf('`') >= 0)
			throw new Exception("Please enter a valid database name.");
		Class.forName("com.mysql.jdbc.Driver");
		String url = "jdbc:mysql://" + host + "/";
		Connection con = null;
		try {
			if (dbInfoTag != 0) {
				try (Connection server = DriverManager.getConnection(url + "?useSSL=false", user, pw);
						Statement st = server.createStatement()) {
					// 3-byte utf8 keeps the tables' keys within MyISAM's 1000 bytes
					st.executeUpdate("CREATE DATABASE IF NOT EXISTS `" + name + "` CHARACTER SET utf8");
				}
			}
			con = DriverManager.getConnection(url + name + "?useSSL=false", user, pw);
			switch (dbInfoTag) {
			case 0:
				break;
			case 1:
				DBTableCreator.createWebsiteTables(con);
				break;
			case 2:
				DBTableCreator.createOtherTables(owner, con);
				break;
			case 3:
				DBTableCreator.createDocTables(con);
				break;
			case 4:
				DBTableCreator.createRSSFeedTables(con);
				break;
			default:
				DBTableCreator.createOtherBasicTables(con);
			}
		} catch (Exception e) {
			if (con != null)
				con.close();
			throw new Exception(e.getMessage(), e);
		}
		Conf.getInstance().set("db.host", host);
		Conf.getInstance().set("db.user", user);
		Conf.getInstance().set("db.pw", pw);
		database = name;
		return con;
	}

	/** Sets the CommType fields to the type of the connection's tables. */
	public void setCommType(Connection con) throws SQLException {
		CommType.setCommTypeFields(getCommType(con));
	}

	/**
	 * The communication type read from the tables present: comm_target e-mail (0), links website
	 * (1), docs documents (3), items RSS (4), otherwise 2.
	 */
	public static byte getCommType(Connection con) throws SQLException {
		if (hasTable(con, "comm_target"))
			return 0;
		if (hasTable(con, "links"))
			return 1;
		if (hasTable(con, "docs"))
			return 3;
		if (hasTable(con, "items"))
			return 4;
		return 2;
	}

	private static boolean hasTable(Connection con, String table) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		try (ResultSet rs = md.getTables(con.getCatalog(), null, table, new String[] { "TABLE" })) {
			return rs.next();
		}
	}
}
