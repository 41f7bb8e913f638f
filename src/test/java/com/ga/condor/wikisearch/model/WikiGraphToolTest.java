/*
 * Checks the graph tools on the quality-rated Coolhunting graph. createLimitedGraph removes nodes
 * rated under the limit together with the edges from and to them, changing and returning the same
 * graph. extractSingleGraphs splits a graph into views by kind of node, with the two book views
 * present only when the graph holds books.
 */
package com.ga.condor.wikisearch.model;

import static com.ga.condor.wikisearch.WikiTestKit.*;
import static org.junit.Assert.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ga.condor.wikisearch.fetcher.rating.QualityRating;

public class WikiGraphToolTest {

	@Test
	public void limitedGraphDropsNodesBelowTheLimitWithTheirEdges() throws Exception {
		WikiGraph g = new QualityRating().rate(coolhunting(false));
		assertEquals(11, WikiGraphTool.createLimitedGraph(g, 0).getNodes().size());
		// Trend (5), Swarm creativity (8) and the book site (8) go; Coolhunting (9) stays
		assertSame(g, WikiGraphTool.createLimitedGraph(g, 9));
		// 11 nodes minus the three dropped leaves 8.
		assertEquals(8, g.getNodes().size());
		assertTrue(g.containsNode(EN + "Coolhunting"));
		assertFalse(g.containsNode(EN + "Trend"));
		assertNull(g.getEdges().get(EN + "Trend"));
		// Removing Trend also removes the edge pointing to it from Marketing.
		assertFalse(g.getEdges().get(EN + "Marketing").containsKey(EN + "Trend"));
		assertFalse(g.getEdges().get(EN + "Coolhunting").containsKey(EN + "Swarm_creativity"));
	}

	@Test
	public void singleGraphsByKindOfNode() throws Exception {
		WikiGraph g = new QualityRating().rate(coolhunting(true));
		Map<String, Integer> sizes = new LinkedHashMap<String, Integer>();
		List<WikiGraph> graphs = WikiGraphTool.extractSingleGraphs(g);
		for (WikiGraph s : graphs) {
			sizes.put(s.getTitle(), s.getNodes().size());
			// the root keeps its rater's value in every table
			assertEquals(g.getRootNodes(), s.getRootNodes());
			// The root keeps its quality 9 in each view, whatever other nodes the view holds.
			assertEquals(9, s.getNode(EN + "Coolhunting").getRating());
		}
		// the books' and web pages' referrers back to the root; or only their direct referrers
		assertEquals("{All Nodes=14, Books graph=7, Books only=6, Web graph=11, Web only=10, Wiki only=6}",
				sizes.toString());
		// Extraction leaves the rated input graph at its 14 nodes.
		assertEquals(14, g.getNodes().size());
		// Views come in the order of the sizes string: index 2 is Books only, index 5 Wiki only.
		WikiGraph booksOnly = graphs.get(2);
		// Books only keeps a single edge out of Coolhunting.
		assertEquals(1, booksOnly.getEdges().get(EN + "Coolhunting").size());
		WikiGraph wikiOnly = graphs.get(5);
		assertFalse(wikiOnly.getEdges().get(EN + "Coolhunting").containsKey("http://www.ickn.example/coins"));
		assertTrue(wikiOnly.getEdges().get(EN + "Coolhunting").containsKey(EN + "Trend"));
		// no books: no book graphs
		assertEquals(4, WikiGraphTool.extractSingleGraphs(coolhunting(false)).size());
	}
}
