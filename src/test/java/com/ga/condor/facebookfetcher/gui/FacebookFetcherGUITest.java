/*
 * Drives FacebookFetcherGUI through its Database menu and its Start fetching button against the
 * stub server, with the Graph and FQL urls in plain http so TestEnv's proxy reaches them. Class
 * setup makes a fresh t_facebook_gui database, logs the window into it through the first menu
 * item's dialog, and keeps a second connection in con for the checks. run starts a fetch, answers
 * the Facebook login dialog, and polls the Console's static message and error areas until the
 * fetch has ended. The friendship check reuses links and ANNAS_NET from the older GUI's test.
 */
package com.ga.condor.facebookfetcher.gui;

import static com.ga.condor.facebookFetcherOld.FacebookGuiTest.ANNAS_NET;
import static com.ga.condor.facebookFetcherOld.FacebookGuiTest.links;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.talberio.studio.db.Dialogs;
import org.talberio.studio.webcollector.Console;

import com.ga.condor.TestEnv;
import com.ga.condor.utils.Conf;

/** FacebookFetcherGUI with its worker, authenticator and downloader, through the stand-in's Graph/FQL and MariaDB. */
public class FacebookFetcherGUITest {

	private static FacebookFetcherGUI gui;
	private static Connection con;

	@BeforeClass
	public static void open() throws Exception {
		TestEnv.stub();
		System.setProperty("fb.graphUrl", "http://graph.facebook.com");
		System.setProperty("fb.readUrl", "http://api-read.facebook.com/method");
		con = TestEnv.freshDb("t_facebook_gui");
		// The window is created inside Dialogs.edt and handed back as its result.
		gui = Dialogs.edt(FacebookFetcherGUI::new);
		JMenu m = gui.getJMenuBar().getMenu(0);
		// The click goes to the menu's popup, which holds the first item, the entry that opens the
		// database login dialog.
		Dialogs.click(m.getPopupMenu(), m.getItem(0).getText());
		JDialog d = Dialogs.await("Login Database");
		Dialogs.edt(() -> {
			// Only the fourth text field, the database name, and the password are filled in; the
			// other fields keep the values the dialog opens with.
			Dialogs.find(d, JTextField.class, null, 3).setText("t_facebook_gui");
			Dialogs.find(d, JPasswordField.class, null, 0).setText(Conf.getPw());
			return null;
		});
		Dialogs.click(d, "Login");
	}

	@AfterClass
	public static void close() throws Exception {
		Dialogs.edt(() -> {
			gui.dispose();
			return null;
		});
		con.close();
	}

	/** Starts, answers the login dialog with the token (null: cancels it); returns the messages and errors once ended. */
	private static String[] run(String token) throws Exception {
		Dialogs.click(gui.getContentPane(), "Start fetching");
		JDialog d = Dialogs.await("Facebook login");
		if (token != null)
			Dialogs.edt(() -> {
				// The second text field of the Facebook login dialog takes the token.
				Dialogs.find(d, JTextField.class, null, 1).setText(token);
				return null;
			});
		// A null token chooses Cancel and any other token chooses OK, matched by the look and
		// feel's button text.
		Dialogs.click(d, UIManager.getString(token == null ? "OptionPane.cancelButtonText" : "OptionPane.okButtonText"));
		for (int i = 0; i < 400; i++) {
			// The message area, the trimmed error area and the enabled state of Start are read in
			// one call and carried as strings in one array.
			String[] out = Dialogs.edt(() -> new String[] { Console.msgArea.getText(), Console.errorMsgArea.getText().trim(),
					String.valueOf(Dialogs.find(gui.getContentPane(), JButton.class, "Start fetching", 0).isEnabled()) });
			// The fetch counts as ended once Start is enabled again and either the message area
			// reports Finished or an error has been written; the limit is 400 polls of 50 ms.
			if ((out[0].contains("Finished") || !out[1].isEmpty()) && out[2].equals("true"))
				return out;
			Thread.sleep(50);
		}
		throw new AssertionError("the fetch did not end");
	}

	private static int datasets() throws Exception {
		ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM datasets");
		rs.next();
		return rs.getInt(1);
	}

	@Test(timeout = 60000)
	public void startStoresFriendNetwork() throws Exception {
		String[] out = run("tok-anna");
		assertEquals("", out[1]);
		assertTrue(out[0], out[0].contains("Finished fetching network"));
		assertEquals(ANNAS_NET, links(con, "Facebook friends of Anna Berg"));
	}

	/** No token, a blank one, or one Facebook refuses: an error, nothing stored, and Start works again (run waits for it). */
	@Test(timeout = 60000)
	public void missingOrRefusedTokenStoresNothing() throws Exception {
		int before = datasets();
		// Cancel and a blank token both fail at authentication, while a token the stub server
		// refuses fails later, during the fetch, with a different error text.
		assertEquals("Authentication failed.", run(null)[1]);
		assertEquals("Authentication failed.", run("  ")[1]);
		assertEquals("Error while fetching FB network", run("tok-nobody")[1]);
		// An equal count of datasets rows shows that none of the three failed runs stored a
		// dataset.
		assertEquals(before, datasets());
	}
}
