/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.wsspi.bootstrap.osgi;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** The server's base class for bundle activators. */
public class WsBundleActivator implements BundleActivator {
    public void start(BundleContext context) throws Exception {
    }

    public void stop(BundleContext context) throws Exception {
    }
}
