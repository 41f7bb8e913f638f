/*
 * Checks CrohnDBOperations against two databases that are loaded once before all tests. The
 * crohnfb_groups database serves the social_net source, and the crohn_medline database serves
 * research_web. The singleton is fetched only after both are loaded. The tests then read people,
 * friends, interest pages and friend ids through the shared ops, and compare the people as sorted
 * "first|last" strings built by names. The second test checks that each source sees only its own
 * rows, that unknown ids come back as placeholders, and that lookups without matches give empty
 * results.
 */
package com.ga.condor.people.crohn.db;

import static com.ga.condor.people.crohn.db.CrohnDBOperations.CROHN_DATA_SOURCE.research_web;
import static com.ga.condor.people.crohn.db.CrohnDBOperations.CROHN_DATA_SOURCE.social_net;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ga.condor.people.db.Schemas;
import com.ga.condor.people.model.NameModel;

public class CrohnDBOperationsTest {

	/**
	 * Id of the first social-network user; it does not fit in an int, which is why
	 * getFriendsIDsOfPerson is called with a double.
	 */
	private static final double ANNA = 100000000000001d;
	private static CrohnDBOperations ops;

	@BeforeClass
	public static void setUpDbs() throws Exception {
		// The returned connection is closed at once; the tests read the loaded rows only through
		// CrohnDBOperations.
		Schemas.load("crohnfb_groups", "INSERT INTO users VALUES (100000000000001, 'Anna Meyer'), (2, 'Bert Brown'), (3, 'Cher')",
				"INSERT INTO users_friends VALUES (100000000000001, 2), (2, 100000000000001), (3, 100000000000001), (100000000000001, 4)",
				"INSERT INTO fanpages VALUES (10, 'Crohn Support'), (11, 'Crohn Research'), (12, 'Cats')",
				"INSERT INTO users_likes VALUES (2, 10), (2, 11), (3, 11), (1, 12)").close();
		Schemas.load("crohn_medline", "INSERT INTO users VALUES (1, 'Dora Dean'), (2, 'Emil Ernst Egg')",
				"INSERT INTO users_friends VALUES (1, 2)").close();
		ops = CrohnDBOperations.getInstance();
	}

	/**
	 * Builds a TreeSet of "first|last" strings, so the toString comparisons below do not depend on
	 * the order the queries return rows in.
	 */
	private static Collection<String> names(Collection<NameModel> models) {
		Collection<String> names = new TreeSet<String>();
		for (NameModel m : models) {
			names.add(m.getFirstname() + "|" + m.getLastname());
		}
		return names;
	}

	@Test
	public void readsPeopleFriendsAndInterestsOfBothSources() {
		NameModel anna = ops.getPeople("%Meyer%", social_net).get(0);
		assertEquals("[Anna|Meyer]", names(Arrays.asList(anna)).toString());
		// The friends are ids 2, 3 and 4, taken from both columns of users_friends. Id 4 has no
		// users row and comes back as the Unknown Name placeholder. The one-word name gets an
		// empty last name.
		assertEquals("[Bert|Brown, Cher|, Unknown|Name]", names(ops.getFriendsOf(anna, social_net)).toString());
		assertEquals("Cher", ops.getUserByID(3, social_net).getFirstname());
		// "Crohn%" matches pages 10 and 11 but not 12; the map goes from page name to page id as a
		// double.
		Map<String, Double> pages = ops.getInterestPages("Crohn%");
		assertEquals(2, pages.size());
		assertEquals(11d, pages.get("Crohn Research"), 0);
		// Users 2 and 3 like page 10 or 11; user 1 likes only page 12 and is left out.
		assertEquals("[Bert|Brown, Cher|]", names(ops.getPeopleWithInterest(pages.values())).toString());
		// Id 2 appears in both directions but the set holds it once; 3 is found only as the first
		// column, 4 only as the second.
		assertEquals(new HashSet<Double>(Arrays.asList(2d, 3d, 4d)), ops.getFriendsIDsOfPerson(ANNA, social_net));

		NameModel emil = ops.getPeople("Emil%", research_web).get(0);
		// The three-word name is split after its first word, and getUrl carries the id as a
		// double's string, "2.0".
		assertEquals("Ernst Egg", emil.getLastname());
		assertEquals("2.0", emil.getUrl());
		assertEquals("[Dora|Dean]", names(ops.getFriendsOf(emil, research_web)).toString());
		// The single row (1, 2) gives user 1 the friend id 2.
		assertEquals(new HashSet<Double>(Arrays.asList(2d)), ops.getFriendsIDsOfPerson(1, research_web));
	}

	/** Each source answers from its own database; unknown ids give placeholders, no match gives nothing. */
	@Test
	public void keepsSourcesApartAndFillsGaps() {
		// That surname exists only in the social data, so the research source finds nobody.
		assertTrue(ops.getPeople("%Meyer%", research_web).isEmpty());
		assertEquals("Bert", ops.getUserByID(2, social_net).getFirstname());
		// The same id 2 names different people in the two sources.
		assertEquals("Emil", ops.getUserByID(2, research_web).getFirstname());
		NameModel unknown = ops.getUserByID(9, research_web);
		// Id 9 has no row, so the placeholder's url is the id as a double, "9.0".
		assertEquals("Unknown|Name|9.0", unknown.getFirstname() + "|" + unknown.getLastname() + "|" + unknown.getUrl());
		assertTrue(ops.getInterestPages("Nothing%").isEmpty());
		// Id 77 has no friend rows and gives an empty set rather than null.
		assertTrue(ops.getFriendsIDsOfPerson(77, social_net).isEmpty());
	}
}
