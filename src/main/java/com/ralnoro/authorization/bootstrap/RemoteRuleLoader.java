/*
 * Loads authorization rules at service startup and writes them to the remote authorization service
 * over REST. The superclass is given AuthorizationRule and the rule file names from
 * RuleLoaderUtil. persistResources receives the rule list and asks the service which IDs already
 * exist with one filtered GET. It then rejects the whole batch if any new rule holds a null
 * permission, and otherwise PUTs each remaining rule. bootstrap runs the superclass bootstrap
 * first and only afterwards asks the optional RemoteRulePatcher to apply patches, so patches can
 * act on rules just created. finalizeBootstrap separately POSTs the endpoints and URI mappings
 * gathered by AnnotationCollector.
 */
package com.ralnoro.authorization.bootstrap;

import com.ralnoro.authorization.common.AnnotationCollector;
import com.ralnoro.authorization.representations.AuthorizationRule;
import com.ralnoro.authorization.representations.annotations.CustomURI;
import com.ralnoro.authorization.representations.annotations.DoNotAuthorize;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.representations.ResourceCollection;
import com.ralnoro.commons.service.bootstrap.support.resource.BootstrapUtil;
import com.ralnoro.commons.service.bootstrap.support.resource.ResourceServiceBootstrapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;

/**
 * Handles loading of authorization rules when service is bootstrapping.
 *
 */
public class RemoteRuleLoader extends ResourceServiceBootstrapper<AuthorizationRule> implements RuleLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteRuleLoader.class);

   protected final RestOperations restTemplate;

   private ClientCredentialsResourceDetails resourceDetails;

   /**
    * May be null. In that case every token fetch in this class is skipped and null is passed
    * wherever a token is expected.
    */
   private ClientCredentialsAccessTokenProvider accessTokenProvider;
   
   /**
    * A single request object, reused for every token fetch made by this instance.
    */
   private AccessTokenRequest request = new DefaultAccessTokenRequest();

   /**
    * Must be set before finalizeBootstrap runs, since that method uses it with no null check. It
    * is injected by Spring or set through the package-private setter below.
    */
   @Autowired
   private AnnotationCollector annotationCollector;
   
   /**
    * Stays null when no RemoteRulePatcher bean exists; bootstrap then applies no patches.
    */
   private RemoteRulePatcher rulePatcher;
   
   public RemoteRuleLoader(final RestOperations restTemplate, //
                           final AuthorizationBootstrapProperties authorizationProperties, //
                           final ClientCredentialsAccessTokenProvider accessTokenProvider, //
                           final ClientCredentialsResourceDetails resourceDetails) {
        // RuleLoaderUtil.FILE_NAMES lists both the v1 and the v2 rule files, so the superclass is
        // handed both locations.
        super(AuthorizationRule.class, authorizationProperties, RuleLoaderUtil.FILE_NAMES);
        this.accessTokenProvider = accessTokenProvider;
        this.resourceDetails = resourceDetails;
        this.restTemplate = restTemplate;
    }
   
   void setAnnotationCollector(AnnotationCollector annotationCollector) {
      this.annotationCollector = annotationCollector;
   }

   @Autowired(required=false)
   public void setRemoteRulePatcher(RemoteRulePatcher rulePatcher) {
      this.rulePatcher = rulePatcher;
   }
   
   @Override
   public void bootstrap() {
      super.bootstrap();
      //rule patches are applied only after the rules have been loaded
      if (rulePatcher != null) {
         rulePatcher.bootstrapAfterRulesLoaded();
      }
   }
   
    /**
     * Receives the rules read from the bootstrap files. Example: the files hold rules a, b and c,
     * and the service already has b. Filtering leaves a and c, both are checked for null
     * permissions, then each is PUT. Any RestClientException from the lookup or from a PUT
     * propagates and stops the remaining work.
     */
    public void persistResources(final List<AuthorizationRule> resources) {
        LOGGER.debug("Bootstrapping {} rules", resources.size());
        LOGGER.debug("Obtaining access token for request");
        // Stays null without a provider. Otherwise the same token, fetched once, serves the lookup
        // and every PUT.
        OAuth2AccessToken accessToken = null;
        if (accessTokenProvider != null) {
         accessToken = accessTokenProvider.obtainAccessToken(resourceDetails, request);
        }
        // Only rules absent from the service are validated and sent. Rules that already exist are
        // left unchanged, even if their file content differs.
        List<AuthorizationRule> filteredList = filterToNonExistingRules(resources, accessToken);
        // Set by any new rule that has a null permission. It is checked only after all rules are
        // scanned, so every bad rule gets its own error line first.
        boolean blockRuleLoading = false;
        for (AuthorizationRule rule : filteredList) {
         // A rule with no permission list at all is accepted as it is.
         if (rule.getPermissions() != null) {
            StringBuilder perms = new StringBuilder();
            boolean invalidPermissionFound = false;
            for (Object perm : rule.getPermissions()) {
               if (perm == null) {
                  invalidPermissionFound = true;
                  blockRuleLoading = true;
               } else {
                  // Collects the valid permissions for the error message. For example, [read,
                  // null, update] yields "read,update," with the trailing comma kept.
                  perms.append(perm);
                  perms.append(",");
               }
            }
            if (invalidPermissionFound) {
               LOGGER.error("Illegal permission found in bootstrap rule with id [" + rule.getId() + "]. Valid permissions used within rule were [" + perms + "] permissions missing from list should be removed from bootstrap rules");
            }
         }
        }
        if (blockRuleLoading) {
           // Thrown before any PUT, so one bad rule stops every rule in the batch from being
           // written, valid ones included.
           throw new RuntimeException("Invalid Rules Found within the bootstrap files. No rules will be loaded. Please see above messages and correct.");
        }
        // Rules are written one at a time in list order. A failed PUT leaves earlier rules
        // persisted and later ones unsent.
        for (AuthorizationRule rule: filteredList) {
         persistRule(rule,accessToken);
        }
        LOGGER.debug("Authorization rule bootstrapping completed");
    }

    /**
     * Returns a new list: the input is copied first, so removing the found rules does not alter
     * the caller's list. The lookup is a single GET whose filter names every rule ID.
     * RuleLoaderUtil builds it as an id filter with each ID in single quotes.
     */
    List<AuthorizationRule> filterToNonExistingRules(List<AuthorizationRule> rules, OAuth2AccessToken accessToken){
        String filter = RuleLoaderUtil.generateFilterString(rules);
        List<AuthorizationRule> filteredRules = new ArrayList<>(rules);
        MediaType collectionMediaType = MediaType.parseMediaType("application/vnd.sas.collection+json");
        // The second media type is null; this GET sends no body.
        HttpHeaders headers = BootstrapUtil.generateHttpHeaders(accessToken, collectionMediaType, null);
        // Asks for a collection whose items are version 1 rules.
        headers.add("Accept-Item", "application/vnd.sas.authorization.rule+json;version=1");
        HttpEntity<Void> request = new HttpEntity<>(headers);
        ResponseEntity<ResourceCollection<AuthorizationRule>> response = null;
        try {
            // The filter is supplied as a URI variable, so RestTemplate expands and encodes it
            // instead of it being joined into the path text.
            response = restTemplate.exchange("/authorization/rules?filter={filter}", HttpMethod.GET,
                    request, new ParameterizedTypeReference<ResourceCollection<AuthorizationRule>>() {},
                    filter);
            LOGGER.trace("Found authorization rules {}", response.getBody());
            // Drops from filteredRules every rule whose ID appears among the returned items.
            RuleLoaderUtil.filterRulesFound(filteredRules, response);
            return filteredRules;
        } catch (RestClientException ex) {
            // Logged and rethrown, so a failed lookup aborts persistResources before any
            // validation or write.
            LOGGER.warn(LogMessages.RETRIEVAL_EXCEPTION, ex.getClass().getName(), ex.getMessage());
            throw ex;
        }
    }

   /**
    * Persists the collected DoNotAuthorize endpoints and CustomURI mappings, if any.
    */
    protected void finalizeBootstrap() {
       List<DoNotAuthorize.Endpoint> donotauthEndpoints = annotationCollector.getDoNotAuthorizeEndpoints();
       List<CustomURI.Mapping> customURIMappings = annotationCollector.getCustomURIMappings();
       // A token is fetched only if at least one list is non-empty, so nothing is requested when
       // there is nothing to send.
       if (!donotauthEndpoints.isEmpty() || !customURIMappings.isEmpty()) {
          OAuth2AccessToken accessToken = null;
          if (accessTokenProvider != null) {
             accessToken = accessTokenProvider.obtainAccessToken(resourceDetails, request);
          }
          // Endpoints are sent before mappings; if the first POST throws, the mappings are not
          // sent.
          if (!donotauthEndpoints.isEmpty()) {
             persistDoNotAuthorizeEndPoints(donotauthEndpoints, accessToken);
          }
          if (!customURIMappings.isEmpty()) {
             persistCustomURIMappings(customURIMappings, accessToken);
          }
       }
    }
    
    /**
     * Persist authorization rule.
     *
     * @param resource authorization rule
     * @param accessToken access token
     * @return HTTP status code.
     */
    HttpStatus persistRule(final AuthorizationRule resource, final OAuth2AccessToken accessToken) {
        LOGGER.trace("Will persist authorization rule {}", resource);
        // The same rule media type is used for both header arguments, because the rule is sent and
        // returned in that form.
        MediaType ruleMediaType = MediaType.parseMediaType("application/vnd.sas.authorization.rule+json;version=1");
        HttpHeaders headers = BootstrapUtil.generateHttpHeaders(accessToken, ruleMediaType, ruleMediaType);
        HttpEntity<AuthorizationRule> request = new HttpEntity<>(resource, headers);
        ResponseEntity<AuthorizationRule> response = null;
        try {
            // PUT to the rule's own ID, so the service stores the rule under the ID given in the
            // file.
            response = restTemplate.exchange("/authorization/rules/{id}", HttpMethod.PUT, request, AuthorizationRule.class,
                    resource.getId());
            LOGGER.debug("Created authorization rule {}", response.getBody());
            // The status is returned to the caller; persistResources does not use it.
            return response.getStatusCode();
        } catch (RestClientException ex) {
            LOGGER.warn(LogMessages.CREATION_EXCEPTION, ex.getClass().getName(), ex.getMessage());
            throw ex;
        }
    }
    
    /**
     * Persist DoNotAuthorize end points. 
     * Attempts to create rules that would not allow anyone to access
     * the specified end points.
     * 
     * @param endpoints the end points to create rules for
     * @param accessToken access token
     * @return HTTP status code.
     */
    private HttpStatus persistDoNotAuthorizeEndPoints(List<DoNotAuthorize.Endpoint> endpoints, OAuth2AccessToken accessToken) {
       LOGGER.trace("Will persist DoNotAuthorize endpoints {}", endpoints);
       MediaType ruleMediaType = MediaType.parseMediaType("application/vnd.sas.authorization.rules.donotauthorize+json;version=1");
       // JSON is passed first and the DoNotAuthorize type second. The mappings request below uses
       // the same arrangement with its own type.
       HttpHeaders headers = BootstrapUtil.generateHttpHeaders(accessToken, MediaType.APPLICATION_JSON, ruleMediaType);
       // All endpoints go into one entity, so one POST covers the whole list.
       DoNotAuthorize entity = new DoNotAuthorize();
       entity.setEndpoints(endpoints);
       HttpEntity<DoNotAuthorize> request = new HttpEntity<>(entity, headers);
       ResponseEntity<String> response = null;
       try {
           // Both annotation kinds POST to the same path and are told apart by the media type set
           // above. The reply body is read as a plain string, and only its status is used.
           response = restTemplate.exchange("/authorization/rules/annotations", HttpMethod.POST, request, String.class);
           LOGGER.debug("Created {} DoNotAuthorize rule(s)", endpoints.size());
           return response.getStatusCode();
       } catch (RestClientException ex) {
           LOGGER.warn(LogMessages.CREATION_EXCEPTION, ex.getClass().getName(), ex.getMessage());
           throw ex;
       } 
    }

    /**
     * Persist CustomURI Mappings. 
     * 
     * @param mappings the uris and methods to create custom mappings for
     * @param accessToken access token
     * @return HTTP status code.
     */
    private HttpStatus persistCustomURIMappings(List<CustomURI.Mapping> mappings, OAuth2AccessToken accessToken) {
       LOGGER.trace("Will persist CustomURI mappings {}", mappings);
       MediaType ruleMediaType = MediaType.parseMediaType("application/vnd.sas.authorization.rules.customuri+json;version=1");
       HttpHeaders headers = BootstrapUtil.generateHttpHeaders(accessToken, MediaType.APPLICATION_JSON, ruleMediaType);
       CustomURI entity = new CustomURI();
       entity.setMappings(mappings);
       HttpEntity<CustomURI> request = new HttpEntity<>(entity, headers);
       ResponseEntity<String> response = null;
       try {
           response = restTemplate.exchange("/authorization/rules/annotations", HttpMethod.POST, request, String.class);
           LOGGER.debug("Created {} CustomURI rule(s)", mappings.size());
           return response.getStatusCode();
       } catch (RestClientException ex) {
           LOGGER.warn(LogMessages.CREATION_EXCEPTION, ex.getClass().getName(), ex.getMessage());
           throw ex;
       } 
    }
}
