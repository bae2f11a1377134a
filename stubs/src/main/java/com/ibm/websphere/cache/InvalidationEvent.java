/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.cache;

public class InvalidationEvent extends CacheEvent {
    private static final long serialVersionUID = 1L;
    public static final int EXPLICIT = 1;
    public static final int TIMEOUT = 3;
    public static final int LOCAL = 1;

    public InvalidationEvent(Object source, String cacheName, Object id, Object value, int cause) {
        super(source, cacheName, id, value, cause);
    }

    public int getCauseOfInvalidation() { return cause; }

    public int getSourceOfInvalidation() { return LOCAL; }
}
