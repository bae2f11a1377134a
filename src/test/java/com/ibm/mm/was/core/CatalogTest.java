/*
 * Deploys the sample archive and a second archive, other, whose catalog.xml adds a games category
 * and a second news entry. It then reads the result through three extensions of the host: the
 * catalog category model, the local widget registry contributor and the catalog initializer. The
 * tests run in a fixed order because they share the deployed state, and the third one stops the
 * Other application for good.
 */
package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mashups.catalog.CatalogCategoryNode;
import com.ibm.mashups.catalog.CatalogEntryNode;
import com.ibm.mashups.model.CatalogCategoryModel;
import com.ibm.mashups.model.CatalogEntryModel;
import com.ibm.mashups.model.provider.CatalogCategoryModelProvider;
import com.ibm.mm.framework.rest.initializer.Initializer;
import com.ibm.mm.was.core.internal.catalog.WASWidgetCatalogEntryNode;
import com.ibm.mm.was.core.internal.catalog.WASWidgetCatalogInitializer;
import com.ibm.mm.was.core.internal.catalog.WidgetObjectIDImpl;
import com.ibm.mm.widgets.registry.ILocalWidgetRegistryContributor;
import com.ibm.mm.widgets.registry.IWidgetCategoryInfo;
import com.ibm.mm.widgets.registry.IWidgetInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Host;

/** J8 and J9: the catalog model, the registry contributor and the catalog URL initializer over two widget archives. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CatalogTest {
    /**
     * Shared by all four tests and set once in deployTwo.
     */
    private static Host host;

    @BeforeAll
    static void deployTwo() throws Exception {
        host = TestServer.start(TestServer.profile());
        assertTrue(TestServer.deploy(host, TestServer.war("sample", Map.of())).isSuccess());
        // Each category holds one entry. other.chess sits under games with a relative definition
        // and preview and an absolute icon. other.wire sits under news, the category the sample
        // archive also fills.
        String games = "<catalog><category name=\"games\"><title><nls-string lang=\"en\">Games</nls-string></title>"
                + "<entry id=\"other.chess\" unique-name=\"other.chess\"><title><nls-string lang=\"en\">Chess</nls-string></title>"
                + "<definition>clock.xml</definition><icon>http://localhost:9081/chess.png</icon><preview>chess.png</preview>"
                + "</entry></category><category name=\"news\"><title><nls-string lang=\"en\">News</nls-string></title>"
                + "<entry id=\"other.wire\" unique-name=\"other.wire\"><definition>clock.xml</definition></entry></category></catalog>";
        // The properties give the application name Other and the context root other, which is why
        // chess's relative URLs later resolve under /widgets/other.
        assertTrue(TestServer.deploy(host, TestServer.war("other", Map.of("WEB-INF/mashups.properties",
                TestServer.properties("Other", "other", "1"), "WEB-INF/catalog.xml", games))).isSuccess());
    }

    @Test
    @Order(1)
    void theModelListsCategoriesAndTheirEntries() throws Exception {
        CatalogCategoryModel model = host.extension(Host.CATALOG, CatalogCategoryModelProvider.class).getCatalogCategoryModel(null, null);
        Set<String> titles = new HashSet<String>();
        for (Object category : model.getChildren(model.getRoot())) titles.add(((CatalogCategoryNode) category).getTitle(Locale.ENGLISH));
        // Titles come from the English nls-string: Tools and News from the sample archive, Games
        // from other.
        assertEquals(Set.of("Tools", "News", "Games"), titles);
        // a category of two archives is one category with the widgets of both
        assertEquals(3, model.getChildrenCount(model.getRoot()));
        // Categories are found by an id whose two parts are both the lowercase category name from
        // catalog.xml, while the titles are capitalized.
        CatalogCategoryNode news = (CatalogCategoryNode) model.getLocator().findByID(new WidgetObjectIDImpl("news", "news"));
        // News holds sample.headlines and other.wire, so its entry model has 2.
        assertEquals(2, model.getCatalogEntryModel(news).size());

        CatalogCategoryNode games = (CatalogCategoryNode) model.getLocator().findByID(new WidgetObjectIDImpl("games", "games"));
        assertEquals("Games", games.getTitle(Locale.ENGLISH));
        // An unknown id gives null rather than an exception.
        assertNull(model.getLocator().findByID(new WidgetObjectIDImpl("none", "none")));
        CatalogEntryModel entries = model.getCatalogEntryModel(games);
        assertEquals(1, entries.size());
        assertEquals(1, model.getChildrenCount(games));
        CatalogEntryNode chess = entries.iterator().next();
        // The relative definition clock.xml is prefixed with the context root of the archive that
        // declared it, /widgets/other. The preview follows the same rule, while the absolute icon
        // URL passes through unchanged.
        assertEquals("/widgets/other/clock.xml", chess.getDefinitionURL());
        assertEquals("/widgets/other/chess.png", chess.getPreviewURL());
        assertEquals("http://localhost:9081/chess.png", chess.getIconURL());
        ((WASWidgetCatalogEntryNode) chess).setShortDescription(Locale.ENGLISH, "A board game");
        // The short description is set and read back on the node itself.
        assertEquals("A board game", ((WASWidgetCatalogEntryNode) chess).getShortDescription(Locale.ENGLISH));
    }

    @Test
    @Order(2)
    void theContributorGivesProvidersCategoriesAndWidgets() throws Exception {
        ILocalWidgetRegistryContributor contributor = host.extension(Host.CONTRIBUTOR, ILocalWidgetRegistryContributor.class);
        // Provider ids are the application names SampleWidgets and Other.
        assertEquals(Set.of("SampleWidgets", "Other"), Set.of(contributor.getProviderIds()));
        Set<String> categories = new HashSet<String>();
        for (IWidgetCategoryInfo info : contributor.getCategoryInfos()) categories.add(info.getId());
        // Category ids are the lowercase names, each listed once although news comes from both
        // archives.
        assertEquals(Set.of("tools", "news", "games"), categories);
        Set<String> widgets = new HashSet<String>();
        for (IWidgetInfo info : contributor.getWidgetsInfo("SampleWidgets")) widgets.add(info.getCategoryId() + "/" + info.getWidgetId());
        // A provider's widgets are asked for by its id, and each is keyed here as category/widget,
        // for example tools/sample.clock.
        assertEquals(Set.of("tools/sample.clock", "tools/sample.notes", "news/sample.headlines"), widgets);

        assertEquals("games", contributor.getWidgetInfo("Other", "other.chess").getCategoryId());
        // With only a widget id, the lookup spans all providers and here finds SampleWidgets.
        assertEquals("SampleWidgets", contributor.getWidgetInfo("sample.notes").getProviderId());
        // With a provider given, the lookup is limited to it, so a widget of SampleWidgets is not
        // found under Other.
        assertNull(contributor.getWidgetInfo("Other", "sample.notes"));
        assertNull(contributor.getWidgetInfo("unknown"));
    }

    @Test
    @Order(3)
    void aStoppedApplicationLeavesTheCatalog() throws Exception {
        // The default model is fetched once, before the stop, and polled afterwards, so the same
        // object must reflect the change.
        CatalogCategoryModel model = host.extension(Host.CATALOG, CatalogCategoryModelProvider.class).getDefaultCatalogCategoryModel();
        // Stopping Other removes games and other.wire, while News stays with sample.headlines, so
        // the root goes from 3 children to 2.
        host.server.appManagement.stopApplication("Other", new Hashtable<String, Object>(), null);
        // The count is polled for up to the 15 seconds of waitFor, and an exception while the
        // model changes counts as not yet.
        DeployTest.waitFor(() -> {
            try {
                return model.getChildrenCount(model.getRoot()) == 2;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(Set.of("SampleWidgets"), Set.of(host.extension(Host.CONTRIBUTOR, ILocalWidgetRegistryContributor.class).getProviderIds()));
    }

    @Test
    @Order(4)
    void theFirstRequestSetsThePrefixOfRelativeUrls() throws Exception {
        Initializer initializer = host.extension(Host.INITIALIZER, Initializer.class);
        // The first request, https on localhost:9444, sets the prefix.
        initializer.doInitRequest(Host.request("https", "localhost", 9444, "demo", new HashMap<String, Object>()));
        // A later request with another scheme, host and port does not replace it, as the asserts
        // below show.
        initializer.doInitRequest(Host.request("http", "otherhost", 80, "demo", new HashMap<String, Object>()));
        assertEquals("https://localhost:9444/widgets/sample/clock.xml", WASWidgetCatalogInitializer.resolveUrl("/widgets/sample/clock.xml"));
        // Absolute URLs and null come back as given.
        assertEquals("http://localhost:9081/chess.png", WASWidgetCatalogInitializer.resolveUrl("http://localhost:9081/chess.png"));
        assertSame(null, WASWidgetCatalogInitializer.resolveUrl(null));
    }
}
