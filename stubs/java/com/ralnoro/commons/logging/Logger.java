// Stand-in for the maker's commons library (com.ralnoro.commons), which no registry serves:
// hands each message on to SLF4J.
package com.ralnoro.commons.logging;

public class Logger {

    private final org.slf4j.Logger delegate;

    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public void trace(String format, Object... arguments) {
        delegate.trace(format, arguments);
    }

    public void debug(String format, Object... arguments) {
        delegate.debug(format, arguments);
    }

    public void warn(String format, Object... arguments) {
        delegate.warn(format, arguments);
    }

    public void error(String format, Object... arguments) {
        delegate.error(format, arguments);
    }
}
