/*
 * Runs a fetch in the background. It collects start articles with a WikiFetcher built from the
 * configuration, then blocks until a separate window ends the user's selection. It fetches the
 * graph from the chosen articles and hands it to WikiSearchResultWriter to store. Progress lines
 * go to the fetch GUI's log.
 */
package com.ga.condor.wikisearch.gui.worker;

import com.ga.condor.wikisearch.WikiFetchConfiguration;
import com.ga.condor.wikisearch.db.WikiSearchResultWriter;
import com.ga.condor.wikisearch.fetcher.WikiFetcher;
import com.ga.condor.wikisearch.gui.WikiArticleSelectionGUI;
import com.ga.condor.wikisearch.gui.WikiFetchGUI;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.SwingWorker;

import org.json.JSONException;

public class WikiFetcherWorker extends SwingWorker<Void, Void>{

	private final WikiFetchConfiguration config;
	private final WikiFetchGUI gui;
	
	public WikiFetcherWorker(final WikiFetchConfiguration config, final WikiFetchGUI gui) {
		this.config = config;
		this.gui = gui;
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		gui.addLogMessage("Start fetching articles");
		
		WikiGraph graph = fetchArticles();
		// The relation count is the number of source URLs in the edge map, not the sum of the
		// target weights.
		gui.addLogMessage("Fetched " + graph.getNodes().size() + " articles and " + graph.getEdges().size() + " relations.");
		
		// Storing runs only after the whole graph is built; any exception from fetchArticles skips
		// it and is kept by the SwingWorker.
		WikiSearchResultWriter.getInstance().writeGraph(graph);
		gui.addLogMessage("Finished writing data into database");
		
		return null;
	}

	private WikiGraph fetchArticles() throws InterruptedException {
		// A JSONException from fetchArticlesFrom is passed on, so a failed fetch ends the worker.
		WikiGraph graph = null;
		
		WikiFetcher fetcher = new WikiFetcher(config);
		Set<WikiArticle> startArticles = fetcher.fetchStartArticles();
		
		// Give the user the possibility to choose start articles
		startArticles = requestUserStartArticleSelection(startArticles);

		try {
			graph = fetcher.fetchArticlesFrom(config.getQuery(), startArticles);
		} 
		catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		
		return graph;
	}

	private Set<WikiArticle> requestUserStartArticleSelection(Set<WikiArticle> articles) throws InterruptedException {
		// With zero permits, acquire blocks this worker thread until something calls release on
		// the semaphore given to the selection window.
		final Semaphore semaphore = new Semaphore(0);
		
		WikiArticleSelectionGUI selectionGui = new WikiArticleSelectionGUI(semaphore);
		selectionGui.showSelection(articles);
		
		try {
			semaphore.acquire();
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
			throw e;
		}
		
		// An interrupt ends the worker here instead of fetching with the current selection.
		return selectionGui.getSelectedArticles();
	}
}
