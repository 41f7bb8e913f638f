package com.ga.condor.wikisearch.model.node;

/** A book cited by a wiki page: its url is "isbn:" and the number, its name the number. */
public class BookArticle extends Article {

	public BookArticle(String url, String name) {
		super(name, url);
	}

	@Override
	public BookArticle getDeepCopy() {
		BookArticle copy = new BookArticle(getUrl(), getName());
		copy.setRating(getRating());
		return copy;
	}
}
