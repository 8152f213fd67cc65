/*
 * Each call creates a new Log, named by the given string or the class's fully qualified name.
 */
package com.ibm.esa.logging;

/**
 * Hands out named logs.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(String name) {
        return new Log(name);
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
