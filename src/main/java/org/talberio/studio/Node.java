package org.talberio.studio;

/** A node of a network, known by its identity (an e-mail address, a url, an actor id). */
public class Node {

	protected String identity;

	public Node(String identity) {
		this.identity = identity;
	}

	public String getIdenitity() {
		return identity;
	}

	public String toString() {
		return identity;
	}
}
