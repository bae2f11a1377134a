/*
 * Writes Mashups_ providers at the server, node and cell scope of one profile and starts the
 * server. It then checks the merged lookups of the config service, the Spaces blob service and
 * RepositoryAccess. The third test rewrites the cell resources and saves through the admin, which
 * is how a change is picked up while running.
 */
package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.services.IBlobConfigService;
import com.ibm.mm.framework.services.IConfigService;
import com.ibm.mm.was.core.internal.utils.RepositoryAccess;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** J2: config services read the Mashups_ providers of resources.xml and re-read after a saved change. */
class ConfigurationTest {
    private static File profile;
    private static Host host;
    /**
     * Kept in a field so the third test can rewrite the cell resources with these blocks still
     * present, leaving cellOnly and space in place for the other tests whatever order they run in.
     */
    private static final String[] CELL_BLOCKS = { TestServer.provider("Mashups_ConfigService", "scoped", "cell", "cellOnly", "c"),
            TestServer.provider("Mashups_Spaces", "space", "x,y") };

    @BeforeAll
    static void boot() throws Exception {
        profile = TestServer.profile();
        // The key scoped is set at all three scopes with different values, and the server's value
        // for blank is only spaces.
        TestServer.resources(profile, TestServer.SERVER, TestServer.provider("Mashups_ConfigService", TestServer.DEFAULTS),
                TestServer.provider("Mashups_ConfigService", "scoped", "server", "list", "a,b", "repeated", "one", "repeated", "two",
                        "blank", "   "));
        TestServer.resources(profile, TestServer.NODE,
                TestServer.provider("Mashups_ConfigService", "scoped", "node", "nodeOnly", "n", "blank", "fromNode"));
        TestServer.resources(profile, TestServer.CELL, CELL_BLOCKS);
        host = TestServer.start(profile);
    }

    @Test
    void valuesComeFromTheProvidersWithTheServerScopeFirst() throws Exception {
        IConfigService config = Platform.getInstance().getConfigService();
        // The server beats node and cell, and a key present at only one scope comes from that
        // scope.
        assertEquals("server", config.getString("scoped"));
        assertEquals("n", config.getString("nodeOnly"));
        assertEquals("c", config.getString("cellOnly"));
        // A comma list is split into entries, and a key repeated within one provider gives all its
        // values in order.
        assertArrayEquals(new String[] { "a", "b" }, config.getStrings("list"));
        assertArrayEquals(new String[] { "one", "two" }, config.getStrings("repeated"));
        // The server's whitespace-only value counts as unset, so the node's fromNode is taken.
        assertEquals("fromNode", config.getString("blank"));
        assertNull(config.getString("unknown"));
        assertEquals("fallback", config.getString("unknown", "fallback"));

        IBlobConfigService spaces = (IBlobConfigService) Platform.getInstance().getPlatformService("com.ibm.mashups.service.blobconfig", "Spaces");
        // The blob service returns the raw value as a stream, and x,y is not split here.
        assertEquals("x,y", new String(spaces.getResourceAsStream("space").readAllBytes(), "UTF-8"));
        assertNull(spaces.getResourceAsStream("unknown"));
    }

    @Test
    void singleLookupsSearchServerClusterNodeCell() throws Exception {
        // Lookups go by service name without the Mashups_ prefix: ConfigService reads
        // Mashups_ConfigService and Spaces reads Mashups_Spaces.
        assertEquals("server", RepositoryAccess.getCustomProperty("ConfigService", "scoped"));
        assertEquals("c", RepositoryAccess.getCustomProperty("ConfigService", "cellOnly"));
        // Providers are not merged, so Spaces has no scoped key.
        assertNull(RepositoryAccess.getCustomProperty("Spaces", "scoped"));
        assertEquals(java.util.Set.of("space"), RepositoryAccess.getAvailableCustomProperties("Spaces"));
    }

    @Test
    void aSavedResourcesXmlIsReadAgain() throws Exception {
        IConfigService config = (IConfigService) Platform.getInstance().getPlatformService("com.ibm.mashups.service.config", "Endpoints");
        assertNull(config.getString("feeds2"));
        // The Endpoints block is added to the cell alongside the kept blocks.
        TestServer.resources(profile, TestServer.CELL, CELL_BLOCKS[0], CELL_BLOCKS[1],
                TestServer.provider("Mashups_Endpoints", "feeds2", "http://localhost:1/f"));
        // Saving an unrelated document leaves the values already read in place.
        host.server.admin.saveConfiguration("cells/sampleCell/security.xml");
        assertNull(config.getString("feeds2"));
        // Only a save of resources.xml makes the service read again.
        host.server.admin.saveConfiguration("cells/sampleCell/resources.xml");
        assertEquals("http://localhost:1/f", config.getString("feeds2"));
    }
}
