/*
 * Declares six object caches at cell scope and time-to-live overrides at server scope. It then
 * checks a map's put, invalidate and expiry, the time to live each cache ends up with, and that no
 * map is made once the caches are gone. The third test removes the caches, so the order is fixed.
 */
package com.ibm.mm.was.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.services.DynamicMap;
import com.ibm.mm.framework.services.IDynamicCacheMapService;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ServerRuntime;

/** J11: maps of the server's object caches, with their time to live. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DynamicCacheTest {
    /**
     * Each name is both the name and the JNDI name of one declared cache, and a map is asked for
     * by that name.
     */
    private static final String[] NAMES = { "services/cache/navigation/mashupInstance", "services/cache/catalog/mashupInstance",
            "services/cache/user/mashupInstance", "services/cache/short", "services/cache/plain", "services/cache/bad" };
    private static File profile;

    @BeforeAll
    static void boot() throws Exception {
        profile = TestServer.profile();
        StringBuilder caches = new StringBuilder("<resources.cache:CacheProvider name=\"CacheProvider\">");
        for (String name : NAMES) {
            caches.append("<factories xmi:type=\"resources.cache:ObjectCacheInstance\" name=\"").append(name)
                    .append("\" jndiName=\"").append(name).append("\"/>");
        }
        TestServer.resources(profile, TestServer.CELL, caches.append("</resources.cache:CacheProvider>").toString());
        // Time-to-live keys are com.ibm.mashups. followed by the cache name. short gets 1 second,
        // bad gets x, which is not a number, and catalog/mashupInstance gets 1800.
        TestServer.resources(profile, TestServer.SERVER, TestServer.provider("Mashups_ConfigService", TestServer.DEFAULTS),
                TestServer.provider("Mashups_ConfigService", "com.ibm.mashups.services/cache/short", "1",
                        "com.ibm.mashups.services/cache/bad", "x", "com.ibm.mashups.services/cache/catalog/mashupInstance", "1800"));
        TestServer.start(profile);
    }

    static DynamicMap<String, String> map(String name) {
        IDynamicCacheMapService service = (IDynamicCacheMapService) Platform.getInstance().getPlatformService("dynamic.cache.map");
        return service.createDynamicMap(name, new String[0], new String[0]);
    }

    @Test
    @Order(1)
    void aMapStoresInvalidatesAndExpires() throws Exception {
        DynamicMap<String, String> map = map("services/cache/short");
        map.put("a", "1");
        map.put("b", "2");
        assertEquals("1", map.get("a"));
        map.invalidate("a");
        assertFalse(map.containsKey("a"));
        assertEquals("2", map.get("b"));
        // 1100 ms is past the 1-second time to live of short, so b has expired.
        Thread.sleep(1100);
        assertNull(map.get("b"));
        // A name with no declared cache yields no map.
        assertNull(map("services/cache/undeclared"));
    }

    @Test
    @Order(2)
    void timeToLiveIsConfiguredOrTheDefaultOfItsCache() throws Exception {
        // The values pair by index with NAMES. short takes its configured 1, while plain, with
        // nothing configured, and bad, with its x, both have 1800. The three mashupInstance caches
        // have 1860, 1920 and 1960.
        int[] expected = { 1860, 1920, 1960, 1, 1800, 1800 };
        for (int i = 0; i < NAMES.length; i++) {
            // The map is created first, so the cache holds the time to live that creation gives
            // it.
            map(NAMES[i]);
            Object cache = ServerRuntime.get().cache(NAMES[i]);
            // timeToLive is a private field of the cache, read by reflection.
            Field ttl = cache.getClass().getDeclaredField("timeToLive");
            ttl.setAccessible(true);
            assertEquals(expected[i], ttl.getInt(cache), NAMES[i]);
        }
    }

    @Test
    @Order(3)
    void noMapWithoutObjectCaches() throws Exception {
        // Rewrites the cell resources with no blocks, dropping the cache provider.
        TestServer.resources(profile, TestServer.CELL);
        assertNull(map("services/cache/short"));
        // The service itself is still there; only the map is refused.
        assertTrue(Platform.getInstance().getPlatformService("dynamic.cache.map") instanceof DynamicCacheMapService);
    }
}
