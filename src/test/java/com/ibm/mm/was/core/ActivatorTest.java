/*
 * Checks that starting the bundle's Activator retries platform initialization: with the Repository
 * service removed, configuration lookups find nothing, and once the service is put back, a start
 * makes them answer.
 */
package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.mm.framework.Platform;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ServerRuntime;

/** J1: the bundle's start initializes the platform again when the repository was out of reach. */
class ActivatorTest {

    @Test
    void startInitializesAgainWhenTheRepositoryWasUnreachable() throws Exception {
        ServerRuntime.boot(TestServer.profile());
        Object repository = WsServiceRegistry.getService(this, Repository.class);
        // Registering null in place of the saved repository makes it unreachable while the
        // platform extensions load below.
        WsServiceRegistry.addService(Repository.class, null);
        Platform.setPlatformExtensions(getClass().getClassLoader(), List.of(WASPlatform.class.getName()));
        assertNull(Platform.getInstance().getConfigService().getString("com.ibm.mashups.enableThemeApp"));

        // The saved service is put back before start, so the retried initialization can reach it.
        WsServiceRegistry.addService(Repository.class, repository);
        new Activator().start(null);
        assertEquals("true", Platform.getInstance().getConfigService().getString("com.ibm.mashups.enableThemeApp"));
    }
}
