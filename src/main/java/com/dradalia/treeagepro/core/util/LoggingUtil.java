package com.dradalia.treeagepro.core.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gives the application's log.
 */
public final class LoggingUtil {

    private LoggingUtil() {
    }

    /**
     * @return the application's logger
     */
    public static Logger getLog() {
        return LogManager.getLogger("com.dradalia.treeagepro");
    }
}
