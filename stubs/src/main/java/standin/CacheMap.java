/*
 * Stand-in machinery, not the real dynamic cache: one object cache instance. Entries expire after the
 * time to live; changes and invalidations are told to the listeners while listening is enabled.
 */
package standin;

import com.ibm.websphere.cache.ChangeEvent;
import com.ibm.websphere.cache.ChangeListener;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.websphere.cache.InvalidationEvent;
import com.ibm.websphere.cache.InvalidationListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds entries in values and their deadlines in expiry; each entrySet, put and remove first
 * purges expired keys, so a timeout is reported, as TIMEOUT, only on the next such call, and only
 * while listening is on. A time to live of 60 gives now plus 60000 ms; zero or less never expires.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class CacheMap extends AbstractMap implements DistributedMap {

    private final String name;
    private final Map<Object, Object> values = new HashMap<Object, Object>();
    private final Map<Object, Long> expiry = new HashMap<Object, Long>();
    private int timeToLive = -1;
    private boolean listening;
    private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    private final List<InvalidationListener> invalidationListeners = new ArrayList<InvalidationListener>();

    CacheMap(String name) {
        this.name = name;
    }

    private void purge() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<Object, Long>> i = expiry.entrySet().iterator(); i.hasNext();) {
            Map.Entry<Object, Long> e = i.next();
            if (e.getValue() <= now) {
                i.remove();
                invalidated(e.getKey(), values.remove(e.getKey()), InvalidationEvent.TIMEOUT);
            }
        }
    }

    private void invalidated(Object id, Object value, int cause) {
        if (!listening) return;
        for (InvalidationListener l : invalidationListeners) l.fireEvent(new InvalidationEvent(this, name, id, value, cause));
    }

    public synchronized Set entrySet() {
        purge();
        return values.entrySet();
    }

    public synchronized Object put(Object key, Object value) {
        purge();
        expiry.put(key, timeToLive > 0 ? System.currentTimeMillis() + timeToLive * 1000L : Long.MAX_VALUE);
        Object old = values.put(key, value);
        if (listening) for (ChangeListener l : changeListeners) l.cacheEntryChanged(new ChangeEvent(this, name, key, value, ChangeEvent.NEW_ENTRY));
        return old;
    }

    public synchronized Object remove(Object key) {
        purge();
        expiry.remove(key);
        return values.remove(key);
    }

    public synchronized void clear() {
        expiry.clear();
        values.clear();
    }

    public synchronized void invalidate(Object id) {
        invalidated(id, remove(id), InvalidationEvent.EXPLICIT);
    }

    public synchronized void setTimeToLive(int seconds) {
        timeToLive = seconds;
    }

    public synchronized void enableListener(boolean enable) {
        listening = enable;
    }

    public synchronized void addChangeListener(ChangeListener l) {
        changeListeners.add(l);
    }

    public synchronized void addInvalidationListener(InvalidationListener l) {
        invalidationListeners.add(l);
    }
}
