package com.ga.condor.wikisearch.contentbased;

import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.MasonTagTypes;
import net.htmlparser.jericho.PHPTagTypes;
import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Source;

/**
 * Identifies the links from Wikipedia articles to other pages.
 *
 */
public class WikiLinkExtractor {

	/**
	 * Extracts the links of the given wiki articles, mapping each source url to its
	 * destination urls and how often the link names occur in the page text.
	 */
	public Map<String, Map<String, Integer>> extractWikiLinks(Set<Article> articles) throws MalformedURLException, IOException{
		// Keyed by source url. Articles that are not WikiArticle are skipped, and pages that fail
		// to load are logged and left out.
		Map<String, Map<String, Integer>> outLinks = new HashMap<>();
		
		for(Article a : articles){
			if(!(a instanceof WikiArticle)){
				continue;
			}
			
			// get html page of the current Wikipedia page
			String urlContent = getHTMLPageContent(a.getUrl());
			if(urlContent == null){
				System.err.println("Content null of page: " + a.getUrl());
			}else{
				
				// find all links on the page
				Map<String, String> linknameToHref = getLinknameToURLMappings(urlContent);
				for(Map.Entry<String, String> urlEntry : linknameToHref.entrySet()){
					
					// Find all occurences in content of current Url
					String contentWithoutTags = removeHTMLTags(urlContent);
					int numAppearances = countLinknameOccurenceInContent(urlEntry.getKey(),contentWithoutTags);
					
					// either map is already in the outlinks or create a new one
					Map<String, Integer> linksToMerge = outLinks.get(a.getUrl());
					if(linksToMerge == null){
						linksToMerge = new HashMap<>();
					}
					
					// Different link names leading to the same href add up. For example, 3
					// occurrences of "Foo" and 1 of "Foo bar" give that href 4.
					Integer prevAppearances = linksToMerge.get(urlEntry.getValue());
					if(prevAppearances == null){
						prevAppearances = new Integer(0);
					}
					Integer updatedAppearances = prevAppearances+numAppearances;
					
					linksToMerge.put(urlEntry.getValue(), updatedAppearances);
					outLinks.put(a.getUrl(), linksToMerge);
				}
			}
		}
		return outLinks;
	}
	
	
	/** number of link name occurences in the content without html tags;
	 * 	0 for empty content, otherwise at least 1.
	 */
	private int countLinknameOccurenceInContent(String linkname, String contentWoHTML){
		// Pattern.quote makes the name literal. Counting is case-sensitive and non-overlapping,
		// e.g. "aa" in "aaa" counts 1. A count of 0 is raised to 1, so every kept link weighs at
		// least 1 unless the text is empty.
		try {
			if(contentWoHTML.isEmpty()){
				return 0;
			}
		
			int occurence = 0;
			
	
			Pattern p = Pattern.compile(Pattern.quote(linkname));
			Matcher m = p.matcher(contentWoHTML);
			while (m.find())
				occurence++;
	
			// service: if nothing found at least once
			if (occurence == 0) {
				occurence = 1;
			}
			return occurence;
			
		}catch(PatternSyntaxException e){
			System.err.println(e.getMessage());
		}
		
		//fehler service
		return 1;
		
	}
	
	/**
	 * Returns null after printing the trace when the URL is malformed or reading fails.
	 */
	private String getHTMLPageContent(String urlString) throws MalformedURLException, IOException{
		URL url;
	    BufferedInputStream instr  = null;
	    try {
	        url = new URL(urlString);
	        URLConnection urlConn = url.openConnection();

	        // Read all the text returned by the server
	        instr = new BufferedInputStream(urlConn.getInputStream());

	        InputStreamReader reader = new InputStreamReader(instr, "UTF-8");
	        StringBuilder builder = new StringBuilder();
	        int c;
	        while ((c = reader.read()) != -1)
	        	builder.append((char)c);
	        return builder.toString();
	    } catch (MalformedURLException me) {
	    	me.printStackTrace();
	    } catch (IOException ioe) {
	    	ioe.printStackTrace();
	    } finally {
	    	if(instr != null){
	    		instr.close();
	    	}
	    }
	    return null;
	}
	
	private String removeHTMLTags(String htmlString) throws MalformedURLException, IOException{

		// The same tag types are registered in getLinknameToURLMappings, so both parse the page
		// alike.
		PHPTagTypes.register();
		PHPTagTypes.PHP_SHORT.deregister(); // using PHP_SHORT would cause problems for xml since it is equivalent to XML Processing Instruction.
		MasonTagTypes.register();
		
		Source source = new Source(htmlString);
		source.fullSequentialParse();
		
		// Link URLs are left out of the rendered text so that href text is not counted as an
		// occurrence of a link name.
		Renderer renderer = source.getRenderer().setIncludeHyperlinkURLs(false);
		return renderer.toString();
	}
	
	//TODO: erkennt keine Links die durch zwei / nach einem a getaggt werden
	private Map<String, String> getLinknameToURLMappings(String htmlString) throws MalformedURLException, IOException{
		Map<String, String> mappings = new HashMap<>();
		
		PHPTagTypes.register();
		PHPTagTypes.PHP_SHORT.deregister(); // using PHP_SHORT would cause problems for xml since it is equivalent to XML Processing Instruction.
		MasonTagTypes.register();

		Source source = new Source(htmlString);
		List<Element> aTags = source.getAllElements("a");
		for(Element element : aTags ){
			
			String href = element.getAttributeValue("href");
			if(href == null){
				continue;
			}
			String aname = element.getContent().getTextExtractor().toString();

			WikiLinkRestrictionChecker restrictionChecker = new WikiLinkRestrictionChecker();
			
			// The link name is the anchor's visible text.
			if(restrictionChecker.isAllowed(aname, href)){
				// parsing href in a way, that its convertable to (somekind of) Wikipedia url.
				if(!href.startsWith("http:")){
					href = "http://en.wikipedia.org" + href; //TODO: muss nicht english wiki sein
				}
				// Keyed by link name, so a later anchor with the same text replaces the earlier
				// href.
				mappings.put(aname, href);
			}
		}
		return mappings;
	}
	
	/* ------------------------------------ Tests ----------------------------------------*/
	
	
	
	public static void main(String[] args) throws MalformedURLException, IOException{
		WikiArticle wikiArt = new WikiArticle("Coolhunting","http://en.wikipedia.org/wiki/Coolhunting");
		Set<Article> testSet = new HashSet<>();
		testSet.add(wikiArt);
		
		WikiLinkExtractor linkExtractor = new WikiLinkExtractor();
	
		Map<String, Map<String, Integer>> links = linkExtractor.extractWikiLinks(testSet);
		for(Map.Entry<String, Map<String, Integer>> entry : links.entrySet()){
			System.out.println("PAGE: "+ entry.getKey());
			for(Map.Entry<String, Integer> entry2 : entry.getValue().entrySet()){
				System.out.println("\t" + entry2.getKey() + ": " + entry2.getValue());
			}
		}
	}
	
}
