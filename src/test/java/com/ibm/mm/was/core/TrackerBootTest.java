/*
 * Builds a profile with two installed EARs, Foo and Bar, each holding an exploded copy of the
 * sample WAR at its own context root. Before booting the host it sets com.ibm.mashups.themeApps to
 * Foo at server scope. The ordered tests share the host and the WarWidgetsTracker singleton. Order
 * 1 reads the catalog of Foo's module. Order 2 checks that Bar was skipped, then writes
 * enableThemeApp=false, saves it, and restarts the tracker. Order 2 changes the configuration, so
 * Order 1 has to run before it.
 */
package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mm.was.core.admin.WarAppInfo;
import com.ibm.mm.was.core.admin.WarModuleInfo;
import com.ibm.mm.was.core.admin.WarWidgetsTracker;
import com.ibm.mm.was.core.internal.catalog.WASWidgetCatalogCategoryNode;
import com.ibm.mm.was.core.internal.catalog.WASWidgetCatalogEntryNode;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Host;

/** J7: at its first use the tracker loads the installed applications (only com.ibm.mashups.themeApps when set). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrackerBootTest {
    private static File profile;
    private static Host host;

    @BeforeAll
    static void boot() throws Exception {
        profile = TestServer.profile();
        // The lower-cased application name gives the context roots /widgets/foo and /widgets/bar.
        for (String app : new String[] { "Foo", "Bar" }) {
            File ear = new File(profile, "installedApps/sampleCell/" + app + ".ear");
            // The WAR is copied as a folder named sample.war, which is the web-uri that
            // application.xml names.
            TestServer.copy(Path.of("stubs/widgets/sample"), new File(ear, "sample.war").toPath());
            TestServer.write(new File(ear, "META-INF/application.xml"), "<application><module><web><web-uri>sample.war</web-uri>"
                    + "<context-root>/widgets/" + app.toLowerCase() + "</context-root></web></module></application>");
        }
        // Two providers with the same name. The first keeps the sample defaults, enableThemeApp
        // among them, and the second adds the themeApps filter.
        TestServer.resources(profile, TestServer.SERVER, TestServer.provider("Mashups_ConfigService", TestServer.DEFAULTS),
                TestServer.provider("Mashups_ConfigService", "com.ibm.mashups.themeApps", "Foo"));
        host = TestServer.start(profile);
    }

    @Test
    @Order(1)
    void theCatalogOfAModuleIsReadWithItsLanguagesMetadataAndSandbox() {
        // sample.war is the only module in Foo's application.xml, so index 0 is that module.
        WarModuleInfo module = WarWidgetsTracker.getInstance().getAppInfo("Foo").getModules().get(0);
        assertEquals("/widgets/foo", module.getContextRoot());
        WASWidgetCatalogCategoryNode tools = null;
        for (WASWidgetCatalogCategoryNode c : module.getCategories()) {
            if (c.getObjectID().getIdentifier().equals("tools")) tools = c;
        }
        assertEquals("Werkzeuge", tools.getTitle(Locale.GERMAN));
        assertEquals(2, module.getWidgets(tools).size());
        for (WASWidgetCatalogEntryNode entry : module.getAllWidgets()) {
            String id = entry.getObjectID().getIdentifier();
            if (id.equals("sample.clock")) {
                assertEquals("Uhr", entry.getTitle(Locale.GERMAN));
                assertEquals("Clock", entry.getTitle(Locale.ENGLISH));
                // chunks are trimmed one by one, then the value is stored entity-encoded
                assertEquals("Sample&amp;Co", entry.getMetaData().getValue("author"));
            }
            // Every entry is checked: only sample.headlines must carry sandbox_definition "true",
            // and all other entries must have no value.
            assertEquals(id.equals("sample.headlines") ? "true" : null, entry.getMetaData().getValue("sandbox_definition"));
        }
    }

    @Test
    @Order(2)
    void onlyTheNamedApplicationsAreLoadedAndNoneWithTheSwitchOff() throws Exception {
        WarWidgetsTracker tracker = WarWidgetsTracker.getInstance();
        WarAppInfo foo = tracker.getAppInfo("Foo");
        assertTrue(foo.isRunning());
        assertNull(tracker.getAppInfo("Bar"));
        // Both categories come from Foo's single module, because Bar was never loaded.
        assertEquals(2, tracker.getCategories().size());

        // The file now holds only enableThemeApp=false, which drops both the defaults and the
        // themeApps filter.
        TestServer.resources(profile, TestServer.SERVER, TestServer.provider("Mashups_ConfigService", "com.ibm.mashups.enableThemeApp", "false"));
        // The saved path is relative to the profile's config folder, unlike TestServer.SERVER,
        // which starts with config/.
        host.server.admin.saveConfiguration("cells/sampleCell/nodes/sampleNode/servers/server1/resources.xml");
        // Stopping and starting the tracker makes it load the installed applications again under
        // the new setting.
        tracker.stop();
        tracker.start();
        assertNull(tracker.getAppInfo("Foo"));
        assertEquals(0, tracker.getCategories().size());
        // a dropped info lets go of its application, also while the application runs
        foo.dispose();
        assertFalse(foo.isRunning());
    }
}
