package com.belridex.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kodo.conf.JDOConfigurationImpl;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The log4j and commons settings of kodo.Log log through those libraries
 * (commons logging finds log4j on the classpath).
 */
public class LibraryLogFactoryTest {

    @Test
    public void channelsReachLibraryLoggers () {
        final List seen = new ArrayList ();
        Logger logger = Logger.getLogger ("test.library");
        AppenderSkeleton appender = new AppenderSkeleton () {
            protected void append (LoggingEvent e) {
                seen.add (e.getLevel () + " " + e.getMessage ());
            }

            public void close () {
            }

            public boolean requiresLayout () {
                return false;
            }
        };
        logger.addAppender (appender);
        // At INFO, debug is off through both libraries, so "hidden" never reaches the appender.
        logger.setLevel (Level.INFO);
        try {
            String[] aliases = { "log4j", "commons" };
            for (int i = 0; i < aliases.length; i++) {
                // A fresh configuration per alias keeps each setLog independent of the previous
                // one.
                JDOConfigurationImpl conf = new JDOConfigurationImpl ();
                conf.setLog (aliases[i]);
                Log log = conf.getLog ("test.library");
                assertFalse (log.isDebugEnabled ());
                log.debug ("hidden");
                log.warn (aliases[i]);
            }
        } finally {
            // The logger is global to log4j; removing the appender in finally keeps it from seeing
            // other tests' output.
            logger.removeAppender (appender);
        }
        // One WARN per alias, in loop order.
        assertEquals (Arrays.asList (new String[] { "WARN log4j",
            "WARN commons" }), seen);
    }
}
