/*
 * Boots the whole ExampleApplication against an AuthorizationServiceStub that already holds
 * reports-admin, then checks what the start-up bootstrap left in the stub. The stub is created in
 * a static @BeforeAll, so its port is known when DynamicPropertySource points the rest client root
 * uri and the example token endpoint at it. The assertions cover the stored rules, the two
 * annotation bodies and the request log.
 */
package com.ralnoro.authorization.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import example.ExampleApplication;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.AuthorizationServiceStub;

/**
 * The example service started against the stand-in, which already holds one of its rules.
 */
@SpringBootTest(classes = ExampleApplication.class)
class StartTest {

    private static AuthorizationServiceStub stub;

    @BeforeAll
    static void startStub() throws IOException {
        stub = new AuthorizationServiceStub(0);
        // The seeded rule has only an id and type prohibit. The last rule assertion expects it
        // left exactly as seeded, so the file version of reports-admin must not overwrite it.
        stub.rules.put("reports-admin", new ObjectMapper().createObjectNode().put("id", "reports-admin").put("type", "prohibit"));
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    @DynamicPropertySource
    static void pointAtStub(DynamicPropertyRegistry registry) {
        registry.add("sas.rest.client.root-uri", () -> "http://localhost:" + stub.getPort());
        registry.add("example.oauth2.client.access-token-uri", () -> "http://localhost:" + stub.getPort() + "/oauth/token");
    }

    @Test
    void startSendsNewRulesThenPatchesAndAnnotatedEndpointsWithIssuedTokens() {
        // Each expected value must match the test resources the bootstrap reads. The JSON string
        // comparisons also fix array order, e.g. read before secure.
        assertEquals("grant", stub.rules.get("reports-create").get("type").asText());
        assertEquals("[\"create\"]", stub.rules.get("reports-create").get("permissions").toString());
        assertEquals("[\"read\",\"secure\"]", stub.rules.get("reports-read").get("permissions").toString());
        assertEquals("/reports/*/preview", stub.rules.get("reports-guest").get("objectUri").asText());
        assertEquals("{\"id\":\"reports-admin\",\"type\":\"prohibit\"}", stub.rules.get("reports-admin").toString());
        // Only POST /reports/purge is sent because PostMapping gives a single method, so the
        // collector does not expand it to every method. The custom uri mapping likewise carries
        // only GET.
        assertEquals("[{\"endpoints\":[{\"uri\":\"/reports/purge\",\"method\":\"POST\"}]}]", stub.doNotAuthorize.toString());
        assertEquals("[{\"mappings\":[{\"uri\":\"/reports/{id}\",\"method\":\"GET\",\"customUri\":\"/reports/*\"}]}]",
                stub.customUri.toString());
        // One GET means the existence check asks for all file rules in a single filtered query.
        // Three PUTs are the four file rules minus reports-admin, which the stub already held.
        assertEquals(1, stub.requests.stream().filter(line -> line.startsWith("GET ")).count());
        assertEquals(3, stub.requests.stream().filter(line -> line.startsWith("PUT ")).count());
        // Each logged line must be either the token request, answered 200 with Basic auth, or a
        // call answered 200 or 201 that carried a Bearer token. So no call to the rules endpoints
        // goes out without a token, and none is refused.
        assertTrue(stub.requests.stream().allMatch(line -> line.matches("POST /oauth/token 200 Basic|.* 20[01] Bearer")),
                stub.requests::toString);
    }
}
