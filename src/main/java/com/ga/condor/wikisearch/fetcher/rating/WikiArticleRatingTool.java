package com.ga.condor.wikisearch.fetcher.rating;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WikiArticleRatingTool { 
	
	//TODO EXTRACT Parsing and getting XML to an new Class

	private static final List<String> qualityOrderList = new LinkedList<String>();
	private static final List<String> importanceOrderList = new LinkedList<String>();
	
	/**
	 * A level's position in these lists is the rating returned, so order matters: "unknown" is 0
	 * in both, "fa" is 13 and "top" is 4. They are filled once, when the class loads: raters that
	 * run at once (CombinatedRating) each make a tool.
	 */
	static {
		qualityOrderList.add("unknown");
		qualityOrderList.add("unassessed");
		qualityOrderList.add("portal");
		qualityOrderList.add("assessed");
		qualityOrderList.add("list");
		qualityOrderList.add("stub");
		qualityOrderList.add("start");
		qualityOrderList.add("category");
		qualityOrderList.add("c");
		qualityOrderList.add("b");
		qualityOrderList.add("ga");
		qualityOrderList.add("a");
		qualityOrderList.add("fl");
		qualityOrderList.add("fa");
		importanceOrderList.add("unknown");
		importanceOrderList.add("low");
		importanceOrderList.add("mid");
		importanceOrderList.add("high");
		importanceOrderList.add("top");
	}
	
	public static void main(String[] args) throws Exception {
		String testArticleTitleName = "Coolhunting";
		System.out.println( "Importance: " + importanceOrderList.get( new WikiArticleRatingTool().getMostCurrentImportanceLevelFor( testArticleTitleName ) ) );
		System.out.println( "Quality: " + qualityOrderList.get( new WikiArticleRatingTool().getMostCurrentQualityLevelFor( testArticleTitleName ) ) );
	}

	public int getMostCurrentQualityLevelFor(final String articleTitle) throws IOException, ParseException {
		return getMostCurrentLevelFor(articleTitle, "quality", qualityOrderList );
	}

	public int getMostCurrentImportanceLevelFor(final String articleTitle) throws IOException, ParseException {
		return getMostCurrentLevelFor(articleTitle, "importance",importanceOrderList);
	}

	private int getMostCurrentLevelFor(final String articleTitle, final String evalType, final List<String> evaluationOrderList) throws IOException, ParseException {
		List<String[]> articleProcess = getArticleProcess(articleTitle,evalType);
		// Returned when no entry yields a known level, including when the log is empty or
		// unreadable.
		int returnVal = evaluationOrderList.indexOf("unknown");
		Date currentDate = null;
		for( String[] articleProcessPart : articleProcess ) {
			Date processEntryDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse( articleProcessPart[1] );
			// Index 3 is the lowercased target level. "----" and "na" carry no level and are
			// skipped.
			String processEntry = articleProcessPart[3];
			if ( processEntry.equals("----") ) {
				continue;
			} 
			if ( processEntry.equals("na") ) {
				continue;
			}
			if ( currentDate != null && !processEntryDate.after(currentDate) ) {
				continue;
			}
			int processProgress = evaluationOrderList.indexOf(processEntry);
			// A level missing from the order list is logged and skipped, keeping the earlier
			// result.
			if ( processProgress == -1 ) {
				System.err.println("No rating found for: "+processEntry);
				continue;
			}
			// Later list entries overwrite earlier ones. The list is built in reverse page order,
			// so the row nearest the top of the page wins.
			returnVal = processProgress;
		}
		return returnVal;
	}
	
	public List<String[]> getArticleProcess(final String articleTitle, final String parseType) throws IOException {
		// The title is URL-encoded for the query string (a space becomes '+').
		final String encodedTitle = URLEncoder.encode(articleTitle, "UTF-8");
		List<String[]> result = new LinkedList<String[]>();
		final String xml = 
				getXML("http://toolserver.org/~enwp10/bin/log.fcgi?pagename="+encodedTitle+"&limit=1000&offset=1");
		String[] xmlRows = xml.split("\n");
		for (int i=0; i<xmlRows.length; i++) {
			// An entry starts with a line opening "<tr><td>". Each following line is one cell, up
			// to "</tr>".
			if ( xmlRows[i].startsWith("<tr><td>") ) {
				//Theoretically each Item should consist of 6 splits.
				int splitCounter = 0;
				String articleName = "";
				String editedBy = "";
				String editTime = "";
				String articleEvalType = "";
				String fromLevel = "";
				String toLevel = "";
				do {
					i++;
					if ( i < xmlRows.length ) {
						//STRIP AWAY COMMENTS AND EMPTY LINES BEFORE WORKING ON IT
						if ( xmlRows[i].startsWith("<!--") ) {
							continue;
						}
						if  ( xmlRows[i].length() == 0 ) {
							continue; //Skip empty lines
						} 
						if ( xmlRows[i].equals("</tr>")  ) {
							break; //end of this item
						}
						// Only lines that are neither comments nor empty count as cells. Cells
						// after the sixth are read but ignored.
						splitCounter++;
						// All spaces are removed, so the type and level texts are compared without
						// spaces.
						String arrayEntry = removeTags(xmlRows[i]).replaceAll(" ", "");
						switch (splitCounter) {
						case 1: //name
							articleName = arrayEntry;
							break;
						case 2: //editedBy
							editedBy = arrayEntry;
							break;
						case 3: //time
							// Throws StringIndexOutOfBoundsException if the time cell has no '&'.
							arrayEntry = arrayEntry.substring(0,arrayEntry.indexOf("&")); //strip everything from the first '&'
							// This puts back the space removed above: "yyyy-MM-ddHH:mm:ss" becomes
							// "yyyy-MM-dd HH:mm:ss", the pattern parsed later.
							editTime = arrayEntry.substring(0,10) + " " + arrayEntry.substring(10,arrayEntry.length());
							break;
						case 4: //type 
							articleEvalType = arrayEntry;
							break;
						case 5: //from
							fromLevel = arrayEntry;
							break;
						case 6: //to
							toLevel = arrayEntry;
							break;
						default:
							break;
						}
					} else {
						break;
					}
				} while (true);
				if ( articleEvalType.equals(parseType) ) {
					// Prepending reverses page order. Levels are lowercased to match the order
					// lists, but the type match is case sensitive.
					result.add( 0,new String[]{articleName,editTime,fromLevel.toLowerCase(),toLevel.toLowerCase()} );
				}
			}
		}
		return result;
	}

	/**
	 * Removes all tags from the given string.
	 * @param inputHTML the html-text, that should be changed
	 * @return the given String without any HTML-Tags
	 */
	public static String removeTags(String inputHTML) {
		// The match is non-greedy, so "<b>x</b>" gives "x" rather than an empty string. DOTALL
		// lets a tag span line breaks.
		Pattern HTML_TAG_PATTERN = Pattern.compile("<.+?>", Pattern.DOTALL);
		Matcher matcher = HTML_TAG_PATTERN.matcher(inputHTML);
		return matcher.replaceAll("");
	}

	/**
	 * returns XML from given URL
	 */
	private static String getXML(String ADDRESS) throws IOException {
		String line = "";
		String total = "";
		URL url = new URL(ADDRESS);
		//quick header-spoofing
		URLConnection urlConnection = url.openConnection();
		urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_6_3; ja-jp) AppleWebKit/533.16 (KHTML, like Gecko) Version/5.0 Safari/533.16");
		Object objData = urlConnection.getContent();
		// Any other content object is printed and an empty string is returned, which yields no
		// entries.
		if (objData instanceof InputStream) {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader((InputStream) objData));
			while ((line = reader.readLine()) != null) {
				// Lines are rejoined with "\n" so getArticleProcess can split them again. The
				// reader uses the platform default charset.
				total += line + "\n";
			}
			reader.close();
			return total; 
		} else {
			System.out.println(objData.toString());
		}
		return total;
	}
}
