/*
 * Fetches the logged-in user's friends through restfb and writes them through EmailDbWriter into
 * the connection's current database, reporting progress to the GUI. startFetching first reads the
 * user and every page of the friend list. It then stores all actors and the user-to-friend links.
 * Last, it runs one FQL query per friend to find friendships among the friends. The connection is
 * never closed here; only the writer's statements are released.
 */
package com.ga.condor.facebookfetcher.communication;

import com.ga.condor.facebookfetcher.gui.FacebookFetcherGUI;
import com.ga.condor.facebookfetcher.model.FriendsPair;
import com.ga.condor.twitterFetcher.EmailDbWriter;
import com.ga.condor.utils.Conf;
import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.types.User;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Downloads the user's friend network through the Graph API and FQL (addresses: Conf "fb.graphUrl"
 * and "fb.readUrl") and stores it through EmailDbWriter: the user and the friends are the actors,
 * a link joins the user to each friend and each two friends who are friends of each other.
 */
public class FBDataDownloader {

    private static final Log LOG = LogFactory.getLog(FBDataDownloader.class);

    private final FacebookClient client;
    private final Connection connection;
    private final FacebookFetcherGUI gui;

    public FBDataDownloader(String accessToken, Connection conn, FacebookFetcherGUI gui) {
        // The anonymous subclass lets the Conf keys replace both endpoints; without them the
        // library's own addresses are used.
        this.client = new DefaultFacebookClient(accessToken) {
            @Override
            protected String getFacebookGraphEndpointUrl() {
                return Conf.get("fb.graphUrl", FACEBOOK_GRAPH_ENDPOINT_URL);
            }

            @Override
            protected String getFacebookReadOnlyEndpointUrl() {
                return Conf.get("fb.readUrl", FACEBOOK_READ_ONLY_ENDPOINT_URL);
            }
        };
        this.connection = conn;
        this.gui = gui;
    }

    public void startFetching() throws Exception {
        // The total is unknown until the friend list is read, so the bar starts indeterminate.
        gui.setProgressIndeterminent();
        User me = client.fetchObject("me", User.class);
        List<User> friends = new ArrayList<User>();
        // All pages are collected first because the ids string and byId need the whole list.
        for (List<User> page : client.fetchConnection("me/friends", User.class)) {
            friends.addAll(page);
        }
        LOG.info(me.getName() + " has " + friends.size() + " friends");

        // Friend ids joined for the FQL IN list; for ids 5, 7 and 9 it is "5,7,9". With no friends
        // it stays empty, but then the query loop never runs.
        StringBuilder ids = new StringBuilder();
        for (User friend : friends) {
            ids.append(ids.length() > 0 ? "," : "").append(friend.getId());
        }
        Date now = new Date();
        EmailDbWriter writer = new EmailDbWriter(connection);
        try {
            int datasetId = writer.addOrGetDataset("Facebook friends of " + me.getName());
            writer.insertNode(datasetId, me.getName(), "Facebook", "facebook.com/" + me.getId(), now);
            for (User friend : friends) {
                writer.insertNode(datasetId, friend.getName(), "Facebook", "facebook.com/" + friend.getId(), now);
                writer.insertSingleLink(datasetId, "friends", me.getName(), friend.getName(), "", "to", now, 0);
            }
            for (int i = 0; i < friends.size(); i++) {
                gui.setCurrentProgress(i, friends.size());
                User friend = friends.get(i);
                List<FriendsPair> pairs = client.executeQuery("SELECT uid1, uid2 FROM friend WHERE uid1 = "
                        + friend.getId() + " AND uid2 IN (" + ids + ")", FriendsPair.class);
                for (FriendsPair pair : pairs) {
                    // each friendship comes twice, once from either side: store it from the lower id
                    User other = byId(friends, pair.getUid2());
                    // Friends 5 and 7 arrive as (5,7) and (7,5); only (5,7) is stored. other is
                    // null when uid2 is not among the fetched friends.
                    if (pair.getUid1() < pair.getUid2() && other != null) {
                        writer.insertSingleLink(datasetId, "friends", friend.getName(), other.getName(), "", "to", now, 0);
                    }
                }
            }
            gui.setCurrentProgress(friends.size(), friends.size());
        } finally {
            // Releases the statements even when a query throws; the exception still reaches the
            // caller.
            writer.close();
        }
    }

    private static User byId(List<User> users, long id) {
        for (User user : users) {
            // Graph ids are strings, so the numeric FQL id is compared as text.
            if (String.valueOf(id).equals(user.getId())) {
                return user;
            }
        }
        return null;
    }
}
