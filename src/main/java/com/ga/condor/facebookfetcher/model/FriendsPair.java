/*
 * Holds two user ids that RestFB fills through the @Facebook-annotated fields.
 */
package com.ga.condor.facebookfetcher.model;

import com.restfb.Facebook;

public class FriendsPair {

    @Facebook
    long uid1;

    @Facebook
    long uid2;

    public long getUid1() {
        return uid1;
    }

    public long getUid2() {
        return uid2;
    }
}
