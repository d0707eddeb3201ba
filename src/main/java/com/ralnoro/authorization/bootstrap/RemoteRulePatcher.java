/*
 * Applies JSON Patch documents to the remote authorization rules during startup. The superclass is
 * given JsonPatch and a single patch file path. The usual bootstrap entry point is left empty, and
 * patching runs only through bootstrapAfterRulesLoaded, which RemoteRuleLoader calls after its
 * rules are written. persistResources fetches one token and sends each patch as a PATCH to the
 * rules collection. A patch whose 'test' operation fails on the server counts as success, while
 * any other error is logged and rethrown.
 */
package com.ralnoro.authorization.bootstrap;

import com.github.fge.jsonpatch.JsonPatch;
import com.ralnoro.authorization.representations.AuthorizationRule;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.rest.client.ErrorHandler;
import com.ralnoro.commons.rest.representations.ErrorResponse;
import com.ralnoro.commons.rest.representations.ResourceCollection;
import com.ralnoro.commons.service.bootstrap.support.resource.BootstrapUtil;
import com.ralnoro.commons.service.bootstrap.support.resource.ResourceServiceBootstrapper;

import java.util.List;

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
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;

/**
 * Handles applying authorization rule patches when service is bootstrapping.
 *
 */
public class RemoteRulePatcher extends ResourceServiceBootstrapper<JsonPatch> implements RulePatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteRulePatcher.class);
    /**
     * The only classpath location given to the superclass for patch documents.
     */
    private static final String[] PATCH_FILE_NAMES = {"META-INF/authorization-rule-patches-v1.json"};
    
    //Error code sent by Authorization when a 'test' patch operation fails
    private static final int TEST_OP_FAILED_ERROR_CODE = 12600;


   protected final RestOperations restTemplate;

   private ClientCredentialsResourceDetails resourceDetails;

   private ClientCredentialsAccessTokenProvider accessTokenProvider;
   
   /**
    * Reused for every token fetch by this instance.
    */
   private AccessTokenRequest request = new DefaultAccessTokenRequest();

   public RemoteRulePatcher(final RestOperations restTemplate, //
                            final AuthorizationBootstrapProperties authorizationProperties, //
                            final ClientCredentialsAccessTokenProvider accessTokenProvider, //
                            final ClientCredentialsResourceDetails resourceDetails) {
        super(JsonPatch.class, authorizationProperties, PATCH_FILE_NAMES);
        this.accessTokenProvider = accessTokenProvider;
        this.resourceDetails = resourceDetails;
        this.restTemplate = restTemplate;
    }
   
   /**
    * Left empty so the generic bootstrap call cannot apply patches before the loader has created
    * the rules they target.
    */
   @Override
   public void bootstrap() {
      //does nothing; patches are applied via bootstrapAfterRulesLoaded
   }
   
   public void bootstrapAfterRulesLoaded() {
      // Runs the superclass bootstrap with the JsonPatch type and the PATCH_FILE_NAMES given at
      // construction, and the patches read from that file reach persistResources.
      super.bootstrap();
   }
   
    public void persistResources(final List<JsonPatch> resources) {
        LOGGER.debug("Bootstrapping rule patch");
        LOGGER.debug("Obtaining access token for request");
        // Null without a provider; otherwise one token serves every patch.
        OAuth2AccessToken accessToken = null;
        if (accessTokenProvider != null) {
           accessToken = accessTokenProvider.obtainAccessToken(resourceDetails, request);
        }
        for (JsonPatch patch: resources) {
           // Patches go out one per request in list order. An exception stops the remaining
           // patches, while earlier ones stay applied.
           HttpStatus status = persistPatch(patch,accessToken);
           LOGGER.debug("Applying patch {} completed with status {}", patch, status);
        }
        LOGGER.debug("Authorization rule patch bootstrapping completed");         
    }

    /**
     * Persist authorization rule patches.
     *
     * @param patch rule patch
     * @param accessToken access token
     * @return HTTP status code.
     */
    HttpStatus persistPatch(final JsonPatch patch, final OAuth2AccessToken accessToken) {
        LOGGER.trace("Will persist authorization rule patch {}", patch);
        MediaType mediaType = MediaType.parseMediaType("application/json-patch+json");
        // The reply is read as a collection of rules, while the body is sent as JSON Patch.
        HttpHeaders headers = BootstrapUtil.generateHttpHeaders(accessToken, MediaType.parseMediaType("application/vnd.sas.collection+json"), mediaType);
        HttpEntity<JsonPatch> request = new HttpEntity<>(patch, headers);
        ResponseEntity<ResourceCollection<AuthorizationRule>> response = null;
        try {
            // The PATCH targets the whole rules collection rather than one rule ID, so a single
            // patch may change several rules, which the next line logs.
            response = restTemplate.exchange("/authorization/rules", HttpMethod.PATCH, request, new ParameterizedTypeReference<ResourceCollection<AuthorizationRule>>() {});
            LOGGER.debug("Applied authorization rule patch. The following rules were modified: {}", response.getBody().getItems());
            return response.getStatusCode();
        } catch (HttpStatusCodeException ex) {
            //this type of exception contains the HTTP response
            if (ex.getStatusCode().equals(HttpStatus.BAD_REQUEST) && ex.getResponseBodyAsByteArray() != null) {
                //a failed 'test' operation means the patch was not applied
                ErrorResponse resp = ErrorHandler.extractErrorResponse(ex);
                // resp is null when no error body can be extracted. That case, a 400 with any
                // other error code, and every non-400 status all fall through to the warning and
                // rethrow below.
                if (resp != null && resp.getErrorCode() == TEST_OP_FAILED_ERROR_CODE) {
                    LOGGER.debug("Rule patch operations not applied because 'test' operation failed: {}", ex.getMessage());
                    
                    //treated as success by returning 204
                    return HttpStatus.NO_CONTENT;
                }
            }
            LOGGER.warn(LogMessages.PATCH_EXCEPTION, ex.getClass().getName(), ex.getMessage());
            throw ex;
        } catch (RestClientException ex) {
            //log and use default handling of response
            LOGGER.warn(LogMessages.PATCH_EXCEPTION, ex.getClass().getName(), ex.getMessage());
            // This catch must come after the HttpStatusCodeException one because that type is a
            // subclass of RestClientException. It handles errors that carry no HTTP status, such
            // as I/O failures, and always rethrows them.
            throw ex;
        }
    }

}
