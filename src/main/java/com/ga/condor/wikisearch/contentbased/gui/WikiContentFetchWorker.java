/*
 * A background job for one search term: extract its wiki graph, then write it through the given
 * connection with no rating. It runs through `execute()` on a worker thread. The connection is
 * only passed on to the database writer and is never closed here.
 */
package com.ga.condor.wikisearch.contentbased.gui;

import com.ga.condor.wikisearch.WikiRatingConfiguration;
import com.ga.condor.wikisearch.contentbased.WikiContentFetchController;
import com.ga.condor.wikisearch.db.WikiSearchCondorGraphDBWriter;
import com.ga.condor.wikisearch.model.WikiGraph;

import java.sql.Connection;

import javax.swing.SwingWorker;

public class WikiContentFetchWorker extends SwingWorker<Void, Void> {
	private final String		searchTerm;
	private final Connection	con;

	public WikiContentFetchWorker(String searchTerm, Connection con) {
		this.searchTerm = searchTerm;
		this.con = con;
	}

	@Override
	protected Void doInBackground() throws Exception {
		WikiContentFetchController contentFetcher = new WikiContentFetchController();
		WikiGraph graph = contentFetcher.extractWikiGraphOf(searchTerm);
		WikiSearchCondorGraphDBWriter writer = new WikiSearchCondorGraphDBWriter(
																					con);
		WikiRatingConfiguration conf = new WikiRatingConfiguration();
		// The writer reads the graph's title back from this configuration to name the dataset, so
		// the graph must be set before the write.
		conf.setGraph(graph);
		conf.setRatingAlgorithm(WikiRatingConfiguration.RATING_ALGORITHM.norating);

		// "0" only becomes part of the dataset name; it does not limit what is written.
		writer.createGraphWithAllNodes(conf, graph, "0");
		
		return null;
	}

}
