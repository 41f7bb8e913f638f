package com.ga.condor.people.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A person found by a crawler or read from a people database: the name, where it was found (a page
 * URL or a user id), the words around it, and the attributes found in those words. Two models are
 * equal when first, middle and last name are.
 */
public class NameModel {

	private String firstname;
	private final String middlename;
	private String lastname;
	private final String url;
	private final String[] sources;
	private final List<String> content = new ArrayList<String>();
	private List<String> persAttributes = new ArrayList<String>();
	private List<String> metaTags = new ArrayList<String>();
	private List<String> skills = new ArrayList<String>();

	public NameModel(String firstname, String middlename, String lastname, String url, String[] sources) {
		this.firstname = firstname;
		this.middlename = middlename == null ? "" : middlename;
		this.lastname = lastname;
		this.url = url;
		this.sources = sources;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getUrl() {
		return url;
	}

	/** The words around the name, in the order they were added. */
	public String[] getContent() {
		return content.toArray(new String[content.size()]);
	}

	public void addContent(String... words) {
		if (words != null) {
			content.addAll(Arrays.asList(words));
		}
	}

	public List<String> getPersAttributes() {
		return persAttributes;
	}

	public void setPersAttributes(List<String> persAttributes) {
		this.persAttributes = persAttributes;
	}

	public List<String> getMetaTags() {
		return metaTags;
	}

	public void setMetaTags(List<String> metaTags) {
		this.metaTags = metaTags;
	}

	public List<String> getSkills() {
		return skills;
	}

	public void setSkills(List<String> skills) {
		this.skills = skills;
	}

	private String fullName() {
		return (firstname + " " + middlename + " " + lastname).replaceAll("\\s+", " ").trim();
	}

	@Override
	public int hashCode() {
		return fullName().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NameModel && fullName().equals(((NameModel) o).fullName());
	}

	@Override
	public String toString() {
		return fullName() + " (" + url + ", " + Arrays.toString(sources) + ")";
	}
}
