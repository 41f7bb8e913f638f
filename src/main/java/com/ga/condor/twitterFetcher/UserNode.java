package com.ga.condor.twitterFetcher;

/** A Twitter user: the screen name, the place it tweets from (organization) and its country (domain). */
public class UserNode {

	private final String userName;
	private String organization;
	private String domain;

	public UserNode(String userName, String organization, String domain) {
		this.userName = userName;
		this.organization = organization == null ? "" : organization;
		this.domain = domain == null ? "" : domain;
	}

	public String getUserName() {
		return userName;
	}

	public String getOrganization() {
		return organization;
	}

	public String getDomain() {
		return domain;
	}

	/** Takes the place of the other node of the same user where this one has none. */
	void fillFrom(UserNode other) {
		if (organization.isEmpty() && domain.isEmpty()) {
			organization = other.organization;
			domain = other.domain;
		}
	}

	@Override
	public String toString() {
		return userName;
	}
}
