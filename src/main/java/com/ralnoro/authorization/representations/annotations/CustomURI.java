package com.ralnoro.authorization.representations.annotations;

import java.util.List;

/**
 * Endpoints whose authorization uses a custom uri, as sent to the Authorization service.
 *
 */
public class CustomURI {

    private List<Mapping> mappings;

    public List<Mapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<Mapping> mappings) {
        this.mappings = mappings;
    }

    /**
     * An endpoint's uri and HTTP method, and the custom uri that authorization uses for it.
     */
    public static class Mapping {

        private final String uri;
        private final String method;
        private final String customUri;

        public Mapping(String uri, String method, String customUri) {
            this.uri = uri;
            this.method = method;
            this.customUri = customUri;
        }

        public String getUri() {
            return uri;
        }

        public String getMethod() {
            return method;
        }

        public String getCustomUri() {
            return customUri;
        }
    }
}
