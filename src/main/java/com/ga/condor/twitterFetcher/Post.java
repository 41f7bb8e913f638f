package com.ga.condor.twitterFetcher;

import java.util.Date;

/**
 * A link between two users: a mention (tag "to"), a retweet (tag "rt", to the author of the
 * original tweet) or a follower link (tag "fol", from the follower to the user it follows).
 */
public class Post {

	public static final String TAG_MENTION = "to";
	public static final String TAG_RETWEET = "rt";
	public static final String TAG_FOLLOWER = "fol";

	private final String title;
	private final String from;
	private final String to;
	private final String content;
	private final String tag;
	private final Date date;
	private final int retweetCount;

	public Post(String title, String from, String to, String content, String tag, Date date, int retweetCount) {
		this.title = title;
		this.from = from;
		this.to = to;
		this.content = content;
		this.tag = tag;
		this.date = date;
		this.retweetCount = retweetCount;
	}

	public String getTitle() {
		return title;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getContent() {
		return content;
	}

	public String getTag() {
		return tag;
	}

	public Date getDate() {
		return date;
	}

	public int getRetweetCount() {
		return retweetCount;
	}

	/** Mentions and retweets are communication; follower links are not. */
	public boolean isComm() {
		return !TAG_FOLLOWER.equals(tag);
	}

	@Override
	public String toString() {
		return from + " -" + tag + "-> " + to + " (" + title + ")";
	}
}
