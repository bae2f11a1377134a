/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.ws.management.service;

import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The admin service: tells its config change listeners which files a saved configuration changed. */
public class Admin {
    private final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<ConfigChangeListener>();

    public void addConfigChangeListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    public void removeConfigChangeListener(ConfigChangeListener listener) {
        listeners.remove(listener);
    }

    /** The host's "save configuration": the changed files, relative to the profile's config folder. */
    public void saveConfiguration(String... changedFiles) {
        ConfigChangeNotifier[] changes = new ConfigChangeNotifier[changedFiles.length];
        for (int i = 0; i < changes.length; i++) changes[i] = new ConfigChangeNotifier(changedFiles[i]);
        for (ConfigChangeListener l : listeners) l.configChanged(new ConfigRepositoryEvent(changes));
    }
}
