/*
 * Holds a directed, weighted graph keyed by article URL: one Article per URL, a map from source
 * URL to target URL to count, and a set of root URLs. Adding is cumulative, since duplicate nodes
 * sum their ratings and duplicate edges raise their count. Getters hand out the live maps and
 * sets, which WikiGraphTool edits in place; deepCopy gives an independent graph.
 */
package com.ga.condor.wikisearch.model;

import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class WikiGraph {

	private Map<String, Article> nodes;
	/**
	 * Edges are not checked against nodes, so a source or target URL may have no Article in the
	 * node map.
	 */
	private Map<String, Map<String, Integer>> edges;
	private Set<String> rootNodes;
	private String title;
	
	public WikiGraph(final String title) {
		this.nodes = new HashMap<String, Article>();
		this.edges = new HashMap<String, Map<String, Integer>>();
		this.rootNodes = new HashSet<String>();
		this.title = title;
	}
	
	/**
	 * @param article A root node is supposed to be also added to the nodes
	 */
	private void addRootNode(Article article) {
		rootNodes.add(article.getUrl());
		addNode(article);
	}
	
	/**
	 * Adds a node to the graph.
	 * If the node already exists, the rating of the given node is added to the rating of the existing node.
	 * @param article
	 */
	public void addNode(Article article) {
		// For example, a stored rating of 3 plus an added rating of 2 leaves the stored object at
		// 5, and the passed object is dropped.
		if(nodes.containsKey(article.getUrl())) {
			Article existing = nodes.get(article.getUrl());
			existing.setRating(existing.getRating() + article.getRating());
			nodes.put(article.getUrl(), existing);
		}
		else {
			nodes.put(article.getUrl(), article);
		}
	}
	
	/**
	 * Adds an edge to the graph. If the edge already exists, the weight of the edge is increased.
	 * @param nodeA
	 * @param nodeB
	 */
	public void addEdge(String nodeA, String nodeB) {
		
		// Calling addEdge("a", "b") twice gives {a: {b: 2}}; a missing inner map is created on
		// first use.
		Map<String, Integer> tmpEdges = edges.get(nodeA);
		if(tmpEdges == null) {
			tmpEdges = new HashMap<String, Integer>();
		}
		
		Integer weight = tmpEdges.get(nodeB);
		
		if(weight == null) {
			weight = 1;
		}
		else {
			weight += 1;
		}
		
		tmpEdges.put(nodeB, weight);
		edges.put(nodeA, tmpEdges);
	}
	
	public void addRootNodes(final Set<WikiArticle> rootNodes) {
		for(WikiArticle article : rootNodes) {
			addRootNode(article);
		}
		
	}
	
	public boolean containsNode(final String key) {
		return nodes.keySet().contains(key);
	}

	/**
	 * This is a live view of the map's values, so removing from it removes the node.
	 */
	public Collection<Article> getNodes() {
		return nodes.values();
	}
	
	/**
	 * @return NodeUrl <-> Node-Object Mapping
	 */
	public Map<String, Article> getNodeMap() {
		return this.nodes;
	}
	
	public Article getNode(final String nodeUrl) {
		return nodes.get(nodeUrl);
	}

	public Map<String, Map<String, Integer>> getEdges() {
		return edges;
	}

	public Set<String> getRootNodes() {
		return rootNodes;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * Nodes are copied through getDeepCopy and each inner edge map is rebuilt, so edits to the
	 * copy's maps do not reach this graph.
	 */
	public WikiGraph deepCopy() {
		WikiGraph newGraph = new WikiGraph(title);
		
		newGraph.title = title;
		
		// Klone nodes
		Map<String, Article> newNodes = new HashMap<String, Article>();
		for(Map.Entry<String, Article> entry : nodes.entrySet()) {
			Article A = entry.getValue().getDeepCopy();
			newNodes.put(entry.getKey(), A);
		}
		newGraph.nodes = newNodes;
		
		// Klone edges
		Map<String, Map<String, Integer>> newEdges = new HashMap<String, Map<String, Integer>>();
		for(Map.Entry<String, Map<String, Integer>> entry : edges.entrySet()) {
			
			Map<String, Integer> tmpEdgeMap = new HashMap<String, Integer>();
			for(Map.Entry<String, Integer> entry2 : entry.getValue().entrySet()) {
				tmpEdgeMap.put(entry2.getKey(), entry2.getValue());
			}
			
			newEdges.put(entry.getKey(), tmpEdgeMap);
		}
		newGraph.edges = newEdges;
		
		// Klone rootnodes
		newGraph.rootNodes.addAll(rootNodes);
		
		return newGraph;
	}

	/**
	 * The given map becomes the graph's own without copying, and root URLs are not checked against
	 * it.
	 */
	public void replaceNodeMap(Map<String, Article> nodes) {
		this.nodes = nodes;
	}

	public void replaceEdgeMap(Map<String, Map<String, Integer>> edges) {
		this.edges = edges;
	}

	public void clearRootNodes() {
		this.rootNodes.clear();
	}

	public Set<String> getNodeURLs() {
		return this.nodes.keySet();
	}

	public void addAllNodes(Collection<? extends Article> nodes) {
		for(Article a : nodes) {
			addNode(a);
		}
		
	}

	/**
	 * Each weight is replayed as that many addEdge calls, so weights add up: an existing 2 plus a
	 * given 3 makes 5. A weight of 0 or less adds no entry.
	 */
	public void addAllEdges(Map<String, Map<String, Integer>> edges) {
		for(String key : edges.keySet()) {
			for(String key2 : edges.get(key).keySet()) {
				for(int i = 0; i < edges.get(key).get(key2); i++) {
					addEdge(key, key2);
				}
			}
		}
		
	}
}
