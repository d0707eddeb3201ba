// Stand-in for the maker's commons library (com.ralnoro.commons), which no registry serves:
// the general bootstrap pass, run once the service has started, in the order of Ordered.
package com.ralnoro.commons.service.bootstrap.support.resource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

public abstract class ResourceServiceBootstrapper<T> implements ApplicationRunner {

    private final Class<T> type;

    private final String[] files;

    protected ResourceServiceBootstrapper(Class<T> type, DefaultBootstrapConfigurationProperties properties,
                                          String[] files) {
        this.type = type;
        this.files = files;
    }

    @Override
    public void run(ApplicationArguments args) {
        bootstrap();
    }

    /**
     * Reads the files, persists what they hold, if anything, then finalizes.
     */
    public void bootstrap() {
        List<T> resources;
        try {
            resources = BootstrapUtil.getResourcesFromFile(getClass(), type, files);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        if (!resources.isEmpty()) {
            persistResources(resources);
        }
        finalizeBootstrap();
    }

    public abstract void persistResources(List<T> resources);

    protected void finalizeBootstrap() {
    }
}
