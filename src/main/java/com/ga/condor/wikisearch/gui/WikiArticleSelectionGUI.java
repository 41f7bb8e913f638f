package com.ga.condor.wikisearch.gui;

import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * WikiArticles selection gui. Shows articles as checkboxes.
 */
public class WikiArticleSelectionGUI extends JFrame {

	private static final long serialVersionUID = 1L;

	// set of chosen WikiArticle
	private Set<WikiArticle> selectedArticles =  new HashSet<WikiArticle>();
	// waiting semaphore
	private final Semaphore sem;


	/**
	 * Constructor.
	 */
	public WikiArticleSelectionGUI(Semaphore sem) {
		// The caller waits on sem. One permit is released per Select click, after which
		// getSelectedArticles holds the choice.
		this.sem = sem;
	}

	/**
	 * Show gui of all wikiArticles.
	 */
	public void showSelection(Collection<WikiArticle> articles) {
		// initialize elements of UI
		final Map<JCheckBox, WikiArticle> checkboxArticleMap = new HashMap<>();

		// checkboxes for WikiArticles
		JPanel checkboxContainer = new JPanel();
		checkboxContainer.setLayout(new BoxLayout(checkboxContainer, BoxLayout.Y_AXIS));
		checkboxContainer.add(new JLabel("<html><h2>Please select articles to start with</h2></html>"));
		// each wikiArticle becomes a checkbox
		for (WikiArticle wikiArticle : articles) {
			// new checkbox
			JCheckBox chkArticle = new JCheckBox(wikiArticle.getName());
			chkArticle.setSelected(false);
			chkArticle.setName(wikiArticle.getUrl());
			// add to checkboxArticleMap
			checkboxArticleMap.put(chkArticle, wikiArticle);

			// FlowLayout to stick checkbox to left of parent
			JPanel checkboxLeftSidePanel = new JPanel();
			checkboxLeftSidePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			// add checkbox to panel
			checkboxLeftSidePanel.add(chkArticle);
			//  align panel to the left
			checkboxLeftSidePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			// add checkbox to container
			checkboxContainer.add(checkboxLeftSidePanel);
		}

		// button
		JButton btnSelect = new JButton("Select");
		btnSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// collect all selected WikiArticle, then release the waiting semaphore
				selectedArticles.clear();
				// Keys are checkboxes, so an article listed twice gets two boxes. Adding it to the
				// set twice keeps it once.
				for (JCheckBox checkBox : checkboxArticleMap.keySet()) {
					if (checkBox.isSelected()) {
						selectedArticles.add(checkboxArticleMap.get(checkBox));
					}
				}
				// Released only after the set is refilled, so a thread woken by this permit sees
				// the final choice. An empty set means nothing was checked.
				sem.release();
				dispose();
			}
		});
		checkboxContainer.add(btnSelect);

		// setup frame
		setContentPane(new JScrollPane(checkboxContainer));
		setTitle("Article seleciton to start with");
		// Closing the window does nothing, so Select is the only way out, and Select always
		// releases sem.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		pack();
		setLocationRelativeTo(null); // center on screen
		setAlwaysOnTop(true);
		setVisible(true);
	}


	/**
	 * @return the selectedArticles
	 */
	public Set<WikiArticle> getSelectedArticles() {
		// Returns the same set the Select handler clears and refills, not a snapshot.
		return selectedArticles;
	}

}
