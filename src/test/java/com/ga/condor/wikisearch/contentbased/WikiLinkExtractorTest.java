/*
 * Checks that WikiLinkExtractor maps each wiki page to its links, each counted by target, and that
 * WikiLinkRestrictionChecker accepts article and outside links but rejects blank names and edit,
 * anchor, protocol-relative, namespace and category links.
 */
package com.ga.condor.wikisearch.contentbased;

import static com.ga.condor.wikisearch.WikiTestKit.EN;
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import com.ga.condor.TestEnv;
import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.WebArticle;
import com.ga.condor.wikisearch.model.node.WikiArticle;

public class WikiLinkExtractorTest {

	@Test
	public void linksOfThePageCountedByTheirNames() throws Exception {
		TestEnv.stub();
		HashSet<Article> pages = new HashSet<Article>();
		pages.add(new WikiArticle("Coolhunting", EN + "Coolhunting"));
		pages.add(new WebArticle("http://www.coolhunting.example/", "x"));
		pages.add(new WikiArticle("No_such_page", EN + "No_such_page"));
		Map<String, Map<String, Integer>> links = new WikiLinkExtractor().extractWikiLinks(pages);
		// Only the existing wiki page becomes a key; the web page and the missing page give no
		// entry.
		assertEquals(Collections.singleton(EN + "Coolhunting"), links.keySet());
		// menus, edit and red links, namespaces, anchors and book sources are left out
		assertEquals("{" + EN + "Collaborative_innovation_network=1, " + EN + "Marketing=1, " + EN
				+ "Social_network_analysis=1, " + EN + "Swarm_creativity=1, " + EN
				+ "Trend=2, http://www.coolhunting.example/=1, http://www.ickn.example/coins=1}",
				new java.util.TreeMap<String, Integer>(links.get(EN + "Coolhunting")).toString());
	}

	@Test
	public void restrictions() {
		WikiLinkRestrictionChecker c = new WikiLinkRestrictionChecker();
		assertTrue(c.isAllowed("Trend", "/wiki/Trend"));
		assertTrue(c.isAllowed("site", "http://www.insna.example/"));
		// A blank name is rejected even with an allowed path.
		assertFalse(c.isAllowed(" ", "/wiki/Trend"));
		// Each url is passed as the assertion message, so a failure names the url.
		for (String url : new String[] { "/w/index.php?title=X", "#top", "//commons.example/x", "/wiki/Talk:Trend",
				"/wiki/Special:Random", "/wiki/Template_talk:X", "http://en.wikipedia.org/wiki/Category:X" })
			assertFalse(url, c.isAllowed("name", url));
	}
}
