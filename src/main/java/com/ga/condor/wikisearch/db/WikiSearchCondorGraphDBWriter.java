/*
 * Writes a WikiGraph into the `links` and `chars` tables over a connection the caller supplies.
 * The constructor creates both tables if they are missing and adds `rating` to an older `chars`
 * table, so writes can follow construction directly. createGraphWithAllNodes resolves a dataset id
 * from a name built out of the configuration. It then writes one `chars` row per node and one
 * `links` row per source-target pair, all under that id. Both inserts use `insert ignore`, so a
 * row that clashes with a unique key is dropped without an error.
 */
package com.ga.condor.wikisearch.db;

import com.ga.condor.wikisearch.WikiRatingConfiguration;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.BookArticle;
import com.ga.condor.wikisearch.model.node.WebArticle;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import org.talberio.studio.utils.DBUtils;

public class WikiSearchCondorGraphDBWriter {

	/**
	 * Owned by the caller and never closed by this class.
	 */
	private Connection	conn;

	public WikiSearchCondorGraphDBWriter(Connection con) throws SQLException {
		conn = con;
		init();
	}

	private void init() throws SQLException {
		Statement stm = null;
		try {
			stm = conn.createStatement();
			// The unique key spans dataset, target, source and time, so one pair at one timestamp
			// in one dataset can hold only one row.
			String createLinks =
					"CREATE TABLE IF NOT EXISTS `links` ("
					+ "`datasetId` int(10) unsigned NOT NULL DEFAULT '0',"
					+ "`link_from` varchar(250) NOT NULL DEFAULT '',"
					+ "`f_rank` tinyint(3) unsigned NOT NULL DEFAULT '0',"
					+ "`link_time` datetime NOT NULL DEFAULT '0000-00-00 00:00:00',"
					+ "`link_to` varchar(250) NOT NULL DEFAULT '',"
					+ "`t_rank` tinyint(3) unsigned NOT NULL DEFAULT '0',"
					+ "`level` tinyint(5) NOT NULL DEFAULT '0',"
					+ "`perma` varchar(5) NOT NULL DEFAULT 'no',"
					+ "`weight` int(10) unsigned NOT NULL DEFAULT '1',"
					+ "UNIQUE KEY `datasetId_to_from_time` (`datasetId`,`link_to`,`link_from`,`link_time`),"
					+ "KEY `link_from` (`link_from`),"
					+ "KEY `link_to` (`link_to`)"
					+ ") ENGINE=MyISAM DEFAULT CHARSET=latin1;";
			stm.execute(createLinks);

			// chars graphcreator
			String createChars =
					"CREATE TABLE IF NOT EXISTS `chars` ("
					+ "`datasetId` int(11) NOT NULL DEFAULT '0',"
					+ "`url` varchar(250) NOT NULL DEFAULT '',"
					+ "`site` varchar(150) NOT NULL DEFAULT '',"
					+ "`rank` smallint(6) unsigned NOT NULL DEFAULT '0',"
					+ "`title` tinytext NOT NULL,"
					+ "`snippet` tinytext NOT NULL,"
					+ "`cachedSize` varchar(10) NOT NULL DEFAULT '',"
					+ "`category` varchar(250) NOT NULL DEFAULT '',"
					+ "`content` longtext NOT NULL,"
					+ "`rating` int(10) unsigned NOT NULL DEFAULT '0',"
					+ "UNIQUE KEY `datasetId_url` (`datasetId`,`url`),"
					+ "KEY `datasetId_site` (`datasetId`,`site`)"
					+ ") ENGINE=MyISAM DEFAULT CHARSET=latin1;";
			stm.execute(createChars);
			// A freshly created `chars` table already has `rating`; this step only matters for a
			// table that existed without it.
			insertRatingColumnIfNotExists();

		}
		finally {
			if(stm != null) {
				stm.close();
				stm = null;
			}
		}

	}

	private void insertRatingColumnIfNotExists() throws SQLException {
		String findColumn = "rating";
		boolean foundRatingColumn = false;
		Statement statement = null;
		ResultSet rs = null;
		statement = conn.createStatement();
		// The query is run only for its metadata. Column names are compared exactly against
		// "rating".
		rs = statement.executeQuery("SELECT * FROM chars");
		ResultSetMetaData rsmd = rs.getMetaData();
		int numberOfColumns = rsmd.getColumnCount();
		
		for(int columnIndex = 1; columnIndex <= numberOfColumns; columnIndex++) {
			if(rsmd.getColumnName(columnIndex).equals(findColumn)) {
				foundRatingColumn = true;
				break;
			}
		}
		rs.close();
		statement.close();
		
		if(!foundRatingColumn) {
			statement = conn.createStatement();
			statement.execute("ALTER TABLE `chars` ADD `rating` INT NULL");
			statement.close();
		}
	}

	/**
	 * Adds a new dataset with this name into the Condor database or, if it
	 * already exists, returns the dataset ID for the existing one.
	 * 
	 * @param datasetName
	 *            The new name of the dataset.
	 */
	public int addOrGetDataset(String datasetName) throws SQLException {
		// The one-element array is the usual Java out-parameter form; its value is not read after
		// the call.
		boolean[] wasNewDataset = new boolean[] { true };
		return DBUtils.insertDatasetId(datasetName, conn, wasNewDataset);
	}

	private PreparedStatement createLinkPreparedStatement() throws SQLException {
		PreparedStatement stm = conn
				.prepareStatement(" insert ignore into links (datasetId, link_from, link_to, t_rank, f_rank, weight, level, perma, link_time)  "
									+ "values (?,?,?,?,?,?,?,?,?)");
		return stm;
	}

	private PreparedStatement createCharPreparedStatement() throws SQLException {
		PreparedStatement stm = conn
				.prepareStatement(" insert ignore into chars (datasetId, title, site, rank, category, url, content, snippet, cachedSize, rating)  "
									+ "values (?,?,?,?,?,?,?,?,?,?)");
		return stm;
	}

	public void createGraphWithAllNodes(WikiRatingConfiguration conf, WikiGraph graph, String limit)
			throws SQLException {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		// The dataset name is the configuration graph's title in quotes, then the graph's title,
		// then the rating algorithm and limit in parentheses. Writing the same graph again with
		// the same settings therefore resolves to the same dataset.
		int datasetId = addOrGetDataset("'" + conf.getGraph().getTitle() + "' " + graph.getTitle() + "( "
										+ conf.getRatingAlgorithm()
										+ ": Limit: " + limit + ")");
		writeAllNodes(datasetId, graph);
		writeAllEdges(datasetId, graph, ts);
	}

	/**
	 * Every edge in one call shares one timestamp. Weight and level are always 1, and the Integer
	 * counts in the edge map are not read, so each distinct source-target pair yields at most one
	 * row.
	 */
	private void writeAllEdges(int datasetId, WikiGraph graph, Timestamp ts) throws SQLException {
		PreparedStatement stm = null;

		Timestamp linktimestamp = new Timestamp(ts.getTime());

		try {
			Map<String, Map<String, Integer>> edges = graph.getEdges();

			for(String source : edges.keySet()) {
				Map<String, Integer> targets = edges.get(source);
				for(String target : targets.keySet()) {
					int f_rank = getRankFor(source, graph);
					int t_rank = getRankFor(target, graph);

					// A new statement is prepared and closed for every edge.
					stm = createLinkPreparedStatement();
					stm.setInt(1, datasetId);
					stm.setString(2, source); // from
					stm.setString(3, target); // to

					// The parameter order follows the column list of the insert: `t_rank` is the
					// fourth parameter and `f_rank` the fifth.
					stm.setInt(4, t_rank); // to rank
					stm.setInt(5, f_rank); // from rank

					stm.setInt(6, 1); // weight
					stm.setInt(7, 1); // level
					stm.setString(8, "no"); // perma
					stm.setTimestamp(9, linktimestamp); // time

					stm.executeUpdate();
					stm.close();
				}
			}
		}
		finally {
			// Closes the statement that was open when an update threw; after a normal run the last
			// one is already closed.
			if(stm != null) {
				if(!stm.isClosed())
					stm.close();
				stm = null;
			}
		}
	}

	/**
	 * The rank is 0 when the URL is among the graph's root nodes and 1 otherwise. For example, a
	 * root URL gets 0 and a URL it links to gets 1.
	 */
	private int getRankFor(String url, WikiGraph graph) {
		return graph.getRootNodes().contains(url) ? 0 : 1;
	}

	private void writeAllNodes(int datasetId, WikiGraph graph) throws SQLException {
		// One `chars` row per node, each with its own statement. The category comes from the first
		// `instanceof` check that matches.
		for(Article a : graph.getNodes()) {

			PreparedStatement stm = null;
			try {
				stm = createCharPreparedStatement();
				stm.setInt(1, datasetId); // datasetId
				stm.setString(2, a.getName()); // title
				// The `site` column receives the URL, the same value as `url`.
				stm.setString(3, a.getUrl()); // site
				stm.setInt(4, getRankFor(a.getUrl(), graph));
				if(a instanceof WebArticle) {
					stm.setString(5, "web");
				}
				else if(a instanceof WikiArticle) {
					stm.setString(5, "wiki");
				}
				else if(a instanceof BookArticle) {
					stm.setString(5, "book");
				}
				else {
					stm.setString(5, "UNKNOWN_article");
				}

				stm.setString(6, a.getUrl()); // url
				stm.setObject(7, "TODO: CONTENT!"); // content
				stm.setString(8, "SNIPPED"); // snippet
				stm.setString(9, "CACHED_SIZE"); // cachedSize
				// `rating` is the only per-article value besides name and URL.
				stm.setInt(10, a.getRating());
				stm.execute();
				stm.close();

			}
			finally {
				// Closes the statement when a setter or execute throws. After a normal run it is
				// already closed, and JDBC makes a second close a no-op.
				if(stm != null) {
					stm.close();
					stm = null;
				}
			}
		}
	}

}
