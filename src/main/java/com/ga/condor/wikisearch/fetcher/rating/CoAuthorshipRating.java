/*
 * Links wiki pages that share recent authors. The last 30 revisions of every English Wikipedia
 * node are fetched in parallel and grouped by user. The graph is then rebuilt in place: pages
 * edited by any fetched user are kept with their links to non-wiki nodes, and each author's pages
 * are joined pairwise. Ratings rise by one per such link, starting from the nodes' existing
 * ratings.
 */
package com.ga.condor.wikisearch.fetcher.rating;

import com.ga.condor.wikisearch.Connection;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.node.Article;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoAuthorshipRating extends AbstractRating {

	/**
	 * Thread count is twice the processor count, for example 8 threads on 4 processors.
	 */
	private final int cores = 2 * Runtime.getRuntime().availableProcessors();
	private final ExecutorService pool = Executors.newFixedThreadPool( this.cores );

	public static final String WIKI_PREFIX = "http://en.wikipedia.org/wiki/";
	public static final int NUM_LAST_REVISIONS = 30;

	@Override
	protected WikiGraph processRating( final WikiGraph data ) {
		final Map<String, Set<String>> fetchedAuthors = Collections.synchronizedMap( new HashMap<String, Set<String>>() );

		// Starts at zero; each fetcher releases once after its try/catch, so acquire(n) returns
		// once all n fetchers have ended, or at once when no page matched.
		final Semaphore sem = new Semaphore( 0 );
		final List<Article> articles = new LinkedList<Article>();

		for ( final Article article : data.getNodes() )
			if ( article.getUrl().startsWith( WIKI_PREFIX ) )
				articles.add( article );

		for ( final Article a : articles ) {
			this.pool.execute( new AuthorFetcher( sem, a.getName(), a.getUrl(), fetchedAuthors ) );
		}

		try {
			sem.acquire( articles.size() );
		} catch ( final InterruptedException e ) {
			e.printStackTrace();
		}
		// The pool is shut down at the end of the call, so an instance can rate only one graph; a
		// second call would have its tasks rejected.
		this.pool.shutdown();

		// The old maps are kept as lookups for the original nodes and their edges while the
		// emptied graph is refilled.
		final Map<String, Map<String, Integer>> edges = data.getEdges();
		data.replaceEdgeMap( new HashMap<String, Map<String, Integer>>() );
		final Map<String, Article> nodes = data.getNodeMap();
		data.replaceNodeMap( new HashMap<String, Article>() );

		for ( final Set<String> pages : fetchedAuthors.values() ) {
			insertPagesAndWeblinks( pages, data, nodes, edges );
			if ( pages.size() > 1 )
				addEdgesBetweenAllPages( pages, data );
		}

		return data;
	}

	// TODO rules for weblinks: max-distance = 2? weblinks must not occur again if found again in a second level wiki?

	private void insertPagesAndWeblinks( final Set<String> pages, final WikiGraph result,
																			 final Map<String, Article> nodes,
																			 final Map<String, Map<String, Integer>> edges ) {
		for ( final String page : pages ) {
			if ( !result.containsNode( page ) )
				result.addNode( nodes.get( page ) ); // add all wikis extrarly - if the is no link to the current wiki but other connections

			// A page shared by two authors is visited twice, so a web link from it gains a rating
			// of 2.
			if ( edges.get( page ) != null )
				// now check for relations to non wiki-sites
				for ( final String ref : edges.get( page ).keySet() )
					if ( !ref.startsWith( WIKI_PREFIX ) ) {
						if ( !result.containsNode( ref ) )
							result.addNode( nodes.get( ref ) );

						increaseRatingFor( ref, result );
						result.addEdge( page, ref );
					}

		}
	}

	/**
	 * Adds one edge per unordered pair, from the earlier to the later array entry; a set of 3
	 * pages gives 3 edges and raises each page by 2.
	 */
	private void addEdgesBetweenAllPages( final Set<String> pages, final WikiGraph ret ) {
		final String[] pageArray = pages.toArray( new String[pages.size()] );
		for ( int i = 0; i < pageArray.length; i++ )
			for ( int j = i + 1; j < pageArray.length; j++ ) {
				System.out.println( "adding edge from : " + pageArray[i] + " to " + pageArray[j] );
				ret.addEdge( pageArray[i], pageArray[j] );
				increaseRatingFor( pageArray[i], ret );
				increaseRatingFor( pageArray[j], ret );
			}

	}

	/**
	 * Expects the node to be in the rebuilt graph already, which the callers ensure by inserting
	 * pages and references first.
	 */
	private void increaseRatingFor( final String node, final WikiGraph ret ) {
		ret.getNode( node ).setRating( ret.getNode( node ).getRating() + 1 );
	}

	/**
	 * Fetches one article's recent revisions and files its URL under each revising user.
	 */
	private final class AuthorFetcher implements Runnable {

		private final String url;
		private final String article;
		private final Map<String, Set<String>> authorMap;
		private final Semaphore sem;

		public AuthorFetcher( final Semaphore sem, final String article, final String url,
													final Map<String, Set<String>> authorMap ) {
			this.url = url;
			this.article = article;
			this.authorMap = authorMap;
			this.sem = sem;
		}

		@Override
		public void run() {
			try {
				// Only the last NUM_LAST_REVISIONS revisions are requested.
				final String queryString = "http://en.wikipedia.org/w/api.php?action=query&prop=revisions&titles="
																	 + URLEncoder.encode( this.article, "UTF-8" )
																	 + "&rvlimit=" + NUM_LAST_REVISIONS + "&rvprop=timestamp|user&format=json";

				final String result = Connection.receiveJSONFrom( queryString );
				System.out.println( result );
				final JSONObject jsonResult = new JSONObject( result );

				final String key = jsonResult.getJSONObject( "query" ).getJSONObject( "pages" ).keys().next();
				final JSONObject firstNode = jsonResult.getJSONObject( "query" ).getJSONObject( "pages" ).getJSONObject( key );

				if ( !firstNode.isNull( "revisions" ) ) {
					final JSONArray authors = firstNode.getJSONArray( "revisions" );

					for ( int i = 0; i < authors.length(); i++ ) {
						final JSONObject author = authors.getJSONObject( i );
						// A revision without a user field makes getString throw, ending this
						// article's loop; users recorded before it stay.
						final String user = author.getString( "user" );

						// several fetchers may update the same author concurrently
						synchronized ( this.authorMap ) {
							Set<String> pages = this.authorMap.get( user );
							if ( pages == null )
								pages = new HashSet<String>();

							// The set removes repeats, so a user with 10 of the 30 revisions lists
							// the page once.
							pages.add( this.url );
							this.authorMap.put( user, pages );
						}
					}
				}
			} catch ( final JSONException | UnsupportedEncodingException e ) {
				e.printStackTrace();
			}

			this.sem.release();
		}

	}

}
