/*
 * Boots the host on a fresh copy of the sample profile and checks what the plug-in set up: the
 * WASPlatform singleton, a server-scope config value, three config services and three blob-config
 * services looked up by name, the unnamed blob-config service and the change broker. A log handler
 * on StartupClass is attached before the host starts, because the space import is logged during
 * startup. The test then runs the bundle start again to show that the config service object is
 * kept. Last, it moves the server to STOPPING to see the platform state follow.
 */
package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.persistence.StartupClass;
import com.ibm.mm.framework.services.IConfigService;
import com.ibm.mm.was.core.admin.WASAdminClient;
import com.ibm.mm.was.core.services.WASBlobConfigServiceImpl;
import com.ibm.mm.was.core.services.WASConfigChangeBroker;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import standin.Host;

/** J1: the host loads the plug-in; the platform registers its services; STARTED imports the spaces. */
class StartupTest {

    @Test
    void hostLoadsThePluginAndStartsIt() throws Exception {
        // Raw messages are collected with getMessage, not formatted ones, so the later check
        // matches the text as logged; without this handler in place before start, the list stays
        // empty and the port check fails.
        List<String> imports = new ArrayList<String>();
        Logger.getLogger(StartupClass.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord r) { imports.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        Host host = TestServer.start(TestServer.profile());

        Platform platform = Platform.getInstance();
        assertTrue(platform instanceof WASPlatform);
        IConfigService config = platform.getConfigService();
        assertEquals("true", config.getString("com.ibm.mashups.enableThemeApp"));
        for (String name : new String[] { "Endpoints", "DynamicSpotMapping", "CacheService" }) {
            assertNotNull(platform.getPlatformService("com.ibm.mashups.service.config", name), name);
        }
        for (String name : new String[] { "ContextMenu_Provider", "SpaceTemplates", "Spaces" }) {
            // The message argument names the failing service, so a miss reports which of the three
            // names was not registered as a WASBlobConfigServiceImpl.
            assertTrue(platform.getPlatformService("com.ibm.mashups.service.blobconfig", name) instanceof WASBlobConfigServiceImpl, name);
        }
        assertTrue(platform.getPlatformService("com.ibm.mashups.service.blobconfig") instanceof WASBlobConfigServiceImpl);
        assertTrue(platform.getPlatformService("com.ibm.mashups.service.ccbroker") instanceof WASConfigChangeBroker);

        // the repository was reachable, so the bundle's start left the services as they were
        new Activator().start(null);
        // assertSame checks object identity, so even an equal but newly created config service
        // would fail here.
        assertSame(config, platform.getConfigService());

        // STARTED ran the import through the http port of serverindex.xml
        assertEquals("STARTED", platform.getProperty("state"));
        assertEquals("9081", WASAdminClient.getInstance().getHttpPort());
        // On failure the collected messages are printed, which shows which address the import used
        // instead.
        assertTrue(imports.stream().anyMatch(m -> m.contains("localhost:9081")), imports.toString());

        // The state change is read back right after it is set, so the platform property has to
        // follow the server service without any delay.
        host.server.serverService.setState("STOPPING");
        assertEquals("STOPPING", platform.getProperty("state"));
    }
}
