/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.services;

import com.ibm.mm.framework.IPlatformService;

/** Tells the registered listeners when the configuration changed. */
public interface IConfigChangeBroker extends IPlatformService {
    void start() throws Exception;

    void addConfigChangeListener(IConfigChangeListener listener, String name);

    void removeConfigChangeListener(IConfigChangeListener listener, String name);
}
