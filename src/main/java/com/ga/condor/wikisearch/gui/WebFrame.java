package com.ga.condor.wikisearch.gui;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * First and simple webbrowser frame.
 * Only init and awearness for finally implementation.
 */
public class WebFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	String initialURL = "http://de.wikipedia.org/wiki/Java_(Technik)";

	public WebFrame() {
		super("Web");
		try {
			// The page is loaded right here. An exception skips everything below, so the frame is
			// never shown, and is thrown to the caller.
			final JEditorPane jEditorPane = new JEditorPane(initialURL);
			jEditorPane.setEditable(false);

			JScrollPane jScrollPane = new JScrollPane(jEditorPane);
			getContentPane().add(jScrollPane, BorderLayout.CENTER);
			setSize(300, 300);
			setVisible(true);
		} catch ( Exception e) {
			throw new IllegalStateException("Cannot load " + initialURL, e);
		}
	}

	public static void main(String[] args) {
		new WebFrame();
	}
}
