package com.ralnoro.authorization.bootstrap;

import com.ralnoro.commons.service.bootstrap.support.resource.DefaultBootstrapConfigurationProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bootstrap properties for authorization
 *
 */
@ConfigurationProperties("sas.bootstrap.authorization")
public class AuthorizationBootstrapProperties extends DefaultBootstrapConfigurationProperties {

}
