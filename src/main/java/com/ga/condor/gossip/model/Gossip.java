package com.ga.condor.gossip.model;

/**
 * A person named in a mail paragraph, with the positive and negative sentiment of the mention.
 */
public class Gossip {

	private final NameModel name;
	private final int posValue;
	private final int negValue;

	public Gossip(NameModel name, int posValue, int negValue) {
		this.name = name;
		this.posValue = posValue;
		this.negValue = negValue;
	}

	public NameModel getName() {
		return name;
	}

	public int getPosValue() {
		return posValue;
	}

	public int getNegValue() {
		return negValue;
	}
}
