/*
 * Drives WikiContentFetchGUI end to end. It types a query, clicks Start, waits for the selection
 * window, and ticks and confirms one of that window's six articles. It then polls until the links
 * table exists and holds 17 rows, and checks the counts of the stored dataset, chars and links.
 */
package com.ga.condor.wikisearch.contentbased.gui;

import static com.ga.condor.wikisearch.WikiTestKit.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.sql.Connection;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.talberio.studio.db.DBTableCreator;

import com.ga.condor.TestEnv;

public class WikiContentFetchGUITest {

	@Test
	public void storesTheGraphOfTheLinkedPages() throws Exception {
		TestEnv.stub();
		// A one-element array lets the Runnable hand back the GUI it builds on the event thread.
		final WikiContentFetchGUI[] gui = new WikiContentFetchGUI[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				gui[0] = new WikiContentFetchGUI();
			}
		});
		try (final Connection db = TestEnv.freshDb("t_wiki_content")) {
			DBTableCreator.createDocTables(db);
			gui[0].setConnection(db);
			find(gui[0], JTextField.class, null).setText("coolhunting");
			click(find(gui[0], JButton.class, "Start"));
			// The title is matched exactly as the GUI spells it.
			Window selection = window("Article seleciton to start with");
			assertEquals(6, findAll(selection, JCheckBox.class).size());
			click(find(selection, JCheckBox.class, "Coolhunting"));
			click(find(selection, JButton.class, "Select"));
			waitFor("the links", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// The table check comes first, and && skips the row count while the links
					// table does not exist yet.
					return count(db, "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 't_wiki_content'"
							+ " AND table_name = 'links'") == 1 && count(db, "SELECT COUNT(*) FROM links") == 17;
				}
			});
			// The dataset name is built from the query plus the search options.
			assertEquals(1, count(db, "SELECT COUNT(*) FROM datasets WHERE dataset = ?",
					"'coolhunting' coolhunting( norating: Limit: 0)"));
			// the start page and the 7 pages it links to, with the links among them
			assertEquals(8, count(db, "SELECT COUNT(*) FROM chars"));
			assertEquals(7, count(db, "SELECT COUNT(*) FROM links WHERE link_from = ?", EN + "Coolhunting"));
			assertEquals(1, count(db, "SELECT COUNT(*) FROM links WHERE link_from = ? AND link_to = ?", EN + "Trend",
					EN + "Marketing"));
			// No stored page links to that page because it lies outside the fetched set.
			assertEquals(0, count(db, "SELECT COUNT(*) FROM links WHERE link_to = ?", EN + "Fashion"));
		} finally {
			// Disposed in finally, even when a wait times out.
			gui[0].dispose();
		}
	}
}
