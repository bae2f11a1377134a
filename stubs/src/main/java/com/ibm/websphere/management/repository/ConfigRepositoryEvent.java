/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.repository;

/** The documents that one saved configuration changed. */
public class ConfigRepositoryEvent {
    private final ConfigChangeNotifier[] changes;

    public ConfigRepositoryEvent(ConfigChangeNotifier[] changes) {
        this.changes = changes;
    }

    public ConfigChangeNotifier[] getChanges() {
        return changes;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(changes);
    }
}
