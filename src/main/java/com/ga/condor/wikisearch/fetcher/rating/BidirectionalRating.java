/*
 * Builds a new graph holding only mutual links between wiki articles, plus links into non-wiki
 * nodes. A wiki article's rating is the number of articles it links with in both directions, and a
 * non-wiki node's rating is the sum of those ratings over its referencers. Node and edge maps are
 * emptied on the copy, not on the input.
 */
package com.ga.condor.wikisearch.fetcher.rating;

import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.WikiGraphTool;
import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BidirectionalRating extends AbstractRating {

	@Override
	protected WikiGraph processRating( final WikiGraph root ) {
		WikiGraph rated = root.deepCopy();
		rated.replaceEdgeMap( new HashMap<String, Map<String, Integer>>() );
		rated.replaceNodeMap( new HashMap<String, Article>() );

		Article refNode, refNodeDest;

		// find valid references between wikis
		for ( Article article : root.getNodes() ) {
			if ( !( article instanceof WikiArticle ) )
				continue;

			Map<String, Integer> edges = root.getEdges().get( article.getUrl() );
			if ( edges == null )
				continue;

			List<Article> references = WikiGraphTool.getReferencingArticlesTo(
					root.getNode( article.getUrl() ), root );
			// Keeps only referencers that this article links back to, so each pair found is
			// mutual; both sides go in as copies with edges each way.
			for ( Article referencingArticle : references )
				if ( edges.keySet().contains( referencingArticle.getUrl() ) ) {
					refNode = article.getDeepCopy();
					refNodeDest = referencingArticle.getDeepCopy();

					insertBidirectionalReference( refNode, refNodeDest, rated );
				}

		}

		// Every node present so far came in through a mutual pair, so it has outgoing edges; for
		// example, A↔B and A↔C give A 2, B 1 and C 1.
		for ( Article wiki : rated.getNodes() )
			wiki.setRating( rated.getEdges().get( wiki.getUrl() ).size() );

		// release ONLY unidirectionalreferencs
		for ( Article article : root.getNodes() ) {
			if ( ( article instanceof WikiArticle ) )
				continue;

			List<Article> references = WikiGraphTool.getReferencingArticlesTo(
					article.getDeepCopy(), root );
			if ( references.size() == 0 )
				continue;

			int authority = 0;
			for ( Article a : references )
				if ( rated.containsNode( a.getUrl() ) )
					authority += rated.getNode( a.getUrl() ).getRating();

			// With the example above, a web node referenced by A and B scores 3; this node is the
			// input's own object, not a copy, so the input is rated too.
			article.setRating( authority );
			for ( Article referencingArticle : references )
				insertUnidirectionalReference( referencingArticle, article, rated );

		}

		return rated;
	}

	private void insertUnidirectionalReference( final Article source, final Article dest, final WikiGraph ret ) {
		if ( !ret.getNodes().contains( dest ) )
			ret.addNode( dest );
		ret.addEdge( source.getUrl(), dest.getUrl() );
	}

	private void insertBidirectionalReference( final Article source, final Article dest, final WikiGraph ret ) {
		if ( !ret.getNodes().contains( source ) )
			ret.addNode( source );
		if ( !ret.getNodes().contains( dest ) )
			ret.addNode( dest );

		ret.addEdge( source.getUrl(), dest.getUrl() );
		ret.addEdge( dest.getUrl(), source.getUrl() );

	}

}
