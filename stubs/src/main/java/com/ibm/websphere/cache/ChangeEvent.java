/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.cache;

import java.util.EventObject;

public class ChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    public static final int NEW_ENTRY = 1;
    private final String cacheName;
    private final Object id;
    private final Object value;
    private final int cause;
    private final long timeStamp = System.currentTimeMillis();

    public ChangeEvent(Object source, String cacheName, Object id, Object value, int cause) {
        super(source);
        this.cacheName = cacheName;
        this.id = id;
        this.value = value;
        this.cause = cause;
    }

    public String getCacheName() { return cacheName; }

    public int getCauseOfChange() { return cause; }

    public long getTimeStamp() { return timeStamp; }

    public Object getId() { return id; }

    public Object getValue() { return value; }
}
