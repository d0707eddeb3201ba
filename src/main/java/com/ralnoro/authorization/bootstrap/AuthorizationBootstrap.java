/*
 * Spring configuration that registers the remote rule loader and rule patcher beans. It is active
 * unless the property sas.authorization.remote is set to false, and it also applies when the
 * property is absent. It binds AuthorizationBootstrapProperties and imports the rest-template
 * configuration and AnnotationCollector. Each factory method takes the RestOperations bean and
 * passes it, with the bound properties and the optional OAuth client objects, to the new instance.
 * Either bean is skipped when the context already holds a bean of its interface, so an application
 * can supply its own.
 */
package com.ralnoro.authorization.bootstrap;

import com.ralnoro.authorization.common.AnnotationCollector;
import com.ralnoro.commons.rest.client.RestTemplateAutoConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.web.client.RestOperations;

/**
 * Bootstrap for authorization. This is internal class and should not be used directly.
 *
 */
@Configuration
@EnableConfigurationProperties(AuthorizationBootstrapProperties.class)
@ConditionalOnProperty(name = "sas.authorization.remote", matchIfMissing = true)
@Import({RestTemplateAutoConfiguration.class, AnnotationCollector.class})
class AuthorizationBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizationBootstrap.class);

    @Autowired
    private AuthorizationBootstrapProperties authorizationProperties;

    /**
     * Client OAuth credentials
     */
    @Autowired(required = false)
    private ClientCredentialsResourceDetails resourceDetails;

    /**
     * Obtains OAuth access token
     */
    @Autowired(required = false)
    private ClientCredentialsAccessTokenProvider accessTokenProvider;

    // Created only when no other RuleLoader bean exists. The two OAuth fields may still be null
    // here; in that case the loader skips fetching a token and passes a null token on.
    @ConditionalOnMissingBean(RuleLoader.class)
    @Bean
    public RemoteRuleLoader ruleLoader(RestOperations restTemplate) {
        LOGGER.debug("Creating remote authorization bootstrap rule loader");
        return new RemoteRuleLoader(restTemplate, authorizationProperties, accessTokenProvider, resourceDetails);
    }

    // The same rule applies for RulePatcher. The bean built here is also injected into
    // RemoteRuleLoader, which triggers it only after its rules are loaded.
    @ConditionalOnMissingBean(RulePatcher.class)
    @Bean
    public RemoteRulePatcher rulePatcher(RestOperations restTemplate) {
        LOGGER.debug("Creating remote authorization bootstrap rule patcher");
        return new RemoteRulePatcher(restTemplate, authorizationProperties, accessTokenProvider, resourceDetails);
    }
}
