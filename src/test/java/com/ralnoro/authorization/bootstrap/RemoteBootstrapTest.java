/*
 * Drives RemoteRuleLoader and RemoteRulePatcher directly, without Spring, against a fresh
 * AuthorizationServiceStub for each test. Each test then reads the stub's public state: the stored
 * rules, the annotation bodies and the logged request lines, which sent counts by HTTP method. All
 * loaders share the default properties. The third and fourth constructor arguments are null except
 * where a token provider is under test.
 */
package com.ralnoro.authorization.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonpatch.JsonPatch;
import com.ralnoro.authorization.common.AnnotationCollector;
import com.ralnoro.authorization.representations.AuthorizationRule;
import com.ralnoro.commons.rest.client.RestTemplateAutoConfiguration;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsAccessTokenProvider;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestOperations;

import stubs.AuthorizationServiceStub;

/**
 * The remote loader and patcher against the stand-in Authorization service.
 */
class RemoteBootstrapTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AuthorizationBootstrapProperties properties = new AuthorizationBootstrapProperties();

    private AuthorizationServiceStub stub;

    private RestOperations restTemplate;

    @BeforeEach
    void startStub() throws IOException {
        // Port 0 lets the JDK pick a free port, which getPort reads back for the client's root
        // uri. A new stub per test keeps rules and request logs from carrying over between tests.
        stub = new AuthorizationServiceStub(0);
        restTemplate = new RestTemplateAutoConfiguration().restTemplate("http://localhost:" + stub.getPort());
    }

    @AfterEach
    void stopStub() {
        stub.stop();
    }

    /**
     * Each logged line starts with the HTTP method and a space, e.g. "PUT /authorization/rules/r1
     * 200". The trailing space in the prefix stops one method from matching another that starts
     * with the same letters.
     */
    private long sent(String method) {
        return stub.requests.stream().filter(line -> line.startsWith(method + " ")).count();
    }

    private static JsonPatch patch(String json) throws IOException {
        return JsonPatch.fromJson(MAPPER.readTree(json));
    }

    @Test
    void nullPermissionStopsEveryWrite() throws IOException {
        List<AuthorizationRule> rules = RuleLoaderUtil.getBootstrapAuthorizationRules(getClass());
        // Putting a null into the fourth rule's permissions must make persistResources throw
        // before any rule is written. The PUT count of zero checks that no rule was sent.
        rules.get(3).setPermissions(Arrays.asList("create", null));
        RemoteRuleLoader loader = new RemoteRuleLoader(restTemplate, properties, null, null);
        assertThrows(RuntimeException.class, () -> loader.persistResources(rules));
        assertEquals(0, sent("PUT"));
    }

    @Test
    void failingExistenceCheckWritesNothing() throws IOException {
        // This provider never calls the token endpoint and returns a token value the stub did not
        // issue. The stub therefore answers 401 to the first request carrying it, which is
        // expected to surface as Unauthorized with nothing PUT.
        ClientCredentialsAccessTokenProvider forged = new ClientCredentialsAccessTokenProvider() {
            @Override
            public OAuth2AccessToken obtainAccessToken(OAuth2ProtectedResourceDetails details, AccessTokenRequest request) {
                return new DefaultOAuth2AccessToken("forged");
            }
        };
        List<AuthorizationRule> rules = RuleLoaderUtil.getBootstrapAuthorizationRules(getClass());
        RemoteRuleLoader loader = new RemoteRuleLoader(restTemplate, properties, forged, null);
        assertThrows(HttpClientErrorException.Unauthorized.class, () -> loader.persistResources(rules));
        assertEquals(0, sent("PUT"));
    }

    @Test
    void withoutTokenProviderRequestsCarryNoTokenAndNoAnnotationsAreSent() {
        // With a null token provider, no request should carry a Bearer header. An
        // AnnotationCollector made with new has no handler mappings, so no annotation body is
        // POSTed. All four rules from the default files are expected in the stub afterwards.
        RemoteRuleLoader loader = new RemoteRuleLoader(restTemplate, properties, null, null);
        loader.setAnnotationCollector(new AnnotationCollector());
        loader.bootstrap();
        assertEquals(4, stub.rules.size());
        assertTrue(stub.requests.stream().noneMatch(line -> line.contains("Bearer")), stub.requests::toString);
        assertEquals(0, sent("POST"));
    }

    @Test
    void failedTestOperationCountsAsSuccess() throws IOException {
        // Seeds r1 with permissions ["read"]. The test operation below compares them with [], so
        // the stub rejects that patch with its test-failed error code.
        stub.rules.put("r1", MAPPER.readTree("{\"id\":\"r1\",\"permissions\":[\"read\"]}"));
        RemoteRulePatcher patcher = new RemoteRulePatcher(restTemplate, properties, null, null);
        JsonPatch failedTest = patch("[{\"op\":\"test\",\"path\":\"/r1/permissions\",\"value\":[]}]");
        // A failed test operation is expected to come back as 204 rather than throw. Within
        // persistResources it must not stop the list either, so the next patch still appends
        // update, giving ["read","update"].
        assertEquals(HttpStatus.NO_CONTENT, patcher.persistPatch(failedTest, null));
        patcher.persistResources(List.of(failedTest, patch("[{\"op\":\"add\",\"path\":\"/r1/permissions/-\",\"value\":\"update\"}]")));
        assertEquals("[\"read\",\"update\"]", stub.rules.get("r1").get("permissions").toString());
    }

    @Test
    void otherPatchFailureStopsThePatchesAfterIt() throws IOException {
        RemoteRulePatcher patcher = new RemoteRulePatcher(restTemplate, properties, null, null);
        // Removing the absent r9 fails as an ordinary invalid request, not as a failed test. So
        // persistResources is expected to throw BadRequest and never send the second patch, which
        // leaves one PATCH in the log.
        List<JsonPatch> patches = List.of(patch("[{\"op\":\"remove\",\"path\":\"/r9\"}]"),
                patch("[{\"op\":\"add\",\"path\":\"/r1\",\"value\":{\"id\":\"r1\"}}]"));
        assertThrows(HttpClientErrorException.BadRequest.class, () -> patcher.persistResources(patches));
        assertEquals(1, sent("PATCH"));
    }
}
