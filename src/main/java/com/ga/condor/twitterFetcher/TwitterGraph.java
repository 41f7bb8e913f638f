package com.ga.condor.twitterFetcher;

import com.ga.condor.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The users and the links among them that a search found; each user and each link once. */
public class TwitterGraph {

	private final Map<String, UserNode> nodes = new LinkedHashMap<String, UserNode>();
	private final Map<String, Post> edges = new LinkedHashMap<String, Post>();

	public Collection<UserNode> getNodes() {
		return nodes.values();
	}

	public Collection<Post> getEdges() {
		return edges.values();
	}

	UserNode getNode(String userName) {
		return nodes.get(userName);
	}

	/** Adds the user; true if it was new. A known user keeps its place unless it had none. */
	boolean addNode(UserNode node) {
		UserNode known = nodes.get(node.getUserName());
		if (known == null) {
			nodes.put(node.getUserName(), node);
			return true;
		}
		known.fillFrom(node);
		return false;
	}

	void addEdge(Post post) {
		edges.put(post.getTitle() + "\n" + post.getFrom() + "\n" + post.getTo() + "\n" + post.getTag(), post);
	}

	/**
	 * The communication edges (mentions and retweets) as a JSON array of objects with from, to,
	 * tag, date and retweetCount; null if there are none.
	 */
	public JSONArray generateJsonEdgeListOnlyComm() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Post post : edges.values()) {
			if (!post.isComm())
				continue;
			JSONObject edge = new JSONObject();
			edge.put("from", post.getFrom());
			edge.put("to", post.getTo());
			edge.put("tag", post.getTag());
			edge.put("date", DateUtils.dateToString(post.getDate(), DateUtils.STANDARD_DATE_FORMAT));
			edge.put("retweetCount", post.getRetweetCount());
			list.add(edge);
		}
		return list.isEmpty() ? null : new JSONArray(list);
	}
}
