/*
 * Works the rating window and the result table against a test database. The first test stores the
 * Coolhunting graph and an empty one, then runs every algorithm on the first. Each run must yield
 * four result tables sorted by rating, and Start must recover after a run on a deleted network and
 * with an empty network list. The second test shows the quality-rated all-nodes graph in a result
 * table and stores it with a minimum rating of 9. It checks the written rows, that the button's
 * state changes stay on the event thread and that no statements are left open.
 */
package com.ga.condor.wikisearch.gui;

import static com.ga.condor.wikisearch.WikiTestKit.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.talberio.studio.db.DBTableCreator;

import com.ga.condor.TestEnv;
import com.ga.condor.wikisearch.WikiRatingConfiguration;
import com.ga.condor.wikisearch.db.WikiSearchResultWriter;
import com.ga.condor.wikisearch.fetcher.rating.QualityRating;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.WikiGraphInformation;
import com.ga.condor.wikisearch.model.WikiGraphTool;

public class WikiRatingGUITest {

	/**
	 * The test waits for exactly four showing result windows and disposes each after checking, so
	 * one algorithm's windows are never counted for the next.
	 */
	private static List<WikiResultTable> tables() {
		List<WikiResultTable> t = new ArrayList<WikiResultTable>();
		for (Window w : Window.getWindows())
			if (w instanceof WikiResultTable && w.isShowing())
				t.add((WikiResultTable) w);
		return t;
	}

	/**
	 * Column 2 holds the rating; each row must rate at least as high as the next, and tables with
	 * zero or one row pass.
	 */
	private static void assertSortedByRating(JTable table) {
		for (int i = 1; i < table.getRowCount(); i++)
			assertTrue((Integer) table.getValueAt(i - 1, 2) >= (Integer) table.getValueAt(i, 2));
	}

	@Test
	public void eachAlgorithmRatesTheChosenNetwork() throws Exception {
		WikiSearchResultWriter.getInstance().writeGraph(coolhunting(false));
		// An empty graph that is deleted from the database later, to make one rating run fail.
		WikiSearchResultWriter.getInstance().writeGraph(new WikiGraph("Gone"));
		final WikiRatingGUI gui = new WikiRatingGUI();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				gui.showGUI();
			}
		});
		try (Connection con = TestEnv.server(); Connection db = TestEnv.freshDb("t_wiki_rating")) {
			final int id = count(con, "SELECT MAX(id) FROM wikisearch.graph WHERE title = 'Coolhunting'");
			List<JComboBox> combos = findAll(gui, JComboBox.class);
			// The first combo found holds the algorithms, the second the stored networks.
			final JComboBox algorithms = combos.get(0), networks = combos.get(1);
			final JButton start = find(gui, JButton.class, "Start");
			assertFalse(start.isEnabled());
			// The networks load in the background, so each poll searches for the id again and
			// selects it once it is listed.
			waitFor("the networks", new Callable<Boolean>() {
				public Boolean call() {
					for (int i = 0; i < networks.getItemCount(); i++)
						if (((WikiGraphInformation) networks.getItemAt(i)).getId() == id)
							networks.setSelectedIndex(i);
					return networks.getSelectedItem() != null && ((WikiGraphInformation) networks.getSelectedItem()).getId() == id;
				}
			});
			List<JTextField> info = findAll(gui, JTextField.class);
			// The four info fields of the chosen network, joined by | so a single assertion checks
			// them all.
			assertEquals("Coolhunting|Coolhunting;|11|20", info.get(0).getText() + "|" + info.get(1).getText() + "|"
					+ info.get(2).getText() + "|" + info.get(3).getText());
			// Results go to this fresh database; Start, disabled when the window opened, is usable
			// once a network is chosen and the connection set.
			gui.setConnection(db);
			assertTrue(start.isEnabled());
			for (int a = 0; a < algorithms.getItemCount(); a++) {
				algorithms.setSelectedIndex(a);
				click(start);
				waitFor(algorithms.getSelectedItem() + " tables", new Callable<Boolean>() {
					public Boolean call() {
						return start.isEnabled() && tables().size() == 4;
					}
				});
				for (WikiResultTable t : tables()) {
					JTable table = find(t, JTable.class, null);
					assertSortedByRating(table);
					// The 11-row table holds every node; under quality its top row is the COINS
					// page with 19, the sum of its wiki referrers' levels.
					if (algorithms.getSelectedItem().equals("Quality Rating") && table.getRowCount() == 11)
						assertEquals("http://www.ickn.example/coins 19", table.getValueAt(0, 1) + " " + table.getValueAt(0, 2));
					t.dispose();
				}
			}
			// a run that fails, its network deleted meanwhile, enables Start again
			int gone = count(con, "SELECT MAX(id) FROM wikisearch.graph WHERE title = 'Gone'");
			for (int i = 0; i < networks.getItemCount(); i++)
				if (((WikiGraphInformation) networks.getItemAt(i)).getId() == gone)
					networks.setSelectedIndex(i);
			algorithms.setSelectedItem("No Rating");
			// Deleted after it was selected, so the list still offers it but the run cannot load
			// it.
			con.createStatement().executeUpdate("DELETE FROM wikisearch.graph WHERE id = " + gone);
			click(start);
			waitFor("Start after the failed run", new Callable<Boolean>() {
				public Boolean call() {
					return start.isEnabled();
				}
			});
			// and so does Start with no network to choose
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// An empty model leaves no network selected, and Start must stay enabled after
					// the click.
					networks.setModel(new DefaultComboBoxModel());
				}
			});
			click(start);
			assertTrue(start.isEnabled());
		} finally {
			gui.dispose();
		}
	}

	@Test
	public void storeWritesTheGraphLimitedByTheMinimalCounter() throws Exception {
		// Quality-rated, so the node ratings are the values the limit 9 is compared with.
		WikiGraph g = new QualityRating().rate(coolhunting(false));
		final WikiRatingConfiguration config = new WikiRatingConfiguration();
		config.setGraph(g);
		config.setRatingAlgorithm(WikiRatingConfiguration.RATING_ALGORITHM.quality);
		// Index 0 is the All Nodes graph, as the dataset name checked below shows.
		final WikiGraph all = WikiGraphTool.extractSingleGraphs(g).get(0);
		final WikiResultTable table = new WikiResultTable();
		try (final Connection db = TestEnv.freshDb("t_wiki_store")) {
			DBTableCreator.createDocTables(db);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					table.showArticles(all, db, config);
				}
			});
			// The minimal counter: nodes rated below 9 are left out of what is stored.
			find(table, JTextField.class, null).setText("9");
			final JButton store = find(table, JButton.class, "Store in database");
			// Set if any change of the button's enabled state happens off the event dispatch
			// thread.
			final boolean[] offEdt = new boolean[1];
			store.addPropertyChangeListener("enabled", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					offEdt[0] |= !SwingUtilities.isEventDispatchThread();
				}
			});
			// Statement count before storing; the same count afterwards shows the store closed
			// every statement it opened.
			final int open = ((com.mysql.jdbc.Connection) db).getActiveStatementCount();
			click(store);
			assertFalse(store.isEnabled());
			waitFor("the links", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// The store creates the links table itself, so both the table and all 11 links
					// are awaited.
					return count(db, "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 't_wiki_store'"
							+ " AND table_name = 'links'") == 1 && count(db, "SELECT COUNT(*) FROM links") == 11;
				}
			});
			assertEquals(1, count(db, "SELECT COUNT(*) FROM datasets WHERE dataset = ?",
					"'Coolhunting' All Nodes( quality: Limit: 9)"));
			// Eight nodes rate 9 or more, the same eight that createLimitedGraph keeps in the
			// graph tool test.
			assertEquals(8, count(db, "SELECT COUNT(*) FROM chars"));
			assertEquals(0, count(db, "SELECT COUNT(*) FROM chars WHERE rating < 9"));
			assertEquals(13, count(db, "SELECT rating FROM chars WHERE url = ?", EN + "Social_network_analysis"));
			assertEquals(1, count(db, "SELECT COUNT(*) FROM chars WHERE rank = 0 AND category = 'wiki'"));
			// Trend rates 5, under the limit, so neither it nor any link touching it is stored.
			assertEquals(0, count(db, "SELECT COUNT(*) FROM links WHERE link_to = ? OR link_from = ?", EN + "Trend",
					EN + "Trend"));
			// Start of the next checks needs the run finished; the button comes back only at its
			// end.
			waitFor("the store's end", new Callable<Boolean>() {
				public Boolean call() {
					return store.isEnabled();
				}
			});
			assertFalse(offEdt[0]);
			assertEquals(open, ((com.mysql.jdbc.Connection) db).getActiveStatementCount());
		} finally {
			table.dispose();
		}
	}
}
