package com.ga.condor.facebookFetcherOld;

/**
 * Thrown when the user cancels the Facebook login.
 */
public class CancelException extends Exception {

    private static final long serialVersionUID = 1L;

    public CancelException(String message) {
        super(message);
    }
}
