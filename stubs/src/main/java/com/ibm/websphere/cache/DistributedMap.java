/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.cache;

import java.util.Map;

/** A map of the server's object cache. */
public interface DistributedMap extends Map {
    void invalidate(Object id);

    void setTimeToLive(int seconds);

    void enableListener(boolean enable);

    void addChangeListener(ChangeListener listener);

    void addInvalidationListener(InvalidationListener listener);
}
