/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.application;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.exception.AdminException;

import standin.ServerRuntime;

public final class AppManagementProxy {
    private AppManagementProxy() {
    }

    public static AppManagement getJMXProxyForClient(AdminClient client) throws AdminException {
        if (client == null) throw new AdminException("No admin client");
        return ServerRuntime.get().appManagement;
    }
}
