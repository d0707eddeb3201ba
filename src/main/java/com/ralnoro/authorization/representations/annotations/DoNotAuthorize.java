package com.ralnoro.authorization.representations.annotations;

import java.util.List;

/**
 * Endpoints that no one is authorized to access, as sent to the Authorization service.
 *
 */
public class DoNotAuthorize {

    private List<Endpoint> endpoints;

    public List<Endpoint> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(List<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }

    /**
     * An endpoint's uri and HTTP method.
     */
    public static class Endpoint {

        private final String uri;
        private final String method;

        public Endpoint(String uri, String method) {
            this.uri = uri;
            this.method = method;
        }

        public String getUri() {
            return uri;
        }

        public String getMethod() {
            return method;
        }
    }
}
