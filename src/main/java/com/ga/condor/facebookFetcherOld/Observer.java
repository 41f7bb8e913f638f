package com.ga.condor.facebookFetcherOld;

/**
 * A Java implementation of the "Observer" design pattern.
 *
 */
public interface Observer {

    /**
     * Receives events from observable.
     *
     * @param progress The progress value.
     */
    void handleEvent(int progress);
}
