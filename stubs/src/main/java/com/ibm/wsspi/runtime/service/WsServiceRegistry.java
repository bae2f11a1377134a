/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.wsspi.runtime.service;

import java.util.HashMap;
import java.util.Map;

/** The runtime services registered when the server boots. */
public final class WsServiceRegistry {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<Class<?>, Object>();

    private WsServiceRegistry() {
    }

    public static synchronized Object getService(Object caller, Class<?> type) throws Exception {
        return SERVICES.get(type);
    }

    public static synchronized void addService(Class<?> type, Object service) {
        SERVICES.put(type, service);
    }
}
