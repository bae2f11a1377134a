/*
 * Deploys the unchanged sample archive once for the whole class, then queries the theme provider
 * the host exposes. Themes are collected by identifier so they can be compared without regard to
 * order. Of the theme folders in the sample, only blue and green qualify. The first test checks
 * titles per locale, context roots, the default skin, developer mode and skin lookups. The second
 * checks that unknown ids give an empty list, zero or null instead of an exception.
 */
package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mashups.ObjectID;
import com.ibm.mm.framework.persistence.theme.IThemeProvider;
import com.ibm.mm.framework.persistence.theme.Skin;
import com.ibm.mm.framework.persistence.theme.Theme;
import com.ibm.mm.was.core.internal.catalog.WidgetObjectIDImpl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** J10: themes and skins of a running widget archive whose mashups.properties names themeRootDir. */
class ThemeTest {
    private static IThemeProvider themes;

    @BeforeAll
    static void deploySample() throws Exception {
        Host host = TestServer.start(TestServer.profile());
        // Map.of() means no overrides, so the sample's own mashups.properties and theme folders
        // are deployed.
        assertTrue(TestServer.deploy(host, TestServer.war("sample", Map.of())).isSuccess());
        themes = host.extension(Host.THEMES, IThemeProvider.class);
    }

    /** An id that equals others by value, as the host's ids do. */
    static ObjectID id(String identifier) {
        // A new object is built on every call, so the lookups that use it pass only if the
        // provider matches ids by value. The same string is passed as both constructor arguments.
        return new WidgetObjectIDImpl(identifier, identifier);
    }

    @Test
    void themesAndSkinsComeFromTheArchive() {
        Map<String, Theme> byId = new HashMap<String, Theme>();
        for (Theme theme : themes.getAllThemes()) byId.put(theme.getObjectID().getIdentifier(), theme);
        // "notes" has no theme.html and "broken" no metadata.xml
        assertEquals(java.util.Set.of("blue", "green"), byId.keySet());
        Theme blue = byId.get("blue");
        assertEquals("sample.theme.blue", blue.getObjectID().getUniqueName());
        assertEquals("Blau", blue.getTitle(Locale.GERMAN));
        assertEquals("/widgets/sample/themes/blue", blue.getContextRoot());
        assertEquals("dark", blue.getDefaultSkinObjectID().getIdentifier());
        assertTrue(blue.isDeveloperMode());
        // A theme without a default skin gives null, not an exception.
        assertNull(byId.get("green").getDefaultSkinObjectID());

        assertEquals(2, themes.getSkinCount(blue.getObjectID()));
        Map<String, Skin> skins = new HashMap<String, Skin>();
        for (Skin skin : themes.findSkinsForTheme(blue.getObjectID())) skins.put(skin.getObjectID().getIdentifier(), skin);
        assertEquals("/widgets/sample/themes/blue/dark/preview.jpg", skins.get("dark").getPreviewUrl());
        // The light skin has no preview image, so its URL is null rather than a guessed path.
        assertNull(skins.get("light").getPreviewUrl());
        Skin light = themes.findSkinForTheme(blue.getObjectID(), skins.get("light").getObjectID());
        assertEquals("/widgets/sample/themes/blue/light", light.getContextRoot());
        assertEquals(0, themes.getSkinCount(byId.get("green").getObjectID()));
        assertNull(themes.findSkinForTheme(blue.getObjectID(), id("none")));
        assertTrue(themes.hasTheme("green"));
    }

    @Test
    void unknownThemesAndSkinsGiveNothing() {
        // The broken folder exists in the archive but is not reported as a theme.
        assertFalse(themes.hasTheme("broken"));
        assertTrue(themes.findSkinsForTheme(id("unknown")).isEmpty());
        assertEquals(0, themes.getSkinCount(id("unknown")));
        assertNull(themes.findSkinForTheme(id("unknown"), id("dark")));
    }
}
