/*
 * Checks that insertDatasetId gives an existing dataset name its id and flags it not new, gives a
 * new name the next id after the highest (6 after 5) and returns it again on repeat.
 * getDatabaseName must report "unknown" for a closed connection and for the server connection.
 */
package org.talberio.studio.utils;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;
import org.talberio.studio.db.DBTableCreator;

import com.ga.condor.TestEnv;

public class DBUtilsTest {

	@Test
	public void datasetIdsAreKeptOrTheNextFreeOne() throws Exception {
		Connection con = TestEnv.freshDb("t_framework_ds");
		DBTableCreator.createMailTables(con);
		con.createStatement().execute("INSERT INTO datasets VALUES (5, 'old')");
		boolean[] wasNew = { false };
		assertEquals(6, DBUtils.insertDatasetId("new", con, wasNew));
		assertTrue(wasNew[0]);
		assertEquals(5, DBUtils.insertDatasetId("old", con, wasNew));
		assertFalse(wasNew[0]);
		assertEquals(6, DBUtils.insertDatasetId("new", con, wasNew));
		assertEquals("t_framework_ds", DBUtils.getDatabaseName(con));
		con.close();
		assertEquals("unknown", DBUtils.getDatabaseName(con));
		assertEquals("unknown", DBUtils.getDatabaseName(TestEnv.server()));
	}
}
