/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management;

import standin.ServerRuntime;

public final class AdminServiceFactory {
    private AdminServiceFactory() {
    }

    public static AdminService getAdminService() {
        return ServerRuntime.get().adminService();
    }
}
