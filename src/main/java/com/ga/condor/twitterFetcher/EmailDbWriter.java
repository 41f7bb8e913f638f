package com.ga.condor.twitterFetcher;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.talberio.studio.db.DBTableCreator;
import org.talberio.studio.utils.DBUtils;

/**
 * Writes an actor network into the e-mail tables (datasets, chars, comm, comm_target), which it
 * makes if they are missing. An actor is a chars row; a link is a comm row (the message of the
 * sender) with one comm_target row per recipient. Links of one sender at the same second in a
 * dataset share one comm row, as the comm table's unique key demands. The comm table gets a
 * retweetCount column if it has none. The connection stays the caller's: close() only releases
 * the writer's statements.
 */
public class EmailDbWriter {

	/** The net of one user, to be copied from the dataset it was stored in into other datasets. */
	public static class CachedUser {
		public final String userName;
		public final String fromDataset;
		public final Set<String> toDatasets;

		public CachedUser(String userName, String fromDataset, Collection<String> toDatasets) {
			this.userName = userName;
			this.fromDataset = fromDataset;
			this.toDatasets = new LinkedHashSet<String>(toDatasets);
		}
	}

	private final Connection conn;
	private PreparedStatement insertChar, findComm, maxComm, insertComm, findTarget, insertTarget;

	public EmailDbWriter(Connection conn) throws SQLException {
		this.conn = conn;
		DBTableCreator.createMailTables(conn);
		DatabaseMetaData meta = conn.getMetaData();
		ResultSet rs = meta.getColumns(conn.getCatalog(), null, "comm", "retweetCount");
		boolean hasColumn = rs.next();
		rs.close();
		if (!hasColumn) {
			Statement st = conn.createStatement();
			st.execute("ALTER TABLE comm ADD retweetCount INT NOT NULL DEFAULT 0");
			st.close();
		}
		insertChar = conn.prepareStatement("INSERT IGNORE INTO chars (datasetId, mailaddress, organization, domain) VALUES (?, ?, ?, ?)");
		findComm = conn.prepareStatement("SELECT comm_id FROM comm WHERE datasetId = ? AND comm_from = ? AND comm_time = ?");
		maxComm = conn.prepareStatement("SELECT COALESCE(MAX(comm_id), 0) + 1 FROM comm WHERE datasetId = ?");
		insertComm = conn.prepareStatement("INSERT INTO comm (datasetId, comm_id, comm_from, comm_subject, comm_time, comm_content, timestamp, retweetCount) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		findTarget = conn.prepareStatement("SELECT 1 FROM comm_target WHERE datasetId = ? AND comm_id = ? AND comm_to = ? AND tag = ?");
		insertTarget = conn.prepareStatement("INSERT INTO comm_target (datasetId, comm_id, comm_to, tag) VALUES (?, ?, ?, ?)");
	}

	/** The id of the dataset with this name, added if it is new. */
	public int addOrGetDataset(String name) throws SQLException {
		return DBUtils.insertDatasetId(name, conn, new boolean[] { true });
	}

	/** Adds the actor to the dataset unless it is there already. The actor table keeps no time. */
	public void insertNode(int datasetId, String name, String organization, String domain, Date date) throws SQLException {
		insertChar.setInt(1, datasetId);
		insertChar.setString(2, name);
		insertChar.setString(3, cut(organization, 50));
		insertChar.setString(4, cut(domain, 50));
		insertChar.executeUpdate();
	}

	/**
	 * Stores the link as a comm row and its comm_target row; a link already stored is not stored
	 * again. Both ends become actors of the dataset if they are not yet.
	 */
	public void insertSingleLink(int datasetId, String title, String from, String to, String content, String tag, Date date, int retweetCount) throws SQLException {
		insertNode(datasetId, from, "", "", date);
		insertNode(datasetId, to, "", "", date);
		// the datetime column keeps whole seconds
		Timestamp time = new Timestamp(date.getTime() / 1000 * 1000);
		findComm.setInt(1, datasetId);
		findComm.setString(2, from);
		findComm.setTimestamp(3, time);
		ResultSet rs = findComm.executeQuery();
		Integer commId = rs.next() ? rs.getInt(1) : null;
		rs.close();
		if (commId == null) {
			maxComm.setInt(1, datasetId);
			rs = maxComm.executeQuery();
			rs.next();
			commId = rs.getInt(1);
			rs.close();
			insertComm.setInt(1, datasetId);
			insertComm.setInt(2, commId);
			insertComm.setString(3, from);
			insertComm.setString(4, cut(title, 250));
			insertComm.setTimestamp(5, time);
			insertComm.setString(6, content);
			insertComm.setTimestamp(7, time);
			insertComm.setInt(8, retweetCount);
			insertComm.executeUpdate();
		}
		findTarget.setInt(1, datasetId);
		findTarget.setInt(2, commId);
		findTarget.setString(3, to);
		findTarget.setString(4, tag);
		rs = findTarget.executeQuery();
		boolean known = rs.next();
		rs.close();
		if (!known) {
			insertTarget.setInt(1, datasetId);
			insertTarget.setInt(2, commId);
			insertTarget.setString(3, to);
			insertTarget.setString(4, tag);
			insertTarget.executeUpdate();
		}
	}

	/**
	 * Copies the net of each cached user from the dataset it was stored in into its target
	 * datasets: the user, the senders of the links to it, and the links among them. A missing
	 * source dataset copies nothing; a target equal to the source is skipped.
	 */
	public void copyNetFromOtherDataset(List<CachedUser> cachedUsers) throws SQLException {
		for (CachedUser user : cachedUsers) {
			Integer source = null;
			PreparedStatement ps = conn.prepareStatement("SELECT datasetId FROM datasets WHERE dataset = ?");
			ps.setString(1, user.fromDataset);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				source = rs.getInt(1);
			ps.close();
			if (source == null)
				continue;

			Set<String> members = new LinkedHashSet<String>();
			members.add(user.userName);
			ps = conn.prepareStatement("SELECT DISTINCT c.comm_from FROM comm c JOIN comm_target t ON t.datasetId = c.datasetId AND t.comm_id = c.comm_id WHERE c.datasetId = ? AND t.comm_to = ?");
			ps.setInt(1, source);
			ps.setString(2, user.userName);
			rs = ps.executeQuery();
			while (rs.next())
				members.add(rs.getString(1));
			ps.close();

			List<Object[]> nodes = new ArrayList<Object[]>();
			ps = conn.prepareStatement("SELECT mailaddress, organization, domain FROM chars WHERE datasetId = ? AND mailaddress = ?");
			for (String member : members) {
				ps.setInt(1, source);
				ps.setString(2, member);
				rs = ps.executeQuery();
				while (rs.next())
					nodes.add(new Object[] { rs.getString(1), rs.getString(2), rs.getString(3) });
			}
			ps.close();

			List<Object[]> links = new ArrayList<Object[]>();
			ps = conn.prepareStatement("SELECT c.comm_subject, c.comm_from, t.comm_to, c.comm_content, t.tag, c.comm_time, c.retweetCount FROM comm c JOIN comm_target t ON t.datasetId = c.datasetId AND t.comm_id = c.comm_id WHERE c.datasetId = ? AND c.comm_from = ?");
			for (String member : members) {
				ps.setInt(1, source);
				ps.setString(2, member);
				rs = ps.executeQuery();
				while (rs.next())
					if (members.contains(rs.getString(3)))
						links.add(new Object[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getTimestamp(6), rs.getInt(7) });
			}
			ps.close();

			for (String target : user.toDatasets) {
				int datasetId = addOrGetDataset(target);
				if (datasetId == source)
					continue;
				for (Object[] n : nodes)
					insertNode(datasetId, (String) n[0], (String) n[1], (String) n[2], null);
				for (Object[] l : links)
					insertSingleLink(datasetId, (String) l[0], (String) l[1], (String) l[2], (String) l[3], (String) l[4], (Date) l[5], (Integer) l[6]);
			}
		}
	}

	/** Releases the writer's statements; the connection stays open. */
	public void close() throws SQLException {
		for (PreparedStatement ps : new PreparedStatement[] { insertChar, findComm, maxComm, insertComm, findTarget, insertTarget })
			ps.close();
	}

	private static String cut(String s, int max) {
		if (s == null)
			return "";
		return s.length() > max ? s.substring(0, max) : s;
	}
}
