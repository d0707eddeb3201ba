// Stand-in for the maker's commons library (com.ralnoro.commons), which no registry serves.
package com.ralnoro.commons.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.commons.rest.representations.ErrorResponse;

import java.io.IOException;

import org.springframework.web.client.HttpStatusCodeException;

public final class ErrorHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ErrorHandler() {
    }

    /**
     * The ErrorResponse in the exception's response body, or null where the body is not one.
     */
    public static ErrorResponse extractErrorResponse(HttpStatusCodeException exception) {
        try {
            return MAPPER.readValue(exception.getResponseBodyAsByteArray(), ErrorResponse.class);
        } catch (IOException ex) {
            return null;
        }
    }
}
