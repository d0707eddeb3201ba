/*
 * Unit tests of RuleLoaderUtil helpers that need no server: building the id filter, dropping rules
 * the server already holds, and reading the default bootstrap files from the test classpath. Rules
 * are built with only an id because each check here looks at ids alone.
 */
package com.ralnoro.authorization.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.authorization.representations.AuthorizationRule;
import com.ralnoro.commons.rest.representations.ResourceCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

class RuleLoaderUtilTest {

    private static AuthorizationRule rule(String id) {
        AuthorizationRule rule = new AuthorizationRule();
        rule.setId(id);
        return rule;
    }

    private static List<String> ids(List<AuthorizationRule> rules) {
        return rules.stream().map(AuthorizationRule::getId).collect(Collectors.toList());
    }

    @Test
    void filterStringQuotesEachId() {
        // Each id is wrapped in single quotes and the ids are joined by commas inside in(id,...).
        // Two rules r1 and r2 give in(id,'r1','r2').
        assertEquals("in(id,'r1','r2')", RuleLoaderUtil.generateFilterString(List.of(rule("r1"), rule("r2"))));
    }

    @Test
    void filterRulesFoundDropsEveryRuleWhoseIdCameBack() {
        // The list must be mutable because filterRulesFound is expected to change it in place.
        // Both copies of r1 go, r3 goes too, and only r2, which is absent from the response, is
        // left.
        List<AuthorizationRule> rules = new ArrayList<>(List.of(rule("r1"), rule("r2"), rule("r1"), rule("r3")));
        ResourceCollection<AuthorizationRule> found = new ResourceCollection<>();
        found.setItems(List.of(rule("r1"), rule("r3")));
        RuleLoaderUtil.filterRulesFound(rules, ResponseEntity.ok(found));
        assertEquals(List.of("r2"), ids(rules));
    }

    @Test
    void defaultFilesAreReadV1BeforeV2() throws IOException {
        // The four ids must come back in exactly this order. The list comparison fails on a
        // reordering of the files or rules as well as on a missing or extra rule.
        assertEquals(List.of("reports-read", "reports-admin", "reports-guest", "reports-create"),
                ids(RuleLoaderUtil.getBootstrapAuthorizationRules(getClass())));
    }
}
