package com.ga.condor.wikisearch.fetcher.rating;

import static com.ga.condor.wikisearch.WikiTestKit.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.Test;

import com.ga.condor.TestEnv;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.node.BookArticle;
import com.ga.condor.wikisearch.model.node.WebArticle;
import com.ga.condor.wikisearch.model.node.WikiArticle;

/**
 * Each algorithm on the Coolhunting graph of the stand-in: 6 wiki pages (CIN = Collaborative
 * innovation network, SNA = Social network analysis, Marketing, Swarm creativity, Trend) and 5 web
 * pages, of which COINS is linked from Coolhunting and CIN.
 */
public class RatingTest {

	static final String COINS = "http://www.ickn.example/coins", CIN = "Collaborative_innovation_network",
			SNA = "Social_network_analysis";

	private static void assertRatings(Map<String, Integer> r, Object... nameAndRating) {
		for (int i = 0; i < nameAndRating.length; i += 2)
			assertEquals(nameAndRating[i].toString(), nameAndRating[i + 1], r.get(nameAndRating[i]));
	}

	@Test
	public void indegreeCountsBacklinksAndLinkUsage() throws Exception {
		WikiGraph g = coolhunting(false);
		assertSame(g, new WikiBacklinkRating().rate(g));
		assertRatings(ratings(g), "Coolhunting", 5, SNA, 4, "Swarm_creativity", 4, CIN, 3, "Trend", 3, COINS, 2,
				"http://www.insna.example/", 1);
		// books have no backlinks: the rating refuses them
		g.addNode(new BookArticle("isbn:1", "1"));
		WikiBacklinkRating refusing = new WikiBacklinkRating();
		try {
			refusing.rate(g);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// and lets its threads end
		Field pool = WikiBacklinkRating.class.getDeclaredField("pool");
		pool.setAccessible(true);
		assertTrue(((ExecutorService) pool.get(refusing)).isShutdown());
	}

	@Test(timeout = 60000)
	public void titlesAndUrlsWithAnAmpersand() throws Exception {
		TestEnv.stub();
		String tj = "Tom_&_Jerry", guide = "http://www.cartoon.example/show?id=7&lang=en";
		WikiGraph g = new WikiGraph("Tom & Jerry");
		g.addNode(new WikiArticle(tj, EN + tj));
		g.addNode(new WikiArticle("Trend", EN + "Trend"));
		g.addNode(new WebArticle(guide, guide));
		g.addEdge(EN + tj, guide);
		// 502 edits in the window, more than one answer of 500 holds
		assertRatings(ratings(new ActualityRating().rate(g.deepCopy())), tj, 502, guide, 502);
		// Cartoon links to Tom & Jerry; only the English guide is the one used
		assertRatings(ratings(new WikiBacklinkRating().rate(g.deepCopy())), tj, 1, guide, 1);
		// Eve edited Trend and Tom & Jerry
		assertRatings(ratings(new CoAuthorshipRating().rate(g)), tj, 1, "Trend", 1);
	}

	@Test
	public void qualityAndImportanceFromTheAssessmentLog() throws Exception {
		WikiGraph g = coolhunting(true);
		g.addNode(new WikiArticle("No_such_page", EN + "No_such_page"));
		// a web or book page gets the sum of its wiki referrers
		assertRatings(ratings(new QualityRating().rate(g)), "Coolhunting", 9, SNA, 13, CIN, 10, "Trend", 5,
				"Marketing", 9, COINS, 19, "978-0-521-38707-1", 13, "No_such_page", 0);
		assertRatings(ratings(new ImportanceRating().rate(g)), "Coolhunting", 2, CIN, 4, "Trend", 1, COINS, 6,
				"No_such_page", 0);
		// the newest known level wins; NA, ---- and unknown levels are passed over
		WikiArticleRatingTool tool = new WikiArticleRatingTool();
		assertEquals(9, tool.getMostCurrentQualityLevelFor("Marketing"));
		List<String[]> log = tool.getArticleProcess("Coolhunting", "quality");
		assertEquals(3, log.size());
		assertEquals(Arrays.asList("Coolhunting", "2010-11-01 08:00:00", "----", "stub"), Arrays.asList(log.get(0)));
	}

	@Test
	public void actualityCountsTheEditsOfTheLastTwoWeeks() throws Exception {
		WikiGraph g = coolhunting(true);
		g.addNode(new WikiArticle("No_such_page", EN + "No_such_page"));
		assertRatings(ratings(new ActualityRating().rate(g)), "Coolhunting", 4, CIN, 3, "Trend", 0, "Marketing", 2,
				COINS, 7, "0-19-530412-3", 2, "No_such_page", 0);
	}

	@Test
	public void bidirectionalCountsMutualLinks() throws Exception {
		WikiGraph g = coolhunting(false);
		WikiGraph rated = new BidirectionalRating().rate(g);
		assertRatings(ratings(rated), "Coolhunting", 4, CIN, 2, SNA, 1, "Marketing", 1, "Trend", 2, COINS, 6,
				"http://www.marketing.example/", 1);
		assertEquals(11, rated.getNodes().size());
		// the one-way link Coolhunting -> Marketing is dropped
		assertFalse(rated.getEdges().get(EN + "Coolhunting").containsKey(EN + "Marketing"));
		assertTrue(rated.getEdges().get(EN + "Marketing").containsKey(EN + "Trend"));
	}

	@Test
	public void coAuthorshipLinksPagesOfTheSameAuthors() throws Exception {
		WikiGraph g = new CoAuthorshipRating().rate(coolhunting(false));
		assertRatings(ratings(g), "Coolhunting", 8, "Swarm_creativity", 5, CIN, 6, SNA, 5, "Trend", 1, "Marketing", 3,
				COINS, 7, "http://www.coolhunting.example/", 4);
		// Eve alone edited Trend and Marketing
		Map<String, Integer> trend = g.getEdges().get(EN + "Trend"), marketing = g.getEdges().get(EN + "Marketing");
		assertTrue(trend != null && trend.containsKey(EN + "Marketing")
				|| marketing != null && marketing.containsKey(EN + "Trend"));
		assertFalse(trend != null && trend.containsKey(EN + "Coolhunting"));
	}

	@Test
	public void combinedWeighsTheEdgesOfEachRating() throws Exception {
		WikiGraph g = coolhunting(false);
		Map<String, Integer> before = ratings(g);
		assertSame(g, new NoRating().rate(g));
		assertEquals(before, ratings(g));
		WikiGraph c = new CombinatedRating().rate(g);
		assertEquals(g.getNodeURLs(), c.getNodeURLs());
		// a mutual link: 2 x 2 from the bidirectional rating, 1 from each other rating
		assertEquals(Integer.valueOf(7), c.getEdges().get(EN + "Coolhunting").get(EN + CIN));
		assertEquals(Integer.valueOf(3), c.getEdges().get(EN + "Coolhunting").get(EN + "Marketing"));
		// the raters leave the input alone, and each article gets the sum of their ratings
		assertEquals(before, ratings(g));
		Map<String, Integer> sum = new HashMap<String, Integer>();
		for (AbstractRating r : new AbstractRating[] { new BidirectionalRating(), new QualityRating(),
				new ImportanceRating(), new ActualityRating() })
			for (Map.Entry<String, Integer> e : ratings(r.rate(coolhunting(false))).entrySet())
				sum.put(e.getKey(), e.getValue() + (sum.containsKey(e.getKey()) ? sum.get(e.getKey()) : 0));
		assertEquals(sum, ratings(c));
	}

	@Test(timeout = 60000)
	public void combinedFailsWhenTheWikiCannotBeReached() throws Exception {
		WikiGraph g = coolhunting(false);
		String port = System.getProperty("http.proxyPort");
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		try {
			// the actuality rating dies on the missing answer
			new CombinatedRating().rate(g);
			fail();
		} catch (IllegalStateException e) {
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
