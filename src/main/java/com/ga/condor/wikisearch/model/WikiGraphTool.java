package com.ga.condor.wikisearch.model;

import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.BookArticle;
import com.ga.condor.wikisearch.model.node.WebArticle;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WikiGraphTool {
	
	/**
	 * Creates a limited version of the given graph. All nodes with a rating lower than  the given limit will be deleted (and all of its incoming or out-going edges).
	 * @param graph
	 * @param limit
	 * @return The given graph, with all nodes below the limit removed.
	 */
	public static WikiGraph createLimitedGraph(final WikiGraph graph, final int limit) {
		
		// Works in place: the passed graph itself is changed and returned. The test is strict, so
		// with limit 5 a rating of 4 is removed and a rating of 5 is kept.
		List<Article> articlesToRemove = getArticlesBelowLimit(graph, limit);
		
		if(articlesToRemove.size() == 0)
			return graph;
		
		List<String> urlsToRemove = getUrlListFromArticles(articlesToRemove);
		
		removeNodeAndEdgesFromGraph(graph, articlesToRemove, urlsToRemove);
		
		return graph;
	}

	private static void removeNodeAndEdgesFromGraph(final WikiGraph graph, final List<Article> articlesToRemove, final List<String> urlsToRemove) {
		
		// Remove nodes
		for(Article a : articlesToRemove) {
			// Removes through the live values view, so the map entry whose value equals the
			// article disappears.
			graph.getNodes().remove(a);
		}
		
		// Remove out-going edges
		Map<String, Map<String, Integer>> edges = graph.getEdges();
		for(String url : urlsToRemove) {
			edges.remove(url);
		}
		
		// Remove incoming edges
		for(String sourceUrl : edges.keySet()) {
			
			Map<String, Integer> tmpEdges = edges.get(sourceUrl);
			// Keys are collected first and removed afterwards, because removing while iterating
			// keySet would throw ConcurrentModificationException.
			List<String> keysToDelete = new LinkedList<String>();
			for(String key : tmpEdges.keySet()) {
				if(urlsToRemove.contains(key)) {
					keysToDelete.add(key);
				}
			}
			
			for(String key : keysToDelete) {
				tmpEdges.remove(key);
				edges.put(sourceUrl, tmpEdges);
			}
		}
	}

	private static List<String> getUrlListFromArticles(List<Article> articles) {
		List<String> urls = new LinkedList<String>();
		for(Article a : articles) {
			urls.add(a.getUrl());
		}
		
		return urls;
	}

	private static List<Article> getArticlesBelowLimit(final WikiGraph graph, final int limit) {
		List<Article> articlesBelowLimit = new LinkedList<Article>();
		for(Article a : graph.getNodes()) {
			if(a.getRating() < limit) {
				articlesBelowLimit.add(a);
			}
		}
		return articlesBelowLimit;
	}
	
	/**
	 * Check for different types of networks, and create subgraphs out of the given resultGraph
	 * for each type of network found.
	 * This will find the following types of graphs:
	 * WikiNetwork (all nodes who are connected directly or indirectly to a Wikipedia article, using Wiki-links on Wikipedia articles, as well as Wikilinks on other articles
	 * OriginNetwork (all nodes of a specified element/publication type which are connected directly or indirectly to a given element/publication type, including the non-matching ones)
	 */
	public static List<WikiGraph> extractSingleGraphs(final WikiGraph resultGraph) {
		
		List<WikiGraph> graphList = new LinkedList<WikiGraph>();
		
		// Each variant starts from its own deep copy because the builders replace node and edge
		// maps. "All Nodes" is always first. Every later graph is added only if its seed list, or
		// for "Wiki only" its node set, is non-empty.
		WikiGraph allNodesGraph = resultGraph.deepCopy();
		allNodesGraph.setTitle("All Nodes");
		graphList.add(allNodesGraph);
		
		// Build book network
		WikiGraph bookGraph = resultGraph.deepCopy();
		bookGraph.setTitle("Books graph");
		List<Article> bookNodesList = extractBookNodes(bookGraph);
		if(bookNodesList.size() > 0) {
			createWikiNetworkBasedOn(bookGraph, bookNodesList);
			graphList.add(bookGraph);
		}
		
		WikiGraph justBooksGraph = resultGraph.deepCopy();
		justBooksGraph.setTitle("Books only");
		List<Article> justBookNodesList = extractBookNodes(justBooksGraph);
		if(justBookNodesList.size() > 0) {
			createOriginNetworkBasedOn(justBooksGraph, justBookNodesList);
			graphList.add(justBooksGraph);
		}
		
		// Build web network
		WikiGraph webGraph = resultGraph.deepCopy();
		webGraph.setTitle("Web graph");
		List<Article> webNodesList = extractWebNodes(webGraph);
		if(webNodesList.size() > 0) {
			createWikiNetworkBasedOn(webGraph, webNodesList);
			graphList.add(webGraph);
		}
		
		WikiGraph justWebGraph = resultGraph.deepCopy();
		justWebGraph.setTitle("Web only");
		List<Article> justWebNodesList = extractWebNodes(justWebGraph);
		if(justWebNodesList.size() > 0) {
			createOriginNetworkBasedOn(justWebGraph, justWebNodesList);
			graphList.add(justWebGraph);
		}
		
		// Create wiki only graph
		WikiGraph onlyWikiNodes = resultGraph.deepCopy();
		removeNonWikiNodesAndEdges(onlyWikiNodes);
		onlyWikiNodes.setTitle("Wiki only");
		
		if(onlyWikiNodes.getNodes().size() > 0) {
			graphList.add(onlyWikiNodes);
		}
		
		return graphList;
	}

	private static void createOriginNetworkBasedOn(final WikiGraph graph, List<Article> seedNodesList) {
		
		// Collect all subInnerNodes
		Set<Article> subInnerNodes = new HashSet<Article>();
		// The origin network is the seed nodes plus their direct referrers, one step back only.
		// Edges survive only from a kept source to a seed. Example: with W → B and X → W, W and B
		// are kept and X is dropped.
		subInnerNodes.addAll(seedNodesList);
		
		Set<String> subInnerUrls = new HashSet<String>();
		for(Article A : seedNodesList) {
			subInnerUrls.add(A.getUrl());
		}
		for(Article A : seedNodesList) {
			subInnerNodes.addAll(getReferencingArticlesTo(A, graph));
		}

		// Generate nodes (Map)
		Map<String, Article> nodes = new HashMap<String, Article>();
		for(Article A : subInnerNodes) {
			
			// getReferencingArticlesTo yields null for edge sources without a node, and those are
			// skipped.
			if(A == null) {
				System.out.println("A = NULL???");
				continue;
			}
			
			nodes.put(A.getUrl(), A);
		}
		graph.replaceNodeMap(nodes);
		
		// Clean up edge-collection
		Set<String> nodeURLs = graph.getNodeURLs();
		Map<String, Map<String, Integer>> newEdges = new HashMap<String, Map<String, Integer>>();
		
		// getEdges() still returns the old, unfiltered map here, because only the node map was
		// replaced.
		for(Map.Entry<String, Map<String, Integer>> E : graph.getEdges().entrySet()) {
			
			if(nodeURLs.contains(E.getKey())) {

				Map<String, Integer> tmpEdges = new HashMap<String, Integer>();
				for(String key2 : E.getValue().keySet()) {
					if(subInnerUrls.contains(key2))
						tmpEdges.put(key2, E.getValue().get(key2));
				}
				
				newEdges.put(E.getKey(), tmpEdges);
			}
		}
		
		graph.replaceEdgeMap(newEdges);
	}

	private static void createWikiNetworkBasedOn(final WikiGraph graph, final List<Article> seedNodesList) {
		
		// Backward breadth-first walk from the seeds along incoming edges. Root nodes are kept but
		// not expanded. Example: R → W → B with R a root gives {B, W, R}, and referrers of R are
		// not followed.
		List<Article> currList =  new LinkedList<Article>();
		currList.addAll(seedNodesList);
		
		List<Article> innerNodesList =  new LinkedList<Article>();
		innerNodesList.addAll(seedNodesList);
		
		// Collect all inner nodes and edges
		while(currList.size() > 0) {
			Set<Article> nextList = new HashSet<Article>();
			for(Article A : currList) {
				
				if(A == null) {
					System.out.println("A = NULL????");
					continue;
				}
				
				if(graph.getRootNodes() == null)
					System.out.println("GRAPH ROOTNODES NULL");
				if(A.getUrl() == null)
					System.out.println("GRAPH URL NULL");
				
				if(graph.getRootNodes().contains(A.getUrl()))
					continue;
				
				nextList.addAll(getReferencingArticlesTo(A, graph));
			}
			
			currList.clear();
			// Only unseen articles enter the next round, so each article is expanded at most once
			// and the loop ends. A null is recorded once and then skipped.
			for(Article A : nextList) {
				if(!innerNodesList.contains(A)) {
					innerNodesList.add(A);
					currList.add(A);
				}
			}
		}
		
		// Generate nodes (Map)
		Map<String, Article> nodes = new HashMap<String, Article>();
		for(Article A : innerNodesList) {
			
			if(A == null) {
				System.out.println("A = NULL???");
				continue;
			}
			
			nodes.put(A.getUrl(), A);
		}
		graph.replaceNodeMap(nodes);
		
		// Clean up edge-collection
		Set<String> nodeURLs = graph.getNodeURLs();
		Map<String, Map<String, Integer>> newEdges = new HashMap<String, Map<String, Integer>>();
		
		for(Map.Entry<String, Map<String, Integer>> E : graph.getEdges().entrySet()) {
			
			if(nodeURLs.contains(E.getKey())) {

				Map<String, Integer> tmpEdges = new HashMap<String, Integer>();
				for(String key2 : E.getValue().keySet()) {
					// Keeps an edge only when both ends are nodes of the new network.
					if(nodeURLs.contains(key2))
						tmpEdges.put(key2, E.getValue().get(key2));
				}
				
				newEdges.put(E.getKey(), tmpEdges);
			}
		}
		
		graph.replaceEdgeMap(newEdges);
	}

	/**
	 * Collects all nodes having an out-going edge to the given article.
	 * Sources without a node in the graph are returned as null.
	 */
	public static List<Article> getReferencingArticlesTo(final Article article, final WikiGraph graph) {
		
		List<Article> inArticleList = new LinkedList<Article>();
		// Scans every source's edge list, so one call costs time in proportion to all edges. Each
		// source appears at most once.
		for(Map.Entry<String, Map<String, Integer>> E : graph.getEdges().entrySet()) {
			if(E.getValue().keySet().contains(article.getUrl())) {
				inArticleList.add(graph.getNode(E.getKey()));
			}
		}
		
		return inArticleList;
	}

	private static void removeNonWikiNodesAndEdges(WikiGraph wikiOnlyGraph) {
		List<String> nonWikiUrlList = new LinkedList<String>();
		List<Article> nonWikiArticleList = new LinkedList<Article>();
		
		// Collects first so that nothing is removed while the node view is being iterated.
		for(Article A : wikiOnlyGraph.getNodes()) {
			if(! (A instanceof WikiArticle)) {
				nonWikiArticleList.add(A);
				nonWikiUrlList.add(A.getUrl());
			}
		}
		
		removeNodeAndEdgesFromGraph(wikiOnlyGraph, nonWikiArticleList, nonWikiUrlList);
	}

	private static List<Article> extractWebNodes(final WikiGraph resultGraph) {
		
		List<Article> webList = new LinkedList<Article>();
		
		for(Article A : resultGraph.getNodes()) {
			if(A instanceof WebArticle) {
				webList.add(A);
			}
		}
		
		return webList;
	}

	private static List<Article> extractBookNodes(final WikiGraph resultGraph) {
		List<Article> bookList = new LinkedList<Article>();
		
		for(Article A : resultGraph.getNodes()) {
			if(A instanceof BookArticle) {
				bookList.add(A);
			}
		}
		
		return bookList;
	}
}
