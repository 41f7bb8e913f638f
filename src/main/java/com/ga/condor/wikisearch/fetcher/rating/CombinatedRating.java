/*
 * Runs four raters at once, one thread each, and scales the edge weights of each rated graph by
 * that rater's weight. Every rated node and edge is then merged into a fresh graph titled like the
 * input. A semaphore makes the caller wait for all threads before merging.
 */
package com.ga.condor.wikisearch.fetcher.rating;

import com.ga.condor.wikisearch.model.WikiGraph;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.talberio.studio.webcollector.Console;

/**
 * Rate the wiki-data by a weighted combination of other ratings.
 *
 */
public class CombinatedRating extends AbstractRating {

	/**
	 * Maps each rater instance to its weight; the map size is how many permits and results the
	 * merge waits for.
	 */
	private final Map<AbstractRating, Integer> rater = new HashMap<AbstractRating, Integer>();

	public CombinatedRating() {
		init();
	}

	/**
	 * initialize used rating-algorithm with their corresponding weight
	 */
	private void init() {
		// Weights scale edge values only: BidirectionalRating's edges count double against the
		// other three.
		this.rater.put( new BidirectionalRating(), 2 );
		this.rater.put( new ImportanceRating(), 1 );
		this.rater.put( new QualityRating(), 1 );
		this.rater.put( new ActualityRating(), 1 );
	}

	@Override
	protected WikiGraph processRating( final WikiGraph fetchedGraph ) {

		// Synchronized because rating threads append concurrently; results arrive in completion
		// order.
		final List<WikiGraph> results = Collections.synchronizedList( new LinkedList<WikiGraph>() );
		final Semaphore sem = new Semaphore( 0 );
		// Each rater rates its own copy of fetchedGraph, as some change their input in place.
		for ( final AbstractRating r : this.rater.keySet() ) {
			new Thread( new RatingThread( sem, r, fetchedGraph, results, this.rater.get( r ) ) ).start();
		}

		try {
			sem.acquire( this.rater.size() );
			// Checked after all permits are in, so a missing graph means a rater threw rather than
			// that it is still running.
			if ( results.size() < this.rater.size() )
				throw new IllegalStateException( "A rating of the combined rating failed" );

			final WikiGraph result = new WikiGraph( fetchedGraph.getTitle() );
			for ( final WikiGraph graph : results ) {
				System.out.println( "Added graph ..." );
				result.addAllNodes( graph.getNodes() );
				System.out.println( "added num nodes: " + graph.getNodes().size() );
				result.addAllEdges( graph.getEdges() );
				System.out.println( "added num edges " + graph.getEdges().size() );
			}

			return result;
		} catch ( final InterruptedException e ) {
			e.printStackTrace();
			Console.setErrorMsg( e.getMessage(), true );
		}

		// Reached only when the wait is interrupted; the caller then gets null.
		return null;
	}

	private class RatingThread implements Runnable {

		private final Semaphore sem;
		private final AbstractRating r;
		private final List<WikiGraph> resultGraphs;
		private final WikiGraph fetchedGraph;
		private int weight;

		public RatingThread( final Semaphore sem, final AbstractRating r, final WikiGraph fetchedGraph,
												 final List<WikiGraph> resultGraphs,
												 final int weight ) {
			this.sem = sem;
			this.r = r;
			this.fetchedGraph = fetchedGraph;
			this.weight = weight;
			this.resultGraphs = resultGraphs;

		}

		@Override
		public void run() {
			// Calls processRating directly, skipping rate(). A rater that fails adds no graph but
			// still releases, so the wait ends.
			try {
				final WikiGraph ratedGraph = this.r.processRating( this.fetchedGraph.deepCopy() );
				updateRatings( ratedGraph );
				this.resultGraphs.add( ratedGraph );
				System.out.println( "Finished rating: " + this.r.getClass().getName() );
			} finally {
				this.sem.release();
			}
		}

		/**
		 * Scales edge weights in place, not node ratings: with weight 2, an edge of weight 3
		 * becomes 6.
		 */
		private void updateRatings( final WikiGraph ratedGraph ) {
			final Map<String, Map<String, Integer>> edges = ratedGraph.getEdges();
			for ( final String node : edges.keySet() )
				for ( final String ref : edges.get( node ).keySet() )
					edges.get( node ).put( ref, edges.get( node ).get( ref ) * this.weight );
		}

	}

}
