package com.ga.condor.wikisearch.model.node;

/**
 * A node of a wiki graph: a page known by its URL, with a name and a rating. Graphs key their
 * nodes by URL, so two articles are equal when their URLs are.
 */
public abstract class Article {

	private final String name;
	private final String url;
	private int rating;

	protected Article(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	/** A new article of the same type with the same name, URL and rating. */
	public abstract Article getDeepCopy();

	@Override
	public boolean equals(Object o) {
		return o instanceof Article && url.equals(((Article) o).url);
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
