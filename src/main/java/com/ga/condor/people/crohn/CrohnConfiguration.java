/*
 * Mutable settings for one search. The search type is set by the constructor. Name, hometown,
 * put-me-in text, interests and the two web flags come through setters and stay null or false
 * until set.
 */
package com.ga.condor.people.crohn;

public class CrohnConfiguration {

	public enum CrohnSearchType {
		my_path, my_network;
	}

	private String name;
	private String hometown;
	private String putMeIn;
	private String interests;
	private boolean isSocialWeb;
	private boolean isResearchWeb;
	private CrohnSearchType searchType;

	public CrohnConfiguration(CrohnSearchType searchType) {
		this.searchType = searchType;
	}

	public CrohnSearchType getSearchType() {
		return searchType;
	}

	public void setSearchType(CrohnSearchType searchType) {
		this.searchType = searchType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setInterests(String interests) {
		this.interests = interests;
	}

	public void setHometown(String hometown) {
		this.hometown = hometown;
	}

	public void setPutMeIn(String putMeIn) {
		this.putMeIn = putMeIn;
	}

	public void setSocialWeb(boolean isSocialWeb) {
		this.isSocialWeb = isSocialWeb;
	}

	public void setResearchWeb(boolean isResearchWeb) {
		this.isResearchWeb = isResearchWeb;
	}

	public String getName() {
		return name;
	}

	public String getHometown() {
		return hometown;
	}

	public String getPutMeIn() {
		return putMeIn;
	}

	public String getInterests() {
		return interests;
	}

	public boolean isSocialWeb() {
		return isSocialWeb;
	}

	public boolean isResearchWeb() {
		return isResearchWeb;
	}

	/**
	 * Only name, put-me-in and interests are shown; hometown, the flags and the search type are
	 * left out.
	 */
	@Override
	public String toString() {

		StringBuilder stb = new StringBuilder();
		stb.append("Name: " + name + "; Put-me-in: " + putMeIn + "; Interests: "
				+ interests);

		return stb.toString();

	}

}
