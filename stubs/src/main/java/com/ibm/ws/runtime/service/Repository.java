/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.ws.runtime.service;

import standin.ServerRuntime;

/** The configuration repository service: the names of this process and its configuration root. */
public class Repository {
    private final ServerRuntime runtime;

    public Repository(ServerRuntime runtime) {
        this.runtime = runtime;
    }

    public String getCellName() { return runtime.cell; }

    public String getClusterName() { return runtime.cluster; }

    public String getNodeName() { return runtime.node; }

    public String getServerName() { return runtime.server; }

    public ConfigRoot getConfigRoot() {
        return runtime.configRoot();
    }
}
