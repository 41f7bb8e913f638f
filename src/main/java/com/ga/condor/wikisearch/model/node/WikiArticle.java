package com.ga.condor.wikisearch.model.node;

/** A wiki page; its name is the title in wiki form (underscores for spaces). */
public class WikiArticle extends Article {

	public WikiArticle(String name, String url) {
		super(name, url);
	}

	@Override
	public WikiArticle getDeepCopy() {
		WikiArticle copy = new WikiArticle(getName(), getUrl());
		copy.setRating(getRating());
		return copy;
	}
}
