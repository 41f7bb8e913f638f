package org.talberio.studio.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtils {

	/** The name of the connection's database, "unknown" for null, none or a failure. */
	public static String getDatabaseName(Connection con) {
		if (con == null)
			return "unknown";
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT DATABASE()")) {
			String name = rs.next() ? rs.getString(1) : null;
			return name == null ? "unknown" : name;
		} catch (SQLException e) {
			return "unknown";
		}
	}

	/**
	 * The id of the dataset in the datasets table. A new name gets a row with the next free id;
	 * wasNew[0] tells whether it was new.
	 */
	public static int insertDatasetId(String name, Connection con, boolean[] wasNew) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("SELECT datasetId FROM datasets WHERE dataset = ?")) {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				if (wasNew != null && wasNew.length > 0)
					wasNew[0] = false;
				return rs.getInt(1);
			}
		}
		int id;
		try (Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(datasetId), 0) + 1 FROM datasets")) {
			rs.next();
			id = rs.getInt(1);
		}
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO datasets (datasetId, dataset) VALUES (?, ?)")) {
			ps.setInt(1, id);
			ps.setString(2, name);
			ps.executeUpdate();
		}
		if (wasNew != null && wasNew.length > 0)
			wasNew[0] = true;
		return id;
	}
}
