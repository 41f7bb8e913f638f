package com.ga.condor.wikisearch.model;

import java.util.LinkedList;
import java.util.List;

/** What the rating window shows of a stored graph before loading it. */
public class WikiGraphInformation {

	private long id;
	private String searchterm;
	private int numNodes;
	private int numEdges;
	private List<String> rootNodes = new LinkedList<String>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSearchterm() {
		return searchterm;
	}

	public void setSearchterm(String searchterm) {
		this.searchterm = searchterm;
	}

	public int getNumNodes() {
		return numNodes;
	}

	public void setNumNodes(int numNodes) {
		this.numNodes = numNodes;
	}

	public int getNumEdges() {
		return numEdges;
	}

	public void setNumEdges(int numEdges) {
		this.numEdges = numEdges;
	}

	public List<String> getRootNodes() {
		return rootNodes;
	}

	public void setRootNodes(List<String> rootNodes) {
		this.rootNodes = rootNodes;
	}

	/** The entry of the network combo box: the graph's id and search term. */
	@Override
	public String toString() {
		return id + ": " + searchterm;
	}
}
