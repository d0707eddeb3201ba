package com.ralnoro.authorization.bootstrap;

import com.ralnoro.authorization.representations.AuthorizationRule;
import com.ralnoro.commons.rest.representations.ResourceCollection;
import com.ralnoro.commons.service.bootstrap.support.resource.BootstrapUtil;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.ResponseEntity;

/**
 * Common methods used by rule loaders such as {@link RemoteRuleLoader}
 *
 */
public class RuleLoaderUtil {

    /**
     * Both files are passed to the bootstrapper, v1 listed before v2.
     */
    public static final String[] FILE_NAMES = new String[] {"META-INF/authorization-rules-v1.json",
            "META-INF/authorization-rules-v2.json"};

    /**
     * Load bootstrap authorization rules from default locations
     *
     * @param sourceClass source class
     * @return authorization rules
     */
    public static List<AuthorizationRule> getBootstrapAuthorizationRules(final Class<?> sourceClass) throws IOException {
        return getBootstrapAuthorizationRules(sourceClass, FILE_NAMES);
    }

    /**
     * Load bootstrap authorization rules from specified locations
     *
     * @param sourceClass source class
     * @param files files
     * @return authorization rules
     */
    public static List<AuthorizationRule> getBootstrapAuthorizationRules(final Class<?> sourceClass, final String... files)
            throws IOException {
        return BootstrapUtil.getResourcesFromFile(sourceClass, AuthorizationRule.class, files);
    }
    
    /**
     * Convenience method to generate the filter.
     * @param rules The rules to filter
     * @return The filter string
     */
    public static String generateFilterString(List<AuthorizationRule> rules) {
        // Each id is wrapped in single quotes, so id r1 becomes 'r1'. BootstrapUtil joins them
        // into the filter on the id field.
        return BootstrapUtil.generateFilter(rules, "id", e -> "'" + e.getId() + "'");
    }
    
    /**
     * Remove rules found from filteredRules
     */
    public static void filterRulesFound(List<AuthorizationRule> filteredRules, ResponseEntity<ResourceCollection<AuthorizationRule>> response) {
        // Modifies filteredRules in place, so it must be a mutable list. The response body and its
        // items must be non-null.
        List<String> existingIds = response.getBody().getItems().stream()
                .map(AuthorizationRule::getId).collect(Collectors.toList());
        filteredRules.removeIf(filteredRule -> existingIds.contains(filteredRule.getId()));
    }
}
