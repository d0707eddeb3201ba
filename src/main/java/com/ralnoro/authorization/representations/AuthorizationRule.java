/*
 * Plain mutable bean for one authorization rule, which Jackson reads from and writes to JSON.
 * Properties it does not declare are skipped on reading because of ignoreUnknown. No field is
 * checked here, so any of them may be null.
 */
package com.ralnoro.authorization.representations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Authorization rule, as read from the bootstrap files and sent to the Authorization service.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthorizationRule {

    private String id;
    private String type;
    private String principalType;
    private String principal;
    private String objectUri;
    /**
     * Holds the very list passed to setPermissions, not a copy, so later changes to that list show
     * here. It stays null when the JSON has no permissions.
     */
    private List<String> permissions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrincipalType() {
        return principalType;
    }

    public void setPrincipalType(String principalType) {
        this.principalType = principalType;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getObjectUri() {
        return objectUri;
    }

    public void setObjectUri(String objectUri) {
        this.objectUri = objectUri;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public String toString() {
        // Prints only the id. For example, id r1 gives AuthorizationRule[r1], and a null id gives
        // AuthorizationRule[null].
        return "AuthorizationRule[" + id + "]";
    }
}
