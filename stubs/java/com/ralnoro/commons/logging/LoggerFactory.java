// Stand-in for the maker's commons library (com.ralnoro.commons), which no registry serves.
package com.ralnoro.commons.logging;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(type));
    }
}
