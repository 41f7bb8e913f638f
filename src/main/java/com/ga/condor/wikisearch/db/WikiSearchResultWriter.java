/*
 * A lazily created singleton that owns its own MySQL connection to the `wikisearch` database,
 * using host and credentials from Conf. Construction first creates the database through a
 * server-level connection. It then connects to that database, creates the `graph`, `articles` and
 * `links` tables if missing, and prepares three inserts for writeGraph to reuse. writeGraph stores
 * a graph as one `graph` row plus article and link rows keyed by the new id. getWikiGraphProxies
 * summarises every stored graph, and getWikiGraph rebuilds one by id. Only getInstance is
 * synchronized; every other method shares one connection and one set of statements.
 */
package com.ga.condor.wikisearch.db;

import com.ga.condor.utils.Conf;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.WikiGraphInformation;
import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.BookArticle;
import com.ga.condor.wikisearch.model.node.WebArticle;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WikiSearchResultWriter {

	/**
	 * Built by the first getInstance that can connect. A failure to connect or to prepare the
	 * statements is thrown to that caller; the next call tries again.
	 */
	private static WikiSearchResultWriter	instance	= null;

	private static final String					DB_WIKISEARCH	= "wikisearch";

	/**
	 * Kept for the singleton's whole life and closed only in finalize.
	 */
	private Connection							conn				= null;

	/**
	 * The three inserts are prepared once and reused. Each call overwrites all of their parameters
	 * before executing.
	 */
	private PreparedStatement					psInsertGraph	= null;

	private PreparedStatement					psInsertArticle	= null;

	private PreparedStatement					psInsertLink		= null;

	private WikiSearchResultWriter() throws SQLException {

		String user = Conf.getUser();
		String pw = Conf.getPw();
		String host = Conf.getHost();
		String baseUrl = "jdbc:mysql://" + host + "/";

		Connection localCon = null;
		Statement stmt = null;

		try {
			// This connects without choosing a database, so CREATE DATABASE can run before
			// `wikisearch` exists. A failure here is only printed; the connection below then fails
			// if the database is still missing.
			localCon = DriverManager.getConnection(baseUrl + "?user=" + user + "&password=" + pw);
			stmt = localCon.createStatement();
			stmt.executeUpdate("CREATE DATABASE IF NOT EXISTS " + DB_WIKISEARCH);
		}
		catch(SQLException e) {
			e.printStackTrace();
		}
		finally {
			if(localCon != null) {
				try {
					localCon.close();
				}
				catch(SQLException e) {
					e.printStackTrace();
				}
			}
			if(stmt != null) {
				try {
					stmt.close();
				}
				catch(SQLException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			// The tables must exist before the statements are prepared. A failure to create them
			// is printed and preparation is still attempted; without a connection it is thrown.
			conn = DriverManager.getConnection(baseUrl + DB_WIKISEARCH, user, pw);
			createTableIfNotExistent();
		}
		catch(SQLException e) {
			if(conn == null) {
				throw e;
			}
			e.printStackTrace();
		}

		initPreparedStatements();

	}

	private void createTableIfNotExistent() throws SQLException {
		// Only `graph` has a key. Writing the same graph twice gives a second `graph` row, and
		// article and link rows are never deduplicated.
		conn.createStatement().execute(
										"CREATE TABLE IF NOT EXISTS `graph`("
												+ "`id` int(11) NOT NULL AUTO_INCREMENT, "
												+ "`title` text NOT NULL, "
												+ "PRIMARY KEY (`id`)"
												+ ") ENGINE=MyISAM  DEFAULT CHARSET=latin1 AUTO_INCREMENT=1 ;"
										);

		conn.createStatement().execute(
										"CREATE TABLE IF NOT EXISTS `articles`("
												+ "`graphid` int(11) NOT NULL, "
												+ "`url` text NOT NULL, "
												+ "`name` text NOT NULL, "
												+ "`isroot` tinyint(1) NOT NULL, "
												+ "`type` varchar(30) NOT NULL"
												+ ") ENGINE=MyISAM DEFAULT CHARSET=latin1;"
										);

		conn.createStatement().execute(
										"CREATE TABLE IF NOT EXISTS `links`("
												+ "`graphid` int(11) NOT NULL, "
												+ "`fromurl` text NOT NULL, "
												+ "`tourl` text NOT NULL, "
												+ "`link_time` datetime NOT NULL DEFAULT '0000-00-00 00:00:00'"
												+ ") ENGINE=MyISAM DEFAULT CHARSET=latin1;"
										);

	}

	/**
	 * Inits the {@link PreparedStatement}s.
	 */
	private void initPreparedStatements() throws SQLException {
		psInsertGraph = conn.prepareStatement(
												"INSERT INTO `graph` (`title`) "
														+ "VALUES (?);"
												);

		psInsertArticle = conn.prepareStatement(
												"INSERT INTO `articles` (`graphid`,`url`,`name`,`isroot`,`type`) "
														+ "VALUES (?,?,?,?,?);"
												);

		psInsertLink = conn.prepareStatement(
												"INSERT INTO `links` (`graphid` ,`fromurl` ,`tourl`, `link_time`)"
														+ "VALUES (?, ?, ?, ?);"
												);

	}

	/**
	 * Synchronized so that concurrent first callers cannot each build a writer.
	 */
	public static synchronized WikiSearchResultWriter getInstance() throws SQLException {
		if(instance == null) {
			instance = new WikiSearchResultWriter();
		}
		return instance;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try {
			if(psInsertArticle != null) {
				psInsertArticle.close();
			}
		}
		catch(Exception e) {
		}
		try {
			if(psInsertGraph != null) {
				psInsertGraph.close();
			}
		}
		catch(Exception e) {
		}
		try {
			if(psInsertLink != null) {
				psInsertLink.close();
			}
		}
		catch(Exception e) {
		}
		try {
			if(conn != null) {
				conn.close();
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * Writes all nodes and links of the input graph into the database.
	 * 
	 * @param graph
	 *            The graph to write.
	 */
	public void writeGraph(WikiGraph graph) throws SQLException {
		String title = graph.getTitle();
		psInsertGraph.setString(1, title);
		// MAX(id) for the title finds the row just inserted, because the auto-increment id grows.
		// When several graphs share the title, the newest one is chosen.
		psInsertGraph.execute();

		PreparedStatement idps = conn.prepareStatement("SELECT MAX(id) FROM `graph` WHERE title = ?;");
		idps.setString(1, title);
		final ResultSet idrs = idps.executeQuery();
		idrs.first();
		final int graphid = idrs.getInt(1);
		idrs.close();
		idps.close();

		// write articles
		String type = null;
		for(Article a : graph.getNodes()) {
			// Root status is judged by URL membership in the graph's root nodes.
			boolean isroot = graph.getRootNodes().contains(a.getUrl());

			if(a instanceof WikiArticle) {
				type = "wikiarticle";
			}
			else if(a instanceof WebArticle) {
				type = "webarticle";
			}
			else if(a instanceof BookArticle) {
				type = "bookarticle";
			}
			else {
				// Rows already inserted for this graph, including its `graph` row, stay in place
				// when this throws.
				throw new IllegalStateException("Unknown type: " + a.getClass().getName());
			}

			psInsertArticle.setInt(1, graphid);
			psInsertArticle.setString(2, a.getUrl());
			psInsertArticle.setString(3, a.getName());
			psInsertArticle.setBoolean(4, isroot);
			psInsertArticle.setString(5, type);

			psInsertArticle.execute();
		}

		// write links
		for(Map.Entry<String, Map<String, Integer>> linkentry : graph.getEdges().entrySet()) {

			// The Integer value is the number of rows to write for a pair; zero writes none. Times
			// restart at the epoch for each source. For example, source A with B counted 2 and C
			// counted 1 gets rows at 0 s, 1 s and 2 s, and the next source starts again at 0 s.
			long timestamp = 0;

			for(String targetNode : linkentry.getValue().keySet()) {
				for(int count = 0; count < linkentry.getValue().get(targetNode); ++count) {
					Timestamp linktime = new Timestamp(timestamp);

					// one second apart, the resolution of the datetime column
					timestamp += 1000;

					psInsertLink.setInt(1, graphid);
					psInsertLink.setString(2, linkentry.getKey());
					psInsertLink.setString(3, targetNode);
					psInsertLink.setTimestamp(4, linktime);
					psInsertLink.execute();
				}
			}
		}

	}

	public Set<WikiGraphInformation> getWikiGraphProxies() throws SQLException {
		Set<WikiGraphInformation> proxies = new HashSet<WikiGraphInformation>();

		// `first()` and the do-while visit every row, and an empty table leaves the set empty.
		ResultSet grs = conn.createStatement().executeQuery("Select id,title from `graph`;");

		if(grs.first()) {
			do {
				proxies.add(extractGraphProxyFrom(grs));
			}
			while(grs.next());
		}
		// Closing the statement also closes its result set.
		grs.getStatement().close();

		return proxies;
	}

	private WikiGraphInformation extractGraphProxyFrom(ResultSet grs) throws SQLException {
		long id = grs.getLong(1);
		WikiGraphInformation wgip = new WikiGraphInformation();
		wgip.setId(id);

		wgip.setSearchterm(grs.getString(2));

		// The numeric id is joined straight into each count query.
		ResultSet ars = conn.createStatement().executeQuery("SELECT Count(*) FROM `articles` WHERE graphid=" + id);
		ars.first();
		wgip.setNumNodes(ars.getInt(1));
		ars.getStatement().close();

		ars = conn.createStatement().executeQuery("SELECT Count(*) FROM `links` WHERE graphid=" + id);
		ars.first();
		wgip.setNumEdges(ars.getInt(1));
		ars.getStatement().close();

		// The root list holds article names, not URLs, and only rows flagged `isroot=1` count.
		ars = conn.createStatement().executeQuery("SELECT name from `articles` WHERE isroot=1 AND graphid=" + id);

		List<String> rootNodes = new LinkedList<String>();
		if(ars.first()) {
			do {
				rootNodes.add(ars.getString(1));
			}
			while(ars.next());

		}

		while(ars.next()) {
			rootNodes.add(ars.getString(1));
		}
		ars.getStatement().close();

		wgip.setRootNodes(rootNodes);

		return wgip;
	}

	public WikiGraph getWikiGraph(long graphId) throws SQLException {
		// Returns null when no `graph` row has this id.
		ResultSet grs = conn.createStatement().executeQuery("SELECT title FROM `graph` WHERE `id` =" + graphId);
		WikiGraph wg = null;
		String graphTitle = null;
		if(grs.first()) {
			graphTitle = grs.getString(1);
		}
		else {
			return null;
		}
		grs.getStatement().close();
		wg = new WikiGraph(graphTitle);

		ResultSet nrs = conn.createStatement().executeQuery(
															"SELECT url, name, isroot, type FROM `articles` WHERE `graphid` ="
																	+ graphId);
		Set<WikiArticle> rootNodes = new HashSet<WikiArticle>();
		if(nrs.first()) {
			do {
				String url = nrs.getString(1);
				String name = nrs.getString(2);
				int isroot = nrs.getInt(3);
				String type = nrs.getString(4);
				// create prototype nodes
				Article a = null;
				// Only `wikiarticle` rows can become root nodes; `isroot` is ignored for web and
				// book rows. Rows with any other type string are skipped.
				if(type.equals("wikiarticle")) {
					a = new WikiArticle(name, url);
					wg.addNode(a);
					if(isroot == 1) {
						rootNodes.add((WikiArticle) a);
					}
				}
				else if(type.equals("webarticle")) {
					a = new WebArticle(url, name);
					wg.addNode(a);
				}
				else if(type.equals("bookarticle")) {
					a = new BookArticle(url, name);
					wg.addNode(a);
				}
			}
			while(nrs.next());
		}
		nrs.getStatement().close();
		wg.addRootNodes(rootNodes);

		// Each `links` row becomes one `addEdge` call. A pair that writeGraph stored n times is
		// therefore added n times.
		ResultSet lrs = conn.createStatement().executeQuery("SELECT fromurl, tourl FROM `links` WHERE `graphid` =" + graphId);
		if(lrs.first())
			do {
				String from = lrs.getString(1);
				String to = lrs.getString(2);
				wg.addEdge(from, to);
			}
			while(lrs.next());
		lrs.getStatement().close();
		return wg;
	}

}
