/*
 * Checks which bootstrap beans the AuthorizationBootstrap auto-configuration creates, using
 * ApplicationContextRunner so no server starts and no application runner is called. Each test
 * starts from the shared runner and adds one property or one bean.
 */
package com.ralnoro.authorization.bootstrap;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class AuthorizationBootstrapTest {

    /**
     * Every test context gets this root uri. These tests only inspect beans, so nothing is sent to
     * it.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AuthorizationBootstrap.class))
            .withPropertyValues("sas.rest.client.root-uri=http://localhost");

    @Test
    void remoteFalseTurnsEverythingOff() {
        runner.withPropertyValues("sas.authorization.remote=false").run(context -> {
            assertThat(context).doesNotHaveBean(RuleLoader.class);
            assertThat(context).doesNotHaveBean(RulePatcher.class);
        });
    }

    @Test
    void ownRuleLoaderReplacesOnlyTheRemoteOne() {
        // A RuleLoader bean supplied by the application, here an anonymous one with no overrides,
        // is expected to displace RemoteRuleLoader while RemoteRulePatcher is still created.
        runner.withBean(RuleLoader.class, () -> new RuleLoader() { }).run(context -> {
            assertThat(context).doesNotHaveBean(RemoteRuleLoader.class);
            assertThat(context).hasSingleBean(RemoteRulePatcher.class);
        });
    }
}
