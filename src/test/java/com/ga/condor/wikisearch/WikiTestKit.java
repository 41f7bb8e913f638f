/*
 * Collects what the wiki tests share. config, fetch and coolhunting build a WikiFetchConfiguration
 * with dos 1 and run WikiFetcher on the answers set up by TestEnv.stub. findAll, find, window,
 * click and waitFor walk and drive Swing components. count reads a single number from a query. The
 * window-related helpers poll: waitFor re-checks a condition every 50 ms for up to 20 seconds and
 * fails the test after that, and window builds on it.
 */
package com.ga.condor.wikisearch;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import com.ga.condor.TestEnv;
import com.ga.condor.wikisearch.WikiFetchConfiguration.SEARCH_TYPE;
import com.ga.condor.wikisearch.fetcher.WikiFetcher;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.node.Article;

/** What the wiki tests share: fetches through the stand-in, and finding and driving windows. */
public class WikiTestKit {

	public static final String EN = "http://en.wikipedia.org/wiki/";

	public static WikiFetchConfiguration config(String query, SEARCH_TYPE type, boolean books, String domain) {
		WikiFetchConfiguration c = new WikiFetchConfiguration();
		c.setQuery(query);
		c.setSearchType(type);
		c.setFetchBooks(books);
		c.setRequestDomain(domain);
		c.setDos(1);
		return c;
	}

	/** The graph the fetcher builds from all start articles of the query, as the GUI does with all ticked. */
	public static WikiGraph fetch(String query, SEARCH_TYPE type, boolean books, String domain) throws Exception {
		TestEnv.stub();
		WikiFetcher f = new WikiFetcher(config(query, type, books, domain));
		// The start articles are fetched first, and the graph is built from all of them.
		return f.fetchArticlesFrom(query, f.fetchStartArticles());
	}

	/** Strict search of Coolhunting on Wikipedia: 6 wiki pages and 5 web pages (plus 3 books). */
	public static WikiGraph coolhunting(boolean books) throws Exception {
		return fetch("Coolhunting", SEARCH_TYPE.strict_search, books, "wikipedia.org");
	}

	/** Rating of each node by name. */
	public static Map<String, Integer> ratings(WikiGraph g) {
		Map<String, Integer> r = new HashMap<String, Integer>();
		// Nodes with equal names overwrite each other, so the last one read wins.
		for (Article a : g.getNodes())
			r.put(a.getName(), a.getRating());
		return r;
	}

	/**
	 * Depth-first walk that includes c itself and lists a parent before its children.
	 */
	public static <T> List<T> findAll(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				found.addAll(findAll(child, type));
		return found;
	}

	/** The first button (or other component, text null) of the type with that text. */
	public static <T> T find(Component c, Class<T> type, String text) {
		for (T t : findAll(c, type))
			if (text == null || ((AbstractButton) t).getText().equals(text))
				return t;
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	public static Window window(final String title) throws Exception {
		final Window[] w = new Window[1];
		waitFor("window " + title, new Callable<Boolean>() {
			public Boolean call() {
				// Checks every showing window by title; if several match, the last one found is
				// returned.
				for (Window x : Window.getWindows())
					if (x.isShowing() && title.equals(x instanceof java.awt.Frame ? ((java.awt.Frame) x).getTitle()
							: ((java.awt.Dialog) x).getTitle()))
						w[0] = x;
				return w[0] != null;
			}
		});
		return w[0];
	}

	public static void click(final AbstractButton b) throws Exception {
		// Clicks on the event thread and waits for the listeners; work they start on other threads
		// may still be running, which is what waitFor covers.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// 20000 ms polled every 50 ms gives about 400 checks before the test fails.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (done.call())
				return;
		fail("timed out waiting for " + what);
	}

	public static int count(Connection con, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			rs.next();
			// Reads the first column of the first row, which suits COUNT queries.
			return rs.getInt(1);
		}
	}
}
