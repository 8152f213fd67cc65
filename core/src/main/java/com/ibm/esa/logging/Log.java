package com.ibm.esa.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named log on java.util.logging. A message is written when the agent's level
 * (LogManager.getLogLevel(): 0 off, 1 fatal, 2 error, 3 warn, 4 info, 5 debug) reaches its kind.
 * The second argument is logged as the cause when it is a Throwable, else appended to the text.
 */
public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public boolean isDebugEnabled() {
        return LogManager.getLogLevel() >= LogManager.DEBUG;
    }

    public void debug(Object msg) { log(LogManager.DEBUG, Level.FINE, msg, null); }
    public void debug(Object msg, Object second) { log(LogManager.DEBUG, Level.FINE, msg, second); }
    public void info(Object msg) { log(LogManager.INFO, Level.INFO, msg, null); }
    public void info(Object msg, Object second) { log(LogManager.INFO, Level.INFO, msg, second); }
    public void warn(Object msg) { log(LogManager.WARN, Level.WARNING, msg, null); }
    public void warn(Object msg, Object second) { log(LogManager.WARN, Level.WARNING, msg, second); }
    public void error(Object msg) { log(LogManager.ERROR, Level.SEVERE, msg, null); }
    public void error(Object msg, Object second) { log(LogManager.ERROR, Level.SEVERE, msg, second); }
    public void fatal(Object msg) { log(LogManager.FATAL, Level.SEVERE, msg, null); }
    public void fatal(Object msg, Object second) { log(LogManager.FATAL, Level.SEVERE, msg, second); }

    private void log(int kind, Level level, Object msg, Object second) {
        if (LogManager.getLogLevel() < kind) {
            return;
        }
        String text = String.valueOf(msg);
        if (second instanceof Throwable) {
            logger.logp(level, logger.getName(), "", text, (Throwable) second);
        } else {
            logger.logp(level, logger.getName(), "", second == null ? text : text + " " + second);
        }
    }
}
