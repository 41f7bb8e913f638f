/*
 * Drives the Database menu of three Console windows end to end against a live database server. It
 * drops the test database, builds the rating, content and Facebook windows through Dialogs.edt,
 * and checks that each one shows the same two menu items. It then creates the database from the
 * rating window and logs in from the Facebook window, first with a wrong password and then with
 * the configured one. Console.msgArea and errorMsgArea are reached through the class rather than
 * through a window, so msgs() reads one joined text, which is checked after each step.
 */
package org.talberio.studio.webcollector;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Statement;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Test;
import org.talberio.studio.db.Dialogs;

import com.ga.condor.TestEnv;
import com.ga.condor.facebookfetcher.gui.FacebookFetcherGUI;
import com.ga.condor.utils.Conf;
import com.ga.condor.wikisearch.contentbased.gui.WikiContentFetchGUI;
import com.ga.condor.wikisearch.gui.WikiRatingGUI;

public class ConsoleTest {

	/** Chooses the Database menu item and fills in the dialog; returns it after the button ran. */
	static JDialog useMenu(Console c, int item, String db, String pw) throws Exception {
		JMenu m = c.getJMenuBar().getMenu(0);
		Dialogs.click(m.getPopupMenu(), m.getItem(item).getText());
		JDialog d = Dialogs.await(item == 0 ? "Login Database" : "Create New Database");
		Dialogs.edt(() -> {
			Dialogs.find(d, JTextField.class, null, 3).setText(db);
			Dialogs.find(d, JPasswordField.class, null, 0).setText(pw);
			return null;
		});
		Dialogs.click(d, item == 0 ? "Login" : "Create");
		return d;
	}

	static String msgs() throws Exception {
		return Dialogs.edt(() -> Console.msgArea.getText() + Console.errorMsgArea.getText());
	}

	@Test(timeout = 60000)
	public void databaseMenuOpensAndCreatesDatabases() throws Exception {
		new File(System.getProperty("user.home")).mkdirs();
		// The database is dropped first so that the create step below starts with no database of
		// that name.
		try (Statement st = TestEnv.server().createStatement()) {
			st.execute("DROP DATABASE IF EXISTS t_framework_gui");
		}
		WikiRatingGUI rating = Dialogs.edt(() -> {
			WikiRatingGUI g = new WikiRatingGUI();
			g.showGUI();
			return g;
		});
		WikiContentFetchGUI content = Dialogs.edt(WikiContentFetchGUI::new);
		FacebookFetcherGUI fb = Dialogs.edt(FacebookFetcherGUI::new);
		for (Console c : new Console[] { rating, content, fb }) {
			JMenu m = c.getJMenuBar().getMenu(0);
			assertEquals("Database", m.getText());
			assertEquals("Open database\u2026", m.getItem(0).getText());
			assertEquals("New database\u2026", m.getItem(1).getText());
		}
		assertTrue(msgs().contains("No database connection"));
		assertFalse(rating.startBut.isEnabled() || fb.startBut.isEnabled());

		JDialog d = useMenu(rating, 1, "t_framework_gui", Conf.getPw());
		assertFalse(d.isShowing());
		assertTrue(rating.startBut.isEnabled());
		assertTrue(msgs(), msgs().contains("Connected to database  t_framework_gui@" + Conf.getHost()
				+ ". Communication type is Documents"));
		try (Statement st = TestEnv.server().createStatement()) {
			assertTrue(st.executeQuery("SHOW TABLES FROM t_framework_gui LIKE 'docs'").next());
		}

		// A wrong password must leave the dialog showing, so the same dialog is refilled and its
		// Login button clicked again below.
		JDialog login = useMenu(fb, 0, "t_framework_gui", "wrong");
		assertTrue(login.isShowing());
		assertTrue(msgs(), msgs().contains("Access denied"));
		assertFalse(fb.startBut.isEnabled());
		Dialogs.edt(() -> {
			Dialogs.find(login, JPasswordField.class, null, 0).setText(Conf.getPw());
			return null;
		});
		Dialogs.click(login, "Login");
		assertFalse(login.isShowing());
		assertTrue(fb.startBut.isEnabled());
		Dialogs.edt(() -> {
			rating.dispose();
			content.dispose();
			fb.dispose();
			return null;
		});
	}
}
