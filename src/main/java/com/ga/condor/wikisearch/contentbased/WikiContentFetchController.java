package com.ga.condor.wikisearch.contentbased;

import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WikiContentFetchController {

	public static final String WIKIPEDIA_URL = "http://en.wikipedia.org";
	
	public static final int NUM_DEGREES = 1;
	
	
	
	
	public WikiGraph extractWikiGraphOf(String query) throws MalformedURLException, IOException{
		WikiGraph graph = new WikiGraph(query);
		Set<WikiArticle> startArticles = new WikiArticleSelection().requestStartArticles(query);
		graph.addAllNodes(startArticles);
		
		WikiLinkExtractor linkExtractor = new WikiLinkExtractor();
		Map<String, Map<String, Integer>> links;
		
		Set<Article> articlesToVisit = new HashSet<>();
		Set<Article> newlyAddedArticles = new HashSet<>();
		
		int i = 0;
		newlyAddedArticles.addAll(startArticles);
		// Each round visits only the nodes found in the round before. With NUM_DEGREES 1, round 0
		// collects the neighbours of the start articles. Round 1 only links nodes already present
		// and finds nothing new, so the loop ends there.
		do{
			System.out.println("Iteration: " + i);
			articlesToVisit.clear();
			articlesToVisit.addAll(newlyAddedArticles);
			newlyAddedArticles.clear();
			
			// fetch links from the Wikipedia pages
			links = linkExtractor.extractWikiLinks(articlesToVisit);
			
			// beyond NUM_DEGREES only links between nodes already in the graph are added
			for(Map.Entry<String, Map<String, Integer>> entry : links.entrySet()){
				newlyAddedArticles.addAll(addLinksBetweenNodesAndGetNewlyAddedNodes(graph, entry, !(i==NUM_DEGREES)));
			}
			graph.addAllNodes(newlyAddedArticles);
			i++;
			
			System.out.println("num new nodes: " + newlyAddedArticles.size());
		}while(newlyAddedArticles.size() > 0);
		System.out.println("finished!");
		
		return graph;
	}
	
	/**
	 * The entry key is the source url and each value is a link weight.
	 */
	private Set<Article> addLinksBetweenNodesAndGetNewlyAddedNodes(WikiGraph graph,Map.Entry<String, Map<String, Integer>> entry, boolean addNewNodesToGraph){
		Set<Article> newlyAddedNodes = new HashSet<>();
		
		//fallsEntry ein Artile eines User wäre müsste für folgende ermitte wie oft und
		//			eventuell mehr als ein edge gezogen werden.
		String src = entry.getKey();
		for(Map.Entry<String, Integer> outgoingLinks : entry.getValue().entrySet()){
			String dest = outgoingLinks.getKey();
			// New destinations are collected here and join the graph after the round; their edges
			// are added below.
			if(!graph.containsNode(dest) && addNewNodesToGraph){
				newlyAddedNodes.add(new WikiArticle(dest, dest));
			}else if(!graph.containsNode(dest) && !addNewNodesToGraph){
				// do not add stuff not already in graph
				continue;
			}
			
			int numWeight = outgoingLinks.getValue();
			// A weight of n adds n parallel edges; a weight of 0 adds none.
			for(int i = 0; i < numWeight; i++){
				graph.addEdge(src, dest);
			}
		}
		return newlyAddedNodes;
	}
}
