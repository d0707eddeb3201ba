// Stand-in for the maker's commons library (com.ralnoro.commons), which no registry serves:
// the base of bootstrap properties; nothing here reads a member of it.
package com.ralnoro.commons.service.bootstrap.support.resource;

public class DefaultBootstrapConfigurationProperties {
}
