/*
 * Unlike Facebook, every answer comes from the users and friends files, which are reread before
 * each request, so edits to them show on the next call. No permission is checked beyond the token
 * naming some user in users.txt.
 */
package stubs;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN: the Facebook part of the stand-in server (see StubServer). It stands in for Facebook's
 * old REST server (api.facebook.com/restserver.php: the auth, users, friends and fql methods that
 * facebook-java-api's client calls), the Graph API (graph.facebook.com: me, me/friends), the FQL
 * read endpoint (api-read.facebook.com/method/fql.query, table friend) and the login pages of
 * www.facebook.com. Users, their access tokens and their friendships come from
 * stubs/data/facebook. The login itself is not modelled: every REST login token the stand-in hands
 * out counts as logged in as the first user, whose access token the OAuth dialog page shows.
 */
public class FacebookStub {

	private static final Pattern SELECT = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)\\s+WHERE\\s+(.+?)\\s*");
	private static final Pattern EQUALS = Pattern.compile("(?is)\\s*(\\w+)\\s*=\\s*(.+?)\\s*");
	private static final Pattern IN = Pattern.compile("(?is)\\s*(\\w+)\\s+IN\\s*\\((.*)\\)\\s*");

	/** The REST login tokens handed out by auth.createToken. */
	private final Set<String> authTokens = Collections.synchronizedSet(new HashSet<String>());
	private int issued;

	/** id → {name, access token}, in the file's order. */
	private final Map<Long, String[]> users = new LinkedHashMap<Long, String[]>();
	/** id → the ids of its friends. */
	private final Map<Long, Set<Long>> friends = new TreeMap<Long, Set<Long>>();

	public static void register(StubServer server) {
		final FacebookStub fb = new FacebookStub();
		server.addHost("graph.facebook.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				fb.load();
				fb.graph(ex);
			}
		});
		server.addHost("api-read.facebook.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				fb.load();
				Map<String, String> p = StubServer.params(ex);
				Long me = fb.byToken(p.get("access_token"));
				if (!ex.getRequestURI().getPath().equals("/method/fql.query")) {
					fb.json(ex, 404, error(3, "Unknown method"));
				} else if (me == null) {
					fb.json(ex, 200, error(190, "Invalid OAuth 2.0 Access Token"));
				} else {
					fb.fqlAnswer(ex, p.get("query"), me);
				}
			}
		});
		server.addHost("api.facebook.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				fb.load();
				fb.rest(ex);
			}
		});
		server.addHost("www.facebook.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				fb.load();
				// Every path on this host answers with a page for the first user, whereas Facebook
				// would show its own login and consent pages.
				Long me = fb.users.keySet().iterator().next();
				String[] u = fb.users.get(me);
				String body = ex.getRequestURI().getPath().startsWith("/dialog/oauth")
						? "Logged in as " + u[0] + ". Your access token: <b>" + u[1] + "</b>"
						: "Logged in as " + u[0] + ". You may close this window and go back to the application.";
				StubServer.send(ex, 200, "text/html", "<html><body><p>Facebook stand-in: " + body + "</p></body></html>");
			}
		});
	}

	/** Reads the data set (again), so the answers follow the files. */
	private synchronized void load() throws IOException {
		users.clear();
		friends.clear();
		for (String line : StubServer.data("facebook/users.txt").split("\n")) {
			String[] f = line.trim().split("\t");
			if (f.length == 3 && !line.startsWith("#")) {
				users.put(Long.valueOf(f[0]), new String[] { f[1], f[2] });
				friends.put(Long.valueOf(f[0]), new TreeSet<Long>());
			}
		}
		for (String line : StubServer.data("facebook/friends.txt").split("\n")) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 2 && !line.startsWith("#")) {
				friends.get(Long.valueOf(f[0])).add(Long.valueOf(f[1]));
				friends.get(Long.valueOf(f[1])).add(Long.valueOf(f[0]));
			}
		}
	}

	private Long byToken(String token) {
		for (Map.Entry<Long, String[]> e : users.entrySet()) {
			if (e.getValue()[1].equals(token)) {
				return e.getKey();
			}
		}
		return null;
	}

	private void graph(HttpExchange ex) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		Long me = byToken(p.get("access_token"));
		String path = ex.getRequestURI().getPath();
		if (me == null) {
			json(ex, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
		} else if (path.equals("/me")) {
			json(ex, 200, user(me, "id"));
		} else if (path.equals("/me/friends")) {
			List<Long> all = new ArrayList<Long>(friends.get(me));
			int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
			int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 5000;
			StringBuilder b = new StringBuilder("{\"data\":[");
			for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
				b.append(i > offset ? "," : "").append(user(all.get(i), "id"));
			}
			b.append("],\"paging\":{");
			if (offset + limit < all.size()) {
				b.append("\"next\":" + quote("http://graph.facebook.com/me/friends?access_token=" + URLEncoder.encode(p.get("access_token"), "UTF-8")
						+ "&limit=" + limit + "&offset=" + (offset + limit)));
			}
			json(ex, 200, b.append("}}").toString());
		} else {
			json(ex, 404, "{\"error\":{\"message\":\"Unknown path components: " + path
					+ "\",\"type\":\"OAuthException\",\"code\":2500}}");
		}
	}

	private void rest(HttpExchange ex) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		String method = String.valueOf(p.get("method")).replaceFirst("^facebook\\.", "");
		Long me = byToken(p.get("session_key"));
		if (method.equals("auth.createToken")) {
			String token;
			synchronized (this) {
				// Tokens count up from auth-1 rather than being random, and auth.getSession
				// accepts only those handed out since this object was made.
				token = "auth-" + (++issued);
			}
			authTokens.add(token);
			json(ex, 200, quote(token));
		} else if (method.equals("auth.getSession")) {
			if (!authTokens.contains(p.get("auth_token"))) {
				json(ex, 200, error(100, "Invalid parameter"));
				return;
			}
			Long id = users.keySet().iterator().next();
			// The session is always the first user's, whichever token was approved, and its secret
			// is a fixed string.
			json(ex, 200, "{\"session_key\":" + quote(users.get(id)[1]) + ",\"uid\":" + id + ",\"expires\":0,\"secret\":\"stand-in\"}");
		} else if (me == null) {
			json(ex, 200, error(102, "Session key invalid or no longer valid"));
		} else if (method.equals("users.getLoggedInUser")) {
			json(ex, 200, String.valueOf(me));
		} else if (method.equals("friends.get")) {
			Long uid = p.containsKey("uid") ? Long.valueOf(p.get("uid")) : me;
			json(ex, 200, String.valueOf(friends.containsKey(uid) ? friends.get(uid) : "[]").replace(" ", ""));
		} else if (method.equals("users.getInfo")) {
			StringBuilder b = new StringBuilder("[");
			for (long uid : ids(p.get("uids"))) {
				if (users.containsKey(uid)) {
					b.append(b.length() > 1 ? "," : "").append(user(uid, "uid"));
				}
			}
			json(ex, 200, b.append("]").toString());
		} else if (method.equals("friends.areFriends")) {
			List<Long> uids1 = ids(p.get("uids1"));
			List<Long> uids2 = ids(p.get("uids2"));
			if (uids1.size() != uids2.size()) {
				json(ex, 200, error(100, "Invalid parameter"));
				return;
			}
			StringBuilder s = new StringBuilder("[");
			for (int i = 0; i < uids1.size(); i++) {
				boolean are = friends.containsKey(uids1.get(i)) && friends.get(uids1.get(i)).contains(uids2.get(i));
				s.append(i > 0 ? "," : "").append("{\"uid1\":" + uids1.get(i) + ",\"uid2\":" + uids2.get(i) + ",\"are_friends\":" + are + "}");
			}
			json(ex, 200, s.append("]").toString());
		} else if (method.equals("fql.query")) {
			fqlAnswer(ex, p.get("query"), me);
		} else {
			json(ex, 200, error(3, "Unknown method"));
		}
	}

	private void fqlAnswer(HttpExchange ex, String query, long me) throws IOException {
		List<Map<String, Long>> rows;
		try {
			rows = fql(String.valueOf(query), me);
		} catch (IllegalArgumentException e) {
			json(ex, 200, error(601, "Parser error: " + e.getMessage()));
			return;
		}
		StringBuilder b = new StringBuilder("[");
		for (Map<String, Long> row : rows) {
			b.append(b.length() > 1 ? "," : "").append("{");
			int n = 0;
			for (Map.Entry<String, Long> e : row.entrySet()) {
				b.append(n++ > 0 ? "," : "").append(quote(e.getKey())).append(":").append(e.getValue());
			}
			b.append("}");
		}
		json(ex, 200, b.append("]").toString());
	}

	/**
	 * Rows of "SELECT cols FROM friend WHERE cond AND cond ...", a cond being "col = value" or
	 * "col IN (values or a SELECT of one column)", a value a number or me().
	 */
	private List<Map<String, Long>> fql(String query, long me) {
		Matcher m = SELECT.matcher(query);
		// Only the friend table, its columns uid1 and uid2, and conditions joined by AND are read.
		// Any other FQL, which Facebook would answer, ends in error 601 here.
		if (!m.matches() || !m.group(2).equalsIgnoreCase("friend")) {
			throw new IllegalArgumentException("only SELECT ... FROM friend WHERE ... is stood in for");
		}
		List<String> cols = new ArrayList<String>();
		for (String col : m.group(1).split(",")) {
			cols.add(column(col.trim()));
		}
		List<Map<String, Long>> rows = new ArrayList<Map<String, Long>>();
		for (Map.Entry<Long, Set<Long>> e : friends.entrySet()) {
			for (Long other : e.getValue()) {
				Map<String, Long> row = new LinkedHashMap<String, Long>();
				row.put("uid1", e.getKey());
				row.put("uid2", other);
				rows.add(row);
			}
		}
		for (String cond : splitAnd(m.group(3))) {
			Matcher eq = EQUALS.matcher(cond);
			Matcher in = IN.matcher(cond);
			String col;
			Set<Long> allowed = new HashSet<Long>();
			if (in.matches()) {
				col = column(in.group(1));
				if (in.group(2).trim().toUpperCase().startsWith("SELECT")) {
					for (Map<String, Long> r : fql(in.group(2), me)) {
						allowed.addAll(r.values());
					}
				} else {
					for (String v : in.group(2).split(",")) {
						allowed.add(value(v, me));
					}
				}
			} else if (eq.matches()) {
				col = column(eq.group(1));
				allowed.add(value(eq.group(2), me));
			} else {
				throw new IllegalArgumentException("cannot read condition " + cond);
			}
			for (int i = rows.size() - 1; i >= 0; i--) {
				if (!allowed.contains(rows.get(i).get(col))) {
					rows.remove(i);
				}
			}
		}
		for (Map<String, Long> row : rows) {
			row.keySet().retainAll(cols);
		}
		return rows;
	}

	/** The conditions joined by AND outside brackets. */
	private static List<String> splitAnd(String where) {
		List<String> parts = new ArrayList<String>();
		int depth = 0, start = 0;
		for (int i = 0; i < where.length(); i++) {
			char c = where.charAt(i);
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (depth == 0 && where.regionMatches(true, i, " AND ", 0, 5)) {
				parts.add(where.substring(start, i));
				start = i + 5;
			}
		}
		parts.add(where.substring(start));
		return parts;
	}

	private static String column(String col) {
		if (!col.equals("uid1") && !col.equals("uid2")) {
			throw new IllegalArgumentException("friend has no column " + col);
		}
		return col;
	}

	private static long value(String v, long me) {
		v = v.trim().replace("'", "").replace("\"", "");
		if (v.equalsIgnoreCase("me()")) {
			return me;
		}
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a uid: " + v);
		}
	}

	private static List<Long> ids(String list) {
		List<Long> ids = new ArrayList<Long>();
		for (String v : String.valueOf(list).replaceAll("[\\[\\]\" ]", "").split(",")) {
			if (!v.isEmpty()) {
				ids.add(Long.valueOf(v));
			}
		}
		return ids;
	}

	private String user(long id, String idField) {
		return "{\"" + idField + "\":" + (idField.equals("id") ? quote(String.valueOf(id)) : String.valueOf(id))
				+ ",\"name\":" + quote(users.get(id)[0]) + "}";
	}

	private static String error(int code, String msg) {
		return "{\"error_code\":" + code + ",\"error_msg\":" + quote(msg) + "}";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private void json(HttpExchange ex, int code, String body) throws IOException {
		StubServer.send(ex, code, "application/json", body);
	}
}
