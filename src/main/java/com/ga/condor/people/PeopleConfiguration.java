package com.ga.condor.people;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a name detector looks up first names besides cp_namedb: the selected social-network
 * databases (each with a users table, as crohnfb_groups) and the selected converted e-mail
 * databases (each with the emailnameassignment table the gossip plugin writes).
 */
public class PeopleConfiguration {

	private final List<String> selectedSNDatabases;
	private final List<String> selectedSNNamelists;

	/** Null lists count as empty. */
	public PeopleConfiguration(List<String> selectedSNDatabases, List<String> selectedSNNamelists) {
		this.selectedSNDatabases = selectedSNDatabases == null ? new ArrayList<String>() : selectedSNDatabases;
		this.selectedSNNamelists = selectedSNNamelists == null ? new ArrayList<String>() : selectedSNNamelists;
	}

	public List<String> getSelectedSNDatabases() {
		return selectedSNDatabases;
	}

	public List<String> getSelectedSNNamelists() {
		return selectedSNNamelists;
	}
}
