/*
 * Answers HTTP requests for three wiki hosts, a toolserver assessment log and a trunk receiver,
 * all from per-host data files. Each wiki is read once on its first request and then cached by
 * host. Forms posted to the trunk are kept in order in TRUNK_RECEIVED.
 */
package stubs;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * STAND-IN: the Wiki part of the stand-in server (see StubServer). It stands in for the MediaWiki
 * hosts en.wikipedia.org, de.wikipedia.org and en.wikinews.org (api.php, index.php?action=raw and
 * the /wiki/ pages), for the assessment log on toolserver.org and for the trunk at trunk.example
 * that receives the Twitter collector's reports. The wiki answers are computed from the small
 * wikis in stubs/data/wiki/ (one file a host); revision times are counted back from now.
 */
public class WikiStub {

	/** The forms posted to trunk.example/twt/receive.php, oldest first. */
	public static final List<Map<String, String>> TRUNK_RECEIVED = Collections
			.synchronizedList(new ArrayList<Map<String, String>>());

	private static final Map<String, Wiki> wikis = new HashMap<String, Wiki>();

	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final Pattern LINK = Pattern.compile("\\[\\[([^\\]|#]*)(?:#[^\\]|]*)?(?:\\|([^\\]]*))?\\]\\]");
	private static final Pattern EXTLINK = Pattern.compile("\\[(https?://[^\\s\\]]+)(?:\\s+([^\\]]*))?\\]");
	private static final Pattern TEMPLATE = Pattern.compile("\\{\\{([^}]*)\\}\\}");
	private static final Pattern ISBN = Pattern.compile("\\|\\s*isbn(?:13)?\\s*=\\s*([0-9X-]+)");
	private static final Pattern TITLE = Pattern.compile("\\|\\s*title\\s*=\\s*([^|}]*)");

	public static void register(StubServer server) {
		for (final String host : new String[] { "en.wikipedia.org", "de.wikipedia.org", "en.wikinews.org" }) {
			server.addHost(host, ex -> wiki(host).handle(ex, host));
		}
		server.addHost("toolserver.org", ex -> assessmentLog(ex));
		server.addHost("trunk.example", ex -> {
			if (!ex.getRequestURI().getPath().equals("/twt/receive.php")) {
				StubServer.send(ex, 404, "text/plain", "not found");
				return;
			}
			TRUNK_RECEIVED.add(StubServer.params(ex));
			StubServer.send(ex, 200, "text/plain", "ok");
		});
	}

	private static synchronized Wiki wiki(String host) throws IOException {
		Wiki wiki = wikis.get(host);
		if (wiki == null) {
			wiki = new Wiki(StubServer.data("wiki/" + host + ".txt"));
			wikis.put(host, wiki);
		}
		return wiki;
	}

	/** MediaWiki's form of a title: spaces for underscores, the first letter upper case. */
	static String normalize(String title) {
		// MediaWiki also folds runs of spaces and underscores into one and capitalises the first
		// letter after a namespace prefix ("talk:foo" becomes "Talk:Foo"), while this stub only
		// upper-cases the very first letter.
		String t = title.replace('_', ' ').trim();
		if (t.startsWith(":")) {
			t = t.substring(1);
		}
		return t.isEmpty() ? t : Character.toUpperCase(t.charAt(0)) + t.substring(1);
	}

	static int namespace(String title) {
		String[] names = { "Talk:", "User:", "Wikipedia:", "Wikinews:", "Template:", "Category:", "Portal:", "Comments:" };
		int[] numbers = { 1, 2, 4, 4, 10, 14, 100, 102 };
		for (int i = 0; i < names.length; i++) {
			if (title.startsWith(names[i])) {
				return numbers[i];
			}
		}
		return 0;
	}

	private static int limit(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? 10 : "max".equals(v) ? 500 : Integer.parseInt(v);
	}

	private static String iso(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}

	/** rvstart as MediaWiki reads it: yyyyMMddHHmmss or ISO 8601, in UTC. */
	private static long parseTimestamp(String s) {
		SimpleDateFormat f = new SimpleDateFormat(s.contains("-") ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(s).getTime();
		} catch (ParseException e) {
			// This stub accepts only these two formats and throws on anything else, while
			// MediaWiki accepts more timestamp forms and reports a bad one as an error in its JSON
			// answer.
			throw new IllegalArgumentException("bad timestamp " + s);
		}
	}

	static class Page {
		final int id;
		final String title;
		/** daysAgo and user of each revision, newest first */
		final List<Object[]> revisions = new ArrayList<Object[]>();
		/** time, user, type, from, to of each assessment, newest first */
		final List<String[]> assessments = new ArrayList<String[]>();
		final StringBuilder text = new StringBuilder();

		Page(int id, String title) {
			this.id = id;
			this.title = title;
		}

		/** The titles this page links to, by namespace and title, as prop=links lists them. */
		List<String> links() {
			List<String> links = new ArrayList<String>();
			Matcher m = LINK.matcher(text);
			while (m.find()) {
				String title = normalize(m.group(1));
				if (!m.group(1).startsWith("Category:") && !links.contains(title)) {
					links.add(title);
				}
			}
			Collections.sort(links, new Comparator<String>() {
				public int compare(String a, String b) {
					int ns = namespace(a) - namespace(b);
					return ns != 0 ? ns : a.compareTo(b);
				}
			});
			return links;
		}

		List<String> extlinks() {
			List<String> links = new ArrayList<String>();
			Matcher m = EXTLINK.matcher(text);
			while (m.find()) {
				if (!links.contains(m.group(1))) {
					links.add(m.group(1));
				}
			}
			return links;
		}

		JSONObject json() {
			return new JSONObject().put("pageid", id).put("ns", namespace(title)).put("title", title);
		}
	}

	static class Wiki {
		final Map<String, Page> pages = new LinkedHashMap<String, Page>();

		Wiki(String data) {
			Page page = null;
			for (String line : data.split("\n")) {
				if (line.startsWith("== ")) {
					// Page ids here run from 101 upward in file order, and revision ids (see
					// revisions) are derived from them, so they are not ids the real wiki
					// assigned.
					page = new Page(101 + pages.size(), normalize(line.substring(3)));
					pages.put(page.title, page);
				} else if (page == null) {
					continue;
				} else if (line.startsWith("revisions: ")) {
					for (String rev : line.substring(11).split(",")) {
						String[] r = rev.trim().split(" ", 2);
						String[] n = r[0].split("\\*"); // COUNT*DAYS: that many edits
						for (int k = n.length > 1 ? Integer.parseInt(n[0]) : 1; k > 0; k--) {
							page.revisions.add(new Object[] { Integer.valueOf(n[n.length - 1]), r[1] });
						}
					}
				} else if (line.startsWith("assessment: ")) {
					page.assessments.add(line.substring(12).split("\\|"));
				} else {
					page.text.append(line).append('\n');
				}
			}
		}

		Page page(String title) {
			return title == null ? null : pages.get(normalize(title));
		}

		void handle(HttpExchange ex, String host) throws IOException {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = StubServer.params(ex);
			if (path.equals("/w/api.php")) {
				StubServer.send(ex, 200, "application/json", api(p).toString());
			} else if (path.equals("/w/index.php") && "raw".equals(p.get("action"))) {
				Page page = page(p.get("title"));
				StubServer.send(ex, page == null ? 404 : 200, "text/x-wiki", page == null ? "" : page.text.toString());
			} else if (path.startsWith("/wiki/")) {
				Page page = page(path.substring(6));
				if (page == null) {
					StubServer.send(ex, 404, "text/html", "<html><body><p>There is no page "
							+ normalize(path.substring(6)) + ".</p></body></html>");
				} else {
					StubServer.send(ex, 200, "text/html", html(page, host));
				}
			} else {
				StubServer.send(ex, 404, "text/plain", "not found");
			}
		}

		JSONObject api(Map<String, String> p) {
			if (!"query".equals(p.get("action"))) {
				return new JSONObject().put("error", new JSONObject().put("code", "unknown_action"));
			}
			JSONObject query = new JSONObject();
			String list = p.get("list");
			if ("search".equals(list)) {
				query.put("search", search(p.get("srsearch"), limit(p, "srlimit")));
			} else if ("backlinks".equals(list)) {
				String target = normalize(p.get("bltitle"));
				JSONArray links = new JSONArray();
				for (Page page : pages.values()) {
					if (page.links().contains(target) && links.length() < limit(p, "bllimit")) {
						links.put(page.json());
					}
				}
				query.put("backlinks", links);
			} else if ("exturlusage".equals(list)) {
				String q = p.get("euquery").replaceFirst("^https?://", "");
				JSONArray usage = new JSONArray();
				for (Page page : pages.values()) {
					for (String url : page.extlinks()) {
						if (url.replaceFirst("^https?://", "").startsWith(q) && usage.length() < limit(p, "eulimit")) {
							usage.put(page.json().put("url", url));
						}
					}
				}
				query.put("exturlusage", usage);
			} else if (p.get("prop") != null) {
				query.put("pages", pageInfo(p));
			} else {
				return new JSONObject().put("error", new JSONObject().put("code", "unknown_query"));
			}
			JSONObject result = new JSONObject().put("query", query);
			if (p.containsKey("continue at")) {
				result.put("query-continue", new JSONObject().put("revisions",
						new JSONObject().put("rvstartid", Integer.parseInt(p.get("continue at")))));
			}
			return result;
		}

		private JSONArray search(String srsearch, int limit) {
			String[] words = srsearch.toLowerCase().trim().split("[\\s_]+");
			List<Page> hits = new ArrayList<Page>();
			for (int titleHits = 1; titleHits >= 0; titleHits--) {
				for (Page page : pages.values()) {
					boolean all = true;
					for (String w : words) {
						all &= (page.title + " " + render(page, false, null)).toLowerCase().contains(w);
					}
					if (all && (titleHits == 1) == page.title.toLowerCase().contains(words[0]) && hits.size() < limit) {
						hits.add(page);
					}
				}
			}
			JSONArray result = new JSONArray();
			for (Page page : hits) {
				String text = render(page, false, null).replaceAll("\\s+", " ");
				int at = Math.max(0, text.toLowerCase().indexOf(words[0]));
				String snippet = text.substring(Math.max(0, at - 40), Math.min(text.length(), at + 60));
				snippet = snippet.replaceAll("(?i)(" + Pattern.quote(words[0]) + ")", "<span class=\"searchmatch\">$1</span>");
				result.put(page.json().put("snippet", snippet).put("size", page.text.length()));
			}
			return result;
		}

		private JSONObject pageInfo(Map<String, String> p) {
			// MediaWiki takes several titles separated by "|" in titles, while this stub looks the
			// whole value up as one title and answers for a single page only.
			Page page = page(p.get("titles"));
			if (page == null) {
				String title = normalize(p.get("titles"));
				return new JSONObject().put("-1", new JSONObject().put("ns", namespace(title)).put("title", title)
						.put("missing", ""));
			}
			JSONObject info = page.json();
			String prop = p.get("prop");
			if (prop.contains("links") && !prop.contains("extlinks")) {
				JSONArray links = new JSONArray();
				for (String title : page.links()) {
					if (links.length() < limit(p, "pllimit")) {
						links.put(new JSONObject().put("ns", namespace(title)).put("title", title));
					}
				}
				info.put("links", links);
			}
			if (prop.contains("extlinks")) {
				JSONArray links = new JSONArray();
				for (String url : page.extlinks()) {
					if (links.length() < limit(p, "ellimit")) {
						links.put(new JSONObject().put("*", url));
					}
				}
				info.put("extlinks", links);
			}
			if (prop.contains("revisions")) {
				info.put("revisions", revisions(page, p));
			}
			return new JSONObject().put(String.valueOf(page.id), info);
		}

		private JSONArray revisions(Page page, Map<String, String> p) {
			long now = System.currentTimeMillis();
			boolean newer = "newer".equals(p.get("rvdir"));
			String rvprop = p.get("rvprop") == null ? "ids|timestamp|user" : p.get("rvprop");
			List<JSONObject> revs = new ArrayList<JSONObject>();
			for (int i = 0; i < page.revisions.size(); i++) {
				long time = now - (Integer) page.revisions.get(i)[0] * DAY;
				if (p.get("rvstart") != null) {
					long start = parseTimestamp(p.get("rvstart"));
					if (newer ? time < start : time > start) {
						continue;
					}
				}
				int revid = page.id * 100 + page.revisions.size() - i;
				if (p.get("rvstartid") != null && (newer ? revid < Integer.parseInt(p.get("rvstartid"))
						: revid > Integer.parseInt(p.get("rvstartid")))) {
					continue;
				}
				JSONObject rev = new JSONObject().put("revid", revid);
				if (rvprop.contains("timestamp")) {
					rev.put("timestamp", iso(time));
				}
				if (rvprop.contains("user")) {
					rev.put("user", page.revisions.get(i)[1]);
				}
				revs.add(rev);
			}
			if (newer) {
				Collections.reverse(revs);
			}
			// When a request names no rvlimit, rvstart, rvend or rvdir, MediaWiki returns only the
			// latest revision, while this stub still applies the default limit of ten.
			if (revs.size() > limit(p, "rvlimit")) {
				p.put("continue at", String.valueOf(revs.get(limit(p, "rvlimit")).getInt("revid")));
			}
			JSONArray result = new JSONArray();
			for (JSONObject rev : revs.subList(0, Math.min(revs.size(), limit(p, "rvlimit")))) {
				result.put(rev);
			}
			return result;
		}

		/**
		 * The page's wikitext rendered as plain text, or as HTML when host is given: wiki links
		 * become anchors to /wiki/ (links to missing pages to the edit form), external links
		 * anchors to their URL, cited books their title and ISBN.
		 */
		String render(Page page, boolean html, String host) {
			StringBuffer out = new StringBuffer();
			Matcher m = TEMPLATE.matcher(page.text);
			while (m.find()) {
				Matcher title = TITLE.matcher(m.group(1));
				Matcher isbn = ISBN.matcher(m.group(1));
				String cite = "";
				if (m.group(1).startsWith("cite book") && title.find() && isbn.find()) {
					cite = html ? "<cite>" + title.group(1).trim() + "</cite> ISBN <a href=\"/wiki/Special:BookSources/"
							+ isbn.group(1) + "\">" + isbn.group(1) + "</a>" : title.group(1).trim() + " ISBN " + isbn.group(1);
				}
				m.appendReplacement(out, Matcher.quoteReplacement(cite));
			}
			m.appendTail(out);
			String text = out.toString();
			out = new StringBuffer();
			m = LINK.matcher(text);
			while (m.find()) {
				String title = normalize(m.group(1));
				String label = m.group(2) != null ? m.group(2) : m.group(1).replaceFirst("^:", "");
				String replacement = label;
				if (m.group(1).startsWith("Category:")) {
					replacement = "";
				} else if (html) {
					String target = title.replace(' ', '_');
					replacement = page(title) != null || namespace(title) != 0 ? "<a href=\"/wiki/" + target + "\" title=\"" + title
							+ "\">" + label + "</a>" : "<a href=\"/w/index.php?title=" + target
							+ "&amp;action=edit&amp;redlink=1\" class=\"new\">" + label + "</a>";
				}
				m.appendReplacement(out, Matcher.quoteReplacement(replacement));
			}
			m.appendTail(out);
			text = out.toString();
			out = new StringBuffer();
			m = EXTLINK.matcher(text);
			while (m.find()) {
				String label = m.group(2) != null ? m.group(2) : m.group(1);
				m.appendReplacement(out, Matcher.quoteReplacement(html ? "<a class=\"external\" href=\"" + m.group(1)
						+ "\">" + label + "</a>" : label));
			}
			m.appendTail(out);
			// MediaWiki renders ''' as bold, while this stub just drops the marks and leaves ''
			// italics untouched.
			text = out.toString().replace("'''", "");
			if (!html) {
				return text;
			}
			StringBuilder body = new StringBuilder();
			for (String line : text.split("\n")) {
				if (!line.trim().isEmpty()) {
					body.append("<p>").append(line).append("</p>\n");
				}
			}
			return body.toString();
		}

		String html(Page page, String host) {
			String site = host.contains("wikinews") ? "Wikinews" : "Wikipedia";
			String target = page.title.replace(' ', '_');
			StringBuilder cats = new StringBuilder();
			Matcher m = LINK.matcher(page.text);
			while (m.find()) {
				if (m.group(1).startsWith("Category:")) {
					cats.append(" <a href=\"/wiki/").append(m.group(1).replace(' ', '_')).append("\">")
							.append(m.group(1).substring(9)).append("</a>");
				}
			}
			return "<html><head><title>" + page.title + " - " + site + "</title></head><body>\n"
					+ "<div id=\"mw-head\"><a href=\"#content\">Jump to content</a> <a href=\"/wiki/Main_Page\">Main page</a>"
					+ " <a href=\"/w/index.php?title=" + target + "&amp;action=edit\">Edit</a>"
					+ " <a href=\"//" + host + "/wiki/Special:Random\">Random article</a></div>\n"
					+ "<h1>" + page.title + "</h1>\n<div id=\"content\">\n" + render(page, true, host) + "</div>\n"
					+ (cats.length() > 0 ? "<div id=\"catlinks\">Categories:" + cats + "</div>\n" : "")
					+ "<div id=\"footer\"><a href=\"/wiki/Wikipedia:About\">About " + site + "</a></div>\n</body></html>\n";
		}
	}

	/**
	 * toolserver.org's assessment log of one en.wikipedia page: a table row an entry, newest
	 * first, the row opening with a "<tr><td>" line and each cell on a line of its own.
	 */
	private static void assessmentLog(HttpExchange ex) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		if (!ex.getRequestURI().getPath().equals("/~enwp10/bin/log.fcgi")) {
			StubServer.send(ex, 404, "text/plain", "not found");
			return;
		}
		Page page = wiki("en.wikipedia.org").page(p.get("pagename"));
		List<String[]> entries = page == null ? new ArrayList<String[]>() : page.assessments;
		int offset = p.get("offset") == null ? 1 : Integer.parseInt(p.get("offset"));
		int limit = p.get("limit") == null ? 100 : Integer.parseInt(p.get("limit"));
		StringBuilder html = new StringBuilder("<html><head><title>Assessment log</title></head><body>\n"
				+ "<h1>Assessment log</h1>\n<table class=\"wikitable\">\n"
				+ "<tr><th>Article</th><th>User</th><th>Time</th><th>Type</th><th>Old</th><th>New</th></tr>\n");
		for (int i = offset - 1; i >= 0 && i < entries.size() && i < offset - 1 + limit; i++) {
			String[] e = entries.get(i);
			html.append("<tr><td>\n<!-- entry ").append(i + 1).append(" -->\n<a href=\"http://en.wikipedia.org/wiki/")
					.append(page.title.replace(' ', '_')).append("\">").append(page.title).append("</a></td>\n<td>")
					.append(e[1]).append("</td>\n\n<td>").append(e[0]).append("&nbsp;(UTC)</td>\n<td>").append(e[2])
					.append("</td>\n<td>").append(e[3]).append("</td>\n<td>").append(e[4]).append("</td>\n</tr>\n");
		}
		StubServer.send(ex, 200, "text/html", html.append("</table>\n</body></html>\n").toString());
	}
}
