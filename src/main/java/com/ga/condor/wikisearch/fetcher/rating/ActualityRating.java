/*
 * Scores each node by recent editing activity. Wiki articles get the number of revisions made
 * since a cutoff two weeks back, counted through the MediaWiki API. Web and book nodes are then
 * scored from those counts. The input graph's nodes are rated in place, and the same graph is
 * returned.
 */
package com.ga.condor.wikisearch.fetcher.rating;

import com.ga.condor.wikisearch.Connection;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.WikiGraphTool;
import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.BookArticle;
import com.ga.condor.wikisearch.model.node.WebArticle;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ActualityRating extends AbstractRating {

	@Override
	protected WikiGraph processRating( final WikiGraph data ) {
		final Collection<Article> articles = data.getNodes();

		// Computed in int arithmetic and widened afterwards: 1,209,600,000 ms fits below
		// 2,147,483,647, but a span beyond about 24 days would overflow before the widening.
		long messureTime = 1000 * 60 * 60 * 24 * 7 * 2; //14 days (2 weeks)
		Date lastDate = new Date( System.currentTimeMillis() - messureTime );
		// rvstart takes a yyyyMMddHHmmss timestamp in UTC.
		DateFormat df = new SimpleDateFormat( "yyyyMMddHHmmss" );
		df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		String lastDateStr = df.format( lastDate );

		for ( Article a : articles ) {
			if ( a instanceof WikiArticle )
				a.setRating( getNumChangesForArticleBetween( (WikiArticle) a, lastDateStr ) );
		}

		// Runs after the wiki loop, so a web or book node's rating is the sum of its referencing
		// wiki articles' edit counts; a failed count (-1) is left out.
		for ( Article a : articles )
			if ( a instanceof WebArticle || a instanceof BookArticle ) {
				int rating = 0;
				List<Article> refs = WikiGraphTool.getReferencingArticlesTo( a, data );
				for ( Article ref : refs )
					if ( ref instanceof WikiArticle && ref.getRating() >= 0 )
						rating += ref.getRating();

				a.setRating( rating );
			}

		return data;
	}

	/**
	 * Returns -1 when parsing fails or no pages come back, 0 when the page has no revisions since
	 * lastDate, and the revision count otherwise; it always queries the English Wikipedia
	 * endpoint, whatever language the fetch used.
	 */
	private int getNumChangesForArticleBetween( final WikiArticle a, final String lastDate ) {
		int numEdits = -1;
		try {
			String query = "http://en.wikipedia.org/w/api.php?action=query&prop=revisions&rvlimit=500&rvprop=timestamp&format=json"
										 + "&rvstart=" + lastDate + "&rvdir=newer&titles=" + URLEncoder.encode( a.getName(), "UTF-8" );

			JSONObject result = new JSONObject( Connection.receiveJSONFrom( query ) );
			if ( result.getJSONObject( "query" ).isNull( "pages" ) )
				return numEdits;

			String key = (String) result.getJSONObject( "query" ).getJSONObject( "pages" ).names().get( 0 );
			JSONObject firstEntry = result.getJSONObject( "query" ).getJSONObject( "pages" ).getJSONObject( key );

			if ( !firstEntry.isNull( "revisions" ) ) {

				// Each response holds at most rvlimit=500 revisions, so the count is summed across
				// pages: 1,230 edits arrive as 500, 500 and 230 over three requests.
				numEdits = firstEntry.getJSONArray( "revisions" ).length();

				while ( !result.isNull( "query-continue" ) ) {

					JSONObject cont = result.getJSONObject( "query-continue" );
					String rvstartid = String.valueOf( cont.getJSONObject( "revisions" ).get( "rvstartid" ) );

					// Reuses the original query with the continuation id appended; a JSONException
					// on a later page lands in the catch, which keeps the count gathered so far.
					result = new JSONObject( Connection.receiveJSONFrom( query + "&rvstartid=" + rvstartid ) );
					if ( result.getJSONObject( "query" ).isNull( "pages" ) )
						continue;

					key = (String) result.getJSONObject( "query" ).getJSONObject( "pages" ).names().get( 0 );
					firstEntry = result.getJSONObject( "query" ).getJSONObject( "pages" ).getJSONObject( key );
					numEdits += firstEntry.getJSONArray( "revisions" ).length();

				}
			} else
				numEdits = 0;

		} catch ( JSONException | UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
		return numEdits;
	}
}
