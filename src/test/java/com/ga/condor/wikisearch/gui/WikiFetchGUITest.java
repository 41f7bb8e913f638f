/*
 * Drives the fetch window against the stubbed wiki and a test database. An empty query must bring
 * up a message and leave Start usable. A relaxed, book-fetching query must store the two chosen
 * start articles with their wiki, web and book pages and links. A wiki answer in HTML must end in
 * a logged parse error. The fetch runs off the event thread, so the test polls the log text and
 * Start to learn when it has ended.
 */
package com.ga.condor.wikisearch.gui;

import static com.ga.condor.wikisearch.WikiTestKit.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.IOException;
import java.sql.Connection;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.ga.condor.TestEnv;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.StubServer;
import stubs.WikiStub;

public class WikiFetchGUITest {

	@Test
	public void fetchesTheChosenStartArticlesIntoWikisearch() throws Exception {
		TestEnv.stub();
		final WikiFetchGUI gui = new WikiFetchGUI();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				gui.showFrame();
			}
		});
		try (Connection con = TestEnv.server()) {
			final JButton start = find(gui, JButton.class, "Start");
			// an empty query is refused
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					start.doClick();
				}
			});
			Window msg = window("Message");
			assertEquals("Please enter query.", find(msg, JOptionPane.class, null).getMessage());
			msg.dispose();
			assertTrue(start.isEnabled());

			find(gui, JTextField.class, null).setText(" swarm ");
			click(find(gui, JRadioButton.class, "Relaxed Search"));
			click(find(gui, JCheckBox.class, "Fetch Books"));
			click(start);
			Window selection = window("Article seleciton to start with");
			assertEquals(5, findAll(selection, JCheckBox.class).size());
			click(find(selection, JCheckBox.class, "Swarm_creativity"));
			click(find(selection, JCheckBox.class, "Collective_intelligence"));
			click(find(selection, JButton.class, "Select"));
			final JTextArea log = find(gui, JTextArea.class, null);
			// Awaiting both the last log line and a re-enabled Start makes sure the run has ended
			// before the database is read.
			waitFor("the graph stored", new Callable<Boolean>() {
				public Boolean call() {
					return log.getText().contains("Finished writing data into database") && start.isEnabled();
				}
			});
			// The query was typed with spaces, yet the stored title is 'swarm'; the newest such
			// graph is the one just written.
			int id = count(con, "SELECT MAX(id) FROM wikisearch.graph WHERE title = 'swarm'");
			String countArticles = "SELECT COUNT(*) FROM wikisearch.articles WHERE graphid = ? AND ";
			assertEquals(2, count(con, countArticles + "isroot = 1", id));
			assertEquals(5, count(con, countArticles + "type = 'wikiarticle'", id));
			assertEquals(3, count(con, countArticles + "type = 'webarticle'", id));
			assertEquals(2, count(con, countArticles + "type = 'bookarticle'", id));
			assertEquals(1, count(con, "SELECT COUNT(*) FROM wikisearch.links WHERE graphid = ? AND fromurl = ? AND tourl = ?",
					id, EN + "Coolhunting", "isbn:978-0-8144-7386-3"));

			// a fetch that gets a page instead of JSON ends with the parse error, Start enabled
			click(start);
			selection = window("Article seleciton to start with");
			// Swapped in only once the selection dialog is open, so the candidate search got
			// normal answers and only the fetch after Select sees HTML.
			TestEnv.stub().addHost("en.wikipedia.org", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					StubServer.send(ex, 200, "text/html", "<html><body>Down for maintenance</body></html>");
				}
			});
			try {
				click(find(selection, JCheckBox.class, "Swarm_creativity"));
				click(find(selection, JButton.class, "Select"));
				waitFor("the parse error", new Callable<Boolean>() {
					public Boolean call() {
						return log.getText().contains("JSONObject text must begin with") && start.isEnabled();
					}
				});
			} finally {
				// Put back even if the wait fails, so later tests get the usual wiki answers.
				WikiStub.register(TestEnv.stub());
			}
		} finally {
			gui.dispose();
		}
	}
}
