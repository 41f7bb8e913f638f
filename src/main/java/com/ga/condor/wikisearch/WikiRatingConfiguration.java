package com.ga.condor.wikisearch;

import com.ga.condor.wikisearch.model.WikiGraph;

/**
 * Configure rating of the wiki graph structure
 *
 */
public class WikiRatingConfiguration {

	/* rating */
	public static enum RATING_ALGORITHM {indegree, bidirectional, importance,quality,actuality, norating, combined,coauthor};
	/**
	 * Both fields stay null until set; there is no default algorithm or graph.
	 */
	private RATING_ALGORITHM ratingAlgorithm;
	
	/* calculate rating on which graph? */
	private WikiGraph graph;
	
	/* ------------------------------------ Getter and Setter -------------------------------------------*/
	
	public void setRatingAlgorithm(RATING_ALGORITHM ratingAlgorithm) {
		this.ratingAlgorithm = ratingAlgorithm;
	}
	public RATING_ALGORITHM getRatingAlgorithm() {
		return ratingAlgorithm;
	}
	public WikiGraph getGraph() {
		return graph;
	}
	public void setGraph(WikiGraph graph) {
		this.graph = graph;
	}
	
	
}
