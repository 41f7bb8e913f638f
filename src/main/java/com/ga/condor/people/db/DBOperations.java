package com.ga.condor.people.db;

import com.ga.condor.utils.Conf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The name lookups of the people crawler. Holds its own connection to cp_namedb; the social-network
 * and e-mail databases are reached through it by their qualified names on the same server.
 */
public class DBOperations {

	private static DBOperations instance;

	private final Connection con;

	private DBOperations() throws SQLException {
		con = DriverManager.getConnection("jdbc:mysql://" + Conf.getHost() + "/" + DBConstants.NAME_DB,
				Conf.getUser(), Conf.getPw());
	}

	/** Connects on first use, and again after the connection was closed. */
	public static synchronized DBOperations getInstance() throws SQLException {
		if (instance == null || instance.con.isClosed()) {
			instance = new DBOperations();
		}
		return instance;
	}

	/**
	 * True when the first name is in cp_namedb's first-name table or is the first word of a user's
	 * name in one of the given social-network databases.
	 */
	public boolean checkFirstnameOccurence(String firstname, List<String> snDatabases) throws SQLException {
		if (exists("SELECT 1 FROM `" + DBConstants.FIRSTNAME_TABLE + "` WHERE firstname = ? LIMIT 1", firstname)) {
			return true;
		}
		for (String db : snDatabases) {
			if (exists("SELECT 1 FROM " + table(db, DBConstants.SN_USER_TABLE)
					+ " WHERE name = ? OR name LIKE ? LIMIT 1", firstname, likeEscape(firstname) + " %")) {
				return true;
			}
		}
		return false;
	}

	/** True when the first name is one of the space-separated first names assigned in the database. */
	public boolean isFirstnameInConvertedEMailDatabase(String database, String firstname) throws SQLException {
		return exists("SELECT 1 FROM " + table(database, DBConstants.EMAIL_NAME_TABLE)
				+ " WHERE CONCAT(' ', firstnames, ' ') LIKE ? LIMIT 1", "% " + likeEscape(firstname) + " %");
	}

	public boolean checkLastnameOccurence(String lastname) throws SQLException {
		return exists("SELECT 1 FROM `" + DBConstants.LASTNAME_TABLE + "` WHERE lastname = ? LIMIT 1", lastname);
	}

	/**
	 * The entries of the attribute table (pers_attributes, meta_tags or skills) that occur in the
	 * content as whole words, ignoring case and punctuation; each entry once, in table order.
	 */
	public List<String> extractAttributes(String attributeTable, String[] content) throws SQLException {
		List<String> found = new ArrayList<String>();
		if (content == null || content.length == 0) {
			return found;
		}
		String text = " " + words(String.join(" ", content)) + " ";
		PreparedStatement pS = con.prepareStatement("SELECT DISTINCT `" + DBConstants.ATTRIBUTE_COLUMN + "` FROM "
				+ table(DBConstants.NAME_DB, attributeTable));
		try {
			ResultSet rS = pS.executeQuery();
			while (rS.next()) {
				String entry = words(rS.getString(1));
				if (!entry.isEmpty() && text.contains(" " + entry + " ")) {
					found.add(rS.getString(1));
				}
			}
		} finally {
			pS.close();
		}
		return found;
	}

	private static String words(String s) {
		return s.toLowerCase().replaceAll("[^\\p{L}\\p{N}+#]+", " ").trim();
	}

	private boolean exists(String sql, String... values) throws SQLException {
		PreparedStatement pS = con.prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; i++) {
				pS.setString(i + 1, values[i]);
			}
			return pS.executeQuery().next();
		} finally {
			pS.close();
		}
	}

	private static String table(String database, String table) {
		return "`" + database.replace("`", "``") + "`.`" + table.replace("`", "``") + "`";
	}

	private static String likeEscape(String s) {
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
}
