/*
 * Tests GossipEmailDBOperations on a fresh t_gossip_mail database built with
 * DBTableCreator.createMailTables, after the name database has been loaded with one first name.
 * setUp adds a name column to chars and fills two datasets, 1 called mails and 2 called other,
 * with senders, two mails of dataset 1 and one mail of dataset 2. The tests read the mails back,
 * write gossip links into new datasets, and compare the tables through TestEnv.rows, which joins
 * columns with commas and closes each row with a semicolon.
 */
package com.ga.condor.gossip.db;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.talberio.studio.db.DBDataset;
import org.talberio.studio.db.DBTableCreator;

import com.ga.condor.TestEnv;
import com.ga.condor.gossip.model.EMail;
import com.ga.condor.gossip.model.EMail.MailContentParagraph;
import com.ga.condor.gossip.model.Gossip;
import com.ga.condor.gossip.model.NameModel;
import com.ga.condor.people.db.Schemas;

public class GossipEmailDBOperationsTest {

	private Connection con;
	private GossipEmailDBOperations ops;

	@Before
	public void setUp() throws Exception {
		// The name database gets one first name, Anna, which checkFirstnameOccurence is checked
		// against; the handle returned is closed at once.
		Schemas.load("cp_namedb", "INSERT INTO firstnames VALUES ('Anna')").close();
		con = TestEnv.freshDb("t_gossip_mail");
		DBTableCreator.createMailTables(con);
		// Only dataset 1 is passed, so getEmailsFromDatasets is expected to read its two mails and
		// not the mail of dataset 2.
		ops = GossipEmailDBOperations.getInstance(con, new DBDataset[] { new DBDataset(1, "mails") });
		// chars gets a name column so that sender names can be read; a@x has a different name in
		// each dataset, which keepsDatasetsApart relies on.
		sql("ALTER TABLE chars ADD name VARCHAR(250)",
				"INSERT INTO datasets VALUES (1, 'mails'), (2, 'other')",
				"INSERT INTO chars (datasetId, mailaddress, name) VALUES (1, 'a@x', 'Anna Meyer'), (1, 'b@x', 'Bob'),"
						+ " (2, 'a@x', 'Anna Maria Meyer')",
				"INSERT INTO comm (datasetId, comm_id, comm_from, comm_subject, comm_time, comm_content, messageId) VALUES"
						+ " (1, 1, 'a@x', 'Hi', '2020-01-01 10:00:00', 'Hello Bob.\n\nCarl is lazy. Carl!', 'm1'),"
						+ " (1, 2, 'b@x', 'Re', '2020-01-02 10:00:00', 'Fine.', 'm2'),"
						+ " (2, 1, 'a@x', 'Other', '2020-01-03 10:00:00', 'x', 'm3')",
				"INSERT INTO comm_target (datasetId, comm_id, comm_to, tag) VALUES (1, 1, 'b@x', 'to'), (1, 1, 'c@x', 'CC'),"
						+ " (1, 2, 'a@x', 'to'), (2, 1, 'z@x', 'to')");
	}

	private void sql(String... sqls) throws Exception {
		try (Statement st = con.createStatement()) {
			for (String s : sqls) {
				st.executeUpdate(s);
			}
		}
	}

	private String rows(String sql) throws Exception {
		return TestEnv.rows(con, sql);
	}

	private EMail first() throws Exception {
		// The Hi mail, comm 1 of dataset 1, is picked by subject so the order in which mails come
		// back does not matter.
		return ops.getEmailsFromDatasets().stream().filter(m -> m.getSubject().equals("Hi")).findFirst().get();
	}

	@Test
	public void readsMailsWritesGossipChecksAndAssignsNames() throws Exception {
		List<EMail> mails = ops.getEmailsFromDatasets();
		assertEquals(2, mails.size());
		EMail m = first();
		assertEquals("Anna Meyer", m.getSender().getName());
		assertEquals("m1", m.getMessageID());
		// The receivers keep their stored order, and the tag stored as CC is read back as cc.
		assertEquals("to b@x cc c@x", m.getReceivers().get(0).getTag() + " " + m.getReceivers().get(0).getEmail() + " "
				+ m.getReceivers().get(1).getTag() + " " + m.getReceivers().get(1).getEmail());
		List<MailContentParagraph> ps = m.getContent().getMailParagraphs();
		// The blank line in the mail body splits it into two paragraphs.
		assertEquals(Arrays.asList("Hello Bob.", "Carl is lazy. Carl!"), Arrays.asList(ps.get(0).getContent(), ps.get(1).getContent()));

		// Gossip about c@x with the values 1 and 3, which reappear below as posValue and negValue.
		ps.get(1).getNames().add(new Gossip(new NameModel("c@x", Arrays.asList("Carl"), "C"), 1, 3));
		ops.insertGossipLinks(Arrays.asList(m), "mails");
		// The two gossip datasets take the ids after the highest existing one, 2: id 3 for
		// TALK_ABOUT and id 4 for WAS_TALKED_ABOUT, both prefixed with the dataset name.
		assertEquals("3,mails_GOSSIP_TALK_ABOUT;4,mails_GOSSIP_WAS_TALKED_ABOUT;", rows("SELECT * FROM datasets WHERE datasetId > 2"));
		// The person talked about gets a chars row in dataset 3 with GOSSIP as organization and -
		// as domain.
		assertEquals("3,c@x,GOSSIP,-;", rows("SELECT datasetId, mailaddress, organization, domain FROM chars WHERE datasetId = 3"));
		// Dataset 3 links the sender a@x to c@x, with the paragraph as content and the tag GOS.
		assertEquals("a@x,Carl is lazy. Carl!,m1,TALK_ABOUT,c@x,GOS,1,3;", rows("SELECT comm_from, comm_content, messageId, linktype,"
				+ " comm_to, tag, posValue, negValue FROM comm JOIN comm_target t USING (datasetId, comm_id) WHERE datasetId = 3"));
		// Dataset 4 links each receiver of the mail, b@x as to and c@x as cc, to the person talked
		// about.
		assertEquals("b@x,TALKED_ABOUT,c@x,to;c@x,TALKED_ABOUT,c@x,cc;", rows("SELECT comm_from, linktype, comm_to, tag FROM comm"
				+ " JOIN comm_target t USING (datasetId, comm_id) WHERE datasetId = 4 ORDER BY comm_from"));

		assertTrue(ops.checkFirstnameOccurence("Anna"));
		assertFalse(ops.checkFirstnameOccurence("Bob"));

		ops.createNameEmailAssignmentTable();
		assertNull(ops.getNameAssignmentOf("a@x"));
		ops.addNameAssignment(new NameModel("a@x", Arrays.asList("Anna", "Maria"), "Meyer"));
		// A second assignment for the same address replaces the first: the table keeps one row,
		// holding Anna and Schmidt rather than Anna, Maria and Meyer.
		ops.addNameAssignment(new NameModel("a@x", Arrays.asList("Anna"), "Schmidt"));
		NameModel n = ops.getNameAssignmentOf("a@x");
		assertEquals(Arrays.asList("Anna"), n.getFirstnames());
		assertEquals("Schmidt", n.getLastname());
		assertEquals("a@x,Anna,Schmidt;", rows("SELECT * FROM emailnameassignment"));
	}

	/** A dataset's mails take only their own dataset's sender rows and receivers; odd names are dropped. */
	@Test
	public void keepsDatasetsApart() throws Exception {
		// With both datasets passed, three mails come back and the mail of dataset 2 comes last.
		ops = GossipEmailDBOperations.getInstance(con, new DBDataset[] { new DBDataset(1, "mails"), new DBDataset(2, "other") });
		List<EMail> mails = ops.getEmailsFromDatasets();
		assertEquals(3, mails.size());
		EMail other = mails.get(2);
		assertEquals("Other", other.getSubject());
		// The three-word name that a@x has in dataset 2 is dropped, and the name from dataset 1 is
		// not borrowed, so the sender's name is null.
		assertNull(other.getSender().getName());
		assertEquals(1, other.getReceivers().size());
		assertEquals("z@x", other.getReceivers().get(0).getEmail());
		// The Hi mail still has only its own two receivers, not z@x of dataset 2.
		assertEquals(2, first().getReceivers().size());
	}

	/** Each person a paragraph names gets a link; a rerun and a person named twice add none twice. */
	@Test
	public void rerunAddsNoDuplicateLinks() throws Exception {
		EMail m = first();
		Gossip carl = new Gossip(new NameModel("c@x", Arrays.asList("Carl"), "C"), 1, 3);
		Gossip dora = new Gossip(new NameModel("d@x", Arrays.asList("Dora"), "D"), 0, 0);
		// c@x is added twice and d@x once to the same paragraph.
		m.getContent().getMailParagraphs().get(1).getNames().addAll(Arrays.asList(carl, carl, dora));
		ops.insertGossipLinks(Arrays.asList(m), "mails");
		ops.insertGossipLinks(Arrays.asList(m), "mails");
		// Still four datasets: the rerun reuses 3 and 4 instead of adding gossip datasets again.
		assertEquals("4;", rows("SELECT COUNT(*) FROM datasets"));
		// Dataset 3 holds one target per distinct person, c@x and d@x, and dataset 4 holds two
		// receivers times two persons, 4 targets.
		assertEquals("2;4;", rows("SELECT COUNT(*) FROM comm_target WHERE datasetId > 2 GROUP BY datasetId"));
		// Dataset 3 stores one comm row for the paragraph and dataset 4 two, one for each
		// receiver.
		assertEquals("1;2;", rows("SELECT COUNT(*) FROM comm WHERE datasetId > 2 GROUP BY datasetId"));
		assertEquals("c@x;d@x;", rows("SELECT comm_to FROM comm JOIN comm_target USING (datasetId, comm_id) WHERE datasetId = 3"
				+ " ORDER BY comm_to"));
	}
}
