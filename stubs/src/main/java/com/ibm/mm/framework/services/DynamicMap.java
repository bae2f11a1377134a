/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.services;

import java.util.Map;

public interface DynamicMap<K, V> extends Map<K, V> {
    void invalidate(Object id);
}
