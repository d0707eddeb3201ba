/*
 * Minimal Spring Boot service that StartTest boots. It defines client-credentials resource details
 * bound from example.oauth2.client with a matching token provider, and one controller with one
 * endpoint for each annotation the collector looks for.
 */
package example;

import com.ralnoro.authorization.annotations.CustomURI;
import com.ralnoro.authorization.annotations.DoNotAuthorize;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example service that bootstraps its authorization rules with this library.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Binds properties under example.oauth2.client, such as the access-token-uri that StartTest
     * points at the stub's /oauth/token.
     */
    @Bean
    @ConfigurationProperties("example.oauth2.client")
    public ClientCredentialsResourceDetails resourceDetails() {
        return new ClientCredentialsResourceDetails();
    }

    /**
     * StartTest expects this provider's token request to reach the stub with Basic client
     * authentication and get 200. Every later call to the stub must then carry a Bearer token.
     */
    @Bean
    public ClientCredentialsAccessTokenProvider accessTokenProvider() {
        return new ClientCredentialsAccessTokenProvider();
    }

    @RestController
    public static class ReportController {

        /**
         * Yields exactly one DoNotAuthorize endpoint, POST /reports/purge, since PostMapping fixes
         * a single method and a single pattern.
         */
        @DoNotAuthorize
        @PostMapping("/reports/purge")
        public String purge() {
            return "purged";
        }

        @CustomURI("/reports/*")
        @GetMapping("/reports/{id}")
        public String report() {
            return "report";
        }
    }
}
