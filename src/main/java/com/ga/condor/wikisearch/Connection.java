/*
 * Fetches text over HTTP and pulls book numbers out of a Wikipedia article's raw wikitext, using
 * only static methods and no shared state. receiveJSONFrom sends a GET and returns the body as
 * text. exists sends a HEAD request and reports whether it got a 200. getISBNsFromWikiarticle
 * builds the raw-page URL from the article name, fetches it through receiveJSONFrom, and collects
 * regex matches.
 */
package com.ga.condor.wikisearch;

import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Connection {
	
	/**
	 * Sends a GET request to obtain a JSON file located at the given url. 
	 * Returns this file as String.
	 * @return the JSON file as String, or null on failure.
	 */
	public static String receiveJSONFrom(String url) {
		HttpURLConnection c = null;
		try {
			URL u = new URL(url);
			c = (HttpURLConnection) u.openConnection();
			c.connect();
			// Any status other than 200 yields null, so callers must check for null rather than
			// catch an exception.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.err.println("No connection to: " + url);
				return null;
			}
			BufferedReader in = null;
			String inputLine = null;
			in = new BufferedReader(new InputStreamReader(c.getInputStream()));
			
			StringBuilder result = new StringBuilder();
			while ((inputLine = in.readLine()) != null) {
				// readLine strips line terminators, so '\n' is added back after every line and the
				// result always ends with '\n'.
				result.append(inputLine + '\n');
			}
			return result.toString();
		} catch (MalformedURLException e) {
			System.err.println(url);
			e.printStackTrace();
		} catch (ProtocolException e) {
			System.err.println(url);
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println(url);
			e.printStackTrace();
		} finally {
			if (c != null) {
				// Runs on every path, including the early null return and after the body has been
				// read.
				c.disconnect();
			}
		}
		return null;
	}
	
	public static boolean exists(String URLName){
	    try {
	      // Set on this connection only, so other connections still follow redirects.
	      HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
	      // Without this a redirect would be followed and its target's 200 counted; here a 301 or
	      // 302 gives false.
	      con.setInstanceFollowRedirects(false);
	      con.setRequestMethod("HEAD");
	      return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
	    }
	    catch (Exception e) {
	       // Any failure, including a malformed URL or an unreachable host, is reported as false.
	       return false;
	    }
	  }
	
	
	public static Set<String> getISBNsFromWikiarticle(WikiArticle wa){

		Set<String> isbnSet = new HashSet<>();
		String text;
		try {
			// The name is URL-encoded as UTF-8, so spaces become '+'. UTF-8 is always supported,
			// so the checked exception is rethrown unchecked.
			text = Connection.receiveJSONFrom("http://en.wikipedia.org/w/index.php?action=raw&title=" + URLEncoder.encode(wa.getName(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		
		// Matches only lowercase keys with no spaces around '='; for example,
		// "isbn13=978-0-14-044913-6" matches, and hyphens are kept as written.
		Pattern p = Pattern.compile("(isbn|isbn13)=[0-9\\-]+");
		
		if(text == null){
			// A failed fetch gives an empty set, never null.
			return isbnSet;
		}else{
			System.out.println("SUCESSFULLY RECEIVED FROM: " + wa.getName());
		}
		Matcher m = p.matcher(text);
		while(m.find()){
			// Cuts at the first '=', so "isbn13=0-19-852663-6" yields "0-19-852663-6".
			int i = m.group().indexOf("=");
			isbnSet.add(m.group().substring(i+1));
		}
		return isbnSet;
	
	}
	

}
