package com.ga.condor.wikisearch.contentbased;

/**
 * Checks if a link, with a specific linkname, fetched on a wikipedia article 
 * is allowed by the restrictions below.
 *
 */
public class WikiLinkRestrictionChecker {

	/**
	 * Rejects blank names, "/w/" script paths, in-page "#" anchors and protocol-relative "//"
	 * links, then special pages.
	 */
	public boolean isAllowed(String linkname, String url){
		
		// No empty anchor names or anchor names consisting only of whitespaces
		if(linkname.trim().isEmpty()){
			return false;
		}
		
		// no Wikipedia meta pages or editing pages
		if (url.startsWith("/w/")
				|| url.startsWith("#")
				|| url.startsWith("//"))
		{
			return false;
		}
		
		if(urlIsSpecialPage(url)){
			return false;
		}
		
		// found a link
		return true;
	}
	
	private boolean urlIsSpecialPage(String url){
		// contains() also matches absolute urls and longer titles with these prefixes, e.g.
		// "/wiki/Main_Page_2".
		if (url.contains("/wiki/Wikipedia:") || 
				url.contains("/wiki/Talk:") ||
				url.contains("/wiki/Main_Page") ||

				url.contains("/wiki/Portal:") ||
				url.contains("/wiki/Special:") ||
				url.contains("/wiki/Template:") ||
				url.contains("/wiki/Category:")  ||
				url.contains("/wiki/Template_talk:")  ||
				
				url.contains("/wiki/International_Standard_Book_Number")
				)		
		{
			return true;
		}
		return false;
	}
}
