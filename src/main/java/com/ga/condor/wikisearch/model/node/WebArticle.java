package com.ga.condor.wikisearch.model.node;

/** A page outside the wiki, linked from a wiki page. */
public class WebArticle extends Article {

	public WebArticle(String url, String name) {
		super(name, url);
	}

	@Override
	public WebArticle getDeepCopy() {
		WebArticle copy = new WebArticle(getUrl(), getName());
		copy.setRating(getRating());
		return copy;
	}
}
