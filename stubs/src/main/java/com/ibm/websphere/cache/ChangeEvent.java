/* Stand-in for the application server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.websphere.cache;

public class ChangeEvent extends CacheEvent {
    private static final long serialVersionUID = 1L;
    public static final int NEW_ENTRY = 1;

    public ChangeEvent(Object source, String cacheName, Object id, Object value, int cause) {
        super(source, cacheName, id, value, cause);
    }

    public int getCauseOfChange() { return cause; }
}
