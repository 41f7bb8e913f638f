package com.ga.condor.graph;

/**
 * A search query of a collector: its text and, optionally, the geocode that restricts it.
 */
public class Query {

	private final String queryText;
	private String geocode;

	public Query(String text) {
		this.queryText = text;
	}

	public String getQueryText() {
		return queryText;
	}

	public void setGeocode(String geocode) {
		this.geocode = geocode;
	}

	/** The dataset-safe form of the query text. */
	public String getNormalizedDsName() {
		return getNormalizedDsName(queryText);
	}

	/**
	 * A dataset-safe form of the text: lower case, each run of characters other than a-z and 0-9
	 * made one "_", at most 100 characters, so suffixes still fit the dataset name column.
	 */
	public static String getNormalizedDsName(String text) {
		String name = text.toLowerCase().replaceAll("[^a-z0-9]+", "_");
		return name.length() > 100 ? name.substring(0, 100) : name;
	}
}
