// Stand-in for the maker's commons library (com.ralnoro.commons), which no registry serves:
// an error reply's code; its other JSON fields are ignored.
package com.ralnoro.commons.rest.representations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
