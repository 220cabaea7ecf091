package kodo.manage;

import kodo.conf.JDOConfiguration;

/**
 * The time watch manager of a configuration, which creates it on first
 * request.
 */
public class KodoTimeWatchManager {

    /**
     * Holds the configuration given at construction; never reassigned.
     */
    private final JDOConfiguration _conf;

    public KodoTimeWatchManager (JDOConfiguration conf) {
        _conf = conf;
    }
}
