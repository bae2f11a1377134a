/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.management.application.client;

import com.ibm.websphere.management.exception.AdminException;

public class AppDeploymentException extends AdminException {
    private static final long serialVersionUID = 1L;

    public AppDeploymentException(Throwable cause) {
        super(cause);
    }
}
