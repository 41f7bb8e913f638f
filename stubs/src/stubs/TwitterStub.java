/*
 * Unlike Twitter, any Authorization header of the form Bearer followed by some text is accepted,
 * and a user's id_str is made from the screen name's hash rather than assigned by the service.
 */
package stubs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for Twitter's REST API v1.1 (host api.twitter.com, reached over http:// through the
 * proxy): search/tweets.json (q, count, max_id, until, geocode) and followers/list.json
 * (screen_name, count, cursor), both asking for a bearer token. Answers are computed from
 * stubs/data/twitter: users.txt, tweets.txt (dates are minutes before now, mentions are the
 * @names of the text, retweet counts the retweets in the data) and followers.txt.
 */
public class TwitterStub {

	public static final String HOST = "api.twitter.com";

	public static void register(StubServer server) {
		server.addHost(HOST, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= "Bearer".length()) {
					error(ex, 401, 89, "Invalid or expired token.");
					return;
				}
				String path = ex.getRequestURI().getPath();
				Map<String, String> p = StubServer.params(ex);
				if (path.endsWith("/search/tweets.json"))
					StubServer.send(ex, 200, "application/json", search(p).toString());
				else if (path.endsWith("/followers/list.json"))
					followers(ex, p);
				else
					error(ex, 404, 34, "Sorry, that page does not exist.");
			}
		});
	}

	private static void error(HttpExchange ex, int status, int code, String msg) throws IOException {
		JSONObject e = new JSONObject().put("code", code).put("message", msg);
		StubServer.send(ex, status, "application/json", new JSONObject().put("errors", new JSONArray().put(e)).toString());
	}

	private static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : StubServer.data("twitter/" + file).split("\n"))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				rows.add(line.trim().split("\\|", -1));
		return rows;
	}

	private static JSONObject user(String name) throws IOException {
		for (String[] u : rows("users.txt"))
			if (u[0].equalsIgnoreCase(name))
				return new JSONObject().put("screen_name", u[0]).put("id_str", String.valueOf(Math.abs(u[0].hashCode()))).put("location", u[1]);
		return null;
	}

	private static JSONObject tweet(String[] t, List<String[]> all) throws IOException {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date(System.currentTimeMillis() - Long.parseLong(t[1]) * 60000L);
		String counted = t[3].equals("-") ? t[0] : t[3];
		int retweets = 0;
		for (String[] o : all)
			if (o[3].equals(counted))
				retweets++;
		JSONArray mentions = new JSONArray();
		Matcher m = Pattern.compile("@(\\w+)").matcher(t[5]);
		while (m.find())
			mentions.put(new JSONObject().put("screen_name", m.group(1)));
		JSONObject tw = new JSONObject().put("id", Long.parseLong(t[0])).put("id_str", t[0]).put("created_at", f.format(date))
				.put("text", t[5]).put("user", user(t[2])).put("retweet_count", retweets)
				.put("entities", new JSONObject().put("user_mentions", mentions));
		if (!t[4].equals("-")) {
			String[] pl = t[4].split(";");
			tw.put("place", new JSONObject().put("full_name", pl[0]).put("country_code", pl[1]));
			tw.put("coordinates", new JSONObject().put("type", "Point")
					.put("coordinates", new JSONArray().put(Double.parseDouble(pl[3])).put(Double.parseDouble(pl[2]))));
		}
		for (String[] o : all)
			if (o[0].equals(t[3]))
				tw.put("retweeted_status", tweet(o, all));
		return tw;
	}

	/** Tweets whose text or author contains every term (from:NAME: by that author), newest first. */
	private static JSONObject search(Map<String, String> p) throws IOException {
		List<String[]> all = rows("tweets.txt");
		List<String[]> hits = new ArrayList<String[]>();
		String q = p.containsKey("q") ? p.get("q").toLowerCase() : "";
		long maxId = p.containsKey("max_id") ? Long.parseLong(p.get("max_id")) : Long.MAX_VALUE;
		long until = Long.MAX_VALUE;
		if (p.containsKey("until")) {
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			day.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				until = day.parse(p.get("until")).getTime();
			} catch (java.text.ParseException e) {
				throw new IllegalArgumentException(e);
			}
		}
		for (String[] t : all) {
			boolean match = Long.parseLong(t[0]) <= maxId && System.currentTimeMillis() - Long.parseLong(t[1]) * 60000L < until
					&& near(t[4], p.get("geocode"));
			// Terms are plain substrings that must all match, and from: is the only operator.
			// Twitter's OR, quoted phrases and other operators are not read.
			for (String term : q.split("\\s+"))
				if (term.startsWith("from:"))
					match &= t[2].equalsIgnoreCase(term.substring(5));
				else
					match &= (t[5] + " " + t[2]).toLowerCase().contains(term.replaceFirst("^@", ""));
			if (match)
				hits.add(t);
		}
		hits.sort((a, b) -> Long.compare(Long.parseLong(b[0]), Long.parseLong(a[0])));
		int count = Math.min(100, p.containsKey("count") ? Integer.parseInt(p.get("count")) : 15);
		JSONArray statuses = new JSONArray();
		for (String[] t : hits.subList(0, Math.min(count, hits.size())))
			statuses.put(tweet(t, all));
		JSONObject meta = new JSONObject().put("count", count).put("query", q);
		if (hits.size() > count)
			meta.put("next_results", "?max_id=" + (Long.parseLong(hits.get(count - 1)[0]) - 1) + "&q=" + q);
		return new JSONObject().put("statuses", statuses).put("search_metadata", meta);
	}

	/** geocode "lat,long,Nkm": the tweet has a place within N km. */
	private static boolean near(String place, String geocode) {
		if (geocode == null)
			return true;
		if (place.equals("-"))
			return false;
		String[] g = geocode.split(",");
		String[] pl = place.split(";");
		double la1 = Math.toRadians(Double.parseDouble(g[0])), la2 = Math.toRadians(Double.parseDouble(pl[2]));
		double dLo = Math.toRadians(Double.parseDouble(pl[3]) - Double.parseDouble(g[1]));
		double km = 6371 * Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dLo)));
		return km <= Double.parseDouble(g[2].replaceAll("[^0-9.]", "")) * (g[2].endsWith("mi") ? 1.609 : 1);
	}

	/** A page of the user's followers; the cursor is the offset into the list, 0 when done. */
	private static void followers(HttpExchange ex, Map<String, String> p) throws IOException {
		String name = p.get("screen_name");
		if (name == null || user(name) == null) {
			error(ex, 404, 34, "Sorry, that page does not exist.");
			return;
		}
		List<String> list = new ArrayList<String>();
		for (String line : StubServer.data("twitter/followers.txt").split("\n"))
			if (line.toLowerCase().startsWith(name.toLowerCase() + ":"))
				list.addAll(Arrays.asList(line.substring(line.indexOf(':') + 1).trim().split("\\s+")));
		// The cursor is a plain offset, with Twitter's starting -1 mapped to 0, and
		// previous_cursor is always 0. Twitter instead gives opaque cursors and a real previous
		// cursor on later pages.
		int from = Math.max(0, Integer.parseInt(p.containsKey("cursor") ? p.get("cursor") : "-1"));
		int count = Math.min(200, p.containsKey("count") ? Integer.parseInt(p.get("count")) : 20);
		JSONArray users = new JSONArray();
		for (int i = from; i < Math.min(list.size(), from + count); i++)
			users.put(user(list.get(i)));
		String next = from + count < list.size() ? String.valueOf(from + count) : "0";
		JSONObject page = new JSONObject().put("users", users).put("next_cursor", Long.parseLong(next)).put("next_cursor_str", next)
				.put("previous_cursor", 0).put("previous_cursor_str", "0");
		StubServer.send(ex, 200, "application/json", page.toString());
	}
}
