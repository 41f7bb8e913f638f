/*
 * Rates a graph in the background and shows the result. The configured algorithm picks one
 * AbstractRating, and WikiGraphTool splits the rated graph into subgraphs. Each subgraph opens its
 * own WikiResultTable, and the connection is only passed on to those tables.
 */
package com.ga.condor.wikisearch.gui.worker;

import com.ga.condor.wikisearch.WikiRatingConfiguration;
import com.ga.condor.wikisearch.fetcher.rating.AbstractRating;
import com.ga.condor.wikisearch.fetcher.rating.ActualityRating;
import com.ga.condor.wikisearch.fetcher.rating.BidirectionalRating;
import com.ga.condor.wikisearch.fetcher.rating.CoAuthorshipRating;
import com.ga.condor.wikisearch.fetcher.rating.CombinatedRating;
import com.ga.condor.wikisearch.fetcher.rating.ImportanceRating;
import com.ga.condor.wikisearch.fetcher.rating.NoRating;
import com.ga.condor.wikisearch.fetcher.rating.QualityRating;
import com.ga.condor.wikisearch.fetcher.rating.WikiBacklinkRating;
import com.ga.condor.wikisearch.gui.WikiResultTable;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.WikiGraphTool;

import java.sql.Connection;
import java.util.List;

import javax.swing.SwingWorker;

import org.talberio.studio.webcollector.Console;

public final class WikiRatingWorker extends SwingWorker<Void, Void>{
	
	private final WikiRatingConfiguration config;
	private final Connection con;
	
	public WikiRatingWorker(final Connection connection, final WikiRatingConfiguration config) {
		this.con = connection;
		this.config = config;
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		
		Console.setMsg("Calculate rating", true);
		
		AbstractRating rating = null;
		// Each enum value maps to one rating class; a new algorithm value needs a case here, or
		// the worker stops at the default branch.
		switch(config.getRatingAlgorithm()) {
			case bidirectional:
				rating = new BidirectionalRating();
				break;
			case indegree:
				rating = new WikiBacklinkRating();
				break;
			case importance:
				rating = new ImportanceRating();
				break;
			case quality:
				rating = new QualityRating();
				break;
			case actuality:
				rating = new ActualityRating();
				break;
			case norating:
				rating = new NoRating();
				break;
			case combined:
				rating = new CombinatedRating();
				break;
			case coauthor:
				rating = new CoAuthorshipRating();
				break;
			default:
				// This ends doInBackground, and SwingWorker keeps the exception for get() rather
				// than reporting it here.
				throw new IllegalArgumentException("Unknown rating algorithm: " + config.getRatingAlgorithm());
		}
		
		// extractSingleGraphs works on deep copies. It always returns the "All Nodes" graph first,
		// and adds book, web and wiki subgraphs only when such nodes exist, so at least one table
		// opens.
		List<WikiGraph> graphs = WikiGraphTool.extractSingleGraphs(rating.rate(config.getGraph()));
		
		Console.setMsg("Showing results", true);
		
		for(final WikiGraph graph : graphs) {
			new WikiResultTable().showArticles(graph, con, config);			
		}
		
		return null;
	}

}
