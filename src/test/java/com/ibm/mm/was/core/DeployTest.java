/*
 * Deploys the sample archive once, with Tools as its category and News for sample.headlines, then
 * runs four ordered tests on the shared host. They cover the outcome of that deploy, one rejected
 * deploy per error key, the tracker through stop, start and uninstall, and a definition given as a
 * file URL. The order matters because the second test expects SampleWidgets to be the only
 * installed application and the third uninstalls it.
 */
package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mm.was.core.admin.WarAppInfo;
import com.ibm.mm.was.core.admin.WarModuleInfo;
import com.ibm.mm.was.core.admin.WarWidgetsTracker;
import com.ibm.mm.widgets.deployment.DeploymentResult;
import com.ibm.mm.widgets.registry.LocalWidgetRegistry;

import java.io.File;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.xml.sax.SAXException;

import standin.Host;

/** J5 and J7: a new widget archive is installed, started and fed to the catalog; the tracker follows the server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeployTest {
    private static File profile;
    private static Host host;
    /**
     * The result of the sample's deploy, checked by the first test.
     */
    private static DeploymentResult result;

    @BeforeAll
    static void deploySample() throws Exception {
        profile = TestServer.profile();
        // Alongside the defaults, the builder's content shelf mode is set to palette, and the
        // first test reads a user palette.
        TestServer.resources(profile, TestServer.SERVER, TestServer.provider("Mashups_ConfigService", TestServer.DEFAULTS),
                TestServer.provider("Mashups_ConfigService", "com.ibm.mashups.builder.contentShelf.mode", "palette"));
        host = TestServer.start(profile);
        // The trailing strings are passed with the deploy; the first test expects Tools for
        // sample.clock and sample.notes, and News for sample.headlines.
        result = TestServer.deploy(host, TestServer.war("sample", Map.of()), "category", "Tools", "sample.headlines", "News");
    }

    /** A catalog of one widget whose definition is the sample's clock.xml unless given. */
    static String catalog(String widgetId, String definition) {
        // For example, catalog("same.clock", "clock.xml") gives one category, same.clocks, holding
        // one entry whose id, unique name and English title are all same.clock and whose
        // definition is clock.xml.
        return "<catalog><category name=\"" + widgetId + "s\"><entry id=\"" + widgetId + "\" unique-name=\"" + widgetId + "\">"
                + "<title><nls-string lang=\"en\">" + widgetId + "</nls-string></title><definition>" + definition
                + "</definition></entry></category></catalog>";
    }

    @Test
    @Order(1)
    void aNewArchiveIsInstalledStartedAndFedToTheCatalog() {
        // The messages are printed on failure.
        assertTrue(result.isSuccess(), result.getMessages().toString());
        // One feed per widget of the sample: clock, notes and headlines.
        assertEquals(3, result.getCatalogEntryFeeds().size());
        assertTrue(result.getCatalogEntryFeeds().stream()
                .anyMatch(f -> f.contains(">sample.headlines<") && f.contains("name=\"sandbox_definition\"")));
        // The archive's catalog.xml lands in the expanded module under installedApps.
        assertTrue(new File(profile, "installedApps/sampleCell/SampleWidgets.ear/sample.war/WEB-INF/catalog.xml").exists());

        WarAppInfo app = WarWidgetsTracker.getInstance().getAppInfo("SampleWidgets");
        assertTrue(app.isRunning());
        // The sample has a single module, whose context root /widgets/sample holds its three
        // widgets.
        WarModuleInfo module = app.getModules().get(0);
        assertEquals("/widgets/sample", module.getContextRoot());
        assertEquals(3, module.getAllWidgets().size());
        // The palette of user demo groups widget ids by category title, and the order within Tools
        // is not checked.
        Map<String, List<String>> palette = LocalWidgetRegistry.getInstance().getUserPalette("demo");
        assertEquals(Set.of("Tools", "News"), palette.keySet());
        assertEquals(Set.of("sample.clock", "sample.notes"), Set.copyOf(palette.get("Tools")));
        assertEquals(List.of("sample.headlines"), palette.get("News"));
    }

    @Test
    @Order(2)
    void eachErrorPathGivesItsOwnMessage() throws Exception {
        // A properties file with a context root but no name fails on the missing component name.
        assertEquals("DEPLOY_ERROR_MISSING_COMPNAME_1", TestServer.failureKey(TestServer.deploy(host,
                TestServer.war("nameless", Map.of("WEB-INF/mashups.properties", "contextRoot=nameless\n")))));
        // Map.of rejects null values, so singletonMap gives mashups.properties a null entry, and
        // this case fails with the same key.
        assertEquals("DEPLOY_ERROR_MISSING_COMPNAME_1", TestServer.failureKey(TestServer.deploy(host,
                TestServer.war("unnamed", Collections.singletonMap("WEB-INF/mashups.properties", null)))));
        DeploymentResult badCatalog = TestServer.deploy(host, TestServer.war("bad", Map.of("WEB-INF/mashups.properties",
                TestServer.properties("Bad", "bad", "1"), "WEB-INF/catalog.xml", "<catalog><entry>")));
        // The unclosed catalog surfaces as a SAXException cause rather than as an error key.
        assertTrue(badCatalog.getFailure().getCause() instanceof SAXException);
        // A definition starting with /widgets is refused as an absolute URL, while the other
        // catalogs here use relative or file URLs.
        assertEquals("DEPLOY_ERROR_ABSOLUTE_URL_1", TestServer.failureKey(TestServer.deploy(host, TestServer.war("absolute",
                Map.of("WEB-INF/mashups.properties", TestServer.properties("Absolute", "absolute", "1"),
                        "WEB-INF/catalog.xml", catalog("absolute.clock", "/widgets/absolute/clock.xml"))))));
        // The copy archive changes only its properties, and the expected key is the one for
        // duplicate ids.
        assertEquals("DEPLOY_ERROR_DUPLICATE_ID_2", TestServer.failureKey(TestServer.deploy(host, TestServer.war("copy",
                Map.of("WEB-INF/mashups.properties", TestServer.properties("Copy", "copy", "1"))))));
        // The context root sample is taken by the installed sample and the widget id same.clock is
        // new, so only the root clashes.
        DeploymentResult sameRoot = TestServer.deploy(host, TestServer.war("same", Map.of("WEB-INF/mashups.properties",
                TestServer.properties("SameRoot", "sample", "1"), "WEB-INF/catalog.xml", catalog("same.clock", "clock.xml"))));
        assertFalse(sameRoot.isSuccess());
        assertEquals("WAR_MODULEINFO_TRACKER_CTXROOT_EXIST_ERROR_1", TestServer.failureKey(sameRoot));
        // Without an archive, a component name that is not installed fails.
        assertEquals("DEPLOY_INFO_SEND_WAR___NO_INSTALLED_WAR", TestServer.failureKey(TestServer.deploy(host, null, "componentName", "Unknown")));
        // None of the failed deploys left an application installed.
        assertEquals(List.of("SampleWidgets"), host.server.appManagement.listApplications(null, null, null));
    }

    @Test
    @Order(3)
    void theTrackerFollowsStopStartAndUninstall() throws Exception {
        WarWidgetsTracker tracker = WarWidgetsTracker.getInstance();
        // Stopping drops both categories from the tracker, and each change is polled rather than
        // awaited.
        host.server.appManagement.stopApplication("SampleWidgets", new Hashtable<String, Object>(), null);
        waitFor(() -> tracker.getCategories().size() == 0);
        host.server.appManagement.startApplication("SampleWidgets", new Hashtable<String, Object>(), null);
        waitFor(() -> tracker.getCategories().size() == 2);
        host.server.appManagement.uninstallApplication("SampleWidgets", new Hashtable<String, Object>(), null);
        // After uninstall the app info is gone, no categories remain, and a null category name
        // gives null.
        waitFor(() -> tracker.getAppInfo("SampleWidgets") == null);
        assertEquals(0, tracker.getCategories().size());
        assertNull(tracker.getCategory(null));
    }

    @Test
    @Order(4)
    void aDefinitionNamedByAUrlIsFetched() throws Exception {
        // An absolute file URL to the definition under stubs, which passes the check that refused
        // a /widgets path.
        String url = "file://" + new File("stubs/widgets/sample/clock.xml").getAbsolutePath();
        DeploymentResult remote = TestServer.deploy(host, TestServer.war("remote", Map.of("WEB-INF/mashups.properties",
                TestServer.properties("Remote", "remote", "1"), "WEB-INF/catalog.xml", catalog("remote.clock", url))));
        assertTrue(remote.isSuccess(), String.valueOf(remote.getFailure()));
        assertEquals(1, remote.getCatalogEntryFeeds().size());
        // The feed's href keeps the URL as given, and the feed is printed on failure.
        assertTrue(remote.getCatalogEntryFeeds().get(0).contains("href=\"" + url + "\""), remote.getCatalogEntryFeeds().get(0));
    }

    /**
     * Checks the condition, then sleeps 100 ms between checks and fails with timed out once 15000
     * ms have passed; a condition already true returns at once. CatalogTest and ClusterTest use it
     * as well.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}
