package org.talberio.studio;

/** A dataset of a collector database: its row in the datasets table. */
public class Dataset {

	public int datasetId;
	public String name;

	public Dataset(int datasetId, String name) {
		this.datasetId = datasetId;
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
