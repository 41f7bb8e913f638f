package org.talberio.studio;

import java.util.ArrayList;
import java.util.Arrays;

/** An actor (character) together with the names of the datasets it occurs in. */
public class CharNode extends Node {

	private final ArrayList<String> datasets;

	public CharNode(String identity, String... datasetNames) {
		super(identity);
		datasets = new ArrayList<String>(Arrays.asList(datasetNames));
	}

	/** The names of the datasets the actor is in. */
	public ArrayList<String> getDatasetNames() {
		return datasets;
	}
}
