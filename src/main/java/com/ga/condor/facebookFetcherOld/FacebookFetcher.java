package com.ga.condor.facebookFetcherOld;

import com.ga.condor.twitterFetcher.EmailDbWriter;
import com.ga.condor.utils.Conf;
import com.google.code.facebookapi.FacebookApiUrls;
import com.google.code.facebookapi.FacebookException;
import com.google.code.facebookapi.FacebookJsonRestClient;
import com.google.code.facebookapi.ProfileField;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs in through Facebook's REST server (address: Conf "fb.restUrl"; app: "fb.apiKey",
 * "fb.secret") and then, in its own thread, stores the user's friend network into a database:
 * the user and the friends are the actors, a link joins the user to each friend and each two
 * friends who are friends of each other. Observers get the progress, 0 to 100.
 */
public class FacebookFetcher implements Observable {

    public static final Log LOG = LogFactory.getLog(FacebookFetcher.class);

    private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();
    private final FacebookJsonRestClient client;
    private volatile int progress;
    /** Whether the owner's task has ended; the fetch does not depend on it. */
    private volatile boolean done;

    /**
     * Logs in (the user cancelling the login dialog on the frame gives a CancelException) and
     * starts fetching into database dbName on dbHost, made if missing and emptied first if clear is
     * set, dataset dsName.
     */
    public FacebookFetcher(final String dbUser, final String dbPw, final String dbHost, final String dbName,
            final String dsName, final boolean clear, JFrame frame) throws CancelException, FacebookException {
        client = new FacebookJsonRestClient(Conf.get("fb.apiKey", ""), Conf.get("fb.secret", ""));
        client.setServerUrl(Conf.get("fb.restUrl", FacebookApiUrls.HTTPS_SERVER_ADDR));
        String token = client.auth_createToken();
        try {
            login(frame, Conf.get("fb.loginUrl", "https://www.facebook.com/login.php") + "?api_key="
                    + URLEncoder.encode(client.getApiKey(), "UTF-8") + "&v=1.0&auth_token=" + URLEncoder.encode(token, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        client.auth_getSession(token);
        new Thread(new Runnable() {
            public void run() {
                try {
                    fetch(dbUser, dbPw, dbHost, dbName, dsName, clear);
                } catch (Exception e) {
                    LOG.error("fetching the Facebook network failed", e);
                }
            }
        }, "FacebookFetcher").start();
    }

    /** The login is Facebook's: the user logs in at the address in a browser, then confirms here. */
    private static void login(final JFrame frame, String address) throws CancelException {
        final JTextField field = new JTextField(address, 40);
        field.setEditable(false);
        final int[] answer = new int[1];
        Runnable ask = new Runnable() {
            public void run() {
                answer[0] = JOptionPane.showConfirmDialog(frame, new Object[] {
                        "Log in to Facebook at this address in your browser, then press OK:", field },
                        "Facebook login", JOptionPane.OK_CANCEL_OPTION);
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
            throw new CancelException("login interrupted");
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
        if (answer[0] != JOptionPane.OK_OPTION) {
            throw new CancelException("login cancelled");
        }
    }

    private void fetch(String dbUser, String dbPw, String dbHost, String dbName, String dsName, boolean clear) throws Exception {
        setProgress(0);
        long me = client.users_getLoggedInUser();
        List<Long> friends = new ArrayList<Long>();
        JSONArray friendIds = client.friends_get();
        for (int i = 0; i < friendIds.length(); i++) {
            friends.add(friendIds.getLong(i));
        }
        List<Long> all = new ArrayList<Long>(friends);
        all.add(me);
        Map<Long, String> names = new HashMap<Long, String>();
        JSONArray info = client.users_getInfo(all, Collections.singleton(ProfileField.NAME));
        for (int i = 0; i < info.length(); i++) {
            JSONObject user = info.getJSONObject(i);
            names.put(user.getLong("uid"), user.getString("name"));
        }
        setProgress(10);

        String db = "`" + dbName.replace("`", "``") + "`";
        try (Connection con = DriverManager.getConnection("jdbc:mysql://" + dbHost + "/?useSSL=false", dbUser, dbPw)) {
            Statement st = con.createStatement();
            if (clear) {
                st.executeUpdate("DROP DATABASE IF EXISTS " + db);
            }
            st.executeUpdate("CREATE DATABASE IF NOT EXISTS " + db);
            st.close();
            con.setCatalog(dbName);
            EmailDbWriter writer = new EmailDbWriter(con);
            Date now = new Date();
            int datasetId = writer.addOrGetDataset(dsName);
            for (long id : all) {
                writer.insertNode(datasetId, name(names, id), "Facebook", "facebook.com/" + id, now);
            }
            for (long id : friends) {
                writer.insertSingleLink(datasetId, "friends", name(names, me), name(names, id), "", "to", now, 0);
            }
            setProgress(20);
            for (int i = 0; i < friends.size(); i++) {
                // asks for the pairs of this friend with each later one
                List<Long> uids1 = new ArrayList<Long>();
                List<Long> uids2 = friends.subList(i + 1, friends.size());
                for (int j = 0; j < uids2.size(); j++) {
                    uids1.add(friends.get(i));
                }
                if (!uids2.isEmpty()) {
                    JSONArray pairs = (JSONArray) client.friends_areFriends(uids1, uids2);
                    for (int j = 0; j < pairs.length(); j++) {
                        JSONObject pair = pairs.getJSONObject(j);
                        if (pair.optBoolean("are_friends")) {
                            writer.insertSingleLink(datasetId, "friends", name(names, pair.getLong("uid1")),
                                    name(names, pair.getLong("uid2")), "", "to", now, 0);
                        }
                    }
                }
                setProgress(20 + 80 * (i + 1) / friends.size());
            }
            writer.close();
        }
        setProgress(100);
    }

    private static String name(Map<Long, String> names, long id) {
        return names.containsKey(id) ? names.get(id) : String.valueOf(id);
    }

    private void setProgress(int progress) {
        this.progress = progress;
        notifyObservers();
    }

    /**
     * Marks the owner's task as ended or not. The task calls it as soon as it has started the
     * fetcher, so a running fetch goes on and keeps notifying the observers.
     */
    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public void addObserver(Observer o) {
        observers.add(o);
    }

    @Override
    public void removeObserver(Observer o) {
        observers.remove(o);
    }

    @Override
    public void notifyObservers() {
        for (Observer o : observers) {
            o.handleEvent(progress);
        }
    }
}
