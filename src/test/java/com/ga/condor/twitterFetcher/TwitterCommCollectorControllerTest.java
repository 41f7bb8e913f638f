/*
 * Runs TwitterCommCollectorController against the canned API answers set up by TestEnv.stub, with
 * the API base and token given as system properties. Each test works on a fresh database. The
 * helper controller() replaces con and returns a new controller bound to it. The helper com()
 * calls processCom for one query over a window counted in minutes before now. The helpers links()
 * and actors() read back a named dataset as sorted strings. After each test, the API property is
 * restored and stt is cleared, so a test that changes them does not affect the next one.
 */
package com.ga.condor.twitterFetcher;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.talberio.studio.utils.MyLogger;

import com.ga.condor.TestEnv;
import com.ga.condor.graph.Query;

import stubs.WikiStub;

/** The Twitter collector through the stand-in (stubs/data/twitter) and MariaDB. */
public class TwitterCommCollectorControllerTest {

	/**
	 * Milliseconds in a minute, used to turn the window bounds into dates.
	 */
	static final long MIN = 60000L;
	static final String API = "http://api.twitter.com/1.1/";
	final MyLogger log = new MyLogger(TwitterCommCollectorControllerTest.class);
	/**
	 * Connection of the current test's database; controller() closes the previous one before
	 * opening another, and close() closes the last.
	 */
	Connection con;

	@BeforeClass
	public static void stub() throws Exception {
		TestEnv.stub();
		System.setProperty("twitter.api", API);
		System.setProperty("twitter.token", "test-token");
	}

	@After
	public void close() throws Exception {
		// Reset because the cache test points the API at an unreachable host.
		System.setProperty("twitter.api", API);
		System.clearProperty("stt");
		if (con != null)
			con.close();
	}

	/**
	 * Each call opens a fresh database named t_twitter_ plus db, sets the connection on the new
	 * controller, then calls setUp.
	 */
	TwitterCommCollectorController controller(String db) throws Exception {
		if (con != null)
			con.close();
		con = TestEnv.freshDb("t_twitter_" + db);
		TwitterCommCollectorController c = new TwitterCommCollectorController();
		c.setConn(con);
		c.setUp(log);
		return c;
	}

	/** processCom of the query over the minutes [startMin, endMin] before now. */
	void com(TwitterCommCollectorController c, String query, int depth, long startMin, long endMin) {
		// Defaults num to 50 tweets.
		com(c, query, 50, depth, startMin, endMin);
	}

	/**
	 * startMin is the older bound: startMin 1440 and endMin 0 give the last 24 hours.
	 */
	void com(TwitterCommCollectorController c, String query, int num, int depth, long startMin, long endMin) {
		long now = System.currentTimeMillis();
		c.processCom(Arrays.asList(new Query(query)), num, depth, log, new Date(now - startMin * MIN), new Date(now - endMin * MIN));
	}

	/**
	 * Returns the first column of each row, with dataset bound to the query's single parameter.
	 */
	List<String> rows(String sql, String dataset) throws Exception {
		List<String> rows = new ArrayList<String>();
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, dataset);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
			rows.add(rs.getString(1));
		ps.close();
		return rows;
	}

	/** the dataset's links as from>to:tag */
	List<String> links(String dataset) throws Exception {
		// Joins each comm to its targets on datasetId and comm_id, and to datasets by name, so one
		// row is produced per target.
		return rows("SELECT CONCAT(c.comm_from, '>', t.comm_to, ':', t.tag) l FROM comm c JOIN comm_target t"
				+ " ON t.datasetId = c.datasetId AND t.comm_id = c.comm_id JOIN datasets d ON d.datasetId = c.datasetId"
				+ " WHERE d.dataset = ? ORDER BY l", dataset);
	}

	List<String> actors(String dataset) throws Exception {
		// ORDER BY 1 sorts by mailaddress.
		return rows("SELECT mailaddress FROM chars c JOIN datasets d ON d.datasetId = c.datasetId WHERE d.dataset = ? ORDER BY 1",
				dataset);
	}

	static List<String> list(String... s) {
		return Arrays.asList(s);
	}

	@Test
	public void processComStoresUsersAndPostsAndSendsThemToTheTrunk() throws Exception {
		// TRUNK_RECEIVED is shared by every test, so the count is taken first and the checks are
		// relative to it.
		int sent = WikiStub.TRUNK_RECEIVED.size();
		TwitterCommCollectorController c = controller("com");
		com(c, "Java", 1, 24 * 60, 0);
		assertEquals(list("alice", "bob", "carol", "frank"), actors("java_comm"));
		assertEquals(list("alice>bob:to", "bob>alice:rt", "carol>alice:to"), links("java_comm"));
		// Retweet counts are listed in sender order; only the first two senders' tweets were
		// retweeted once.
		assertEquals(list("1", "1", "0"), rows("SELECT retweetCount FROM comm WHERE comm_from IN ('alice', 'bob', 'carol')"
				+ " AND datasetId = (SELECT datasetId FROM datasets WHERE dataset = ?) ORDER BY comm_from", "java_comm"));
		assertEquals(sent + 1, WikiStub.TRUNK_RECEIVED.size());
		// The entry this run added holds the JSON under "json"; its three edges match the three
		// links above.
		JSONObject json = new JSONObject(WikiStub.TRUNK_RECEIVED.get(sent).get("json"));
		assertEquals("Java", json.getString("query"));
		assertEquals(3, json.getJSONArray("edges").length());

		System.setProperty("stt", "false");
		com(controller("com"), "Java", 1, 24 * 60, 0);
		// With stt set to "false", the second run adds nothing to the trunk.
		assertEquals(sent + 1, WikiStub.TRUNK_RECEIVED.size());
	}

	@Test
	public void fetchFollowerNetworkWithAndWithoutTheWholeNet() throws Exception {
		List<String> star = list("alice>bob:fol", "alice>carol:fol", "bob>alice:fol", "carol>alice:fol", "erin>frank:fol",
				"gina>carol:fol", "henry>bob:fol", "ivan>alice:fol");
		TwitterCommCollectorController c = controller("followers");
		com(c, "java", 1, 24 * 60, 0);
		c.fetchFollowerNetwork(10, false);
		// The eight fol links each involve a user found by the query.
		assertEquals(star, links("java_followers"));
		assertEquals(list("alice", "bob", "carol", "erin", "frank", "gina", "henry", "ivan"), actors("java_followers"));

		c = controller("whole");
		// With all followers fetched, two more links between followers themselves are added.
		c.setFetchAllFollowers(true);
		com(c, "java", 1, 24 * 60, 0);
		c.fetchFollowerNetwork(10, false);
		List<String> whole = new ArrayList<String>(star);
		whole.addAll(list("carol>ivan:fol", "ivan>henry:fol"));
		// Sorted to match the ORDER BY l of links.
		whole.sort(null);
		assertEquals(whole, links("java_followers"));
	}

	@Test
	public void eachFurtherDepthSearchesTheUsersFound() throws Exception {
		// Depth 2 adds two links to the three of depth 1.
		com(controller("depth"), "java", 2, 24 * 60, 0);
		// gina and henry mention or retweet users of depth 1; ivan mentions only henry (depth 3)
		assertEquals(list("alice>bob:to", "bob>alice:rt", "carol>alice:to", "gina>carol:to", "henry>gina:rt"),
				links("java_comm"));
	}

	@Test
	public void onlyRetweetsKeepsRetweetsAndTheirUsersOnly() throws Exception {
		TwitterCommCollectorController c = controller("rt");
		c.setOnlyRetweets(true);
		// one result: the search pages on past frank's and carol's newer tweets to bob's retweet
		com(c, "java", 1, 1, 24 * 60, 0);
		assertEquals(list("bob>alice:rt"), links("java_comm"));
		assertEquals(list("alice", "bob"), actors("java_comm"));
	}

	@Test
	public void onlyTweetsWithinTheTimeWindowCountUpToNum() throws Exception {
		TwitterCommCollectorController c = controller("window");
		// four days back, ending before frank's tweet an hour ago: the three newest are carol's,
		// bob's and alice's; dave's three days ago is one too many
		com(c, "java", 3, 1, 4 * 24 * 60, 90);
		// num 3 yields the three links of the three newest tweets in the window.
		assertEquals(list("alice>bob:to", "bob>alice:rt", "carol>alice:to"), links("java_comm"));
		com(c, "java", 4, 1, 4 * 24 * 60, 90);
		// num 4 adds one more tweet, whose sender and target bring in two more actors.
		assertEquals(list("alice", "bob", "carol", "dave", "erin"), actors("java_comm"));
		// the last six hours: alice's tweet ten hours ago is out
		com(c = controller("window6h"), "java", 1, 6 * 60, 0);
		assertEquals(list("bob>alice:rt", "carol>alice:to"), links("java_comm"));
	}

	@Test
	public void followersFetchedBeforeAreCopiedUnlessResearched() throws Exception {
		TwitterCommCollectorController c = controller("cache");
		com(c, "java", 1, 24 * 60, 0);
		c.fetchFollowerNetwork(10, false);
		com(c, "coffee", 1, 24 * 60, 0);
		// from here on the API cannot be reached: what comes must come from the database
		System.setProperty("twitter.api", "http://nowhere.example/");
		// With true, nothing is copied from the stored java dataset, and the unreachable API
		// yields no links.
		c.fetchFollowerNetwork(10, true);
		assertEquals(list(), links("coffee_followers"));
		c.fetchFollowerNetwork(10, false);
		// carol's net as java stored it: its followers and the links among them
		assertEquals(list("alice>carol:fol", "carol>alice:fol", "gina>carol:fol"), links("coffee_followers"));
	}
}
