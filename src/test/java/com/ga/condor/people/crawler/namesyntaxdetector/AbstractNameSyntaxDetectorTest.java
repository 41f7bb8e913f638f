/*
 * Tests the shared helpers of AbstractNameSyntaxDetector through PairDetector, a small subclass
 * that treats each pair of neighbouring tokens as a candidate first and last name. Class setup
 * loads the name database with one first name, three last names, two attributes and two skills,
 * creates t_gossip_sn with a users table holding one full name, and creates t_gossip_conv with the
 * mail tables and one name assignment for c@x. PairDetector's configuration names those two
 * databases, which the first-name lookups then search. The tests cover the cleaning and refusal of
 * names, whole-name lookups, attribute and skill extraction, and the context window at the ends of
 * a text.
 */
package com.ga.condor.people.crawler.namesyntaxdetector;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.talberio.studio.db.DBDataset;
import org.talberio.studio.db.DBTableCreator;

import com.ga.condor.TestEnv;
import com.ga.condor.gossip.db.GossipEmailDBOperations;
import com.ga.condor.people.PeopleConfiguration;
import com.ga.condor.people.db.Schemas;
import com.ga.condor.people.model.NameModel;

public class AbstractNameSyntaxDetectorTest {

	/** Takes two neighbouring words as first and last name when both are known names. */
	static class PairDetector extends AbstractNameSyntaxDetector {
		/**
		 * The two databases named here are created in setUpDbs, which runs before any test does a
		 * lookup.
		 */
		PeopleConfiguration conf = new PeopleConfiguration(Arrays.asList("t_gossip_sn"), Arrays.asList("t_gossip_conv"));

		@Override
		public Collection<NameModel> detectNames(String url, String[] content) {
			Map<Integer, NameModel> names = new LinkedHashMap<Integer, NameModel>();
			// Stopping at i + 1 < length keeps both tokens of the pair inside the text, so a
			// one-token text yields no candidate.
			for (int i = 0; i + 1 < content.length; i++) {
				// Only the first-name token is normalized here; the last-name token is passed as
				// it stands and left to cleanName.
				NameModel m = new NameModel(normalizeString(content[i]), "", content[i + 1], url, new String[] { "test" });
				cleanName(m);
				try {
					if (getFirstnameOccurence(m.getFirstname(), conf) && getLastnameOccurence(m.getLastname())) {
						// Only a pair that passes both lookups gets its context, the words around
						// positions i and i + 1, before it is merged into the map.
						m.addContent(getContentAroundName(content, i, i + 1));
						addNameModelObject(m, names);
					}
				} catch (Exception e) {
					// The lookups throw checked exceptions, which detectNames cannot declare, so
					// they are wrapped.
					throw new RuntimeException(e);
				}
			}
			return names.values();
		}
	}

	private final PairDetector detector = new PairDetector();

	@BeforeClass
	public static void setUpDbs() throws Exception {
		Schemas.load("cp_namedb", "INSERT INTO firstnames VALUES ('Anna')",
				"INSERT INTO lastnames VALUES ('Meyer'), ('Schmidt'), ('Mueller')",
				"INSERT INTO pers_attributes VALUES ('married'), ('project manager')",
				"INSERT INTO skills VALUES ('java'), ('c++')").close();
		try (Connection sn = TestEnv.freshDb("t_gossip_sn"); Statement st = sn.createStatement()) {
			st.execute("CREATE TABLE users (userid BIGINT, name VARCHAR(255))");
			st.execute("INSERT INTO users VALUES (1, 'Bert Brown')");
		}
		Connection mail = TestEnv.freshDb("t_gossip_conv");
		DBTableCreator.createMailTables(mail);
		GossipEmailDBOperations ops = GossipEmailDBOperations.getInstance(mail, new DBDataset[0]);
		ops.createNameEmailAssignmentTable();
		// Gives c@x the first names Carl and Dieter, so that Dieter is found as a first name even
		// though firstnames holds only Anna.
		ops.addNameAssignment(new com.ga.condor.gossip.model.NameModel("c@x", Arrays.asList("Carl", "Dieter"), "Meyer"));
	}

	@Test
	public void detectsCleansMergesAndLooksUpAttributes() throws Exception {
		// Splitting on spaces keeps the punctuation on tokens such as Meyer's and Meyer-Schmidt,
		// and leaves the separate . and , as tokens of their own.
		String text = "Yesterday Anna Meyer's team met . Anna Meyer, married , codes Java . Bert Meyer-Schmidt met Dieter Schmidt!"
				+ " Zed Meyer and Carl Nobody";
		Map<String, NameModel> found = new HashMap<String, NameModel>();
		for (NameModel m : detector.detectNames("http://p", text.split(" "))) {
			found.put(m.getFirstname() + " " + m.getLastname(), m);
		}
		// Three names are kept: both mentions of the first pair merge into one, while Zed has no
		// known first name and Nobody is no known last name.
		assertEquals(3, found.size());
		NameModel anna = found.get("Anna Meyer");
		assertEquals("http://p", anna.getUrl());
		assertEquals(22, anna.getContent().length);
		// The first two context words skip the name itself, and they show that the mention with
		// the possessive Meyer's is still matched.
		assertEquals("Yesterday team", anna.getContent()[0] + " " + anna.getContent()[1]);
		assertEquals(Arrays.asList("married"), anna.getPersAttributes());
		// the second mention only adds its words: Java stays unseen
		assertEquals(Arrays.asList(), anna.getSkills());
		assertEquals(Arrays.asList("java"), found.get("Bert Meyer-Schmidt").getSkills());
		assertNotNull(found.get("Dieter Schmidt"));
	}

	/** Names are cleaned before the check for illegal characters and before they are keyed. */
	@Test
	public void cleansAndRefusesNames() {
		Map<Integer, NameModel> names = new HashMap<Integer, NameModel>();
		detector.addNameModelObject(new NameModel("Anna", "", "M\u00c3\u00bcller.Jr,", "u", null), names);
		detector.addNameModelObject(new NameModel("Anna", "", "Mueller?", "u", null), names);
		// A ; inside the first name and a * inside the last name are expected to be refused, since
		// only one entry remains of the four adds.
		detector.addNameModelObject(new NameModel("An;na", "", "Meyer", "u", null), names);
		detector.addNameModelObject(new NameModel("Anna", "", "Mey*er", "u", null), names);
		assertEquals(1, names.size());
		assertEquals("Mueller", names.values().iterator().next().getLastname());
	}

	/** First names match whole known names only; a hyphenated last name needs every part. */
	@Test
	public void looksUpWholeNamesOnly() throws Exception {
		assertTrue(detector.getFirstnameOccurence("Dieter", detector.conf));
		// Car is only the start of the known name Carl, and % would match anything as a LIKE
		// pattern; both must count as unknown.
		assertFalse(detector.getFirstnameOccurence("Car", detector.conf));
		assertFalse(detector.getFirstnameOccurence("%", detector.conf));
		// Brown is the last word of the users row, not its first name.
		assertFalse(detector.getFirstnameOccurence("Brown", detector.conf));
		// With no databases configured, a first name known only from t_gossip_sn is not found.
		assertFalse(detector.getFirstnameOccurence("Bert", new PeopleConfiguration(null, null)));
		// Meyer is known but Nobody is not, so the hyphenated name fails as a whole.
		assertFalse(detector.getLastnameOccurence("Meyer-Nobody"));
		assertTrue(detector.getLastnameOccurence("Schmidt"));
	}

	/** Multi-word attributes match across tokens and punctuation, but not inside words. */
	@Test
	public void extractsWholeWordAttributes() throws Exception {
		NameModel m = new NameModel("Anna", "", "Meyer", "u", null);
		m.addContent("Senior", "Project", "Manager,", "writes", "C++", "javascript");
		detector.addNameModelObject(m, new HashMap<Integer, NameModel>());
		// Project and Manager, span two tokens and one of them carries a comma, yet they still
		// match project manager.
		assertEquals(Arrays.asList("project manager"), m.getPersAttributes());
		// javascript contains java but is not the whole word, so c++ is the only skill found.
		assertEquals(Arrays.asList("c++"), m.getSkills());
	}

	/** The context stops at both ends of the text, and a name that is the whole text has none. */
	@Test
	public void contextStopsAtTheEnds() {
		String[] t = "a b c d e f g".split(" ");
		// The name at positions 0 and 1 has nothing before it and takes up to five words after it.
		assertEquals("c d e f g", String.join(" ", detector.getContentAroundName(t, 0, 1)));
		// At positions 5 and 6 the text ends right after the name, leaving the five words before
		// it.
		assertEquals("a b c d e", String.join(" ", detector.getContentAroundName(t, 5, 6)));
		// When the name is the whole two-token text, the context is empty.
		assertEquals(0, detector.getContentAroundName(new String[] { "A", "B" }, 0, 1).length);
	}
}
