package com.ga.condor.wikisearch.fetcher.rating;

import com.ga.condor.wikisearch.model.WikiGraph;

public abstract class AbstractRating {

	/**
	 * Provide the WikiGraph for rating.
	 * 
	 * @param graph
	 *          : fetched graph
	 * @return the given graph, enhanced by internal ratings
	 */
	public WikiGraph rate( final WikiGraph graph ) {
		// Subclasses may modify and return the given graph or return a new one.
		return processRating( graph );
	}

	protected abstract WikiGraph processRating( final WikiGraph graph );
}
