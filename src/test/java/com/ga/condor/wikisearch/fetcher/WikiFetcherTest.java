/*
 * Checks WikiFetcher on canned wiki answers. It covers how each search type picks start articles,
 * the one-degree graph built from a strict search with its node counts, edge directions and
 * weights, and the book nodes made from ISBNs found on the wiki pages. Graphs come from
 * WikiTestKit's fetch and coolhunting, which call TestEnv.stub first.
 */
package com.ga.condor.wikisearch.fetcher;

import static com.ga.condor.wikisearch.WikiTestKit.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.ga.condor.TestEnv;
import com.ga.condor.wikisearch.Connection;
import com.ga.condor.wikisearch.WikiFetchConfiguration.SEARCH_TYPE;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.BookArticle;
import com.ga.condor.wikisearch.model.node.WebArticle;
import com.ga.condor.wikisearch.model.node.WikiArticle;

public class WikiFetcherTest {

	static Set<String> set(String... s) {
		return new HashSet<String>(Arrays.asList(s));
	}

	/**
	 * URLs collected in a set, so the comparisons ignore order.
	 */
	private static Set<String> urls(Iterable<? extends Article> articles) {
		Set<String> s = new HashSet<String>();
		for (Article a : articles)
			s.add(a.getUrl());
		return s;
	}

	@Test
	public void searchTypes() throws Exception {
		TestEnv.stub();
		// strict search takes the query as the title, without asking the wiki
		Set<WikiArticle> strict = new WikiFetcher(config("No such page", SEARCH_TYPE.strict_search, false,
				"wikipedia.org")).fetchStartArticles();
		assertEquals(1, strict.size());
		assertEquals("No_such_page", strict.iterator().next().getName());
		// Spaces in the query become underscores in both the name and the url.
		assertEquals(EN + "No_such_page", strict.iterator().next().getUrl());
		// relaxed search: the wiki's hits, title hits first
		assertEquals(set(EN + "Swarm_creativity", EN + "Coolhunting", EN + "Collaborative_innovation_network",
				EN + "Innovation", EN + "Collective_intelligence"),
				urls(new WikiFetcher(config("swarm", SEARCH_TYPE.open_search, false, "wikipedia.org"))
						.fetchStartArticles()));
		assertEquals(set("http://en.wikinews.org/wiki/Swarm_study_published",
				"http://en.wikinews.org/wiki/Coolhunters_gather_in_Boston"), urls(new WikiFetcher(
				config("swarm study", SEARCH_TYPE.open_search, false, "wikinews.org")).fetchStartArticles()));
		try {
			// A null search type must throw IllegalArgumentException; reaching fail means it did
			// not.
			new WikiFetcher(config("x", null, false, "wikipedia.org")).fetchStartArticles();
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void graphOfOneDegreeWithoutBlacklistedPages() throws Exception {
		WikiGraph g = coolhunting(false);
		assertEquals(set(EN + "Coolhunting"), g.getRootNodes());
		// The 11 nodes are 6 wiki pages and 5 web pages, with books turned off.
		assertEquals(11, g.getNodes().size());
		int wiki = 0;
		for (Article a : g.getNodes())
			wiki += a instanceof WikiArticle ? 1 : 0;
		assertEquals(6, wiki);
		// level 1 links only to pages already found; Social network analysis -> Centrality is left out
		assertFalse(g.containsNode(EN + "Centrality"));
		assertEquals(set(EN + "Coolhunting", "http://www.insna.example/"),
				g.getEdges().get(EN + "Social_network_analysis").keySet());
		assertTrue(g.getNode("http://www.insna.example/") instanceof WebArticle);
		assertTrue(g.getEdges().get(EN + "Coolhunting").containsKey(EN + "Marketing"));
		// Edges are directed: a link one way does not add the reverse edge.
		assertFalse(g.getEdges().get(EN + "Marketing").containsKey(EN + "Coolhunting"));
		// Wiki News: namespaces and the main page are left out; an edge found on both passes weighs 2
		WikiGraph news = fetch("coolhunters", SEARCH_TYPE.open_search, false, "wikinews.org");
		assertEquals(set("http://en.wikinews.org/wiki/Coolhunters_gather_in_Boston",
				"http://en.wikinews.org/wiki/Swarm_study_published", "http://en.wikinews.org/wiki/Fashion_week_opens",
				"http://www.ickn.example/coins"), news.getNodeURLs());
		assertEquals(Integer.valueOf(2), news.getEdges().get("http://en.wikinews.org/wiki/Swarm_study_published")
				.get("http://en.wikinews.org/wiki/Coolhunters_gather_in_Boston"));
	}

	@Test
	public void booksFromTheIsbnsOfTheWikiPages() throws Exception {
		WikiGraph g = coolhunting(true);
		Set<String> books = new HashSet<String>();
		for (Article a : g.getNodes())
			if (a instanceof BookArticle)
				books.add(a.getUrl() + "=" + a.getName());
		// Each book is named by its ISBN and has "isbn:" plus the ISBN as its url.
		assertEquals(set("isbn:978-0-8144-7386-3=978-0-8144-7386-3", "isbn:0-19-530412-3=0-19-530412-3",
				"isbn:978-0-521-38707-1=978-0-521-38707-1"), books);
		// A wiki page gets an edge to each book whose ISBN it cites.
		assertTrue(g.getEdges().get(EN + "Social_network_analysis").containsKey("isbn:978-0-521-38707-1"));
		assertTrue(Connection.getISBNsFromWikiarticle(new WikiArticle("No_such_page", EN + "No_such_page")).isEmpty());
		// A title containing "&" still yields its page's ISBN.
		assertEquals(set("0-00-000007-1"), Connection.getISBNsFromWikiarticle(new WikiArticle("Tom_&_Jerry", EN + "Tom_&_Jerry")));
	}
}
