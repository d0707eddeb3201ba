// Stand-in for the maker's commons library (com.ralnoro.commons), which no registry serves.
package com.ralnoro.commons.service.bootstrap.support.resource;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

public final class BootstrapUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private BootstrapUtil() {
    }

    /**
     * Headers with each of accept, content type and bearer token that is not null.
     */
    public static HttpHeaders generateHttpHeaders(OAuth2AccessToken accessToken, MediaType accept, MediaType contentType) {
        HttpHeaders headers = new HttpHeaders();
        if (accept != null) {
            headers.setAccept(Collections.singletonList(accept));
        }
        if (contentType != null) {
            headers.setContentType(contentType);
        }
        if (accessToken != null) {
            headers.setBearerAuth(accessToken.getValue());
        }
        return headers;
    }

    /**
     * Reads each file that sourceClass's class loader finds as a JSON array of type, in the order
     * of the files. A file that is not there adds nothing.
     */
    public static <T> List<T> getResourcesFromFile(Class<?> sourceClass, Class<T> type, String... files)
            throws IOException {
        JavaType listType = MAPPER.getTypeFactory().constructCollectionType(List.class, type);
        List<T> resources = new ArrayList<>();
        for (String file : files) {
            try (InputStream in = sourceClass.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    resources.addAll(MAPPER.readValue(in, listType));
                }
            }
        }
        return resources;
    }

    /**
     * Makes in(field,v1,v2,...) from each item's value.
     */
    public static <T> String generateFilter(List<T> items, String field, Function<T, String> value) {
        return items.stream().map(value).collect(Collectors.joining(",", "in(" + field + ",", ")"));
    }
}
