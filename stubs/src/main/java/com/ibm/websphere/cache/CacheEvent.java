/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.cache;

import java.util.EventObject;

/** What change and invalidation events of a cache entry have in common. */
abstract class CacheEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String cacheName;
    private final Object id;
    private final Object value;
    final int cause;
    private final long timeStamp = System.currentTimeMillis();

    CacheEvent(Object source, String cacheName, Object id, Object value, int cause) {
        super(source);
        this.cacheName = cacheName;
        this.id = id;
        this.value = value;
        this.cause = cause;
    }

    public String getCacheName() { return cacheName; }

    public long getTimeStamp() { return timeStamp; }

    public Object getId() { return id; }

    public Object getValue() { return value; }
}
