/*
 * Builds a Swing form of fetch options, turns the chosen controls into a WikiFetchConfiguration
 * and runs a WikiFetcherWorker with it, showing an indeterminate progress bar and log lines while
 * it runs. showFrame must be called first: it has each add method place one titled panel in a
 * GridBagLayout grid, groups the radio buttons, sets defaults and wires the Start button. On
 * Start, actionStartPerformed checks the query, reads every control through extractConfiguration
 * and starts the worker. A helper thread then waits for the worker, logs any failure and restores
 * the button and progress bar on the event thread. The worker is handed this frame along with the
 * configuration.
 */
package com.ga.condor.wikisearch.gui;

import com.ga.condor.wikisearch.WikiFetchConfiguration;
import com.ga.condor.wikisearch.gui.worker.WikiFetcherWorker;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.talberio.studio.Collector;

/**
 * WikiFetch option gui.
 * Shows a input form to fill in configuration options.
 * When ready the supposed thread gets started, in the same time
 * this frame gets new updates and results from the thread.
 */
public final class WikiFetchGUI extends JFrame {

	private static final long serialVersionUID = 1L;

	// fetch links
	private final ButtonGroup btnGroupFetchLinks = new ButtonGroup();
	/**
	 * Grouped in addFetchLinksGUI with external links preselected; showFrame disables the
	 * Wikipedia-only button, so the user cannot switch away from external links.
	 */
	private final JRadioButton btnFetchWikipediaOnly = new JRadioButton("Wikipedia only");
	private final JRadioButton btnFetchExternalLinks = new JRadioButton("Also external links");

	// Dos and max number of results
	private final JComboBox cmbFetchDos = new JComboBox();
	/**
	 * Items are added in addFetchOptionsGUI and read back with Integer.parseInt in
	 * extractConfiguration, so every item must be a plain decimal string.
	 */
	private final JComboBox cmbFetchMaxNuMRes = new JComboBox();

	// Query
	private final JTextField txtQuery = new JTextField();
	/**
	 * Filled in addQueryGUI; extractConfiguration maps the relaxed button to open_search and the
	 * strict button to strict_search.
	 */
	private final ButtonGroup btnGroupQueryType = new ButtonGroup();
	private final JRadioButton btnOpenSearch = new JRadioButton("Relaxed Search");
	private final JRadioButton btnStrictSearch = new JRadioButton("Strict Search");

	// options
	// Rating source
	private final ButtonGroup btnGroupRatingSoruce = new ButtonGroup();
	private final JRadioButton btnRatingWikipedia = new JRadioButton("Wikipedia");
	private final JRadioButton btnRatingGoogle = new JRadioButton("Google");
	private final JRadioButton btnRatingBoth = new JRadioButton("Wikipedia & Google");

	private final JComboBox cmbRatingAlgorithm = new JComboBox();

	// network forming
	private final JCheckBox chkNetworkWiki = new JCheckBox("Wikipedia only");
	/**
	 * These three are independent checkboxes, not a ButtonGroup, so any mix, including none, can
	 * be ticked; each sets its own configuration flag.
	 */
	private final JCheckBox chkNetworkWeb = new JCheckBox("Web only");
	private final JCheckBox chkNetworkBoth = new JCheckBox("Web & Wikipedia");

	private final JCheckBox chkFetchBooks = new JCheckBox("Fetch Books");

	// Fetch source
	private final ButtonGroup btnFetchSourceGroup = new ButtonGroup();
	/**
	 * Grouped in addFetchSourceGUI; extractConfiguration maps Facts to the domain "wikipedia.org"
	 * and News to "wikinews.org".
	 */
	private final JRadioButton btnFetchWikiFacts = new JRadioButton("Wiki Facts only");
	private final JRadioButton btnFetchWikiNews= new JRadioButton("Wiki News only");

	/**
	 * Made the root pane's default button in showFrame, so pressing Enter in the query field also
	 * starts a fetch.
	 */
	private final JButton btnStart = new JButton("Start");

	// Log fields
	private final Collector.MyTxtArea txtLogging = new Collector.MyTxtArea(6, 30);

	// progress bar
	private final JProgressBar progress = new JProgressBar();


	/**
	 * Main gui creation.
	 */
	public void showFrame() {
		// Disabled before the panels are built, which keeps the defaults chosen in the add methods
		// in place; for fetch links that is always external links.
		btnRatingGoogle.setEnabled(false);
		btnRatingBoth.setEnabled(false);
		btnFetchWikipediaOnly.setEnabled(false);

		JPanel content = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		content.setLayout(layout);

		// add elements
		addFetchLinksGUI(content);
		// Position comes from each method's constraints, not call order: links at (0,0), fetch
		// options at (0,1), fetch source at (1,1), then full-width rows 2 to 6 for network,
		// options, query, logging and buttons.
		addFetchOptionsGUI(content);
		addFetchSourceGUI(content);
		addNetworkCreationGUI(content);
		addOptionsGUI(content);
		addQueryGUI(content);
		addLogFields(content);
		addButtonsGUI(content);

		//setup frame
		setContentPane(content);
		// Each call adds another Start listener, and addFetchOptionsGUI appends another copy of
		// every combo item, so showFrame must run only once per frame.
		addActionListeners();
		getRootPane().setDefaultButton(btnStart);

		//frame config
		setTitle("Wiki search options");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null); // put it in the middle of the screen
		setResizable(false);
		setVisible(true);
		txtQuery.requestFocusInWindow(); // after setVisible because it gets deselected on first show
	}


	/**
	 * Add gui for log fields.
	 * @param content
	 */
	private void addLogFields(JPanel content) {
		// panel
		JPanel jPanel = new JPanel();
		jPanel.setBorder(new TitledBorder("Logging"));
		jPanel.setLayout(new FlowLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		// Only horizontal fill with weighty 0, so the log panel widens with the frame across all
		// three columns but keeps its preferred height.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 5;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.gridwidth = 3;
		constraints.gridheight = 1;
		constraints.insets = new Insets(5, 5, 5, 5);

		// add elements to panel
		jPanel.add(txtLogging);

		content.add(jPanel, constraints);

	}


	/**
	 * Add gui for options.
	 * @param content
	 */
	private void addOptionsGUI(JPanel content) {
		// panel
		JPanel jPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jPanel.setBorder(new TitledBorder("Options"));

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 0;
		// Row 3 across three columns, between the network panel and the query panel.
		constraints.gridy = 3;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.gridwidth = 3;
		constraints.gridheight = 1;
		constraints.insets = new Insets(5, 5, 5, 5);

		// add elements to panel
		chkFetchBooks.setSelected(false);
		jPanel.add(chkFetchBooks);

		content.add(jPanel, constraints);
	}


	/**
	 * Add gui for network.
	 * @param content
	 */
	private void addNetworkCreationGUI(JPanel content) {
		// panel
		JPanel jPanel = new JPanel();
		jPanel.setBorder(new TitledBorder("Network creation"));
		jPanel.setLayout(new FlowLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.gridwidth = 3;
		constraints.gridheight = 1;
		constraints.insets = new Insets(5, 5, 5, 5);

		// add elements to panel
		chkNetworkBoth.setSelected(true);
		// All three network options start ticked, so an untouched form asks for every network
		// kind.
		chkNetworkWeb.setSelected(true);
		chkNetworkWiki.setSelected(true);

		jPanel.add(chkNetworkBoth);
		jPanel.add(chkNetworkWeb);
		jPanel.add(chkNetworkWiki);

		content.add(jPanel, constraints);

	}


	/**
	 * Add gui for start button.
	 * @param content
	 */
	private void addButtonsGUI(JPanel content) {
		// panel
		JPanel jPanelFlow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JPanel jPanelBorder = new JPanel(new BorderLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 0;
		constraints.gridy = 6;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.gridwidth = 3;
		constraints.gridheight = 1;
		constraints.insets = new Insets(5, 5, 5, 5);

		// add elements to panel
		jPanelFlow.add(progress);
		jPanelFlow.add(btnStart);

		// A Swing component has only one parent, so these adds move the bar and button out of
		// jPanelFlow; only jPanelBorder is placed, with the bar on the left and the button on the
		// right.
		jPanelBorder.add(progress, BorderLayout.WEST);
		jPanelBorder.add(btnStart, BorderLayout.EAST);

		content.add(jPanelBorder, constraints);
	}


	/**
	 * Add gui for query fields.
	 * @param content
	 */
	private void addQueryGUI(JPanel content) {
		// panel
		JPanel jPanelQuery = new JPanel();
		jPanelQuery.setBorder(new TitledBorder("Query"));
		jPanelQuery.setLayout(new GridBagLayout());

		GridBagConstraints constraintsQuery = new GridBagConstraints();
		constraintsQuery.fill = GridBagConstraints.BOTH;
		constraintsQuery.gridx = 0;
		// Row 4 of the outer grid; the inner panel has its own GridBagLayout driven by
		// gridBagConstraints below.
		constraintsQuery.gridy = 4;
		constraintsQuery.weightx = 1;
		constraintsQuery.weighty = 0;
		constraintsQuery.gridwidth = 3;
		constraintsQuery.gridheight = 1;
		constraintsQuery.insets = new Insets(5, 5, 5, 5);

		//Querytype
		btnOpenSearch.setSelected(true);
		btnGroupQueryType.add(btnOpenSearch);
		btnGroupQueryType.add(btnStrictSearch);

		//add elements to panel
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// weight
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 0;
		// span
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		// padding
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanelQuery.add(new JLabel("Search: "), gridBagConstraints);

		// The field spans inner columns 1 and 2; gridx stays 1 for the next add, so the relaxed
		// button lands at (1,1) and the strict one at (2,1), both under the field.
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridwidth = 2;
		jPanelQuery.add(txtQuery, gridBagConstraints);

		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridy = 1;
		jPanelQuery.add(btnOpenSearch, gridBagConstraints);

		gridBagConstraints.gridx = 2;
		jPanelQuery.add(btnStrictSearch, gridBagConstraints);

		content.add(jPanelQuery, constraintsQuery);
	}


	/**
	 * Add gui for from where to fetch information.
	 * @param content
	 */
	private void addFetchSourceGUI(JPanel content) {
		// panel
		JPanel jPanel = new JPanel();
		jPanel.setBorder(new TitledBorder("Fetch-Source"));
		jPanel.setLayout(new BoxLayout(jPanel, BoxLayout.Y_AXIS));

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		// Cell (1,1) sits beside the fetch options panel at (0,1); weightx 0 keeps both at
		// preferred width.
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.insets = new Insets(5, 5, 5, 5);

		//add to button group
		btnFetchSourceGroup.add(btnFetchWikiFacts);
		btnFetchSourceGroup.add(btnFetchWikiNews);

		// add elements to panel
		jPanel.add(btnFetchWikiFacts);
		jPanel.add(btnFetchWikiNews);

		//set wikiFacts selected
		btnFetchWikiFacts.setSelected(true);

		content.add(jPanel, constraints);
	}


	/**
	 * Add gui for rating algorithm.
	 * @param content
	 */
	@SuppressWarnings("unused")
	private void addRatingAlgorithmGUI(JPanel content) {
		// panel
		JPanel jPanel = new JPanel();
		jPanel.setBorder(new TitledBorder("Rating-Algorithm"));
		jPanel.setLayout(new FlowLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		// Targets the same cell (1,1) as addFetchSourceGUI, so adding both would overlap in the
		// grid.
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.insets = new Insets(5, 5, 5, 5);

		// add elements to panel
		cmbRatingAlgorithm.addItem("No Rating");
		cmbRatingAlgorithm.addItem("Actuality Rating");
		cmbRatingAlgorithm.addItem("Quality Rating");
		cmbRatingAlgorithm.addItem("Importance Rating");
		cmbRatingAlgorithm.addItem("Bidirectional Rating");
		cmbRatingAlgorithm.addItem("Indegree - Counter");


		jPanel.add(new JLabel("Algorithm: "));
		jPanel.add(cmbRatingAlgorithm);

		content.add(jPanel, constraints);
	}


	/**
	 * Add gui for fetch options.
	 * @param content
	 */
	private void addFetchOptionsGUI(JPanel content) {
		// panel
		JPanel jPanel = new JPanel();
		jPanel.setBorder(new TitledBorder("Fetch options"));
		jPanel.setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.insets = new Insets(5, 5, 5, 5);

		// add elements to panel
		cmbFetchDos.addItem("0");
		cmbFetchDos.addItem("1");
		cmbFetchDos.addItem("2");
		cmbFetchDos.addItem("3");

		cmbFetchMaxNuMRes.addItem("10");
		cmbFetchMaxNuMRes.addItem("25");
		cmbFetchMaxNuMRes.addItem("50");
		cmbFetchMaxNuMRes.addItem("75");
		cmbFetchMaxNuMRes.addItem("100");
		cmbFetchMaxNuMRes.addItem("150");

		// Index 1 selects "1"; the max results box keeps its first item "10", which JComboBox
		// selects when the first item is added.
		cmbFetchDos.setSelectedIndex(1);

		//add elements to panel
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// weight
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		// span
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		// padding
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);

		//add 1st row to panel - dos
		jPanel.add(new JLabel("DoS: "), gridBagConstraints);
		gridBagConstraints.gridx = 1;
		jPanel.add(cmbFetchDos,gridBagConstraints);

		//add 2nd row to panel - MaxNumRes
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 0;
		jPanel.add(new JLabel("Max Res: "), gridBagConstraints);
		gridBagConstraints.gridx = 1;
		jPanel.add(cmbFetchMaxNuMRes,gridBagConstraints);

		content.add(jPanel, constraints);

		//disable comboboxes;
		cmbFetchDos.setEnabled(false);
		cmbFetchMaxNuMRes.setEnabled(false);
	}


	/**
	 * Add gui for from where to fetch relevant information.
	 * @param content
	 */
	@SuppressWarnings("unused")
	private void addRatingSourceGUI(JPanel content) {
		// panel
		JPanel jPanel = new JPanel();
		jPanel.setBorder(new TitledBorder("Sources for rating"));
		jPanel.setLayout(new BoxLayout(jPanel, BoxLayout.Y_AXIS));

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 1;
		// Cell (1,0), to the right of the links panel at (0,0).
		constraints.gridy = 0;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.insets = new Insets(5, 5, 5, 5);

		btnGroupRatingSoruce.add(btnRatingWikipedia);
		btnGroupRatingSoruce.add(btnRatingBoth);
		btnGroupRatingSoruce.add(btnRatingGoogle);

		// add elements to panel
		btnRatingWikipedia.setSelected(true);
		jPanel.add(btnRatingWikipedia);
		jPanel.add(btnRatingGoogle);
		jPanel.add(btnRatingBoth);

		content.add(jPanel, constraints);
	}


	/**
	 * Add gui for which links to fetch.
	 * @param content
	 */
	private void addFetchLinksGUI(JPanel content) {
		// panel
		JPanel jPanel = new JPanel();
		jPanel.setBorder(new TitledBorder("Links to fetch"));
		jPanel.setLayout(new BoxLayout(jPanel, BoxLayout.Y_AXIS));

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.insets = new Insets(5, 5, 5, 5);

		// add radio buttons to group
		btnFetchExternalLinks.setSelected(true);
		btnGroupFetchLinks.add(btnFetchExternalLinks);
		btnGroupFetchLinks.add(btnFetchWikipediaOnly);

		// add elements to panel
		jPanel.add(btnFetchWikipediaOnly);
		jPanel.add(btnFetchExternalLinks);

		content.add(jPanel, constraints);
	}


	private void addActionListeners() {
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				actionStartPerformed();
			}
		});
	}


	/**
	 * What happens when user clicks start button.
	 */
	private void actionStartPerformed() {
		// Trimmed first, so a query of only spaces is rejected and nothing is started.
		if (txtQuery.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please enter query.");
			return;
		}
		clearMessages();
		// create configuration
		final WikiFetchConfiguration configuration = extractConfiguration();
		final WikiFetcherWorker worker = new WikiFetcherWorker(configuration, this);
		// Disabled before execute so a second click cannot launch another worker while this one
		// runs; the finally block below re-enables it.
		btnStart.setEnabled(false); // disable
		progress.setIndeterminate(true);
		worker.execute();
		// get threads return or exception
		// TODO: try to become rid of this wrapper thread
		new Thread(new Runnable() {

			@Override
			public void run() {
				// get blocks until the worker is done, which is why it runs on its own thread and
				// not on the event thread.
				try {
					worker.get();
				} catch (InterruptedException e) {
					e.printStackTrace();
					addLogMessage(e.getMessage());
				} catch (ExecutionException e) {
					e.printStackTrace();
					addLogMessage(e.getMessage());
				} catch (NullPointerException npe) {
					npe.printStackTrace();
					addLogMessage(npe.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					addLogMessage(e.getMessage());
				} finally {
					// Runs on every outcome, success or failure, so the button and progress bar
					// always come back, on the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							btnStart.setEnabled(true); // enable when execution finished
							progress.setIndeterminate(false);
						}
					});
				}
			}
		}).start();
	}


	private void actionClosePerformed() {
		this.dispose();
	}


	/**
	 * Reads each control group in a fixed order into a new configuration; a radio group with no
	 * selection throws instead of picking a default.
	 */
	private WikiFetchConfiguration extractConfiguration() {
		WikiFetchConfiguration configuration = new WikiFetchConfiguration();
		// group Fetch links
		if (btnFetchWikipediaOnly.isSelected()) {
			configuration.setFetchLink(WikiFetchConfiguration.FETCH_LINKS.wikipedia_only);
		} else if (btnFetchExternalLinks.isSelected()) {
			configuration.setFetchLink(WikiFetchConfiguration.FETCH_LINKS.wiki_and_external);
		} else {
			throw new IllegalStateException("At least one and only one fetch-link selection must be chosen.");
		}

		// dos
		configuration.setDos(Integer.parseInt(cmbFetchDos.getSelectedItem().toString()));
		// max results
		configuration.setMaxResults(Integer.parseInt(cmbFetchMaxNuMRes.getSelectedItem().toString()));

		//source for request
		if (btnFetchWikiFacts.isSelected()) {
			configuration.setRequestDomain("wikipedia.org");
		} else if (btnFetchWikiNews.isSelected()) {
			configuration.setRequestDomain("wikinews.org");
		} else {
			throw new IllegalArgumentException("Unknown fetch source selected");
		}

		//fetch books
		configuration.setFetchBooks(chkFetchBooks.isSelected());

		// query
		configuration.setQuery(txtQuery.getText());
		// Overwrites the value just set with the trimmed text, so "  Java " is stored as "Java".
		configuration.setQuery(txtQuery.getText().trim());
		// search type
		if (btnOpenSearch.isSelected()) {
			configuration.setSearchType(WikiFetchConfiguration.SEARCH_TYPE.open_search);
		}
		else if (btnStrictSearch.isSelected()) {
			configuration.setSearchType(WikiFetchConfiguration.SEARCH_TYPE.strict_search);
		} else {
			throw new IllegalStateException("At least one and only one query search-type selection must be chosen.");
		}

		//set network create option
		configuration.setCreateNetworkBoth(chkNetworkBoth.isSelected());
		configuration.setCreateNetworkWeb(chkNetworkWeb.isSelected());
		configuration.setCreateNetworkWiki(chkNetworkWiki.isSelected());

		return configuration;
	}


	/**
	 * Appends one line to the log area; actionStartPerformed calls it from its waiting thread, not
	 * the event thread.
	 */
	public void addLogMessage(String str) {
		txtLogging.appendNewLine(str);
	}


	public void clearMessages() {
		txtLogging.removeAll();
	}


	/**
	 * Builds and shows the form from the main thread; nothing here moves that work onto the event
	 * thread.
	 */
	public static void main(String[] args) {
		new WikiFetchGUI().showFrame();
	}
}
