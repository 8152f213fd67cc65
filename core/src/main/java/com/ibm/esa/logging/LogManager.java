package com.ibm.esa.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the agent's log level, 0 (off) to 5 (debug). It follows the logging.level Integer of the
 * configuration com.ibm.esa.logging and also sets the java.util.logging level of "com.ibm.esa".
 */
public final class LogManager {
    public static final int OFF = 0, FATAL = 1, ERROR = 2, WARN = 3, INFO = 4, DEBUG = 5;
    public static final int DEFAULT_LEVEL = WARN;

    private static final Level[] JUL_LEVELS = { Level.OFF, Level.SEVERE, Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE };
    /** Kept so java.util.logging does not drop the logger and its level. */
    private static final Logger ROOT = Logger.getLogger("com.ibm.esa");
    private static volatile int level;

    static {
        setLogLevel(DEFAULT_LEVEL);
    }

    private LogManager() {
    }

    public static int getLogLevel() {
        return level;
    }

    /** Levels outside 0..5 are clamped to that range. */
    public static void setLogLevel(int newLevel) {
        level = Math.max(OFF, Math.min(DEBUG, newLevel));
        ROOT.setLevel(JUL_LEVELS[level]);
    }
}
