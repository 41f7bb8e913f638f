package org.talberio.studio.db;

import org.talberio.studio.Dataset;

/** A dataset as read from the datasets table of a database. */
public class DBDataset extends Dataset {

	public DBDataset(int datasetId, String name) {
		super(datasetId, name);
	}
}
