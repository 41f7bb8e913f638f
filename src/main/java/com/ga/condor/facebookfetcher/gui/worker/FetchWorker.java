/*
 * Runs one fetch off the event thread. It locks the start button, asks FBAuthenticator for an
 * access token and, if a token comes back, lets FBDataDownloader write to the given connection.
 * The GUI reference is shared with both collaborators. Each of the three returns re-enables the
 * start button and posts a status message.
 */
package com.ga.condor.facebookfetcher.gui.worker;

import com.ga.condor.facebookfetcher.communication.FBAuthenticator;
import com.ga.condor.facebookfetcher.communication.FBDataDownloader;
import com.ga.condor.facebookfetcher.gui.FacebookFetcherGUI;

import java.sql.Connection;

import javax.swing.SwingWorker;

import org.talberio.studio.webcollector.Console;

public class FetchWorker extends SwingWorker<Void, Void> {

    private final FacebookFetcherGUI gui;
    private final Connection connection;

    public FetchWorker(FacebookFetcherGUI gui, Connection conn) {
        this.gui = gui;
        this.connection = conn;
            
    }

    @Override
    protected Void doInBackground() throws Exception {
        
        disableStartButton();

        Console.setMsg("Start fetching Facebook network", true);

        // A null token ends the run early with an error message and a usable button, and the
        // downloader is never created.
        String accessToken = FBAuthenticator.requestAccessToken(gui);
        
        if( accessToken == null) {
            Console.setErrorMsg("Authentication failed.", true);
            enableStartButton();
            return null;
        }
        
        try {
            new FBDataDownloader(accessToken, connection, gui).startFetching();
        } catch (Exception e) {
            e.printStackTrace();
            Console.setErrorMsg("Error while fetching FB network", true);
            enableStartButton();
            return null;
        }

        enableStartButton();
        
        Console.setMsg("Finished fetching network", true);
        
        return null;
    }


    private void disableStartButton() {
        gui.setStartButtonEnabling(false);
    }
    
    private void enableStartButton() {
        gui.setStartButtonEnabling(true);
    }
}
