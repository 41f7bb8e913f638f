/*
 * Tests the table makers and the login panel against a test MySQL server. Helpers create a
 * database through DBLoginPanel for a tag, answer the modal dialogs that creation opens, and
 * render query results as text. Calls that open modal dialogs run in their own thread through
 * inThread, leaving the test thread free to find and click those dialogs with Dialogs. The tests
 * check the tables each tag creates and the type read back, how the add-attributes dialog handles
 * taken, blank and bad names and Cancel, and that failed logins or a cancelled creation connect
 * nothing.
 */
package org.talberio.studio.db;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;
import org.talberio.studio.CommType;

import com.ga.condor.TestEnv;

public class DBTableCreatorTest {

	/** The query's first column, comma separated. */
	static String list(Connection con, String sql) throws Exception {
		StringBuilder b = new StringBuilder();
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// For DESC queries each entry also takes the second column, the column type, so a
			// table reads as "name type" pairs.
			while (rs.next())
				b.append(b.length() > 0 ? ", " : "").append(rs.getString(1))
						.append(sql.startsWith("DESC") ? " " + rs.getString(2) : "");
		}
		return b.toString();
	}

	/**
	 * The test thread stays free to work the dialogs the call opens, then collects the result, or
	 * the failure as ExecutionException, with get.
	 */
	static <T> FutureTask<T> inThread(Callable<T> c) {
		FutureTask<T> f = new FutureTask<T>(c);
		new Thread(f).start();
		return f;
	}

	static void chooseActorType(String type) throws Exception {
		final JDialog choose = Dialogs.await("Choose");
		Dialogs.edt(() -> {
			Dialogs.find(choose, JComboBox.class, null, 0).setSelectedItem(type);
			return null;
		});
		// A null type presses Cancel instead of choosing.
		Dialogs.click(choose, type == null ? "Cancel" : "OK");
	}

	/** Types the attribute into the add-attributes dialog and presses +. */
	static void attribute(JDialog add, String name, String type) throws Exception {
		Dialogs.edt(() -> {
			Dialogs.find(add, JTextField.class, null, 0).setText(name);
			Dialogs.find(add, JComboBox.class, null, 0).setSelectedItem(type);
			return null;
		});
		Dialogs.click(add, "+");
	}

	/** A new database of the tag's tables, as "New database…" makes it. */
	static Connection create(byte tag, String name) throws Exception {
		try (Statement st = TestEnv.server().createStatement()) {
			// Dropped first so the panel builds the database afresh instead of finding old tables.
			st.execute("DROP DATABASE IF EXISTS " + name);
		}
		DBLoginPanel p = new DBLoginPanel(tag);
		p.dbField.setText(name);
		return p.getDBconnection(null);
	}

	@Test(timeout = 60000)
	public void tableMakersCreateTheirTablesAndTheTypeIsReadBack() throws Exception {
		Connection mail = TestEnv.freshDb("t_framework_mail");
		DBTableCreator.createMailTables(mail);
		assertEquals("chars, comm, comm_target, datasets, name_change", list(mail, "SHOW TABLES"));
		assertEquals(0, DBLoginPanel.getCommType(mail));
		// Indexed by tag; only tags 1, 3, 4 and 6 are used. Tag 6 reads back as type 2, each other
		// tag as itself.
		String[] made = { "", "apikeys, chars, datasets, links, name_change", "", "datasets, docs",
				"datasets, items, name_change, rss_links", "", "datasets, name_change" };
		for (byte tag : new byte[] { 1, 3, 4, 6 }) {
			Connection con = create(tag, "t_framework_" + tag);
			assertEquals(made[tag], list(con, "SHOW TABLES"));
			assertEquals(tag == 6 ? 2 : tag, DBLoginPanel.getCommType(con));
		}

		// Tag 2 asks for the actor type and attributes in modal dialogs, so it runs in its own
		// thread while the test answers them.
		FutureTask<Connection> make = inThread(() -> create((byte) 2, "t_framework_other"));
		chooseActorType("Integer");
		Dialogs.click(Dialogs.await(""), "Yes"); // add attributes to the 0 there are
		JDialog add = Dialogs.await("Add attributes");
		// "Age " ends up as the column age, so the next "age" is refused as taken; one float age
		// column results.
		attribute(add, "Age ", "Float");
		attribute(add, "age", "Integer"); // the name is taken
		attribute(add, "city", "String");
		Dialogs.click(add, "Set");
		// Bounded wait; a failure inside the thread would come out of get as an
		// ExecutionException.
		Connection other = make.get(10, TimeUnit.SECONDS);
		assertEquals("chars, comm, datasets, lookup, name_change", list(other, "SHOW TABLES"));
		assertEquals("datasetId tinyint(4) unsigned, charId int(11), age float, city varchar(255)",
				list(other, "DESC chars"));
		// Each attribute, charId included, appears twice in lookup, with the prefixes ori_ and
		// ano_.
		assertEquals("ori_charId int(11), ano_charId int(11), ori_age float, ano_age float, "
				+ "ori_city varchar(255), ano_city varchar(255)", list(other, "DESC lookup"));
		// comm_from takes the int type of charId, which was chosen as Integer.
		assertEquals("comm_from int(11)", list(other, "DESC comm").split(", ")[1]);
		assertEquals(2, DBLoginPanel.getCommType(other));
	}

	@Test(timeout = 60000)
	public void addAttributesKeepsNamesUniqueAndReportsFailures() throws Exception {
		Connection con = TestEnv.freshDb("t_framework_atts");
		// Left open because the background call uses it.
		Statement st = con.createStatement();
		// chars is made by hand with color and age besides the two key columns, and CommType is
		// set to type 2 with String ids before the call.
		st.execute("CREATE TABLE chars (datasetId INT, charId VARCHAR(255), color INT, age INT)");
		CommType.setCommTypeFields((byte) 2);
		CommType.setCharIdType("String");
		FutureTask<Void> add = inThread(() -> {
			DBTableCreator.addOthersCharAttributes(null, st);
			return null;
		});
		JDialog q = Dialogs.await("");
		assertTrue(Dialogs.edt(() -> Dialogs.find(q, JTextArea.class, null, 0).getText()).contains("You have 1 attributes"));
		Dialogs.click(q, "Yes");
		JDialog d = Dialogs.await("Add attributes");
		// AGE matches the existing age in spite of case and is refused, like the blank name; "x "
		// then trims to the queued x, which keeps its first type Integer.
		attribute(d, "AGE", "Integer"); // exists
		attribute(d, "  ", "Integer"); // blank
		attribute(d, "x", "Integer");
		attribute(d, "x ", "Float");
		assertEquals("x [ Integer ] ", Dialogs.edt(() -> Dialogs.find(d, JLabel.class, null, 0).getText()));
		// A second "-" button would mean x had been queued twice.
		assertNull(Dialogs.edt(() -> Dialogs.find(d, JButton.class, "-", 1))); // x queued once only
		Dialogs.click(d, "-");
		// Removing x emptied the queue, so Set has nothing to do and the dialog stays.
		Dialogs.click(d, "Set"); // nothing queued: stays open
		// This name makes Set fail: the dialog stays open and shows the error in its second text
		// area.
		attribute(d, "no good", "String");
		Dialogs.click(d, "Set");
		assertTrue(d.isShowing());
		assertTrue(Dialogs.edt(() -> Dialogs.find(d, JTextArea.class, null, 1).getText())
				.startsWith("Can not add new attributes"));
		// Cancel lets the call end normally; chars keeps its columns, while lookup exists
		// afterwards.
		Dialogs.click(d, "Cancel");
		add.get(10, TimeUnit.SECONDS);
		assertEquals("datasetId int(11), charId varchar(255), color int(11), age int(11)", list(con, "DESC chars"));
		assertEquals("ori_charId varchar(255), ano_charId varchar(255), ori_age int(11), ano_age int(11)",
				list(con, "DESC lookup"));
	}

	@Test(timeout = 60000)
	public void failedLoginsAndCreationsConnectNothing() throws Exception {
		try (Statement st = TestEnv.server().createStatement()) {
			st.execute("DROP DATABASE IF EXISTS t_framework_none");
		}
		// Tag 0 only connects, so a blank name or a missing database must throw and leave database
		// null.
		DBLoginPanel login = new DBLoginPanel((byte) 0), create = new DBLoginPanel((byte) 2);
		for (String name : new String[] { " ", "t_framework_none" }) {
			login.dbField.setText(name);
			try {
				login.getDBconnection(null);
				fail(name);
			} catch (Exception e) {
				assertNull(login.database);
			}
		}
		assertEquals("", list(TestEnv.server(), "SHOW DATABASES LIKE 't_framework_none'"));
		create.dbField.setText("t_framework_none");
		// Creating for tag 2 asks for an actor type; cancelling it makes getDBconnection throw,
		// and the database made on the way stays without tables.
		FutureTask<Connection> made = inThread(() -> create.getDBconnection(null));
		chooseActorType(null);
		try {
			made.get(10, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause().getMessage().startsWith("You have to choose a type"));
		}
		assertEquals("", list(TestEnv.server(), "SHOW TABLES FROM t_framework_none"));
	}
}
