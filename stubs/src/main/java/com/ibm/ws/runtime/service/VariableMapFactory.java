/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.ws.runtime.service;

public final class VariableMapFactory {
    private VariableMapFactory() {
    }

    public static VariableMap createVariableMap() {
        return new VariableMap();
    }
}
