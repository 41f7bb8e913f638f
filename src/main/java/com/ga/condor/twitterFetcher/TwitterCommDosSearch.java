package com.ga.condor.twitterFetcher;

import com.ga.condor.graph.Query;
import com.ga.condor.utils.Conf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.talberio.studio.utils.MyLogger;

/**
 * Searches Twitter's REST API v1.1 (Conf "twitter.api", the base address, and "twitter.token", the
 * app's bearer token). A search finds users and their mention and retweet posts; a follower fetch
 * finds the followers of the users found. A user whose followers were fetched before by this
 * search is not fetched again unless research is asked for: its net is copied in the database
 * from the dataset it was stored in (see getCachedUserList).
 */
public class TwitterCommDosSearch {

	public static final Log LOG = LogFactory.getLog(TwitterCommDosSearch.class);

	public static final String DEFAULT_API = "https://api.twitter.com/1.1/";

	private static final List<String> fetchedQueries = new ArrayList<String>();

	private int nrResults = 100;
	private boolean onlyRetweets = false;
	private String geocode;
	private MyLogger log = new MyLogger(TwitterCommDosSearch.class);

	/** The users the searches found, whose follower networks a follower fetch gets. */
	private final Map<String, UserNode> foundUsers = new LinkedHashMap<String, UserNode>();
	private final Map<String, Set<String>> followersToQueries = new HashMap<String, Set<String>>();
	/** user → the dataset its followers were stored in */
	private final Map<String, String> followersFetched = new HashMap<String, String>();
	private final List<EmailDbWriter.CachedUser> cachedUsers = new ArrayList<EmailDbWriter.CachedUser>();

	/** A new search starts a new list of fetched queries. */
	public TwitterCommDosSearch() {
		synchronized (fetchedQueries) {
			fetchedQueries.clear();
		}
	}

	/** The queries searched since the latest search was made, in their order. */
	public static List<String> getFetchedQueries() {
		synchronized (fetchedQueries) {
			return new ArrayList<String>(fetchedQueries);
		}
	}

	/** The most tweets taken from one search, and the most followers taken of one user. */
	public void setNrResults(int nrResults) {
		this.nrResults = nrResults;
	}

	public void setOnlyRetweets(boolean onlyRetweets) {
		this.onlyRetweets = onlyRetweets;
	}

	/** "latitude,longitude,radius" as the search API takes it, or null. */
	public void setGeocode(String geocode) {
		this.geocode = geocode;
	}

	/**
	 * Searches the query and adds to net the users and posts of the tweets written between start and
	 * end (either may be null): the author, a mention post to each user it mentions, or for a
	 * retweet only a retweet post to the original author (with onlyRetweets, other tweets are
	 * skipped). Depth 1 searches the query; each further depth searches the screen names of the
	 * users new at the depth before.
	 */
	public void buildResult(String query, int maxDepth, TwitterGraph net, MyLogger log, Date start, Date end) {
		if (log != null)
			this.log = log;
		synchronized (fetchedQueries) {
			if (!fetchedQueries.contains(query))
				fetchedQueries.add(query);
		}
		Set<String> searched = new HashSet<String>();
		List<String> toSearch = new ArrayList<String>();
		toSearch.add(query);
		for (int depth = 1; depth <= maxDepth && !toSearch.isEmpty(); depth++) {
			List<String> newUsers = new ArrayList<String>();
			for (String term : toSearch) {
				if (!searched.add(term.toLowerCase()))
					continue;
				try {
					search(term, query, net, start, end, newUsers);
				} catch (Exception e) {
					LOG.warn("search for " + term + " failed", e);
					this.log.error("Twitter search for " + term + " failed: " + e.getMessage(), true);
				}
			}
			toSearch = newUsers;
		}
	}

	private void search(String term, String query, TwitterGraph net, Date start, Date end, List<String> newUsers) throws IOException, JSONException {
		String params = "search/tweets.json?q=" + URLEncoder.encode(term, "UTF-8") + "&result_type=recent&include_entities=true";
		if (geocode != null && !geocode.trim().isEmpty())
			params += "&geocode=" + URLEncoder.encode(geocode.trim(), "UTF-8");
		if (end != null) {
			// until takes a day and is exclusive
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			day.setTimeZone(TimeZone.getTimeZone("UTC"));
			params += "&until=" + day.format(new Date(end.getTime() + 24L * 3600 * 1000));
		}
		int taken = 0;
		String maxId = null;
		while (taken < nrResults) {
			JSONObject page = get(params + "&count=" + Math.min(100, nrResults - taken) + (maxId == null ? "" : "&max_id=" + maxId));
			JSONArray statuses = page.getJSONArray("statuses");
			boolean older = false;
			long lowest = Long.MAX_VALUE;
			for (int i = 0; i < statuses.length() && taken < nrResults; i++) {
				JSONObject tweet = statuses.getJSONObject(i);
				lowest = Math.min(lowest, tweet.getLong("id"));
				Date date = parseDate(tweet.getString("created_at"));
				if (start != null && date.before(start)) {
					// results come newest first
					older = true;
					break;
				}
				if (end != null && date.after(end))
					continue;
				if (addTweet(tweet, date, query, net, newUsers))
					taken++;
			}
			JSONObject meta = page.optJSONObject("search_metadata");
			if (older || statuses.length() == 0 || meta == null || !meta.has("next_results"))
				break;
			maxId = String.valueOf(lowest - 1);
		}
	}

	/** Adds the tweet's users and posts; false if the tweet is skipped. */
	private boolean addTweet(JSONObject tweet, Date date, String query, TwitterGraph net, List<String> newUsers) throws JSONException {
		JSONObject original = tweet.optJSONObject("retweeted_status");
		if (onlyRetweets && original == null)
			return false;
		JSONObject user = tweet.getJSONObject("user");
		String author = user.getString("screen_name");
		String org = user.optString("location", "");
		String domain = "";
		JSONObject place = tweet.optJSONObject("place");
		if (place != null) {
			org = place.optString("full_name", org);
			domain = place.optString("country_code", "");
		}
		addUser(new UserNode(author, org, domain), query, net, newUsers);
		String id = tweet.getString("id_str");
		String text = tweet.optString("text", "");
		int retweets = tweet.optInt("retweet_count", 0);
		if (original != null) {
			String to = original.getJSONObject("user").getString("screen_name");
			addUser(new UserNode(to, original.getJSONObject("user").optString("location", ""), ""), query, net, newUsers);
			net.addEdge(new Post(id, author, to, text, Post.TAG_RETWEET, date, retweets));
			return true;
		}
		JSONObject entities = tweet.optJSONObject("entities");
		JSONArray mentions = entities == null ? null : entities.optJSONArray("user_mentions");
		for (int i = 0; mentions != null && i < mentions.length(); i++) {
			String to = mentions.getJSONObject(i).getString("screen_name");
			if (to.equalsIgnoreCase(author))
				continue;
			addUser(new UserNode(to, "", ""), query, net, newUsers);
			net.addEdge(new Post(id, author, to, text, Post.TAG_MENTION, date, retweets));
		}
		return true;
	}

	private void addUser(UserNode node, String query, TwitterGraph net, List<String> newUsers) {
		if (net.addNode(node))
			newUsers.add(node.getUserName());
		UserNode found = foundUsers.get(node.getUserName());
		if (found == null)
			foundUsers.put(node.getUserName(), node);
		else
			found.fillFrom(node);
		addQuery(node.getUserName(), query);
	}

	private void addQuery(String user, String query) {
		Set<String> queries = followersToQueries.get(user);
		if (queries == null) {
			queries = new LinkedHashSet<String>();
			followersToQueries.put(user, queries);
		}
		queries.add(query);
	}

	/**
	 * The follower networks of the users found: each user with at most num of its followers, a
	 * follower link from each follower to it. A user fetched before is not fetched again unless
	 * doResearch: it goes to the cached user list instead.
	 */
	public TwitterGraph fetchFollowerNetwork(int num, boolean doResearch) {
		TwitterGraph net = new TwitterGraph();
		Date now = new Date();
		for (UserNode user : new ArrayList<UserNode>(foundUsers.values())) {
			net.addNode(user);
			String name = user.getUserName();
			Set<String> queries = new LinkedHashSet<String>(followersToQueries.get(name));
			if (!doResearch && followersFetched.containsKey(name)) {
				List<String> datasets = new ArrayList<String>();
				for (String query : queries)
					datasets.add(Query.getNormalizedDsName(query) + "_followers");
				cachedUsers.add(new EmailDbWriter.CachedUser(name, followersFetched.get(name), datasets));
				continue;
			}
			try {
				for (UserNode follower : followers(name, num)) {
					net.addNode(follower);
					net.addEdge(new Post("follower", follower.getUserName(), name, "", Post.TAG_FOLLOWER, now, 0));
					for (String query : queries)
						addQuery(follower.getUserName(), query);
				}
				followersFetched.put(name, Query.getNormalizedDsName(queries.iterator().next()) + "_followers");
			} catch (Exception e) {
				LOG.warn("followers of " + name + " failed", e);
				log.error("Could not fetch the followers of " + name + ": " + e.getMessage(), true);
			}
		}
		return net;
	}

	/**
	 * The follower network with the follower links among all its users: also the followers of each
	 * follower (at most num) that are in the network already. These further lookups depend on the
	 * network and are always made.
	 */
	public TwitterGraph fetchWholeFollowerNet(int num, boolean doResearch) {
		TwitterGraph net = fetchFollowerNetwork(num, doResearch);
		Date now = new Date();
		for (UserNode user : new ArrayList<UserNode>(net.getNodes())) {
			String name = user.getUserName();
			if (foundUsers.containsKey(name))
				continue;
			try {
				for (UserNode follower : followers(name, num))
					if (net.getNode(follower.getUserName()) != null)
						net.addEdge(new Post("follower", follower.getUserName(), name, "", Post.TAG_FOLLOWER, now, 0));
			} catch (Exception e) {
				LOG.warn("followers of " + name + " failed", e);
				log.error("Could not fetch the followers of " + name + ": " + e.getMessage(), true);
			}
		}
		return net;
	}

	private List<UserNode> followers(String name, int num) throws IOException, JSONException {
		List<UserNode> result = new ArrayList<UserNode>();
		String cursor = "-1";
		while (result.size() < num && !"0".equals(cursor)) {
			JSONObject page = get("followers/list.json?screen_name=" + URLEncoder.encode(name, "UTF-8") + "&count="
					+ Math.min(200, num - result.size()) + "&cursor=" + cursor + "&skip_status=true");
			JSONArray users = page.getJSONArray("users");
			for (int i = 0; i < users.length() && result.size() < num; i++) {
				JSONObject u = users.getJSONObject(i);
				result.add(new UserNode(u.getString("screen_name"), u.optString("location", ""), ""));
			}
			cursor = users.length() == 0 ? "0" : page.optString("next_cursor_str", "0");
		}
		return result;
	}

	/** user → the queries that reached it, directly or as a follower */
	public Map<String, Set<String>> getFollowersToQueries() {
		return followersToQueries;
	}

	/** The users of the latest follower fetches whose nets are to be copied in the database. */
	public List<EmailDbWriter.CachedUser> getCachedUserList() {
		return cachedUsers;
	}

	public void clearFollowerToGetFRomDBCache() {
		cachedUsers.clear();
	}

	private JSONObject get(String path) throws IOException, JSONException {
		String api = Conf.get("twitter.api", DEFAULT_API);
		if (!api.endsWith("/"))
			api += "/";
		HttpURLConnection c = (HttpURLConnection) new URL(api + path).openConnection();
		c.setRequestProperty("Authorization", "Bearer " + Conf.get("twitter.token", ""));
		int code = c.getResponseCode();
		InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			in.close();
		}
		String body = new String(buf.toByteArray(), "UTF-8");
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + code + " from " + path + ": " + body);
		return new JSONObject(body);
	}

	private static Date parseDate(String createdAt) throws JSONException {
		try {
			return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(createdAt);
		} catch (ParseException e) {
			throw new JSONException("bad date " + createdAt);
		}
	}
}
