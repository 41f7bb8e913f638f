/*
 * Shows a rated graph as a table of its articles, highest rating first, and lets the user store a
 * filtered copy in a database. showArticles keeps the graph, connection and configuration in
 * fields, sorts the articles through sortByValue and adds the panel from getDBPanel. The store
 * button parses the minimal counter, builds a limited graph from the kept original with
 * WikiGraphTool, and writes it on a background thread through WikiSearchCondorGraphDBWriter. The
 * button reads those fields, so showArticles must run before it can be pressed.
 */
package com.ga.condor.wikisearch.gui;

import com.ga.condor.wikisearch.WikiRatingConfiguration;
import com.ga.condor.wikisearch.db.WikiSearchCondorGraphDBWriter;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.WikiGraphTool;
import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.WebArticle;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class WikiResultTable extends JFrame {
   private static final long serialVersionUID = 1L;

   /**
    * Null until showArticles sets it; the store listener reads it.
    */
   private WikiGraph originalGraph = null;
   private Connection conn;
   private WikiRatingConfiguration config;
   
   public void showArticles( WikiGraph g, Connection conn, WikiRatingConfiguration config ) {
      originalGraph = g;
      this.conn = conn;
      this.config = config;
      // Keyed by Article, so articles that compare equal collapse into one row with the last
      // rating put.
      Map< Article, Integer > map = new HashMap< Article, Integer >();
      for( Article a : g.getNodes() ) {
         map.put( a, a.getRating() );
      }
      // Collections.sort is stable, so equal ratings keep the HashMap's iteration order, which is
      // unspecified.
      List< Map.Entry< Article, Integer >> sorted = sortByValue( map );
      String[] columnNames = { "Name", "URL", "Counter", "Source" };
      final Object[][] data = new Object[sorted.size()][columnNames.length];
      int i = 0;
      for( Map.Entry< Article, Integer > entry : sorted ) {
         // WikiArticle gives "Wiki", WebArticle gives "Web", and any other Article keeps this
         // label.
         String source = "UNKN_SOURCE";
         if( entry.getKey() instanceof WikiArticle ) {
            source = "Wiki";
         } else if( entry.getKey() instanceof WebArticle ) {
            source = "Web";
         }
         data[i][0] = entry.getKey().getName();
         data[i][1] = entry.getKey().getUrl();
         // The Counter column shows each article's rating.
         data[i][2] = entry.getValue();
         data[i][3] = source;
         i++;
      }

      // Cells of an array-backed JTable can be edited, but edits only change the data array, never
      // the graph.
      JTable table = new JTable( data, columnNames );
      JPanel panel = new JPanel();
      panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );
      panel.add( new JLabel( "<html><h2>" + g.getTitle() + "</h2></html>" ) );
      panel.add( new JScrollPane( table ) );
      panel.add( getDBPanel() );

      // The whole panel scrolls, so a long table and the DB panel still fit.
      setContentPane( new JScrollPane( panel ) );

      setTitle( "Wiki search results" );
      this.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
      this.pack();
      this.setLocationRelativeTo( null );
      setVisible( true );
   }

   /**
    * Builds the "DB Operation" panel, with the counter label and field on the west and the store
    * button on the east.
    */
   private JPanel getDBPanel() {
      final JTextField txtMinValue = new JTextField();
      txtMinValue.setText( "0" );
      txtMinValue.setMinimumSize( new Dimension( 60, 20 ) );
      txtMinValue.setPreferredSize( new Dimension( 60, 20 ) );
      final JButton btnStore = new JButton( "Store in database" );
      final JPanel dbPanel = new JPanel();
      JPanel llPanel = new JPanel();
      JPanel lrPanel = new JPanel();
      lrPanel.setBorder( new TitledBorder( "DB Operation" ) );
      lrPanel.setLayout( new BorderLayout() );
      llPanel.setLayout( new FlowLayout() );
      llPanel.add( new JLabel( "Minimal required counter: " ) );
      llPanel.add( txtMinValue );
      lrPanel.add( llPanel, BorderLayout.WEST );

      dbPanel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );

      btnStore.addActionListener( new ActionListener() {

         @Override
         public void actionPerformed( ActionEvent arg0 ) {
            // Parsing runs on the event thread before the button is disabled, so non-numeric text
            // throws NumberFormatException out of the listener, nothing is stored and the button
            // stays enabled.
            final WikiGraph g = WikiGraphTool.createLimitedGraph( originalGraph,
                  Integer.parseInt( txtMinValue.getText() ) );
            // Disabled on the event thread before the store starts, and re-enabled there in
            // finally whatever the outcome.
            btnStore.setEnabled( false );
            new Thread( new Runnable() {

               @Override
               public void run() {
                  try {
                     // The minimal value is passed again as raw text, read from the field on this
                     // thread.
                     new WikiSearchCondorGraphDBWriter(conn).createGraphWithAllNodes( 
                           config, g, txtMinValue.getText() );
                  } catch( SQLException e ) {
                     e.printStackTrace();
                     // Both handlers print the stack trace and show the message in a dialog owned
                     // by this frame.
                     JOptionPane.showMessageDialog( WikiResultTable.this, e.getMessage() );
                  } catch( Exception e ) {
                     e.printStackTrace();
                     JOptionPane.showMessageDialog( WikiResultTable.this, e.getMessage() );
                  } finally {
                     SwingUtilities.invokeLater( new Runnable() {
                        @Override
                        public void run() {
                           btnStore.setEnabled( true );
                        }
                     } );
                  }

               }
            } ).start();
         }
      } );

      dbPanel.add( btnStore );
      lrPanel.add( dbPanel, BorderLayout.EAST );
      return lrPanel;
   }

   // returns the map entries sorted by value, highest first
   private static< K, V extends Comparable < ? super V >> List< Entry< K, V >> sortByValue( Map< K, V > map ) {
      // Sorts a new list of the entries, so the map itself is left as it is.
      List< Entry< K, V >> list = new ArrayList< Entry< K, V >>( map.entrySet() );
      Collections.sort( list, new ByValue< K, V >() );
      return list;
   }

   /**
    * Compares o2 to o1, which reverses the natural order: for values 3 and 7, compare gives
    * 7.compareTo(3) > 0, so the 7 entry comes first.
    */
   private static class ByValue< K, V extends Comparable < ? super V >> implements Comparator< Entry< K, V >> {
      @Override
      public int compare( Entry< K, V > o1, Entry< K, V > o2 ) {
         return o2.getValue().compareTo( o1.getValue() );
      }
   }
}
