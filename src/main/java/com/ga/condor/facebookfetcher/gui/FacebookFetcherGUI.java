/*
 * Shows a fixed-size window for starting a fetch run and hands the work to a FetchWorker. The
 * constructor builds the layout first and then checks the database connection, and that check
 * decides whether the start button can be used. A click clears both message areas, sets the
 * progress bar to indeterminate and starts the worker. A second plain thread waits for the worker
 * and resets the bar when it ends. The worker calls back through the public progress and button
 * methods while it runs.
 */
package com.ga.condor.facebookfetcher.gui;

import com.ga.condor.facebookfetcher.gui.worker.FetchWorker;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.talberio.studio.utils.DBUtils;
import org.talberio.studio.webcollector.Console;

public class FacebookFetcherGUI extends Console implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Created in the constructor before initGUI, because addStatusBar places this bar in the
     * layout.
     */
    private final JProgressBar progressBar;

    public FacebookFetcherGUI() {
        // The title and the byte value are passed to Console unchanged.
        super("Facebook Fetcher", (byte) 6);
        progressBar = new JProgressBar();
        initGUI();
        // Must follow initGUI, since startBut is only created there and this check enables it.
        checkDbConnection();
    }
    

    /**
     * Checks if the dbConnection is established; shows an error message if not,
     * otherwise enables the start button.
     */
    private void checkDbConnection() {
        String dbn = DBUtils.getDatabaseName(conn);
        // A database name of "unknown" counts as no connection. In that case the start button
        // stays disabled, so a fetch cannot start without a database.
        if (dbn.equals("unknown")) {
            setErrorMsg("No database connection, use the menu of this form to open or create one before starting the collector.", false);
        } else {
            startBut.setEnabled(true);
            setMsg("Connected to database \"" + dbn + ".", true);
        }
    }
    
    private void initGUI() {

        // Assigned before the add* calls because addButton places this instance, and it stays
        // disabled until checkDbConnection succeeds.
        startBut = new JButton("Start fetching");
        startBut.setEnabled(false);
        
        JPanel contentPanel = new JPanel(); // this is the top most item on the JFrame
        // Each add* method puts its panel in column 0 at its own gridy (0, 2, 4, 5), so the
        // top-to-bottom order comes from those values and not from the call order.
        contentPanel.setLayout(new GridBagLayout ());
        addTitle(contentPanel);
        addMessageAreas(contentPanel);
        addButton(contentPanel);
        addStatusBar(contentPanel);
        add(contentPanel);
        startBut.addActionListener(this);
        setTitle("Facebook Fetcher");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Pressing Enter anywhere in the window triggers the start button.
        getRootPane().setDefaultButton(startBut);
        // pack sizes the frame to its components' preferred sizes, so it has to run after every
        // panel is added and before the window is centred and shown.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        setAlwaysOnTop(true);
        setResizable(false);
    }
    
    /**
     * Adds the title JPanel to the root panel.
     * 
     * @param contentPanel The panel to add this JPanel to.
     */
    private void addTitle(JPanel contentPanel){
        JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JLabel title = new JLabel("<html><h1>Facebook-Fetcher</h1></html>");
        titlePanel.add(title);
        // here the contentpanel is redivided
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.CENTER;
        // HORIZONTAL fill together with weightx 1 stretches the title row to the full width of the
        // panel.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.insets = new Insets(5, 5, 5, 5);
        contentPanel.add(titlePanel, c);
        
    }
    
    /**
     * Adds both JPanels with message Areas below the title.
     * 
     * @param contentPanel The panel to add this JPanel to.
     */
    private void addMessageAreas(JPanel contentPanel) {
        JPanel msgAreasPanel = new JPanel();
        msgAreasPanel.setLayout(new BoxLayout(msgAreasPanel, BoxLayout.Y_AXIS));

        JPanel msgPanel = new JPanel();
        msgPanel.setBorder(new TitledBorder("Messages"));
        // msgArea and errorMsgArea are not declared in this class; they come from Console and are
        // wrapped in scroll panes here.
        msgPanel.add(new JScrollPane(msgArea));
        msgAreasPanel.add(msgPanel);

        JPanel errorMsgPanel = new JPanel();
        errorMsgPanel.setBorder(new TitledBorder("Errors"));
        errorMsgPanel.add(new JScrollPane(errorMsgArea));
        msgAreasPanel.add(errorMsgPanel);

        // Change the layout again
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1;
        c.weighty = 0; 
        c.gridwidth = 1;
        c.gridheight = 1;
        c.insets = new Insets(5, 5, 5, 5);
        contentPanel.add(msgAreasPanel, c);
    }


    /**
     * Adds the start button to the root-pane
     * @param contentPanel The panel to add this JPanel to.
     */
    private void addButton(JPanel contentPanel){
        // Change the layout again
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 4;
        c.weightx = 1;
        c.weighty = 0; 
        c.gridwidth = 1;
        c.gridheight = 1;
        c.insets = new Insets(5, 5, 5, 5);
        contentPanel.add(startBut, c);
    }
    
    /**
     * Adds a status bar at the bottom of the window
     * 
     * @param contentPanel The panel to add this JPanel to.
     */
    private void addStatusBar(JPanel contentPanel){
        // Change the layout again
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 5;
        c.weightx = 1;
        c.weighty = 0; 
        c.gridwidth = 1;
        c.gridheight = 1;
        c.insets = new Insets(5, 5, 5, 5);
        contentPanel.add(progressBar, c);
    }

    public void setCurrentProgress(int value, int max) {
        // Leaves indeterminate mode. The maximum is set before the value, because the bar clamps
        // values to its current range. With an old maximum of 100, setValue(150) called before
        // setMaximum(200) would show 100.
        progressBar.setIndeterminate(false);
        progressBar.setMaximum(max);
        progressBar.setValue(value);
    }
    
    public void setProgressIndeterminent() {
        progressBar.setIndeterminate(true);
    }
    
    // ====================================================================================================================
    // Interface ActionListener
    // ====================================================================================================================
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only startBut has this listener, so any other source means the listener was wired
        // somewhere unexpected, and the else branch throws.
        if (e.getSource() == startBut) {

            // reset the message areas
            resetErrorMsgs();
            resetMsgs();
            
            // The bar stays indeterminate until the worker reports real numbers through
            // setCurrentProgress.
            progressBar.setIndeterminate(true);

            //start the fetching
            final FetchWorker fw = new FetchWorker(this, conn);
            // execute runs doInBackground on a worker thread. The extra thread below blocks on
            // get() so that the event dispatch thread is never made to wait.
            fw.execute();
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        fw.get();
                        // Swing changes are handed to the event thread. Setting the value to 0
                        // with the current maximum turns the finished bar back into an empty,
                        // determinate one.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                setCurrentProgress(0, progressBar.getMaximum());
                            }
                        });
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        Console.setErrorMsg(e1.getMessage(), true);
                    } catch (ExecutionException e1) {
                        e1.printStackTrace();
                        Console.setErrorMsg(e1.getMessage(), true);
                    }
                }
            }).start();
        } else {
            throw new IllegalStateException("Unknown source: " + e.getSource().toString());    
        }
    }


    /**
     * Called by FetchWorker to lock the button during a run and unlock it afterwards.
     */
    public void setStartButtonEnabling(boolean enabled) {
        startBut.setEnabled(enabled);
    }


    public void renameStartButton(String buttonText) {
        startBut.setText(buttonText);
    }
    
    // ====================================================================================================================
    
    public static void main(String[] args) {
        // The constructor builds and shows the window, so no further calls are needed here.
        new FacebookFetcherGUI();
    }
}
