/*
 * Builds a Swing form that collects a database user, password, host, database name, data set name
 * and a clear-database choice, then starts a Facebook network fetch in the background. Pressing
 * Start copies the form into this panel's fields through setInput, creates a Task (a SwingWorker)
 * and a ProgressMonitor, and disables both buttons. The Task constructs a FacebookFetcher from
 * those fields and the frame, then registers itself as its Observer. Each handleEvent becomes a
 * SwingWorker progress value, which propertyChange shows in the monitor and the text area. The
 * buttons come back on when progress reaches 100, when the monitor is cancelled, or when the
 * task's done runs.
 */
package com.ga.condor.facebookFetcherOld;

import com.google.code.facebookapi.FacebookException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves as the content pane and as the listener for its own buttons and for the Task's progress
 * events, so all of these handlers run on the event dispatch thread.
 */
public class FacebookGui extends JPanel implements ActionListener, PropertyChangeListener {

    /**
     * Set by createAndShowGUI, then used by the Close button and passed as the owner to each Task;
     * because it is static, every instance shares the last frame created.
     */
    static JFrame frame;
    private Task task;

    private ProgressMonitor progressMonitor;
    private JButton startButton, closeButton;
    private JTextArea taskOutput;
    /**
     * Holds the form controls in a fixed order that setInput reads by index: 0 user, 1 password, 2
     * host, 3 database name, 4 data set name, 5 the "yes" radio button and 6 the "no" radio
     * button.
     */
    private JComponent[] inputFields;

    private String query;
    private int nr_search_results, nr_categorie_results, nr_link_results, nr_of_backlinks;
    private String blacklist;
    private String seperator;
    private String language;
    
    private String dbUser;
    private String dbPw;
    private String dbHost;
    private String dbName;
    private boolean snippet;
    private String dbDsName;
    /**
     * Tells whether the database should be cleared; setInput sets it from the yes button before
     * each run.
     */
    private boolean clear = false;
    private boolean backlinks;

    public static final Log LOG = LogFactory.getLog(FacebookGui.class);

    public static void main(String[] args) {
        // Builds the frame on the event dispatch thread, because Swing components belong on that
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    public FacebookGui() {

        super(new BorderLayout());
        // Formats the current time for the default database name built below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        this.startButton = new JButton("Start");
        this.startButton.setActionCommand("start");
        this.startButton.addActionListener(this);

        taskOutput = new JTextArea(5, 20);
        taskOutput.setMargin(new Insets(5, 5, 5, 5));
        taskOutput.setEditable(false);
        JPanel mainPanel = new JPanel(new BorderLayout());

        JPanel centerPanel = new JPanel(new GridLayout(1, 2));
        centerPanel.setBorder(BorderFactory.createTitledBorder("Database"));
        mainPanel.setBorder(BorderFactory.createTitledBorder("Galaxy-Facebook-Fetcher"));

        // These arrays are empty, so every length-based offset in the index arithmetic below is
        // zero and text field i lands at inputFields[i].
        String[] search_labels = {};
        String[] categorie_labels = {};
        String[] snippet_labels = {};

        String[] label_description = {};

        String[] labels = { "Username: ", "Password: ", "Host: ",
                "Database Name: ", "DataSetName: " };
        // There are four tooltips for five labels, so the i < toolTips.length guard below leaves
        // the data set field without one.
        String[] toolTips = { "Enter the username for your database ",
                "Enter the password for your database : ",
                "Enter host address \"localhost\"",
                "Database name to store" };

        String[] checkBoxHeader = { "Clear database: " };
        String[] checkBoxLabels = { "yes", "no" };

        char[] search_mnemonics = {};
        char[] categorie_mnemonics = {};
        char[] snippet_mnemonic = {};
        char[] description_mnemonic = {};
        char[] checkBoxMnemonic = { 'B' };
        char[] mnemonics = { 'N', 'W', 'T', 'D', 'E' };
        // The name pattern "yyyy-MM-dd HH:mm:ss" loses its space and colons and has its hyphens
        // turned into underscores, so the default becomes "DBFacebook_" followed by
        // yyyy_MM_ddHHmmss.
        String[] defaultValues = {"", "", "localhost",
                ("DBFacebook_" + sdf.format(new Date())).replaceAll("\\s+", "").replaceAll(":", "").replaceAll("-", "_"), "myDS" };

        /* KEYWORD + CHECKBOX + CHECKBOX_DESCRIPTION - SETTINGS */
        JPanel keywordPanel = new JPanel(new GridLayout(search_labels.length
                + label_description.length, 1));
        JPanel checkBoxPanel = new JPanel(new GridLayout(search_labels.length
                + label_description.length, 1));
        // A computed row count of zero makes GridLayout use one column and as many rows as it has
        // components; labelboxPanel and fieldPanel get one entry per row in step, which keeps each
        // label beside its control.
        JPanel labelboxPanel = new JPanel(new GridLayout(search_labels.length
                + label_description.length, 1));
        JPanel fieldPanel = new JPanel(new GridLayout(search_labels.length
                + label_description.length, 1));
        centerPanel.add(labelboxPanel);
        centerPanel.add(fieldPanel);

        mainPanel.add(centerPanel, BorderLayout.CENTER);

        /* INPUT - SETTINGS */
        inputFields = new JComponent[categorie_labels.length + labels.length
                + 2 * label_description.length + 2 * checkBoxHeader.length];
        // inputFields has 0 + 5 + 0 + 2 = 7 slots: the five text fields from this loop, then two
        // radio buttons for the one clear-database header.
        for (int i = 0; i < labels.length; i++) {
            // JPasswordField extends JTextField, so the JTextField casts below also work on the
            // password field.
            if (labels[i].equals("Password: ")) {
                inputFields[i + categorie_labels.length + 2
                        * label_description.length] = new JPasswordField();
            } else {
                inputFields[i + categorie_labels.length + 2
                        * label_description.length] = new JTextField();
            }

            if (i < toolTips.length) {
                inputFields[i + categorie_labels.length + 2
                        * label_description.length].setToolTipText(toolTips[i]);
            }

            ((JTextField) inputFields[i + categorie_labels.length + 2
                    * label_description.length]).setColumns(15);
            ((JTextField) inputFields[i + categorie_labels.length + 2
                    * label_description.length]).setText(defaultValues[i]);

            /* Label Description */
            JLabel label = new JLabel(labels[i], JLabel.RIGHT);
            // setLabelFor together with the mnemonic lets Alt plus the letter move focus to the
            // matching field.
            label.setLabelFor(inputFields[i + categorie_labels.length + 2
                    * label_description.length]);
            if (i < mnemonics.length) {
                label.setDisplayedMnemonic(mnemonics[i]);
            }

            labelboxPanel.add(label);
            JPanel pane = new JPanel(new FlowLayout(FlowLayout.LEFT));

            pane.add(inputFields[i + categorie_labels.length + 2
                    * label_description.length]);
            fieldPanel.add(pane);
        }

        // Each header takes two consecutive slots after the text fields, 2*i for "yes" and 2*i+1
        // for "no"; with one header these are slots 5 and 6.
        for (int i = 0; i < checkBoxHeader.length; i++) {
            inputFields[2 * i + categorie_labels.length + 2
                    * label_description.length
                    + labels.length] = new JRadioButton(
                    checkBoxLabels[2 * i]);
            // The "no" button starts selected, so by default setInput leaves clear false.
            inputFields[2 * i + 1 + categorie_labels.length + 2
                    * label_description.length
                    + labels.length] = new JRadioButton(
                    checkBoxLabels[2 * i + 1]);
            ((JRadioButton) inputFields[2 * i + 1 + categorie_labels.length + 2
                    * label_description.length + labels.length])
                    .setSelected(true);

            // The group makes the two buttons exclusive, which is why setInput needs to test only
            // the yes button.
            ButtonGroup bgroup = new ButtonGroup();
            bgroup
                    .add((JRadioButton) inputFields[2 * i
                            + categorie_labels.length + 2
                            * label_description.length + labels.length]);
            bgroup
                    .add((JRadioButton) inputFields[2 * i + 1
                            + categorie_labels.length + 2
                            * label_description.length + labels.length]);

            /* Label Description */
            JLabel label = new JLabel(checkBoxHeader[i],
                    JLabel.RIGHT);
            label.setLabelFor(inputFields[2 * i + categorie_labels.length + 2
                    * label_description.length + labels.length]);
            if (i < checkBoxMnemonic.length) {
                label.setDisplayedMnemonic(checkBoxMnemonic[i]);
            }
            labelboxPanel.add(label);

            JPanel pane = new JPanel(new GridLayout(1, 2));
            // The row count is fixed at one, so the grid widens to three cells; this empty AWT
            // panel fills the first cell and the buttons take the other two.
            pane.add(new Panel(new FlowLayout(FlowLayout.RIGHT)));
            pane.add(inputFields[2 * i + categorie_labels.length + 2
                    * label_description.length + labels.length]);
            pane.add(inputFields[2 * i + categorie_labels.length + 2
                    * label_description.length + labels.length + 1]);
            fieldPanel.add(pane);

        }

        add(mainPanel, BorderLayout.PAGE_START);
        add(new JScrollPane(taskOutput), BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        /* PANEL + BUTTON settings */
        JPanel panel = new JPanel(new FlowLayout());
        closeButton = new JButton("Close");
        closeButton.setActionCommand("close");
        closeButton.addActionListener(this);

        // Start is created again here and placed in the south panel, and this instance is the one
        // that actionPerformed, propertyChange and done enable and disable.
        startButton = new JButton("Start");
        startButton.setActionCommand("start");
        startButton.addActionListener(this);

        panel.add(closeButton);
        panel.add(startButton);
        add(panel, BorderLayout.SOUTH);
    }

    protected static void createAndShowGUI() {
        // Set up the main frame.
        frame = new JFrame("Galaxy FaceBook Fetcher");
        // Closing the window disposes the frame, the same action the Close button takes, rather
        // than calling for a JVM exit.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setResizable(false);
        // Create and set up the content pane.
        JComponent newContentPane = new FacebookGui();
        newContentPane.setOpaque(true);
        frame.setContentPane(newContentPane);

        // Display the window.
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Invoked when the user presses the start or close button.
     * 
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent e)
     */
    public void actionPerformed(ActionEvent evt) {
        // The action commands set in the constructor pick the branch; any other command does
        // nothing.
        if (evt.getActionCommand().equals("close"))
            frame.dispose();
        if (evt.getActionCommand().equals("start")) {
            // setInput always returns true, so Start always launches a new Task.
            if (setInput()) {
                task = new Task(frame);

                // The monitor's 0 to 100 range matches SwingWorker's progress range, so progress
                // values pass through unchanged.
                this.progressMonitor = new ProgressMonitor(FacebookGui.this,
                        "Fetching facebook network ", "", 0, 100);

                // Add listener.
                task.addPropertyChangeListener(this);

                // Disable the buttons.
                startButton.setEnabled(false);
                // Both buttons stay disabled until propertyChange sees 100 or a cancel, or until
                // done runs.
                closeButton.setEnabled(false);

                // Execute task
                task.execute();
            }
        }
    }

    /**
     * Invoked when task's progress property changes.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            // SwingWorker delivers progress as a boxed Integer from 0 to 100.
            int progress = (Integer) evt.getNewValue();
            progressMonitor.setProgress(progress);
            // set log message
            String message = String.format("analyzing...\n");
            progressMonitor.setNote(message);
            // One line is appended per progress event that reaches the event thread; SwingWorker
            // may merge rapid setProgress calls into fewer events.
            taskOutput.append(message);
            // Cancellation is noticed only when a progress event arrives; the task is then
            // interrupted and the buttons re-enabled. The task ends as soon as it has started the
            // fetcher, so the fetch is complete when its progress reaches 100.
            if (progressMonitor.isCanceled() || progress >= 100) {
                if (progressMonitor.isCanceled()) {
                    task.cancel(true);
                    taskOutput.append("canceled.\n");
                } else {
                    taskOutput.append("completed.\n");
                }
                startButton.setEnabled(true);
                closeButton.setEnabled(true);
            }
        }
    }

    private boolean setInput() {
        // Reads the controls by the indices listed on inputFields; it runs before task.execute, so
        // the values are in place when doInBackground reads them.
        dbUser = ((JTextField) inputFields[0]).getText();
        // getPassword returns a char array, which is turned into a String for the fetcher.
        dbPw = String.valueOf(((JPasswordField) inputFields[1]).getPassword());
        dbHost = ((JTextField) inputFields[2]).getText();
        dbName = ((JTextField) inputFields[3]).getText();
        dbDsName = ((JTextField) inputFields[4]).getText();

        // Only the yes button is checked, because the group ensures that choosing no deselects it.
        if (((JRadioButton) inputFields[5]).isSelected())
            clear = true;
        else
            clear = false;
        return true;
    }

    /**
     * Builds the fetcher off the event thread and turns the fetcher's integer events into
     * SwingWorker progress, which reaches propertyChange on the event thread.
     */
    class Task extends SwingWorker<Void, Void> implements Observer {
        private FacebookFetcher facebookThread;
        private JFrame frame;

        public Task(JFrame frame) {
            this.frame = frame;
        }

        /**
         * Main task. Executed in background thread.
         */
        @Override
        public Void doInBackground() {
            try {
                // Constructing the fetcher is the whole background job; if it throws,
                // facebookThread stays null and no observer is registered.
                facebookThread = new FacebookFetcher(dbUser, dbPw, dbHost, dbName, dbDsName, clear, frame);

            } catch (CancelException e) {
                // done() follows on the event thread, as after every run
                e.printStackTrace();
            } catch (final FacebookException e) {
                e.printStackTrace();
                // This method runs on a worker thread, so the failure text is appended through
                // invokeLater, which places the update on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        taskOutput.append("failed: " + e.getMessage() + "\n");
                    }
                });
            }

            if (facebookThread != null) {
                // The observer is added only after the constructor returns, so events raised
                // during construction do not reach this task.
                facebookThread.addObserver(this);
            }
            return null;
        }

        /**
         * Executed in event dispatching thread
         */
        @Override
        public void done() {
            // Runs once doInBackground returns or the task is cancelled, and calls setDone(true)
            // on the fetcher if one was built.
            if (facebookThread != null) {
                facebookThread.setDone(true);
            }
            startButton.setEnabled(true);
            closeButton.setEnabled(true);
            // The monitor is null only if no actionPerformed call has created one before this Task
            // runs.
            if (progressMonitor != null) {
                progressMonitor.close();
            }
        }

        @SuppressWarnings("static-access")
        public void handleEvent(int evt) {
            int progressValue = evt;
            // setProgress accepts only 0 to 100, so larger values are capped; an event of 130 is
            // sent as 100, which propertyChange treats as completion.
            if (progressValue > 100) {
                progressValue = 100;
            }
            setProgress(progressValue);
        }
    }
}
