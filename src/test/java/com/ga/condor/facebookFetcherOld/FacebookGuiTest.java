/*
 * Drives the FacebookGui window end to end: class setup starts the stub server through
 * TestEnv.stub(), which routes plain http through the JVM's proxy, points fb.restUrl and
 * fb.loginUrl at http hosts, and keeps the frame the GUI builds. Each test drops or prepares its
 * database, then calls run, which fills every form field, presses Start, answers the login dialog
 * and polls until Start is enabled again. The test then reads the stored friendships back with
 * links and compares them with ANNAS_NET. All tests share one frame, so run overwrites each field
 * before every start.
 */
package com.ga.condor.facebookFetcherOld;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.talberio.studio.db.Dialogs;

import com.ga.condor.TestEnv;
import com.ga.condor.utils.Conf;

/** FacebookGui and its FacebookFetcher, through the stand-in's REST server and MariaDB. */
public class FacebookGuiTest {

	/** The stand-in's network of its login account, Anna: her friends and the friendships among them. */
	public static final Set<String> ANNAS_NET = new HashSet<String>(Arrays.asList("Anna Berg>Ben Carter",
			"Anna Berg>Carla Diaz", "Anna Berg>David Engel", "Anna Berg>Emma Fox", "Anna Berg>Felix Grant",
			"Ben Carter>Carla Diaz", "Ben Carter>Emma Fox", "Carla Diaz>David Engel"));

	private static JFrame frame;

	@BeforeClass
	public static void open() throws Exception {
		TestEnv.stub();
		// These urls are plain http so that the http.proxyHost and http.proxyPort set by
		// TestEnv.stub() apply to them; stub() has to run first.
		System.setProperty("fb.restUrl", "http://api.facebook.com/restserver.php");
		System.setProperty("fb.loginUrl", "http://www.facebook.com/login.php");
		frame = Dialogs.edt(() -> {
			FacebookGui.createAndShowGUI();
			return FacebookGui.frame;
		});
	}

	@AfterClass
	public static void close() throws Exception {
		Dialogs.edt(() -> {
			frame.dispose();
			return null;
		});
	}

	/** The links stored in the dataset, as "from>to". */
	public static Set<String> links(Connection con, String dataset) throws Exception {
		// Joins each comm row to the comm_target rows of the same dataset and comm id, and keeps
		// only rows whose dataset has the given name.
		PreparedStatement ps = con.prepareStatement("SELECT c.comm_from, t.comm_to FROM comm c JOIN comm_target t"
				+ " ON t.datasetId = c.datasetId AND t.comm_id = c.comm_id JOIN datasets d ON d.datasetId = c.datasetId"
				+ " WHERE d.dataset = ?");
		ps.setString(1, dataset);
		Set<String> links = new HashSet<String>();
		// assertTrue on add fails the test when the same from>to pair is stored twice, so
		// duplicate links are caught as well as missing ones.
		for (ResultSet rs = ps.executeQuery(); rs.next();)
			assertTrue(links.add(rs.getString(1) + ">" + rs.getString(2)));
		return links;
	}

	/** Fills in the form, starts, and answers the login dialog; returns once the task has ended. */
	private static String run(String db, boolean clear, boolean login) throws Exception {
		Dialogs.edt(() -> {
			// The values go to the frame's text fields by position, the i-th JTextField found gets
			// values[i], so their order must follow the form's field order.
			String[] values = { Conf.getUser(), Conf.getPw(), Conf.getHost(), db, "myDS" };
			for (int i = 0; i < values.length; i++)
				Dialogs.find(frame, JTextField.class, null, i).setText(values[i]);
			Dialogs.find(frame, JRadioButton.class, clear ? "yes" : "no", 0).setSelected(true);
			// Emptying the output area first means the poll below sees only this run's messages.
			Dialogs.find(frame, JTextArea.class, null, 0).setText("");
			return null;
		});
		Dialogs.click(frame, "Start");
		JDialog d = Dialogs.await("Facebook login");
		// The button text comes from UIManager so the click matches the look and feel's own OK or
		// Cancel label.
		Dialogs.click(d, UIManager.getString(login ? "OptionPane.okButtonText" : "OptionPane.cancelButtonText"));
		// Polls up to 400 times with 50 ms pauses, about 20 seconds; the area text is read in the
		// same call that checks that Start is enabled.
		for (int i = 0; i < 400; i++) {
			String out = Dialogs.edt(() -> Dialogs.find(frame, JButton.class, "Start", 0).isEnabled()
					? Dialogs.find(frame, JTextArea.class, null, 0).getText() : null);
			// For a login run the output must also contain completed.; for a cancelled login the
			// first poll with Start enabled ends the wait, whatever the text holds.
			if (out != null && (!login || out.contains("completed.")))
				return out;
			Thread.sleep(50);
		}
		throw new AssertionError("the task did not end");
	}

	private static boolean exists(Statement st, String db) throws Exception {
		// The name is used as a LIKE pattern, where the underscores in the test names also match
		// any single character.
		return st.executeQuery("SHOW DATABASES LIKE '" + db + "'").next();
	}

	@Test(timeout = 60000)
	public void startStoresFriendNetworkAndReportsCompletion() throws Exception {
		try (Statement st = TestEnv.server().createStatement()) {
			st.execute("DROP DATABASE IF EXISTS t_facebook_old");
		}
		String out = run("t_facebook_old", false, true);
		// One or more analyzing lines and then a single completed line, with nothing else; the
		// unescaped dots match any character.
		assertTrue(out, out.matches("(analyzing...\n)+completed.\n"));
		try (Connection con = TestEnv.server()) {
			// server() connects without a database in its url, so the catalog must be set before
			// links queries the unqualified tables.
			con.setCatalog("t_facebook_old");
			assertEquals(ANNAS_NET, links(con, "myDS"));
		}
	}

	@Test(timeout = 60000)
	public void cancellingLoginEndsTaskWithoutHarm() throws Exception {
		try (Statement st = TestEnv.server().createStatement()) {
			st.execute("DROP DATABASE IF EXISTS t_facebook_cancel");
			// Cancelling the login leaves the output empty and, even with clear chosen, must not
			// create the database.
			assertEquals("", run("t_facebook_cancel", true, false));
			assertFalse(exists(st, "t_facebook_cancel"));
		}
	}

	/** Without clear the database keeps what it holds; with clear it is emptied first. */
	@Test(timeout = 60000)
	public void clearEmptiesTheDatabaseFirst() throws Exception {
		try (Connection con = TestEnv.freshDb("t_facebook_clear"); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE keep (x INT)");
			// The first run goes without clear: the unrelated keep table must survive next to the
			// stored links.
			run("t_facebook_clear", false, true);
			assertTrue(st.executeQuery("SHOW TABLES LIKE 'keep'").next());
			assertEquals(ANNAS_NET, links(con, "myDS"));
			run("t_facebook_clear", true, true);
			con.setCatalog("t_facebook_clear");
			// After the clearing run keep is gone while the same links are stored again.
			assertFalse(st.executeQuery("SHOW TABLES LIKE 'keep'").next());
			assertEquals(ANNAS_NET, links(con, "myDS"));
		}
	}
}
