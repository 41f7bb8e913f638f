/*
 * Holds the settings for one fetch as mutable fields: language, search type, query, rating source,
 * result limit, degrees from the entry node, which links to fetch, three network-creation flags,
 * and whether to fetch books. Only language has a default. The other fields stay null, 0 or false
 * until their setters run. The nested LANGUAGE enum gives each constant a wiki prefix, a lowercase
 * name, and a set of blacklisted page prefixes, all filled in its constructor.
 */
package com.ga.condor.wikisearch;

import com.ga.condor.wikisearch.model.node.Article;

import java.util.HashSet;
import java.util.Set;

/**
 * Configure what content shall be fetched and how.
 *
 */
public class WikiFetchConfiguration {

	
	//form: http://<domain>/w/api.php?action=query&list=search&srlimit=5&srprop=snippet&redirects=yes&format=json&srsearch=flower
	private String requestDomain =null;
	/**
	 * Defaults to ENGLISH, so getLanguage returns null only after setLanguage(null).
	 */
	private LANGUAGE language = LANGUAGE.ENGLISH;
	
	/* Search type */
	public static enum SEARCH_TYPE{ open_search, strict_search; }
	/**
	 * Null until setSearchType is called; the same holds for ratingSource and fetchLinks.
	 */
	private SEARCH_TYPE searchType;
	
	/* Search Query */
	private String query;
	
	/* rating source */
	public static enum RATING_SOURCE {wikipedia,wiki_and_google,google};
	private RATING_SOURCE ratingSource;
	
	/* number of results */
	private int maxResults;
	
	/* number of degrees from entry node */
	private int numDos;
	
	/* which links to fetch */
	public static enum FETCH_LINKS{wikipedia_only, wiki_and_external};
	private FETCH_LINKS fetchLinks;
	
	// 3 independent network creations
	private boolean createNetworkWiki;
	private boolean createNetworkWeb;
	/**
	 * Each of the three flags is stored and read on its own; setting one never changes the others.
	 */
	private boolean createNetworkBoth;
	
	/** should books be fetched? */
	private boolean isFetchBooks;

	/* ------------------------------------------ GETTER AND SETTER ---------------------------------------- */

	public void setLanguage(LANGUAGE language) {
		this.language = language;
	}
	
	public String getRequestDomain() {
		return requestDomain;
	}

	public void setRequestDomain(String requestDomain) {
		this.requestDomain = requestDomain;
	}

	public LANGUAGE getLanguage() {
		return language;
	}
	

	
	/**
	 * The articles argument is not read; the result is only the stored flag. The two methods below
	 * work the same way.
	 */
	public boolean isCreateNetworkWiki(Set<Article> articles) {
		return createNetworkWiki;
	}

	public void setCreateNetworkWiki(boolean createNetworkWiki) {
		this.createNetworkWiki = createNetworkWiki;
	}

	public boolean isCreateNetworkWeb(Set<Article> articles) {
		return createNetworkWeb;
	}

	public void setCreateNetworkWeb(boolean createNetworkWeb) {
		this.createNetworkWeb = createNetworkWeb;
	}

	public boolean isCreateNetworkBoth(Set<Article> articles) {
		return createNetworkBoth;
	}

	public void setCreateNetworkBoth(boolean createNetworkBoth) {
		this.createNetworkBoth = createNetworkBoth;
	}

	public void setFetchLink(FETCH_LINKS fetchLink) {
		// Stored in fetchLinks and read back through getFetchLinks.
		this.fetchLinks = fetchLink;
	}

	public void setDos(int dos) {
		// Stored in numDos and read back through getNumDos.
		this.numDos = dos;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public void setRatingSource(RATING_SOURCE ratingSource) {
		this.ratingSource = ratingSource;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setSearchType(SEARCH_TYPE searchType) {
		this.searchType = searchType;
	}
	
	public SEARCH_TYPE getSearchType() {
		return searchType;
	}

	public String getQuery() {
		return query;
	}

	public RATING_SOURCE getRatingSource() {
		return ratingSource;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public int getNumDos() {
		return numDos;
	}

	public FETCH_LINKS getFetchLinks() {
		return fetchLinks;
	}
	
	public void setFetchBooks(boolean isFetchBooks) {
		this.isFetchBooks = isFetchBooks;
	}
	
	public boolean isFetchBooks() {
		return isFetchBooks;
	}

	/** enums */
	
	public static enum LANGUAGE {
		//Leerzeichen durch '_' ersetzen; ':' muss enthalten sein
		//every blacklisted page must be added to the according language enum in the constructor
		ENGLISH("en"), 
		/**
		 * The string passed here is the prefix; the constructor derives the name from it.
		 */
		GERMAN("de");
		
	    
	    private String prefix;
	    private String language;
	    /**
	     * getBlacklist returns this same set. Because each constant exists once, changes made
	     * through it are seen by every user of that constant.
	     */
	    private Set<String> blacklist = new HashSet<>();
	    /**
	     * Compares against the lowercase name, ignoring case, so "German" returns GERMAN. The
	     * prefix is never compared, so "de" throws. Null or unknown text also throws
	     * IllegalArgumentException.
	     */
	    public static LANGUAGE getLanguageFromString(String language) {
	         if(language != null) {
	             for(LANGUAGE lang : LANGUAGE.values())
	                 if(language.equalsIgnoreCase(lang.getLanguage()))
	                     return lang;
	         }
	         throw new IllegalArgumentException("No constant with text '" + language + "' found");
	    }
	    
	    private LANGUAGE(String prefix){
	    	
	    	
	    	// Only "de" and "en" are accepted; any other prefix throws while the enum class is
	    	// being initialized.
	    	if(prefix.equals("de")){
	    		this.prefix = prefix;
	    		// GERMAN adds no entries, so its blacklist stays empty.
	    		language = "german";
	    		
	    	}else if(prefix.equals("en")){
	    		this.prefix = prefix;
	    		language = "english";
	    		
	    		//unwanted Wikipedia-specific pages
	    		blacklist.add("Wikipedia:");
	    		
	    		blacklist.add("Talk:");
	    		blacklist.add("Category:");
	    		blacklist.add("Portal");
	    		blacklist.add("ISBN");
	    		
	    		blacklist.add("International_Standard_Book_Number");
	    		blacklist.add("Digital_object_identifier");
	    		
	    		
	    	}else{
	    		throw new IllegalArgumentException("Unknown language prefix: " + prefix);
	    	}
	    	
	    	
	    }
	    
		public String getPrefix() {
			return prefix;
		}

		public String getLanguage() {
			return language;
		}
		public Set<String> getBlacklist(){
			return blacklist;
		}
	}
    
	
	/* ------------------------------------------ Tests ---------------------------------------------------- */
	public static void main(String[]args){
		// Prints each constant's name in declaration order: "english", then "german".
		for (WikiFetchConfiguration.LANGUAGE l: WikiFetchConfiguration.LANGUAGE.values()) {
		      System.out.println(l.getLanguage());
		    }
	}

}
