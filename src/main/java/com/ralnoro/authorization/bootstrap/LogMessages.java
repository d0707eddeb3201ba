package com.ralnoro.authorization.bootstrap;

/**
 * Log messages of the bootstrap. Each takes the exception's class name and its message.
 *
 */
final class LogMessages {

    static final String RETRIEVAL_EXCEPTION = "Failed to retrieve existing authorization rules: {} {}";

    static final String CREATION_EXCEPTION = "Failed to create authorization rules: {} {}";

    static final String PATCH_EXCEPTION = "Failed to apply authorization rule patch: {} {}";

    private LogMessages() {
    }
}
