// Stand-in for the maker's commons library (com.ralnoro.commons), which no registry serves:
// a RestTemplate over Apache HttpClient, rooted at the setting sas.rest.client.root-uri.
package com.ralnoro.commons.rest.client;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestOperations;

@Configuration
public class RestTemplateAutoConfiguration {

    @Bean
    public RestOperations restTemplate(@Value("${sas.rest.client.root-uri}") String rootUri) {
        return new RestTemplateBuilder().rootUri(rootUri)
                .requestFactory(HttpComponentsClientHttpRequestFactory.class).build();
    }
}
