/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.repository;

public final class ConfigRepositoryFactory {
    private ConfigRepositoryFactory() {
    }

    public static ConfigRepository getConfigRepository() {
        return new ConfigRepository();
    }
}
