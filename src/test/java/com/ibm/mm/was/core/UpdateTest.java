/*
 * Deploys versions of the sample archive, repackaged as component SampleWidgets with context root
 * sample, into one host. After each deploy it counts the widgets the tracker lists across all
 * categories. The extra flag adds a category with one widget, so the count moves between 3 and 4.
 * The ordered tests share the host and the installed state. Order 1 leaves version 1.0.10 with
 * three widgets, which the version checks of Order 2 rely on. Order 3 then turns openDeployment
 * off and security on before deploying as a caller who is not the administrator.
 */
package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mm.was.core.admin.WarWidgetsTracker;
import com.ibm.mm.was.core.internal.catalog.WASWidgetCatalogCategoryNode;
import com.ibm.mm.widgets.deployment.DeploymentResult;
import com.ibm.websphere.security.auth.WSSubject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Host;

/** J6: deploying again for the same component updates it only for a higher version or when forced. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateTest {
    private static File profile;
    private static Host host;

    @BeforeAll
    static void boot() throws Exception {
        profile = TestServer.profile();
        host = TestServer.start(profile);
    }

    /** The sample archive at a version, with one extra widget or not. */
    static File war(String version, boolean extra) throws Exception {
        // Every "</catalog>" in the sample catalog is replaced, and the sample has one, so one
        // category is added at its end.
        String catalog = Files.readString(Path.of("stubs/widgets/sample/WEB-INF/catalog.xml"));
        if (extra) {
            catalog = catalog.replace("</catalog>", "<category name=\"extra\"><entry id=\"sample.extra\" unique-name=\"sample.extra\">"
                    + "<title><nls-string lang=\"en\">Extra</nls-string></title><definition>clock.xml</definition></entry></category></catalog>");
        }
        return TestServer.war("sample", Map.of("WEB-INF/mashups.properties", TestServer.properties("SampleWidgets", "sample", version),
                "WEB-INF/catalog.xml", catalog));
    }

    static int widgets() {
        int count = 0;
        // The categories come back as Objects, so each one is cast to get the id that the entry
        // lookup needs.
        for (Object category : WarWidgetsTracker.getInstance().getCategories()) {
            count += WarWidgetsTracker.getInstance().getWarWidgetEntryNodes(((WASWidgetCatalogCategoryNode) category).getObjectID()).size();
        }
        return count;
    }

    static void assertDeployed(DeploymentResult result, int widgets) {
        // On failure the deployment messages are printed.
        assertTrue(result.isSuccess(), result.getMessages().toString());
        assertEquals(widgets, widgets());
    }

    @Test
    @Order(1)
    void onlyAHigherVersionOrAForcedOneIsRedeployed() throws Exception {
        // The first deploy installs the three sample widgets. The next one has the same version,
        // so its extra widget is not applied and the count stays 3.
        assertDeployed(TestServer.deploy(host, war("1.0.9", false)), 3);
        assertDeployed(TestServer.deploy(host, war("1.0.9", true)), 3);
        // parts are compared as numbers: 10 > 9
        DeploymentResult higher = TestServer.deploy(host, war("1.0.10", true));
        assertDeployed(higher, 4);
        // One feed per widget of the new archive: three sample widgets plus the extra one.
        assertEquals(4, higher.getCatalogEntryFeeds().size());
        // The archive is installed under an EAR named after componentName, so the updated catalog
        // can be read back from disk.
        assertTrue(Files.readString(new File(profile, "installedApps/sampleCell/SampleWidgets.ear/sample.war/WEB-INF/catalog.xml").toPath())
                .contains("sample.extra"));
        assertDeployed(TestServer.deploy(host, war("1.0.2.99", false)), 4);
        // Forcing replaces the installed archive even at an equal version, so the count drops back
        // to 3.
        assertDeployed(TestServer.deploy(host, war("1.0.10", false), "forceDeploy", "true"), 3);
    }

    @Test
    @Order(2)
    void withoutAnArchiveTheHostIsAskedForOneAndOnlyDeployAddsNoFeeds() throws Exception {
        // Without an archive the host is asked to send one. Version 2 is higher than the installed
        // 1.0.10, so the key reports the old version; forceDeploy without an archive gives its own
        // key.
        assertEquals("DEPLOY_INFO_SEND_WAR___OLD_VERSION",
                TestServer.failureKey(TestServer.deploy(host, null, "componentName", "SampleWidgets", "componentVersion", "2")));
        assertEquals("DEPLOY_INFO_SEND_WAR___FORCE_DEPLOY",
                TestServer.failureKey(TestServer.deploy(host, null, "componentName", "SampleWidgets", "forceDeploy", "true")));
        // At the installed version with no archive, nothing is asked for, and the three installed
        // widgets yield three feeds.
        assertEquals(3, TestServer.deploy(host, null, "componentName", "SampleWidgets", "componentVersion", "1.0.10").getCatalogEntryFeeds().size());

        // 1.1 is higher than 1.0.10, so the archive is installed with four widgets, but onlyDeploy
        // returns no feeds.
        DeploymentResult onlyDeploy = TestServer.deploy(host, war("1.1", true), "onlyDeploy", "true");
        assertDeployed(onlyDeploy, 4);
        assertEquals(0, onlyDeploy.getCatalogEntryFeeds().size());
    }

    @Test
    @Order(3)
    void closedDeploymentInstallsAndUpdatesToo() throws Exception {
        // The defaults are repeated because resources() replaces the file, which keeps
        // enableThemeApp and deployTimeout next to openDeployment=false.
        TestServer.resources(profile, TestServer.SERVER, TestServer.provider("Mashups_ConfigService", TestServer.DEFAULTS),
                TestServer.provider("Mashups_ConfigService", "com.ibm.mashups.openDeployment", "false"));
        host.server.admin.saveConfiguration("cells/sampleCell/nodes/sampleNode/servers/server1/resources.xml");
        // 1.2 without the extra widget gives 3. The Other component then adds its one widget, for
        // a count of 4.
        assertDeployed(TestServer.deploy(host, war("1.2", false)), 3);
        assertDeployed(TestServer.deploy(host, TestServer.war("other", Map.of("WEB-INF/mashups.properties",
                TestServer.properties("Other", "other", "1"), "WEB-INF/catalog.xml", DeployTest.catalog("other.clock", "clock.xml")))), 4);

        // with security on, a caller who is no administrator is denied (ADMN0022E): only the palette is updated
        TestServer.write(new File(profile, TestServer.CELL + "/security.xml"),
                "<security enabled=\"true\"><userRegistries primaryAdminId=\"wasadmin\"/></security>");
        // The caller uid=bob differs from the primaryAdminId wasadmin in the security.xml just
        // written.
        WSSubject.setCallerSubject(TestServer.subject("uid=bob"));
        // Version 1.3 carries the extra widget, but the count stays 4, three sample widgets and
        // one from Other, so the installed archive was not replaced.
        assertEquals("DEPLOY_INFO_UPDATED_PALETTE___COULD_NOT_UPDATE_WAR", TestServer.failureKey(TestServer.deploy(host, war("1.3", true))));
        assertEquals(4, widgets());
    }
}
