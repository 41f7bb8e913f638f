/*
 * Builds a Twitter communication network for each search query, stores its users and posts in the
 * database and can post each network as JSON to a remote endpoint. TwitterCommDosSearch does the
 * searching and fetching, and EmailDbWriter writes nodes and links into one dataset per query.
 * setUp must be called before processCom or fetchFollowerNetwork, because it creates the search
 * object both of them use. setConn must supply the connection before any database write. The
 * MyLogger in log is shared by all methods, and processCom replaces it with the logger it is
 * given.
 */
package com.ga.condor.twitterFetcher;

import com.ga.condor.graph.Query;
import com.ga.condor.utils.Conf;
import com.ga.condor.utils.DateUtils;
import com.ga.condor.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.talberio.studio.utils.MyLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterCommCollectorController {

	/**
	 * Detailed failures with exception text go to this static logger, while the instance MyLogger
	 * gets the shorter messages.
	 */
	public static final Log LOG = LogFactory.getLog(TwitterCommCollectorController.class);

	private Connection conn;
	private boolean fetchAllFollowers = false;
	private TwitterCommDosSearch dos;
	/**
	 * Read from the Conf key "stt" when the object is built, and true if that key is absent.
	 */
	protected boolean sendToTrunk;
	private boolean onlyRetweets = false;

	protected String trunkLocation = "http://trunk.example/twt/receive.php";

	MyLogger log;
	/**
	 * Stays null unless setGeocode is called; processCom copies it both to the search and to every
	 * Query.
	 */
	private String geocode;

	public TwitterCommCollectorController() {
		super();
		sendToTrunk = Conf.getBoolean("stt", true);
	}

	public MyLogger getLog() {
		return log;
	}

	public void setLog(MyLogger log) {
		this.log = log;
	}

	public boolean isSendToTrunk() {
		return sendToTrunk;
	}

	public void setSendToTrunk(boolean sendToTrunk) {
		this.sendToTrunk = sendToTrunk;
	}

	public void setFetchAllFollowers(boolean selected) {
		this.fetchAllFollowers = selected;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Calling this again creates a new search object, which drops any follower or user cache held
	 * by the previous one.
	 */
	public void setUp(MyLogger log) {
		dos = new TwitterCommDosSearch();
		this.log = log;
	}

	/**
	 * Runs every search first and writes to the database only afterwards, so all graphs are in
	 * memory at once. On an SQLException it returns null, but rows already written stay in the
	 * database. The one timestamp taken at the start is sent with every query's trunk upload.
	 */
	public Map<Query, TwitterGraph> processCom(List<Query> queries, int num, int maxDepth, MyLogger log, Date startTime, Date endTime) {
		Date date = new Date();
		this.log = log;

		dos.setNrResults(num);
		dos.setOnlyRetweets(isOnlyRetweets());
		dos.setGeocode(geocode);

		Map<Query, TwitterGraph> result = new HashMap<Query, TwitterGraph>();
		// Queries are HashMap keys, so a later query equal to an earlier one replaces that query's
		// graph.
		for (Query query : queries) {
			query.setGeocode(geocode);
			TwitterGraph net = new TwitterGraph();
			dos.buildResult(query.getQueryText(), maxDepth, net, log, startTime, endTime);
			result.put(query, net);
		}

		EmailDbWriter writer = null;
		try {
			writer = new EmailDbWriter(conn);
			for (Query query : result.keySet()) {
				TwitterGraph net = result.get(query);

				log.info("Inserting results for " + query.getQueryText() + " in database (" + net.getNodes().size() + " nodes, " + net.getEdges().size() + " edges)", true);

				// Each query's dataset name is its normalized name plus "_comm".
				int datasetId = writer.addOrGetDataset(query.getNormalizedDsName() + "_comm");

				for (UserNode userNode : net.getNodes()) {
					// A failure on one node is logged and skipped, and the remaining nodes and
					// links are still inserted.
					try {
						writer.insertNode(datasetId, userNode.getUserName(), userNode.getOrganization(), userNode.getDomain(), new Date());
					} catch (Exception ex) {
						LOG.warn("could not add node " + userNode + " " + StringUtils.print(ex));
						log.info("WARNING: could not add node " + userNode, true);
					}
				}

				for (Post post : net.getEdges()) {
					try {
						writer.insertSingleLink(datasetId, post.getTitle(), post.getFrom(), post.getTo(), post.getContent(), post.getTag(), post.getDate(), post.getRetweetCount());
					} catch (Exception ex) {
						LOG.warn("could not add link " + post + " " + StringUtils.print(ex));
						log.info("WARNING: could not add link " + post, true);
					}
				}
				// send data to trunk
				sendToTrunk(net, query.getQueryText(), date);
			}
		} catch (SQLException e) {
			String text = "Something bad happend to the database connection, please try again - ";
			LOG.error(text, e);
			log.error(text, true);
			return null;
		} finally {
			closeWriter(writer);
		}

		return result;
	}

	/**
	 * Does nothing when uploads are off or the graph yields no edge JSON. Otherwise it posts one
	 * form field, json, holding userId, query, date, version, id2 and the edge list, URL-encoded
	 * as UTF-8.
	 */
	private void sendToTrunk(TwitterGraph net, String query, Date date) {
		if (!isSendToTrunk())
			return;

		JSONArray json = net.generateJsonEdgeListOnlyComm();
		if (json == null)
			return;
		HttpURLConnection conn = null;
		try {
			JSONObject jo = new JSONObject();
			// Writing the id back to Conf makes later uploads reuse the same random id instead of
			// creating a new one each time.
			String uuid = Conf.get("anonymousId", UUID.randomUUID().toString());
			Conf.getInstance().set("anonymousId", uuid);
			jo.put("userId", uuid);
			jo.put("query", query);
			String dateStr = DateUtils.dateToString(date, DateUtils.STANDARD_DATE_FORMAT);
			jo.put("date", dateStr);
			String version = "2.6.4";
			jo.put("version", version);
			// id2 is the hex MD5 of the other fields joined together with a fixed suffix.
			String id2 = code(uuid + query + dateStr + version + "menu");
			jo.put("id2", id2);

			jo.putOpt("edges", json);

			String jsonStr = jo.toString();
			if (jsonStr == null)
				return;

			String data = "json=" + URLEncoder.encode(jsonStr, "UTF-8");
			URL url = new URL(trunkLocation);
			// open connection
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// write parameters
			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(data);
			writer.flush();

			// Get the response
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			// Reading the response to the end completes the request; each line is only printed to
			// standard output.
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
			writer.close();
			reader.close();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// a trunk that cannot be reached or answers an error leaves no connection open
			if (conn != null)
				conn.disconnect();
		}

	}

	/**
	 * Hashes the string's default-charset bytes with MD5. BigInteger with signum 1 keeps the value
	 * positive, and %032X pads it to 32 uppercase hex digits, so a digest starting with a zero
	 * byte still gives "00..." rather than a shorter string.
	 */
	private String code(String string) {
		try {
			MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.update(string.getBytes());
			BigInteger hash = new BigInteger(1, md.digest());
			return String.format("%1$032X", hash);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private boolean isFetchAllFollowers() {
		return fetchAllFollowers;
	}

	/**
	 * Each query from TwitterCommDosSearch.getFetchedQueries gets its own "_followers" dataset. A
	 * node is inserted once into every dataset whose query maps to that user. A link is inserted
	 * once for each query of its sender and then once for each query of its receiver. doResearch
	 * is passed straight to the fetch call.
	 */
	protected void fetchFollowerNetwork(int num, boolean doResearch) {
		// fetch follower net
		TwitterGraph net = null;

		if (isFetchAllFollowers()) {
			net = dos.fetchWholeFollowerNet(num, doResearch);
		} else {
			net = dos.fetchFollowerNetwork(num, doResearch);
		}

		// save data in database
		EmailDbWriter writer = null;
		try {
			writer = new EmailDbWriter(conn);

			Map<String, Integer> datasetByFollowerSearch = new HashMap<String, Integer>();
			for (String query : TwitterCommDosSearch.getFetchedQueries()) {
				int datasetId = writer.addOrGetDataset(Query.getNormalizedDsName(query) + "_followers");
				datasetByFollowerSearch.put(query, datasetId);
			}

			log.info("Inserting follower networkin database (" + net.getNodes().size() + " nodes, " + net.getEdges().size() + " edges)", true);

			for (UserNode userNode : net.getNodes()) {
				try {
					for (String query : dos.getFollowersToQueries().get(userNode.getUserName())) {
						writer.insertNode(datasetByFollowerSearch.get(query), userNode.getUserName(), userNode.getOrganization(), userNode.getDomain(), new Date());
					}
				} catch (Exception ex) {
					LOG.warn("could not add node " + userNode + " " + StringUtils.print(ex));
					log.info("WARNING: could not add node " + userNode, true);
				}
			}

			for (Post post : net.getEdges()) {
				try {

					for (String query : dos.getFollowersToQueries().get(post.getFrom())) {
						writer.insertSingleLink(datasetByFollowerSearch.get(query), post.getTitle(), post.getFrom(), post.getTo(), post.getContent(), post.getTag(), post.getDate(), post.getRetweetCount());
					}
					for (String query : dos.getFollowersToQueries().get(post.getTo())) {
						writer.insertSingleLink(datasetByFollowerSearch.get(query), post.getTitle(), post.getFrom(), post.getTo(), post.getContent(), post.getTag(), post.getDate(), post.getRetweetCount());
					}
				} catch (Exception ex) {
					LOG.warn("could not add link " + post + " " + StringUtils.print(ex));
					log.info("WARNING: could not add link " + post, true);
				}
			}
			// After the inserts, the network of the cached users is copied from other datasets,
			// and the cache is cleared so the next call starts empty.
			writer.copyNetFromOtherDataset(dos.getCachedUserList());
			dos.clearFollowerToGetFRomDBCache();

		} catch (SQLException e) {
			e.printStackTrace();
			log.error("Could not save the follower network: " + e.getMessage(), true);
		} finally {
			closeWriter(writer);
		}
	}

	/**
	 * Accepts null, and logs a close failure instead of throwing, so the finally blocks never
	 * replace the caller's result or exception.
	 */
	private void closeWriter(EmailDbWriter writer) {
		if (null != writer)
			try {
				writer.close();
			} catch (SQLException e) {
				LOG.error("Could not close DB connection. ", e);
				log.error("Could not close DB connection. ", true);
			}
	}

	public void setOnlyRetweets(boolean selected) {
		this.onlyRetweets = selected;
	}

	public boolean isOnlyRetweets() {
		return onlyRetweets;
	}

	public void setGeocode(String geocode) {
		this.geocode = geocode;
	}
}
