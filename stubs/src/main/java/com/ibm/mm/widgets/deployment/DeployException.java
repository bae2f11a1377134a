/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.widgets.deployment;

import com.ibm.mm.framework.util.AbstractException;

public class DeployException extends AbstractException {
    private static final long serialVersionUID = 1L;

    public DeployException(Throwable cause) {
        super(cause);
    }

    public DeployException(String key, Object[] args, String bundleName, ClassLoader loader) {
        super(null, key, bundleName, loader, args);
    }
}
