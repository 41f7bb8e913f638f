package com.ga.condor.facebookFetcherOld;

/**
 * A Java implementation of the "Observer" design pattern.
 *
 *
 */
public interface Observable {

    /**
     * Adds an observer to this.
     *
     * @param o The observer.
     */
    void addObserver(Observer o);

    /**
     * Removes an observer from this.
     *
     * @param o The observer.
     */
    void removeObserver(Observer o);

    /**
     * Notifies all observers of this.
     */
    void notifyObservers();
}
