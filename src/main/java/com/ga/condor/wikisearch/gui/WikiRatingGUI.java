/*
 * Builds a Swing options window where the user picks a rating algorithm and a network, sees the
 * chosen network's details, and starts a rating run. showGUI lays out the form, wires the
 * listeners and starts a GraphProxyFetcher on the network combo box. Choosing a network copies its
 * counts, search term and root nodes into the text fields. Pressing Start calls
 * extractRatingConfiguration, which maps the algorithm label to a RATING_ALGORITHM value and loads
 * the selected graph by id. It then runs a WikiRatingWorker with the connection inherited from
 * Console, and a helper thread waits for that worker to finish.
 */
package com.ga.condor.wikisearch.gui;

import com.ga.condor.wikisearch.WikiRatingConfiguration;
import com.ga.condor.wikisearch.db.WikiSearchResultWriter;
import com.ga.condor.wikisearch.gui.worker.GraphProxyFetcher;
import com.ga.condor.wikisearch.gui.worker.WikiRatingWorker;
import com.ga.condor.wikisearch.model.WikiGraphInformation;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.talberio.studio.webcollector.Console;

public class WikiRatingGUI extends Console {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds display labels only; extractRatingConfiguration maps them back by exact string match,
	 * so renaming a label means changing both places.
	 */
	private final JComboBox cmbAlgorithm = new JComboBox();
	/**
	 * Every item is cast to WikiGraphInformation, both in the selection listener and in
	 * extractRatingConfiguration.
	 */
	private final JComboBox cmbNetwork = new JComboBox();
	
	/**
	 * These four fields are only written by the network listener; extractRatingConfiguration never
	 * reads them, so editing them does not change a run.
	 */
	private final JTextField txtSearchTerm = new JTextField();
	private final JTextField txtRootNodes = new JTextField();
	private final JTextField txtNumNodes = new JTextField();
	private final JTextField txtNumEdges = new JTextField();

	public WikiRatingGUI() {
		super("Wiki Search Options", (byte) 3 );
	}
	
	/**
	 * Call once per window, since each call adds the algorithm labels and both listeners again.
	 */
	public void showGUI() {
		JPanel content = new JPanel();
		content.setLayout(new GridBagLayout());
		
		// One constraints object is reused for every add; GridBagLayout keeps a copy per
		// component, so later changes only affect later components.
		GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.insets = new Insets(5, 5, 5, 5);
		content.add(new JLabel("Algorithm"),c);
		
		c.gridx = 1;
		cmbAlgorithm.addItem("Combined Rating");
		cmbAlgorithm.addItem("No Rating");
		cmbAlgorithm.addItem("Co-Author Rating");
		cmbAlgorithm.addItem("Actuality Rating");
		cmbAlgorithm.addItem("Quality Rating");
		cmbAlgorithm.addItem("Importance Rating");
		cmbAlgorithm.addItem("Bidirectional Rating");
		cmbAlgorithm.addItem("Indegree - Counter");
		
		content.add(cmbAlgorithm, c);
		
		c.gridx = 0;
		c.gridy = 1;
		content.add( new JLabel("Network"),c);
		c.gridx = 1;
		content.add( cmbNetwork, c);
		
		// The information panel spans two columns and rows 2 to 5, so the message areas below
		// start at row 7.
		c.gridx = 0;
		c.gridwidth = 2;
		c.gridy = 2;
		c.gridheight = 4;
		final JPanel pGraphInformation = new JPanel();
		pGraphInformation.setBorder( new TitledBorder("Network information"));
		pGraphInformation.setLayout( new GridBagLayout() );
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.BOTH;
        c2.gridx = 0;
        c2.gridy = 0;
        c2.weightx = 1;
        c2.weighty = 0;
        c2.gridwidth = 1;
        c2.gridheight = 1;
        c2.insets = new Insets(5, 5, 5, 5);
		pGraphInformation.add( new JLabel("Search-Term:"),c2);
		c2.gridx = 1;
		pGraphInformation.add( txtSearchTerm,c2);
		c2.gridx = 0;
		c2.gridy = 1;
		pGraphInformation.add( new JLabel("Root-Nodes"),c2);
		c2.gridx = 1;
		pGraphInformation.add(txtRootNodes, c2);
		c2.gridy = 2;
		c2.gridx = 0;
		pGraphInformation.add(new JLabel("Number of nodes: "),c2);
		c2.gridx = 1;
		pGraphInformation.add( txtNumNodes,c2);
		c2.gridy = 3;
		c2.gridx = 0;
		pGraphInformation.add(new JLabel("Number of edges: "),c2);
		c2.gridx = 1;
		pGraphInformation.add(txtNumEdges,c2);
		
		content.add(pGraphInformation,c);
		
		// The message area, error area and button row all sit in the right column, at rows 7, 8
		// and 9.
		c.gridx = 1;
		c.gridy = 7;
		c.gridheight = 1;
		c.gridwidth = 1;
		final JPanel pButton = new JPanel();
		pButton.setLayout( new FlowLayout(FlowLayout.RIGHT));
		startBut = new JButton("Start");
		// The start button starts disabled. This class re-enables it after each worker run, and
		// when the run's configuration cannot be built.
		startBut.setEnabled(false);
		pButton.add(startBut);
		
		// msgArea, errorMsgArea, startBut and conn are not declared here and come from Console.
		content.add(msgArea, c);
		c.gridy = 8;
		content.add(errorMsgArea,c);
		c.gridy = 9;
		c.fill = GridBagConstraints.HORIZONTAL ;
		content.add(pButton,c);
		
		
		startBut.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Disabling first means a second click, or Enter through the default button,
				// cannot start an overlapping run.
				startBut.setEnabled(false);
				
				final WikiRatingWorker worker;
				// Building the configuration can throw IllegalArgumentException, SQLException, or
				// NullPointerException when no network is selected; all of them land here, the
				// message is shown and Start is enabled again.
				try {
					worker = new WikiRatingWorker(conn, extractRatingConfiguration());
				} catch (Exception e) {
					Console.setErrorMsg(e.getMessage(), true);
					startBut.setEnabled(true);
					return;
				}
				worker.execute();
				
					// waits for the worker in the background and re-enables the start button
					new Thread( new Runnable() {
						
						@Override
						public void run() {
								try {
									// A failure inside the worker arrives here wrapped in
									// ExecutionException.
									worker.get();
								} catch (InterruptedException e) {
									e.printStackTrace();
									Console.setErrorMsg(e.getMessage(),true);
								} catch (ExecutionException e) {
									e.printStackTrace();
									Console.setErrorMsg(e.getMessage(),true);
								} catch (NullPointerException e) {
									e.printStackTrace();
									Console.setErrorMsg(e.getMessage(),true);
								}  catch (Exception e) {
									e.printStackTrace();
									Console.setErrorMsg(e.getMessage(),true);
								} finally {
									// The button is touched through invokeLater because this code
									// runs on the helper thread, not the event thread.
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											startBut.setEnabled(true);
										}
									});
								}
						}
					}).start();
				
				
			}
		});
		
		this.setContentPane( content );
		cmbNetwork.addActionListener( new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				WikiGraphInformation info = (WikiGraphInformation)cmbNetwork.getSelectedItem();
				txtNumEdges.setText( ""+info.getNumEdges() );
				txtNumNodes.setText( ""+info.getNumNodes() );
				txtSearchTerm.setText( info.getSearchterm());
				// Each root gets a trailing separator, e.g. roots A and B give "A;B;".
				String roots = "";
				for( String s : info.getRootNodes() ) {
					roots += s+";";
				}
				txtRootNodes.setText( roots );
			}
		});
		
	    // Enter anywhere in the window presses Start.
	    this.getRootPane().setDefaultButton(startBut);
	    this.setTitle("Wiki search options");
	    this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	    this.pack();
	    // Overrides the packed size with a fixed 650 by 520.
	    this.setSize( new Dimension(650,520 ));
	    this.setLocationRelativeTo(null);
	    setVisible(true);
	    Console.setMsg("Please connect to a database", false);
	    new GraphProxyFetcher(cmbNetwork).execute();
		
	}
	
	/**
	 * Compares the selected label against each of the eight labels; with no user change the first
	 * item, Combined Rating, is selected and maps to combined. An unmatched label throws
	 * IllegalArgumentException. The graph is then loaded by the selected network's id, and a
	 * SQLException is printed and rethrown so the Start handler can show it.
	 */
	protected WikiRatingConfiguration extractRatingConfiguration() throws SQLException {
		WikiRatingConfiguration c = new WikiRatingConfiguration();
		
		if( cmbAlgorithm.getSelectedItem().toString().equals("Indegree - Counter")) {
			c.setRatingAlgorithm(WikiRatingConfiguration.RATING_ALGORITHM.indegree);	
		} else if( cmbAlgorithm.getSelectedItem().toString().equals("Bidirectional Rating") ) {
			c.setRatingAlgorithm(WikiRatingConfiguration.RATING_ALGORITHM.bidirectional);
		} else if( cmbAlgorithm.getSelectedItem().toString().equals("Importance Rating") ) {
			c.setRatingAlgorithm(WikiRatingConfiguration.RATING_ALGORITHM.importance);
		} else if( cmbAlgorithm.getSelectedItem().toString().equals("Quality Rating") ) {
			c.setRatingAlgorithm(WikiRatingConfiguration.RATING_ALGORITHM.quality);
		} else if( cmbAlgorithm.getSelectedItem().toString().equals("Actuality Rating") ) {
			c.setRatingAlgorithm(WikiRatingConfiguration.RATING_ALGORITHM.actuality);
		} else if( cmbAlgorithm.getSelectedItem().toString().equals("No Rating") ) {
			c.setRatingAlgorithm(WikiRatingConfiguration.RATING_ALGORITHM.norating);
		} else if( cmbAlgorithm.getSelectedItem().toString().equals("Combined Rating") ) {
			c.setRatingAlgorithm(WikiRatingConfiguration.RATING_ALGORITHM.combined);
		} else if( cmbAlgorithm.getSelectedItem().toString().equals("Co-Author Rating") ) {
			c.setRatingAlgorithm(WikiRatingConfiguration.RATING_ALGORITHM.coauthor);
		} else {
			throw new IllegalArgumentException( "Unknown rating-algorithm: "+cmbAlgorithm.getSelectedItem().toString() );
		}
		// A null selection passes the cast and fails on getId with a NullPointerException.
		long id = ((WikiGraphInformation)cmbNetwork.getSelectedItem()).getId();
		try {
			c.setGraph( WikiSearchResultWriter.getInstance().getWikiGraph(id) );
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
		return c;
	}

	/**
	 * showGUI runs on the calling thread here, not through SwingUtilities.invokeLater.
	 */
	public static void main( String[] args ) {
		WikiRatingGUI wui = new WikiRatingGUI();
		wui.showGUI();
	}

}
