/*
 * Tests SentimentAnalyzerDBOperations on both table layouts. In the mail layout, content and
 * sentiment live in comm, keyed by comm_id. In the website layout, they live in chars, keyed by
 * site. Each test builds its tables with DBTableCreator, inserts rows, reads the content map,
 * writes positive and negative values, and checks the stored rows through TestEnv.rows. The mail
 * test also aggregates values per address into chars.
 */
package com.ga.condor.sentiment.db;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.junit.Test;
import org.talberio.studio.db.DBDataset;
import org.talberio.studio.db.DBTableCreator;

import com.ga.condor.TestEnv;

public class SentimentAnalyzerDBOperationsTest {

	/**
	 * Runs the statements in the given order on one Statement, which is closed afterwards.
	 */
	private static void sql(Connection con, String... sqls) throws Exception {
		try (Statement st = con.createStatement()) {
			for (String s : sqls) {
				st.executeUpdate(s);
			}
		}
	}

	@Test
	public void storesAndAggregatesEMailSentiment() throws Exception {
		try (Connection con = TestEnv.freshDb("t_gossip_sent")) {
			DBTableCreator.createMailTables(con);
			sql(con, "INSERT INTO datasets VALUES (1, 'm'), (2, 'n')",
					"INSERT INTO chars (datasetId, mailaddress) VALUES (1, 'a'), (1, 'b'), (1, 'c'), (2, 'a')",
					"INSERT INTO comm (datasetId, comm_id, comm_from, comm_time, comm_content) VALUES (1, 1, 'a', '2020-01-01', 'good'),"
							+ " (1, 2, 'a', '2020-01-02', 'fine'), (1, 3, 'b', '2020-01-03', 'bad'), (2, 1, 'a', '2020-01-01', 'other')",
					"INSERT INTO comm_target (datasetId, comm_id, comm_to, tag) VALUES (1, 1, 'b', 'to'), (1, 2, 'b', 'to'),"
							+ " (1, 3, 'a', 'to'), (1, 3, 'c', 'cc'), (2, 1, 'b', 'to')");
			SentimentAnalyzerDBOperations ops = SentimentAnalyzerDBOperations.getInstance(con);
			// Only dataset 1's three comm rows are returned, keyed by comm_id as a string; dataset
			// 2's row shares id 1 but is not included.
			Map<String, String> content = ops.getConentMapForDataset(1);
			assertEquals(3, content.size());
			assertEquals("bad", content.get("3"));
			// Arguments are dataset, id, positive value and negative value.
			ops.addSentimentValue(1, "1", 3, 1);
			ops.addSentimentValue(1, "2", 4, 2);
			ops.addSentimentValue(1, "3", 5, 0);
			assertEquals("1,3,1;2,4,2;3,5,0;", TestEnv.rows(con, "SELECT comm_id, posValue, negValue FROM comm WHERE datasetId = 1"));
			// Dataset 2's row keeps 0 and 0, so a write touches only the given dataset.
			assertEquals("0,0;", TestEnv.rows(con, "SELECT posValue, negValue FROM comm WHERE datasetId = 2"));

			// Address a sent comms 1 and 2 (positive 3 and 4, negative 1 and 2), stored as 3 and
			// 1; it received comm 3, giving 5 and 0. Address c stays at 0 because cc targets add
			// nothing to received values.
			ops.addSentimentAggregationForEMail(new DBDataset[] { new DBDataset(1, "m") });
			// a sent 1 and 2, b received them: both get the means; c got a copy only
			assertEquals("a,3,1,5,0;b,5,0,3,1;c,0,0,0,0;", TestEnv.rows(con, "SELECT mailaddress, posValueSent, negValueSent,"
					+ " posValueReceived, negValueReceived FROM chars WHERE datasetId = 1 ORDER BY mailaddress"));
		}
	}

	@Test
	public void storesWebsiteSentiment() throws Exception {
		try (Connection con = TestEnv.freshDb("t_gossip_sentweb")) {
			sql(con, "ALTER DATABASE t_gossip_sentweb CHARACTER SET utf8"); // as DBLoginPanel creates it
			DBTableCreator.createWebsiteTables(con);
			sql(con, "INSERT INTO chars (datasetId, url, site, title, snippet, content) VALUES (1, 'http://s/1', 's', '', '', 'nice'),"
					+ " (2, 'http://s/2', 's', '', '', 'other')");
			SentimentAnalyzerDBOperations ops = SentimentAnalyzerDBOperations.getInstance(con);
			// With website tables, the map is keyed by site and holds only dataset 1's content.
			assertEquals("{s=nice}", ops.getConentMapForDataset(1).toString());
			ops.addSentimentValue(1, "s", 2, 1);
			// Only dataset 1's row for site s changes; dataset 2's row keeps 0 and 0.
			assertEquals("1,2,1;2,0,0;", TestEnv.rows(con, "SELECT datasetId, posValue, negValue FROM chars ORDER BY datasetId"));
		}
	}
}
