package com.ibm.mm.was.core;

import com.ibm.mm.framework.IPlatformService;
import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.services.DynamicMap;
import com.ibm.mm.framework.services.IDynamicCacheMapService;
import com.ibm.websphere.cache.ChangeEvent;
import com.ibm.websphere.cache.ChangeListener;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.websphere.cache.DynamicCacheAccessor;
import com.ibm.websphere.cache.InvalidationEvent;
import com.ibm.websphere.cache.InvalidationListener;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Dynamic cache, based on the cache map implementation in WebSphere Application
 * Server.
 * <p>
 * <strong>Important </strong>
 * <p>
 * Application developers must not implement, extend, and instantiate the
 * service classes. This feature is not supported. Instead, application
 * developers should obtain the service objects from the public services&acute;
 * factory. Service interfaces are marked <code>public</code>, but
 * implementations are not considered to be public.
 * 
 * @see com.ibm.mm.framework.IPlatformService
 */
public class DynamicCacheMapService
        implements IPlatformService, IDynamicCacheMapService, ChangeListener, InvalidationListener {

    private static final String COPYRIGHT = "Licensed Materials - Property of IBM, , (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    /**
     * Logger
     */
    private static final LogMgr logger = Log.get(DynamicCacheMapService.class);

    // ===========================================================
    //
    // IDynamicCacheMapService methods
    //
    // ===========================================================

    /**
     * Looks up a <code>DistributedMap</code> and wraps it as a
     * <code>DynamicMap</code>.
     * 
     * @param name
     *            The JNDI name of the distributed map to look up.
     * @param keyType
     *            Marker for the key type of the map.
     * @param valueType
     *            Marker for the value type of the map.
     * @return The cache map for the given logical name, or null if dynamic
     *         caching is disabled or the map cannot be found.
     */
    public <K, V> DynamicMap<K, V> createDynamicMap(String name, K[] keyType, V[] valueType) {
        // Returns null, not a map, when dynamic caching is off, so callers must handle a null
        // result.
        if (!DynamicCacheAccessor.isCachingEnabled()) {
            if (logger.isTraceDebugEnabled())
                logger.traceDebug("createDynamicMap",
                        "Dynamic Caching is not enabled on the server. Returning plain Map");
            return null;
        }
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceEntry("createDynamicMap", name);
        }
        InitialContext ctx = null;
        try {
            Properties props = new Properties();
            // Names the WebSphere naming factory explicitly so the lookup does not depend on the
            // default JNDI environment of the calling thread.
            props.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.websphere.naming.WsnInitialContextFactory"); //$NON-NLS-1$
            ctx = new InitialContext(props);
            DistributedMap dm = (DistributedMap) ctx.lookup(name);

            if (dm != null) {
                // Default passed to setTimeToLive when no usable value is configured.
                int timeToLive = 1800;

                // The config key is the JNDI name with a fixed prefix. For example,
                // "services/cache/navigation/mashupInstance" reads
                // "com.ibm.mashups.services/cache/navigation/mashupInstance".
                String propertyName = "com.ibm.mashups." + name;

                String value = Platform.getInstance().getConfigService().getString(propertyName);

                // A missing or empty value keeps 1800. A non-numeric value prints its stack trace
                // and also keeps 1800.
                if (value != null && value.length() > 0) {
                    // if something is specified for the TTL
                    try {
                        timeToLive = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                }

                // Any TTL still equal to 1800 is replaced for these three maps, including one
                // configured as exactly 1800. Each map then gets its own value: 1860, 1920 or
                // 1960.
                if (timeToLive == 1800) {
                    if ("com.ibm.mashups.services/cache/navigation/mashupInstance".equals(propertyName)) {
                        timeToLive = 1860;
                    } else if ("com.ibm.mashups.services/cache/catalog/mashupInstance".equals(propertyName)) {
                        timeToLive = 1920;
                    } else if ("com.ibm.mashups.services/cache/user/mashupInstance".equals(propertyName)) {
                        timeToLive = 1960;
                    }
                }

                dm.setTimeToLive(timeToLive);

                // Listeners are attached only if debug tracing is on when the map is created.
                // Turning tracing on later adds none. The listener callbacks only log.
                if (logger.isTraceDebugEnabled()) {
                    logger.traceDebug("createDynamicMap", "set time to live " + timeToLive + " for " + name);
                    dm.enableListener(true);
                    dm.addChangeListener(this);
                    dm.addInvalidationListener(this);
                    dm.enableListener(true);
                }

                if (logger.isTraceEntryExitEnabled()) {
                    logger.traceExit("createDynamicMap");
                }

                if (logger.isTraceEntryExitEnabled()) {
                    logger.traceExit("createDynamicMap", dm);
                }
                // Every map found by the lookup is wrapped. A null lookup result falls through to
                // the null return below.
                return new HashMapWrapper<K, V>(dm);

            }
        } catch (NamingException e) {
            // A failed lookup is logged, not thrown, and the method returns null.
            if (logger.isErrorEnabled())
                logger.error("createDynamicMap", "DYNAMIC_CACHE_SERVICE_ERROR_1", new Object[] { name });
        } finally {
            // The naming context is released on every path; the map found stays usable.
            try {
                if (ctx != null)
                    ctx.close();
            } catch (NamingException e) {
                // nothing more to release
            }
        }
        if (logger.isTraceEntryExitEnabled()) {
            logger.traceExit("createDynamicMap");
        }

        return null;
    }

    /**
     * Wrapper class for the WAS DistributedMap
     * 
     */
    private class HashMapWrapper<K, V> implements DynamicMap<K, V> {

        /**
         * Every Map operation is delegated to this DistributedMap. The casts to V are unchecked,
         * so an entry of another type fails only where the caller uses it.
         */
        private final DistributedMap dm;

        public HashMapWrapper(DistributedMap aDm) {
            this.dm = aDm;
        }

        public void clear() {
            dm.clear();

        }

        public boolean containsKey(Object key) {
            return dm.containsKey(key);
        }

        public boolean containsValue(Object value) {
            return dm.containsValue(value);
        }

        public Set<java.util.Map.Entry<K, V>> entrySet() {
            return dm.entrySet();
        }

        public V get(Object key) {
            return (V) dm.get(key);
        }

        public boolean isEmpty() {
            return dm.isEmpty();
        }

        public Set<K> keySet() {
            return dm.keySet();
        }

        public V put(K key, V value) {
            return (V) dm.put(key, value);
        }

        public void putAll(Map<? extends K, ? extends V> t) {

            dm.putAll(t);
        }

        public V remove(Object key) {
            return (V) dm.remove(key);
        }

        public int size() {
            return dm.size();
        }

        public Collection<V> values() {
            return dm.values();
        }

        public void invalidate(Object id) {
            // Goes through the cache's own invalidation, so invalidation listeners on the map are
            // notified.
            dm.invalidate(id);
        }

    }

    /**
     * Log in debug level whenever a cache entry changes
     * 
     * @param event
     *            The Event that contains the entry that changed
     */
    public void cacheEntryChanged(ChangeEvent event) {
        // Only logs. Nothing is changed in response to the event.
        if (logger.isTraceDebugEnabled()) {
            logger.traceDebug("cacheEntryChanged", "getCacheName = " + event.getCacheName());
            logger.traceDebug("cacheEntryChanged", "getCauseOfChange = " + event.getCauseOfChange());
            logger.traceDebug("cacheEntryChanged", "getTimeStamp = " + event.getTimeStamp());
            logger.traceDebug("cacheEntryChanged", "getId = " + event.getId());
            logger.traceDebug("cacheEntryChanged", "getSource = " + event.getSource());
            logger.traceDebug("cacheEntryChanged", "getValue = " + event.getValue());
        }
    }

    /**
     * Log in debug level whenever an Invalidation Event fires
     * 
     * @param event
     *            The Invalidation Event
     */
    public void fireEvent(InvalidationEvent event) {
        // Only logs, like cacheEntryChanged.
        if (logger.isTraceDebugEnabled()) {
            logger.traceDebug("fireEvent", "getCacheName = " + event.getCacheName());
            logger.traceDebug("fireEvent", "getCauseOfInvalidation = " + event.getCauseOfInvalidation());
            logger.traceDebug("fireEvent", "getSourceOfInvalidation = " + event.getSourceOfInvalidation());
            logger.traceDebug("fireEvent", "getTimeStamp = " + event.getTimeStamp());
            logger.traceDebug("fireEvent", "getId = " + event.getId());
            logger.traceDebug("fireEvent", "getSource = " + event.getSource());
            logger.traceDebug("fireEvent", "getValue = " + event.getValue());
        }
    }


}
