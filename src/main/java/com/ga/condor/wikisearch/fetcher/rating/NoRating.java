/*
 * Rating strategy that returns the graph unchanged and sets no article ratings.
 */
package com.ga.condor.wikisearch.fetcher.rating;

import com.ga.condor.wikisearch.model.WikiGraph;

public class NoRating extends AbstractRating {

    @Override
    protected WikiGraph processRating(WikiGraph graph) {
        //do nothing intentionally
        return graph;
    }
}
