/*
 * A Swing window with a query field and a Start button. Each click builds a new
 * WikiContentFetchWorker from the typed text and `conn`, then runs it off the event thread. A
 * separate thread blocks on the worker's result so that any failure gets printed. The constructor
 * builds and shows the window, so `main` only needs to instantiate it.
 */
package com.ga.condor.wikisearch.contentbased.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.talberio.studio.webcollector.Console;

public class WikiContentFetchGUI extends Console {
	private static final long	serialVersionUID	= 1L;

	private final JTextField	txtQuery;

	public WikiContentFetchGUI() {
		super("Wiki Content-based Fetcher", (byte) 3);
		
		txtQuery = new JTextField();
		
		// Must come after `txtQuery` is assigned, because initGUI sizes the field and adds it to
		// the panel.
		initGUI();
	}

	private void initGUI() {
		txtQuery.setPreferredSize(new Dimension(250, 20));
		
		// `startBut` and `conn` are not declared in this class, so they come from Console.
		startBut = new JButton("Start");
		startBut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				final WikiContentFetchWorker worker = new WikiContentFetchWorker(
																				txtQuery.getText(), conn);
				worker.execute();
				// `get()` blocks until doInBackground ends, so it runs on its own thread rather
				// than the event thread. An exception from the worker arrives as
				// ExecutionException and is only printed.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							worker.get();
						}
						catch(InterruptedException e) {
							e.printStackTrace();
						}
						catch(ExecutionException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
		
		JPanel panel = new JPanel(new BorderLayout());
		JPanel top = new JPanel(new FlowLayout());
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		top.add(new JLabel("Query: "));
		top.add(txtQuery);
		bottom.add(startBut);
		panel.add(top, BorderLayout.NORTH);
		panel.add(bottom, BorderLayout.SOUTH);
		
		setContentPane(panel);
		
		// `pack` sizes the frame to the components' preferred sizes, including the 250x20 field,
		// before it is shown.
		pack();
		setVisible(true);
	}

	public static void main(String[] args) {
		new WikiContentFetchGUI();
	}
}
