package com.ga.condor.wikisearch.contentbased;

import com.ga.condor.wikisearch.Connection;
import com.ga.condor.wikisearch.gui.WikiArticleSelectionGUI;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WikiArticleSelection {

	
	/**
	 * Blocks until the GUI releases the semaphore, which starts with 0 permits. If interrupted,
	 * the trace is printed and the selection is returned anyway.
	 */
	public Set<WikiArticle> requestStartArticles(String query){
		Set<WikiArticle> startArticles = fetchStartArticles(query);
		
		Semaphore semaphore = new Semaphore(0);
		WikiArticleSelectionGUI gui = new WikiArticleSelectionGUI(semaphore);
		gui.showSelection(startArticles);
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return gui.getSelectedArticles();
	}
	
	public Set<WikiArticle> fetchStartArticles(String query){
		Set<WikiArticle> articles = new HashSet<>();
		List<String> resultLinks = new LinkedList<>();
		
		// A JSON error leaves the list empty, so an empty set is returned.
		try {
			// 1. perform a search query with the given parameter query
			String wikiRequest = "http://en.wikipedia.org/w/api.php?action=query&list=search&format=json&srlimit=20&srprop=snippet&redirects=yes&srsearch=" + URLEncoder.encode(query, "UTF-8");
			resultLinks.addAll(performAndExtractResultLinksFromSearchQuery(wikiRequest));
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// 2. convert each result link to a WikiArticle object and return
		for(String link : resultLinks){
			articles.add(extractWikiArticleFrom(link));
		}
		
		return articles;
	}
	
	/** converts an url string to a WikiArticle object */
	private WikiArticle extractWikiArticleFrom(String url){
		// Whitespace becomes '_' and the name is the url without the article prefix, e.g.
		// ".../wiki/Foo Bar" gives name "Foo_Bar" and url ".../wiki/Foo_Bar".
		String wikiUrl = url.replaceAll("\\s", "_");
		
		return new WikiArticle(wikiUrl.replaceFirst("http://en.wikipedia.org/wiki/",""),wikiUrl);
		
	}
	
	/** replaces whitespaces with underscores */
	private String parseToWikiFormat(String title){
		return title.replaceAll("\\s", "_");
	}
	
	
	/** performs a Wikipedia search query and parses the result into wikipedia links */
	private List<String> performAndExtractResultLinksFromSearchQuery(String url) throws JSONException{
		// Whitespace anywhere in the request becomes '_'; the query in it is already encoded, e.g.
		// "red flower" as "srsearch=red+flower".
		url = url.replaceAll("\\s", "_");
		List<String> links = new LinkedList<>();
		
		String response = Connection.receiveJSONFrom(url);
		JSONObject jo = new JSONObject(response);
		jo = jo.getJSONObject("query");
		JSONArray ja = jo.getJSONArray("search");
		
		jo = null;
		// srlimit=20 in the request caps this at 20 results.
		for(int i = 0; i < ja.length(); i++){
			jo = ja.getJSONObject(i);
			String title = parseToWikiFormat(jo.getString("title"));
			links.add("http://en.wikipedia.org/wiki/"+title);
		}
		return links;
	}
}
