/*
 * Gives every WikiArticle its current importance level from WikiArticleRatingTool, from unknown at
 * 0 up to top at 4. It then gives every WebArticle and BookArticle the sum of the ratings of the
 * wiki articles that WikiGraphTool lists as referencing it. Nodes of other types keep the rating
 * they had.
 */
package com.ga.condor.wikisearch.fetcher.rating;

import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.WikiGraphTool;
import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.BookArticle;
import com.ga.condor.wikisearch.model.node.WebArticle;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

public class ImportanceRating extends AbstractRating {

	@Override
	protected WikiGraph processRating(WikiGraph graph) {
		WikiArticleRatingTool ratingTool = new WikiArticleRatingTool();
		for (Article art : graph.getNodes()) {
			if ( art instanceof WikiArticle ) {
				// Stays -1 when the lookup throws; the totals of the web and book articles it
				// references leave that -1 out.
				int rating = -1;
				try {
					rating = ratingTool.getMostCurrentImportanceLevelFor( art.getName() );
				} catch ( IOException e ) {
					e.printStackTrace();
				} catch ( ParseException e ) {
					e.printStackTrace();
				}
				art.setRating( rating );
			}
		}
		// This loop must run after the first one, since it reads the wiki ratings set there:
		// references from wiki articles rated 4, 1 and -1 give 5.
		for ( Article art : graph.getNodes() ) {
			if ( art instanceof WebArticle || art instanceof BookArticle) {
				List<Article> referencingArticlesTo = WikiGraphTool.getReferencingArticlesTo(art,graph);
				int rating = 0;
				for ( Article referencingArt : referencingArticlesTo ) {
					if ( referencingArt instanceof WikiArticle && referencingArt.getRating() >= 0 ) {
						rating = rating + referencingArt.getRating();
					}
				}
				art.setRating( rating );
			}
		}

		return graph;
	}
}
