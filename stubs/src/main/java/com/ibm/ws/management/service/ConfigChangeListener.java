/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.ws.management.service;

import com.ibm.websphere.management.repository.ConfigRepositoryEvent;

public interface ConfigChangeListener {
    void configChanged(ConfigRepositoryEvent event);
}
