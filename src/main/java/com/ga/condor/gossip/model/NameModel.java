package com.ga.condor.gossip.model;

import java.util.List;

/**
 * The name assigned to an e-mail address: its first names and last name.
 */
public class NameModel {

	private final String email;
	private final List<String> firstnames;
	private final String lastname;

	public NameModel(String email, List<String> firstnames, String lastname) {
		this.email = email;
		this.firstnames = firstnames;
		this.lastname = lastname;
	}

	public String getEmail() {
		return email;
	}

	public List<String> getFirstnames() {
		return firstnames;
	}

	public String getLastname() {
		return lastname;
	}
}
