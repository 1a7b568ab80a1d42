/*
 * Shows a read-only view of a source map cut down to a fixed set of keys that is checked when the
 * view is built. Lookups test the key set first and then read from the source, so values stay live
 * while the keys do not change. Every method that would change the map throws
 * UnsupportedOperationException.
 */
package org.quanovik.tools;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FilterMap<K, V> implements Map<K, V> {
    private Map<K, V> _source;
    private Set<K> _fltr;

    public FilterMap(
        Map<K, V> source,
        Collection<K> fltr
    ) {
        _source = source;
        // A collection that is not a Set is copied into a HashSet, which drops duplicates; a Set
        // that is passed in is only wrapped, so later changes the caller makes to it still show
        // through.
        if (!(fltr instanceof Set))
            fltr = new HashSet<>(fltr);
        _fltr = Collections.unmodifiableSet((Set<K>) fltr);
        
        // Every filter key must be in the source when the view is built, or
        // IllegalArgumentException is thrown; keys later removed from the source are not checked
        // again.
        for(K key : _fltr) {
            if (!_source.containsKey(key))
                throw new IllegalArgumentException("Source does not contain key " + key);
        }
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("clear");
    }

    @Override
    public boolean containsKey(Object key) {
        return _fltr.contains(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return false;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> st = new HashSet<>();
        // Walks the whole source and keeps its own entry objects for the filtered keys.
        for (Entry<K, V> entry : _source.entrySet()) {
            if (_fltr.contains(entry.getKey()))
                st.add(entry);
        }
        return Collections.unmodifiableSet(st);
    }

    @Override
    public V get(Object key) {
        if (_fltr.contains(key))
            return _source.get(key);
        return null;
    }

    @Override
    public boolean isEmpty() {
        return _fltr.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return _fltr;
    }

    @Override
    public V put(K key, V value) {
        throw new UnsupportedOperationException("put");
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        throw new UnsupportedOperationException("putAll");
    }

    @Override
    public V remove(Object key) {
        throw new UnsupportedOperationException("remove");
    }

    @Override
    public int size() {
        return _fltr.size();
    }

    @Override
    public Collection<V> values() {
        // Values come in the filter set's iteration order, and Arrays.asList returns a fixed-size
        // list backed by this array rather than by the source.
        V[] values = (V[]) new Object[_fltr.size()];
        int i = 0;
        for (K key : _fltr) {
            values[i] = _source.get(key);
            i++;
        }
        return Arrays.asList(values);
    }
}
