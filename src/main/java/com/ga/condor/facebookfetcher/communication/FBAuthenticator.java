package com.ga.condor.facebookfetcher.communication;

import com.ga.condor.facebookfetcher.gui.FacebookFetcherGUI;
import com.ga.condor.utils.Conf;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Gets the user's access token. The login itself is Facebook's: the user opens Facebook's login
 * dialog for this app (app id: Conf "fb.appId") in a browser, grants access and pastes the access
 * token it gives into the dialog shown here.
 */
public class FBAuthenticator {

    /** The address of Facebook's login dialog for this app. */
    public static String getLoginAddress() {
        try {
            return Conf.get("fb.oauthUrl", "https://www.facebook.com/dialog/oauth")
                    + "?client_id=" + URLEncoder.encode(Conf.get("fb.appId", ""), "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(Conf.get("fb.redirectUrl", "https://www.facebook.com/connect/login_success.html"), "UTF-8")
                    + "&response_type=token&scope=user_friends";
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the user for the access token in a dialog on the window.
     * 
     * @return the token, null when the user gives none
     */
    public static String requestAccessToken(final FacebookFetcherGUI gui) {
        final String[] answer = new String[1];
        Runnable ask = new Runnable() {
            public void run() {
                JTextField address = new JTextField(getLoginAddress(), 40);
                address.setEditable(false);
                Object[] msg = { "Log in to Facebook at this address in your browser:", address,
                        "and enter the access token it gives:" };
                answer[0] = JOptionPane.showInputDialog(gui, msg, "Facebook login", JOptionPane.QUESTION_MESSAGE);
            }
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                ask.run();
            } else {
                SwingUtilities.invokeAndWait(ask);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
        return answer[0] == null || answer[0].trim().isEmpty() ? null : answer[0].trim();
    }
}
