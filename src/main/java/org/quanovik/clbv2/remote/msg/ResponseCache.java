/*
 * Tracks in-flight Response objects by id so replies can be matched with byId. One shared daemon
 * thread calls cleanCache on every registered cache about once a second; cleaning drops completed
 * responses and calls lost() on those pending longer than 10 seconds. Construction registers the
 * cache with that thread, and close() marks the remaining responses lost, empties the map and
 * unregisters it, after which add, remove and byId throw IllegalStateException.
 */
package org.quanovik.clbv2.remote.msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quanovik.tools.Logger;

public class ResponseCache {
    /**
     * Both the thread's tick period and the minimum gap between two cleanings of one cache, in
     * milliseconds; calls from add share this throttle.
     */
    private static final long MIN_CLEAN_INTERVAL = 1000;
    private static final Logger LOG = Logger.get(ResponseCache.class);
    
    private final Map<Integer, Response<?>> _cache;
    private boolean _closed;
    
    private static class CacheCleanThread extends Thread {
        private Set<ResponseCache> _rCache;
        
        public CacheCleanThread() {
            super("ResponseCacheThread");
            _rCache = new HashSet<ResponseCache>();
            setDaemon(true);
            start();
        }
        
        public synchronized void addCache(ResponseCache cache) {
            _rCache.add(cache);
        }
        
        public synchronized void removeCache(ResponseCache cache) {
            _rCache.remove(cache);
        }
        
        @Override
        public void run() {
            // Wake times sit on a fixed 1000 ms grid: if a pass overruns, delay is not positive
            // and the next pass runs at once, e.g. next 2000 reached at time 2500.
            long next = System.currentTimeMillis() + MIN_CLEAN_INTERVAL;
            try {
                while (true) {
                    long delay = next - System.currentTimeMillis();
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                    next += MIN_CLEAN_INTERVAL;
                    // The thread's lock is held for the whole pass, so addCache and removeCache
                    // wait for it, and each cleanCache takes its own cache's lock inside it.
                    synchronized (this) {
                        // One cache that fails does not stop the cleaning of the others.
                        for (ResponseCache r : _rCache) {
                            try {
                                r.cleanCache();
                            } catch (RuntimeException e) {
                                LOG.error("Cache cleaning failed: %s", e.getMessage());
                            }
                        }
                    }
                }
            } catch (InterruptedException ie) {
                LOG.error("Cache cleaning thread failed: %s", ie.getMessage());
            } catch (RuntimeException r) {
                LOG.error("Cache cleaning thread failed: %s", r.getMessage());
            }
        }
    }
    
    /**
     * Created during class initialisation, so the thread starts when ResponseCache is first used.
     */
    private static final CacheCleanThread _cct = new CacheCleanThread();
    
    public ResponseCache() {
        _cache = new HashMap<Integer, Response<?>>();
        _closed = false;
        _cct.addCache(this);
    }
    
    /**
     * Starting at 0 lets the first call clean at once.
     */
    private long _lastClean = 0;
    public synchronized void cleanCache() {
        // A cache closed while the cleaning thread runs has nothing left to clean.
        if (_closed) return;
        long curTime = System.currentTimeMillis();
        if (curTime - _lastClean < MIN_CLEAN_INTERVAL) return;
        _lastClean = curTime;
        
        Iterator<Response<?>> it = _cache.values().iterator();
        // lost() is called only after the iteration, so nothing it does can reach the map while it
        // is being walked.
        List<Response<?>> lost = new LinkedList<Response<?>>();
        while (it.hasNext()) {
            Response<?> resp = it.next();
            if (resp.isCompleted()) {
                it.remove();
            } else if (curTime - resp.createTime > 10000L) {
                lost.add(resp);
                it.remove();
            }
        }
        for (Response<?> resp : lost) {
            resp.lost();
        }
    }
    
    public synchronized void add(Response<?> resp) {
        if (_closed) throw new IllegalStateException("Closed");
        cleanCache();
        if (_cache.containsKey(resp.id)) {
            _cache.get(resp.id).lost(); // Mark as lost, must always be completed
        }
        // The new response replaces the previous one under the same id.
        _cache.put(resp.id, resp);
    }
    
    public synchronized void remove(Response<?> resp) {
        if (_closed) throw new IllegalStateException("Closed");
        if (!_cache.containsKey(resp.id)) return; // Already removed
        // Only the same instance is removed, so a stale response cannot evict a newer one that
        // reused its id.
        if (_cache.get(resp.id) == resp) {
            _cache.remove(resp.id);
        }
    }
    
    public synchronized Response<?> byId(int id) {
        if (_closed) throw new IllegalStateException("Closed");
        return _cache.containsKey(id) ? _cache.get(id) : null;
    }
    
    public void close() {
        try {
            List<Response<?>> copy;
            // The flag and snapshot are taken under the lock, but lost() runs outside it; the
            // finally block clears and unregisters even if a lost() call throws, and also runs
            // when a repeated close returns early.
            synchronized (this) {
                if (_closed) return;
                _closed = true;
                copy = new ArrayList<Response<?>>(_cache.values());
            }
            for (Response<?> resp : copy) {
                resp.lost();
            }
        } finally {
            synchronized (this) {
                _cache.clear();
            }
            _cct.removeCache(this);
        }
    }
}
