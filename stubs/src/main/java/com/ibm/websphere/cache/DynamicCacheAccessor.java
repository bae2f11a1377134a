/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.cache;

import standin.ServerRuntime;

public final class DynamicCacheAccessor {
    private DynamicCacheAccessor() {
    }

    /** True when the profile's resources.xml files declare object cache instances. */
    public static boolean isCachingEnabled() {
        return !ServerRuntime.get().cacheNames().isEmpty();
    }
}
