/*
 * Tests the average response time computation on a small mail database. mails writes mails into
 * comm and comm_target under dataset ds1. art sets three actors, a slot count and the history
 * flag, then computes, and values renders a result as "art median deviation count". The corpus
 * gives a, b and o'hara replies of known minutes, so per-slot, overall and average results and
 * both exports are checked exactly; other tests cover dropped replies, closed statements, a failed
 * query and no mails.
 */
package org.talberio.studio.vis.avgRespondTime;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.talberio.studio.CharNode;
import org.talberio.studio.Dataset;
import org.talberio.studio.Node;
import org.talberio.studio.db.DBTableCreator;
import org.talberio.studio.utils.DBUtils;

import com.ga.condor.TestEnv;

public class ComputeARTTest {

	/**
	 * C holds an apostrophe, so the actor's address has to pass through SQL with a quote in it.
	 */
	static final String A = "a@x", B = "b@x", C = "o'hara@x";

	/** An e-mail database with dataset ds1 and the given mails: from, subject, time, to. */
	static Connection mails(String db, String... m) throws Exception {
		Connection con = TestEnv.freshDb(db);
		DBTableCreator.createMailTables(con);
		int ds = DBUtils.insertDatasetId("ds1", con, new boolean[1]);
		PreparedStatement pc = con.prepareStatement(
				"INSERT INTO comm (datasetId, comm_id, comm_from, comm_subject, comm_time) VALUES (?,?,?,?,?)");
		PreparedStatement pt = con.prepareStatement(
				"INSERT INTO comm_target (datasetId, comm_id, comm_to, tag) VALUES (?,?,?,'to')");
		// Each mail takes four strings and its comm_id is its array index (0, 4, 8, ...); the Re:
		// Trip mail thus has comm_id 36.
		for (int i = 0; i < m.length; i += 4) {
			pc.setInt(1, ds);
			pc.setInt(2, i);
			pc.setString(3, m[i]);
			pc.setString(4, m[i + 1]);
			// "1 00:10" becomes 2020-01-01 00:10; only days 1 to 9 fit this form.
			pc.setString(5, "2020-01-0" + m[i + 2]);
			pc.executeUpdate();
			pt.setInt(1, ds);
			pt.setInt(2, i);
			pt.setString(3, m[i + 3]);
			pt.executeUpdate();
		}
		return con;
	}

	/**
	 * Actors go in as A, B, C, so result arrays hold a at 0, b at 1 and o'hara at 2.
	 */
	static ComputeART art(Connection con, int slots, boolean hist) {
		ComputeART c = new ComputeART(con);
		c.setARTMatrix(new Node[] { new CharNode(A, "ds1"), new CharNode(B, "ds1"), new CharNode(C, "ds1") }, slots,
				new Dataset[] { new Dataset(1, "ds1") }, hist);
		c.computeARTvalues();
		return c;
	}

	static String values(ARTParam p) {
		return p == null ? null : p.art + " " + p.median + " " + p.deviation + " " + p.numberMails;
	}

	/**
	 * a answers after 10, 30 and 240 minutes, b after 60 and 40; o'hara never answers.
	 */
	static final String[] CORPUS = { B, "Hello", "1 00:00", A, //
			A, "Re: Hello", "1 00:10", B, // a answers after 10 min
			C, "Plan", "1 01:00", A, //
			A, "Re: Plan", "1 01:30", C, // 30
			A, "Lunch", "1 02:00", B, //
			B, "AW: Lunch", "1 03:00", A, // b: 60
			C, "Party's", "2 10:00", B, //
			B, "Re: Party's", "2 10:40", C, // b: 40, second day
			C, "Trip", "2 20:00", A, //
			A, "Re: Trip", "3 00:00", C }; // a: 240, the last mail

	@Test
	public void responseTimesPerActorSlotAndGroupAndExports() throws Exception {
		Connection con = mails("t_framework_art", CORPUS);
		ComputeART c = art(con, 2, false);
		// Two slots split day 1 00:00 to day 3 00:00 at day 2: slot 0 holds a's 10 and 30 and b's
		// 60, slot 1 b's 40 and a's 240.
		ARTParam[] day0 = c.getActorARTatDay(0), day1 = c.getActorARTatDay(1), all = c.getOverallArts();
		// (10+30)/2 = 20, median the lower 10, sample deviation sqrt(200) ≈ 14.
		assertEquals("20 10 14 2", values(day0[0]));
		assertEquals("60 60 0 1", values(day0[1]));
		assertNull(day0[2]);
		assertEquals("240 240 0 1", values(day1[0]));
		assertEquals("40 40 0 1", values(day1[1]));
		// 10, 30, 240: mean 280/3 ≈ 93, median 30, sample deviation sqrt(32467/2) ≈ 127.
		assertEquals("93 30 127 3", values(all[0]));
		assertEquals("50 40 14 2", values(all[1]));
		// Averages pool each slot's replies: 10, 30, 60 give mean 33, median 30, deviation 25; 40
		// and 240 give 140, 40, 141.
		assertEquals("33 30 25 3", values(c.getAverageArts()[0]));
		assertEquals("140 40 141 2", values(c.getAverageArts()[1]));
		assertNull(c.getActorARTatDay(2));

		String e = c.exportART().toString();
		// An actor without replies prints NaN in each column.
		assertTrue(e, e.contains("OVERALL\na@x 93 30 127 3\nb@x 50 40 14 2\no'hara@x NaN NaN NaN NaN\n"
				+ "Average NaN NaN NaN NaN\n\nTimeframe_0\na@x 20 10 14 2\n"));
		assertTrue(e, e.contains("Timeframe_1\na@x 240 240 0 1\nb@x 40 40 0 1\no'hara@x NaN NaN NaN NaN\nAverage 140 40 141 2\n"));
		String alt = c.exportARTAlternative().toString();
		// One row per actor and measure; the columns are the overall value, then slots 1 and 2.
		assertTrue(alt, alt.contains("char attribute overall-value 1 2\na@x ART 93 20 240\na@x median 30 10 240\n"
				+ "a@x dev 127 14 0\na@x #mails 3 2 1\n"));
		assertTrue(alt, alt.contains("o'hara@x #mails NaN NaN NaN\n"));
		assertTrue(alt, alt.endsWith("Average ART - 33 140\nAverage median - 30 40\nAverage dev - 25 141\n"
				+ "Average #mails - 3 2\n"));

		assertEquals("1 d 1 h 0 m", ComputeART.minToString(1500));
		// A year counts as 12 months of 4 weeks; units start from the largest nonzero one, so 59
		// prints as minutes alone.
		assertEquals("1 y 0 mon 0 w 0 d 0 h 1 m", ComputeART.minToString(12 * 4 * 7 * 24 * 60 + 1));
		assertEquals("59 m", ComputeART.minToString(59));
		// True when it makes the indices, false on a second call because they already exist.
		assertTrue(c.createSqlIndices());
		assertFalse(c.createSqlIndices()); // they exist now
	}

	@Test
	public void oneSlotExportsGroupAverageAndHistoriesGrow() throws Exception {
		Connection con = mails("t_framework_art", CORPUS);
		ComputeART one = art(con, 1, false);
		String e = one.exportART().toString();
		// One slot pools all five replies: 10, 30, 40, 60, 240 give mean 76, median 40, sample
		// deviation sqrt(34920/4) ≈ 93.
		assertTrue(e, e.contains("Average 76 40 93 5\n\n") && !e.contains("Timeframe_"));
		assertTrue(one.exportARTAlternative().toString().endsWith("Average ART 76\nAverage median 40\n"
				+ "Average dev 93\nAverage #mails 5\n"));
		// with histories the second slot reaches back to the first mail
		ComputeART hist = art(con, 2, true);
		// With histories slot 1 reaches back to the first mail, so a gets its overall 93 there.
		assertEquals("20 10 14 2", values(hist.getActorARTatDay(0)[0]));
		assertEquals("93 30 127 3", values(hist.getActorARTatDay(1)[0]));
	}

	@Test
	public void onlyLaterRepliesToRealThreadsCount() throws Exception {
		Connection con = mails("t_framework_art", B, "Hi", "1 00:00:30", A, //
				A, "Re: Hi", "1 00:01:10", B, // under a minute: dropped
				B, "", "1 00:00", A, //
				A, "Re:", "1 05:00", B, // bare Re: is no thread
				A, "Re: Nothing", "1 06:00", B, // no mail it answers
				B, "Late", "1 09:00", A, //
				A, "Re: Late", "1 08:00", B, // sent before the mail: dropped
				B, "Q", "1 10:00", A, //
				A, "Re: Q", "2 10:00:01", B); // the last mail, span not divisible by 3
		ComputeART c = art(con, 3, false);
		// The span from day 1 00:00 to day 2 10:00:01 splits in three; every reply in slot 0 is
		// dropped by the rules above.
		assertNull(c.getActorARTatDay(0)[0]);
		// Only Re: Q counts, one day after Q: 1440 minutes.
		assertEquals("1440 1440 0 1", values(c.getActorARTatDay(2)[0]));
		assertEquals("1440 1440 0 1", values(c.getOverallArts()[0]));
	}

	@Test
	public void statementsAreClosed() throws Exception {
		Connection con = mails("t_framework_art", CORPUS);
		List<Statement> made = new ArrayList<Statement>();
		// The proxy forwards each call to the real connection and records every Statement
		// returned, prepared ones included, so all can be checked afterwards.
		Connection spy = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Connection.class }, (p, m, a) -> {
					Object r = m.invoke(con, a);
					if (r instanceof Statement)
						made.add((Statement) r);
					return r;
				});
		art(spy, 2, false);
		// More than ten shows the computation really ran through the proxy.
		assertTrue(made.size() > 10);
		for (Statement st : made)
			assertTrue(st.isClosed());
	}

	@Test
	public void aFailedQueryGivesNoResults() throws Exception {
		Connection con = mails("t_framework_art", CORPUS);
		// With Re: Trip to no recipient, all result arrays come back null.
		con.createStatement().executeUpdate("DELETE FROM comm_target WHERE comm_id = 36"); // Re: Trip to no one
		ComputeART c = art(con, 2, false);
		assertNull(c.getActorARTatDay(0));
		assertNull(c.getOverallArts());
		assertNull(c.getAverageArts());
	}

	@Test
	public void noMailsGiveEmptySlots() throws Exception {
		// Tables and dataset exist but no mails; the slots exist yet hold no actor results.
		ComputeART c = art(mails("t_framework_art"), 2, false);
		assertNull(c.getActorARTatDay(1)[0]);
		assertNull(c.getOverallArts()[0]);
		assertTrue(c.exportART().toString().contains("OVERALL\na@x NaN NaN NaN NaN\n"));
	}
}
