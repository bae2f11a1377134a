/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.cache;

public interface InvalidationListener {
    void fireEvent(InvalidationEvent event);
}
