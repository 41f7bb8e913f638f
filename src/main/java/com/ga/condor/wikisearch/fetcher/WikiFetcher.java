package com.ga.condor.wikisearch.fetcher;

import com.ga.condor.wikisearch.Connection;
import com.ga.condor.wikisearch.WikiFetchConfiguration;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.BookArticle;
import com.ga.condor.wikisearch.model.node.WebArticle;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * possible searches:
 * 
 * - strict-search : add the query to the wiki-URL of the configured language
 * 
 * - open-search : 1. perform a search and read the links to the corresponding article
 * 
 * after the start-article-search, start with breadth-search till a certain level
 *
 */
public final class WikiFetcher {

	/**
	 * Blacklist entries are title prefixes matched with startsWith against underscore-formatted
	 * titles, so "Template:" excludes every title that begins with it.
	 */
	private final WikiFetchConfiguration config;
	private final Set<String> blacklist = new HashSet<String>();

	public WikiFetcher( final WikiFetchConfiguration config ) {
		this.config = config;
		// The language's own blacklist is merged with fixed namespace prefixes; the set removes
		// duplicates.
		this.blacklist.addAll( config.getLanguage().getBlacklist() );
		this.blacklist.add( "Comments:" );
		this.blacklist.add( "Wikinews:" );
		this.blacklist.add( "Template:" );
		this.blacklist.add( "Main_Page" );
	}

	public Set<WikiArticle> fetchStartArticles() {

		final Set<WikiArticle> articles = new HashSet<WikiArticle>();

		final List<String> urls = new LinkedList<String>();

		// Strict search builds exactly one URL straight from the query and never checks that the
		// page exists.
		if ( this.config.getSearchType() == WikiFetchConfiguration.SEARCH_TYPE.strict_search ) { // if user wants to exact search
			// simply add the queryString to the wikiSearchURL
			urls.add( "http://" + this.config.getLanguage().getPrefix() + "." + this.config.getRequestDomain()
								+ "/wiki/" + parseToWikiFormat(this.config.getQuery()) );
		} else
			if ( this.config.getSearchType() == WikiFetchConfiguration.SEARCH_TYPE.open_search ) { // pagecontent-search
				// A malformed response is printed and swallowed, leaving urls empty, so the caller
				// gets an empty set rather than an exception.
				try {
					// The query is URL-encoded. srlimit=20 caps open search at 20 start articles.
					final String query = "http://" + this.config.getLanguage().getPrefix() + "." + this.config.getRequestDomain()
														 + "/w/api.php?action=query&list=search"
														 + "&format=json&srlimit=20&srprop=snippet&redirects=yes&srsearch="
														 + URLEncoder.encode( this.config.getQuery(), "UTF-8" );

					final List<String> extracted = performAndExtractResultLinksFromSearchQuery( query );
					urls.addAll( extracted );
				} catch ( final JSONException | UnsupportedEncodingException e ) {
					e.printStackTrace();
				}
			} else {
				// Thrown for any search type other than the two handled above.
				throw new IllegalArgumentException( "Unknown search-type: " + this.config.getSearchType() );
			}

		for ( final String url : urls )
			articles.add( extractWikiArticleFrom( url ) );
		return articles;

	}

	private WikiArticle extractWikiArticleFrom( final String url ) {
		final String link = url.replaceAll( "\\s", "_" );
		// replaceFirst treats the prefix as a regex, so each '.' matches any character. The
		// literal prefix still matches.
		return new WikiArticle( link.replaceFirst( "http://" + this.config.getLanguage().getPrefix() + "." + this.config.getRequestDomain() + "/wiki/", "" ),
														link );
	}

	private WebArticle extractWebArticleFrom( final String url ) {
		// A web article uses its full URL as both its name and its URL.
		return new WebArticle( url, url );
	}

	/**
	 * Expects {"query":{"search":[{"title":...}]}}. A missing key raises JSONException to the
	 * caller.
	 */
	private List<String> performAndExtractResultLinksFromSearchQuery( final String searchQuery ) throws JSONException {
		final String url = searchQuery.replaceAll( "\\s", "_" );
		final List<String> links = new LinkedList<String>();

		final String content = Connection.receiveJSONFrom( url );
		final JSONObject result = new JSONObject( content );

		final JSONArray articles = result.getJSONObject( "query" ).getJSONArray( "search" );
		for ( int i = 0; i < articles.length(); i++ ) {
			// Titles are converted to underscore form so these URLs match those built by strict
			// search and by insertInLinks.
			final String title = parseToWikiFormat(articles.getJSONObject( i ).getString( "title" ));
			links.add( "http://" + this.config.getLanguage().getPrefix() + "." + this.config.getRequestDomain() + "/wiki/" + title );
		}
		return links;
	}

	private String parseToWikiFormat( final String title ) {
		return title.replaceAll( "\\s", "_" );
	}

	/**
	 * Fetch all adjacent links of the start-articles, level-wise.
	 * 
	 * @throws JSONException
	 */
	public WikiGraph fetchArticlesFrom( final String startArticleTitle,
																			final Set<WikiArticle> startArticles )
			throws JSONException {

		final WikiGraph root = new WikiGraph( startArticleTitle );

		root.addRootNodes( startArticles );

		// from root, fetch all adjacenet nodes and find edges via breadth-first (this means, level-wise)

		List<Article> nodesOfCurrentLevel = new LinkedList<Article>();
		nodesOfCurrentLevel.addAll( startArticles );

		List<Article> nodesOfNextLevel;

		// getNumDos() sets the number of expansion levels; with 0 only the start articles reach
		// the final pass. No visited set is kept, so an article reached on several levels is
		// expanded again.
		for ( int level = 0; level < this.config.getNumDos(); level++ ) {

			nodesOfNextLevel = new LinkedList<Article>();
			// for all nodes in nodesOfCurrentLevel, get all referenced-articles
			for ( final Article node : nodesOfCurrentLevel ) {
				// Web articles come back with no references, so they are always leaves.
				final List<Article> referencedArticlesFromCurrentNode = getReferencedArticlesOf( node );
				// insert the new nodes to the result-view
				for ( final Article referencedNode : referencedArticlesFromCurrentNode ) {
					root.addNode( referencedNode );
					// create an edge between the current node and the references new children-nodes
					root.addEdge( node.getUrl(), referencedNode.getUrl() );
				}
				// add the new nodes to the current level-container
				nodesOfNextLevel.addAll( referencedArticlesFromCurrentNode );
			}
			// remove all nodes from the previous node-list
			nodesOfCurrentLevel.clear();
			// add the referenced-nodes and prepare them to the next itration
			nodesOfCurrentLevel.addAll( nodesOfNextLevel );
		}

		// This final pass adds no new wiki level. A wiki link is kept only if its target is
		// already in the graph, while external links are always added.
		for ( final Article node : nodesOfCurrentLevel ) {
			// for every current article, check for relations to a child-article
			final List<Article> referencingAdjacentOfArticle = getReferencedArticlesOf( node );
			for ( final Article referencedAdjacent : referencingAdjacentOfArticle )
				if ( referencedAdjacent instanceof WikiArticle ) {
					if ( root.containsNode( referencedAdjacent.getUrl() ) ) // is the referenced adjacent a child-node?
						root.addEdge( node.getUrl(), referencedAdjacent.getUrl() );
					// if not: ignore the referenced-link (see for example homepage-icon.)
				} else {
					root.addNode( referencedAdjacent );
					root.addEdge( node.getUrl(), referencedAdjacent.getUrl() );
				}

		}

		// Each wiki article found by the earlier passes gets one book node per ISBN, each linked
		// from that article. The nodes are copied first, since adding books changes the node map.
		if ( this.config.isFetchBooks() )
			for ( final Article article : new LinkedList<Article>( root.getNodes() ) )
				if ( article instanceof WikiArticle ) {
					final Set<String> isbns = Connection.getISBNsFromWikiarticle( (WikiArticle) article );
					for ( final String isbn : isbns ) {
						final BookArticle book = new BookArticle( "isbn:" + isbn, isbn );
						root.addNode( book );
						root.addEdge( article.getUrl(), book.getUrl() );
					}
				}

		return root;
	}

	private List<Article> getReferencedArticlesOf( final Article article )
			throws JSONException {

		final LinkedList<Article> nodes = new LinkedList<Article>();
		// External pages are not queried; their list is always empty.
		if ( article instanceof WebArticle )
			return nodes;
		final String title;
		try {
			title = URLEncoder.encode( article.getName(), "UTF-8" );
		} catch ( final UnsupportedEncodingException e ) {
			throw new IllegalStateException( e );
		}
		// pllimit=500 caps one response; further links arrive through query-continue.
		final String query = "http://" + this.config.getLanguage().getPrefix() + "." + this.config.getRequestDomain()
												 + "/w/api.php?format=json&action=query"
												 + "&redirects=yes&prop=links&pllimit=500&titles="
												 + title;

		/*
		 * inline-query
		 * return all allowed names of links, ignore special-type
		 * Comments:, Wikinews: and Template:
		 * - JSON-Object string contains a valid name-entry? if yes:
		 * 1. fetch the node-name (from 'title'-entry)
		 * 2. store the new found links
		 */

		final String jsonData = Connection.receiveJSONFrom( query );
		JSONObject pagesWithContent = new JSONObject( jsonData );
		// Only the first entry under "pages" is read, since titles= names a single article.
		String firstKey = pagesWithContent.getJSONObject( "query" ).getJSONObject( "pages" ).keys().next();
		JSONObject firstPage = pagesWithContent.getJSONObject( "query" ).getJSONObject( "pages" ).getJSONObject( firstKey );
		if ( !firstPage.isNull( "links" ) ) {
			JSONArray links = firstPage.getJSONArray( "links" );
			insertInLinks( nodes, links );
		}

		// Each round appends only the latest plcontinue to the base query, so tokens replace each
		// other instead of accumulating. The loop ends when a response has no "query-continue".
		while ( !pagesWithContent.isNull( "query-continue" ) ) {
			System.out.println( "continue inlink" );

			JSONObject queryContinue = (JSONObject) pagesWithContent.get( "query-continue" );
			JSONObject linksPagination = (JSONObject) queryContinue.get( "links" );
			String url = query + "&plcontinue=" + parseToWikiFormat(
					linksPagination.getString( "plcontinue" ) );
			System.out.println( url );
			pagesWithContent = new JSONObject( Connection.receiveJSONFrom( url ) );

			firstKey = pagesWithContent.getJSONObject( "query" ).getJSONObject( "pages" ).keys().next();
			firstPage = pagesWithContent.getJSONObject( "query" ).getJSONObject( "pages" ).getJSONObject( firstKey );
			if ( !firstPage.isNull( "links" ) ) {
				JSONArray links = firstPage.getJSONArray( "links" );
				insertInLinks( nodes, links );
			}
		}

		/*
		 * references to other sites other than wikis
		 * http-query
		 */

		final String extlinksQuery = "http://" + this.config.getLanguage().getPrefix() + "." + this.config.getRequestDomain()
													 + "/w/api.php?format=json&action=query"
													 + "&redirects=yes&prop=extlinks&ellimit=500&titles="
													 + title;

		// A second request collects external links, paged the same way through eloffset.
		JSONObject preResult = new JSONObject( Connection.receiveJSONFrom( extlinksQuery ) );
		String outboundKey = preResult.getJSONObject( "query" ).getJSONObject( "pages" ).keys().next();
		JSONObject outlinkResult = (JSONObject) preResult.getJSONObject( "query" ).getJSONObject( "pages" ).get( outboundKey );
		if ( !outlinkResult.isNull( "extlinks" ) ) {
			JSONArray outlinks = outlinkResult.getJSONArray( "extlinks" );
			insertExtLinks( nodes, outlinks );
		}

		while ( !preResult.isNull( "query-continue" ) ) {
			System.out.println( "continue outlink" );

			JSONObject queryContinue = (JSONObject) preResult.get( "query-continue" );
			JSONObject linksPagination = (JSONObject) queryContinue.get( "extlinks" );
			String url = extlinksQuery + "&eloffset="
									 + parseToWikiFormat(linksPagination.getString( "eloffset" ));
			System.out.println( url );
			preResult = new JSONObject( Connection.receiveJSONFrom( url ) );

			String outboundKey2 = preResult.getJSONObject( "query" ).getJSONObject( "pages" ).keys().next();
			JSONObject outlinkResult2 = preResult.getJSONObject( "query" ).getJSONObject( "pages" ).getJSONObject( outboundKey2 );
			if ( !outlinkResult2.isNull( "extlinks" ) ) {
				JSONArray links = outlinkResult2.getJSONArray( "extlinks" );
				insertExtLinks( nodes, links );
			}
		}

		// Internal links come first, then external ones. Duplicates are not removed.
		return nodes;
	}

	private void insertExtLinks( final List<Article> nodes,
															 final JSONArray links ) throws JSONException {
		for ( int i = 0; i < links.length(); i++ ) {
			// In this JSON format the "*" key holds the external URL.
			final String url = links.getJSONObject( i ).getString( "*" );
			if ( !isInvalidArticleURL( url ) )
				nodes.add( extractWebArticleFrom( url ) );
		}
	}

	private void insertInLinks( final List<Article> nodes,
															final JSONArray links ) throws JSONException {
		for ( int i = 0; i < links.length(); i++ ) {
			final JSONObject link = links.getJSONObject( i );
			// Link entries without a title are skipped.
			if ( !link.isNull( "title" ) ) {
				final String title = parseToWikiFormat(link.getString( "title" ));
				if ( isBlacklisted( title ) ) {
				} else
					nodes.add( extractWikiArticleFrom( "http://"
																						 + this.config.getLanguage().getPrefix() + "."
																						 + this.config.getRequestDomain() + "/wiki/" + title ) );
			}
		}
	}

	private boolean isInvalidArticleURL( final String link ) {
		if ( link.startsWith( "mailto:" ) )
			return true;
		if ( link.startsWith( "http://digg.com" ) )
			return true;
		if ( link.startsWith( "http://stumbleupon.com" ) )
			return true;
		if ( link.startsWith( "http://reddit.com" ) )
			return true;

		final Pattern doubleUrl = Pattern.compile( "^https?://.+https?://.*" );
		if ( doubleUrl.matcher( link ).matches() )
			return true;

		return false;
	}

	/**
	 * Example: "Template:Infobox" is blocked by the "Template:" entry.
	 */
	private boolean isBlacklisted( final String name ) {
		// ignore comments, templates, ...
		for ( final String prefix : this.blacklist )
			if ( name.startsWith( prefix ) )
				return true;
		return false;
	}

}
