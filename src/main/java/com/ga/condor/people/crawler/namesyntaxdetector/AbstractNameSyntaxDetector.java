/*
 * Shared base for name detectors that scan a page split into tokens (a String array) and produce
 * NameModel objects. Subclasses implement detectNames and use the protected helpers to test
 * tokens, strip punctuation, cut a window of neighbouring tokens and confirm names against
 * DBOperations lookups. addNameModelObject is where results are stored: it cleans the name, drops
 * it on forbidden characters, attaches attributes looked up from its content, then stores or
 * merges it into the caller's map keyed by hashCode.
 */
package com.ga.condor.people.crawler.namesyntaxdetector;

import com.ga.condor.people.PeopleConfiguration;
import com.ga.condor.people.db.DBOperations;
import com.ga.condor.people.model.NameModel;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public abstract class AbstractNameSyntaxDetector {

	private static final int FETCH_NUM_CONTENT_BEFORE = 5;
	private static final int FETCH_NUM_CONTENT_AFTER = 8;
	
	public abstract Collection<NameModel> detectNames(String websiteURL, String[] content);
	
	/**
	 * Returns up to five tokens before the name and up to eight after it, leaving out
	 * nameStart..nameEnd (both inclusive). Example: length 20, start 3, end 4 gives before 0 and
	 * after 13, so indexes 0-2 and 5-12, eleven tokens. A name span as long as the whole array
	 * gives an empty array.
	 */
	protected String[] getContentAroundName(String[] content, int nameStart,
			int nameEnd) {

		if (content.length - 1 == nameEnd - nameStart) {
			return new String[0];
		}

		int before = nameStart - FETCH_NUM_CONTENT_BEFORE;
		if (before < 0) {
			before = 0;
		}

		int after = nameEnd + 1 + FETCH_NUM_CONTENT_AFTER;
		if (after > content.length) {
			after = content.length;
		}

		String[] contentBefore = new String[nameStart - before];

		for (int i = before; i < nameStart; i++) {
			contentBefore[i - before] = content[i];
		}

		String[] contentAfter = new String[after - (nameEnd + 1)];

		for (int i = nameEnd + 1; i < after; i++) {
			contentAfter[i - (nameEnd + 1)] = content[i];
		}

		return (String[]) ArrayUtils.addAll(contentBefore, contentAfter);

	}
	
	/**
	 * Deletes every apostrophe, then strips trailing characters of the class below one at a time
	 * before trimming, so "O'Brien)." becomes "OBrien". Blank input gives "". Trailing whitespace
	 * stops the stripping, so "abc! " ends as "abc!".
	 */
	protected String normalizeString(String s) {

		String ret = s.replaceAll("'", "");
		if (ret.trim().isEmpty()) {
			return "";
		}

		char lastChar = ret.charAt(ret.length() - 1);
		while (Character.toString(lastChar).matches("[!\\\\#$%&'()*+,-./:;<=>?@\\^_`{}" + "\"" + "]") && !ret.isEmpty()) {

			if (ret.length() < 2) {
				ret = "";
			} else {
				ret = ret.substring(0, ret.length() - 1);
				lastChar = ret.charAt(ret.length() - 1);
			}

		}

		return ret.trim();

	}
	
	/**
	 * The first character must be an ASCII capital and, for words of three or more characters, the
	 * second must not be. "Anna" and "Mc" pass; "USA", "anna" and words starting with an accented
	 * capital fail.
	 */
	protected boolean wordStartsWithCapital(String word) {

		if (word == null || word.length() == 0) {
			return false;
		} else {
			if (!Character.toString(word.charAt(0)).matches("[A-Z]")) {
				return false;
			} else {
				if (word.length() == 1 || word.length() == 2) {
					return true;
				} else {
					if (Character.toString(word.charAt(1)).matches("[A-Z]")) {
						return false;
					} else {
						return true;
					}
				}
			}
		}

	}
	
	/**
	 * The whole word must match, so "J." and "J.-P." count as initials but "J" does not.
	 */
	protected boolean isInitial(String word) {
		if (word == null || word.trim().isEmpty()) {
			return false;
		}

		return word.matches("[A-Z][A-Z\\.\\-]*\\.");
	}
	
	/**
	 * Returns true at the first hit: the selected social-network databases in one call, then each
	 * selected e-mail name list in order. Database errors propagate to the caller.
	 */
	protected boolean getFirstnameOccurence(String firstname,
			PeopleConfiguration config) throws SQLException,
			ClassNotFoundException {

		// Check, if firstname-occurence in social-networks like facebook if
		// selected:
		if (DBOperations.getInstance().checkFirstnameOccurence(firstname,
				config.getSelectedSNDatabases())) {
			return true;
		}

		// Check if firstname-occurence in name-lists of e-mail-addresses:
		for (String emaillist : config.getSelectedSNNamelists()) {
			if (DBOperations.getInstance()
					.isFirstnameInConvertedEMailDatabase(emaillist, firstname)) {
				return true;
			}
		}

		// No valid firstname-occurence:
		return false;

	}
	
	protected boolean getLastnameOccurence(String lastname) throws SQLException,
			ClassNotFoundException {

		// A hyphenated name counts only if every part is found, e.g. "Meyer-Schmidt" needs both
		// parts. split drops trailing empty parts, so "Meyer-" falls through to a lookup of the
		// whole string.
		String lastnameSplits[] = lastname.split("-");
		if (lastnameSplits.length > 1) {
			for (int a = 0; a < lastnameSplits.length; a++) {
				if (!DBOperations.getInstance().checkLastnameOccurence(
						lastnameSplits[a].trim())) {
					return false;
				}
			}

			return true;
		}

		return DBOperations.getInstance().checkLastnameOccurence(lastname);

	}
	
	/**
	 * cleanName runs first, so the character test, the attribute lookup and hashCode all see the
	 * cleaned strings. When the hashCode is already a key, the content is appended to the stored
	 * model.
	 */
	public void addNameModelObject(NameModel nameModel, Map<Integer, NameModel> namesToAdd) {

		cleanName(nameModel);

		// Test if name contains illegal characters:
		if (areIllegalCharacterInName(nameModel)) {
			System.err.println("Removing name because of illeg. characters: "
					+ nameModel);
			return;
		}

		extractNameAttributesFromContent(nameModel);
		
		if (namesToAdd.containsKey(nameModel.hashCode())) {
			namesToAdd.get(nameModel.hashCode()).addContent(
					nameModel.getContent());
		} else {
			namesToAdd.put(nameModel.hashCode(), nameModel);
		}

	}

	public boolean areIllegalCharacterInName(NameModel nameModel) {

		if (nameModel.getFirstname().contains(";")
				|| nameModel.getFirstname().contains("%")
				|| nameModel.getFirstname().contains("*")) {
			return true;
		} else if (nameModel.getLastname().contains(";")
				|| nameModel.getLastname().contains("%")
				|| nameModel.getLastname().contains("*")) {
			return true;
		}

		return false;

	}
	
	/**
	 * If one lookup throws SQLException, the lookups after it are skipped.
	 */
	private void extractNameAttributesFromContent(NameModel nameModel) {
		try {
			nameModel.setPersAttributes(DBOperations.getInstance()
					.extractAttributes("pers_attributes",
							nameModel.getContent()));
			nameModel.setMetaTags(DBOperations.getInstance().extractAttributes(
					"meta_tags", nameModel.getContent()));
			nameModel.setSkills(DBOperations.getInstance().extractAttributes(
					"skills", nameModel.getContent()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces four fixed two-character sequences with ae, oe, ue and ss. In the last name it also
	 * drops a possessive suffix, one trailing ? or !, and everything from the first dot or comma
	 * on.
	 */
	public void cleanName(NameModel nameModel) {

		String firstname = nameModel.getFirstname().replaceAll("\u00c3\u00a4", "ae").replaceAll("\u00c3\u00b6", "oe");
		firstname = firstname.replaceAll("\u00c3\u00bc", "ue").replaceAll("\u00c3\u0178", "ss");
				
		String lastname = nameModel.getLastname().replaceAll("\u00c3\u00a4", "ae").replaceAll("\u00c3\u00b6", "oe");
		lastname = lastname.replaceAll("\u00c3\u00bc", "ue").replaceAll("\u00c3\u0178", "ss");
		
		if (lastname.endsWith("'s")) {
			lastname = lastname.substring(0, lastname.length() - 2);
		} else if (lastname.endsWith("\u00e2\u20ac\u2122s")) {
			// This suffix form is three characters plus s, hence four removed.
			lastname = lastname.substring(0, lastname.length() - 4);
		}
		if (lastname.endsWith("?") || lastname.endsWith("!")) {
			lastname = lastname.substring(0, lastname.length() - 1);
		}

		if (lastname.contains(".")) {
			// Cutting at index a leaves length a, so the loop ends after the first dot: "Smith.Jr"
			// becomes "Smith".
			for (int a = 0; a < lastname.length(); a++) {
				if (lastname.charAt(a) == '.') {
					lastname = lastname.substring(0, a);
				}
			}
		}

		if (lastname.contains(",")) {
			for (int a = 0; a < lastname.length(); a++) {
				if (lastname.charAt(a) == ',') {
					lastname = lastname.substring(0, a);
				}
			}
		}

		nameModel.setFirstname(firstname);
		nameModel.setLastname(lastname);

	}
	
}
