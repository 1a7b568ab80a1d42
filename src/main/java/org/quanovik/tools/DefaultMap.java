/*
 * Presents two maps as one: lookups try the subject map first and fall back to the default map,
 * while every write, removal and clear goes only to the subject. Keys, size, emptiness and the
 * snapshots from entrySet and values follow the default map's keys, with subject values laid over
 * them. Both maps are used by reference, so later changes to either show through the next call.
 */
package org.quanovik.tools;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Default map map one map for values not available in another one.
 *
 */
public class DefaultMap<K, V> implements Map<K, V> {
    private Map<K, V> _subject;
    private Map<K, V> _default;

    /**
     * Creates a new default map using subject for the already defined values
     * and dft for the values not defined in subject.
     */
    public DefaultMap(
        Map<K, V> subject,
        Map<K, V> dft
    ) {
        _subject = subject;
        _default = dft;
    }

    @Override
    public void clear() {
        _subject.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        // Counts a key that exists only in the subject, even though keySet, size and entrySet
        // leave such keys out.
        if (_subject.containsKey(key))
            return true;
        return _default.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        if (_subject.containsValue(value))
            return true;
        return _default.containsValue(value);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // With default {a=1, b=2} and subject {b=9, c=3}, the result is a=1 and b=9: overridden
        // keys get a new immutable entry, and c is absent because only default keys are walked.
        Set<Entry<K, V>> st = new HashSet<>();
        for (Entry<K, V> entry : _default.entrySet()) {
            if (_subject.containsKey(entry.getKey())) {
                entry = new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), _subject.get(entry.getKey()));
            }
            st.add(entry);
        }
        return Collections.unmodifiableSet(st);
    }

    @Override
    public V get(Object key) {
        // Uses containsKey rather than a null check, so a subject value of null still overrides
        // the default's value.
        if (_subject.containsKey(key))
            return _subject.get(key);
        return _default.get(key);
    }

    @Override
    public boolean isEmpty() {
        // Looks only at the default map, so a DefaultMap whose values sit only in the subject
        // still reports empty.
        return _default.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return _default.keySet();
    }

    @Override
    public V put(K key, V value) {
        return _subject.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        _subject.putAll(m);
    }

    @Override
    public V remove(Object key) {
        // Removes only from the subject, so afterwards get returns the default's value for that
        // key, if it has one.
        return _subject.remove(key);
    }

    @Override
    public int size() {
        return _default.size();
    }

    @Override
    public Collection<V> values() {
        // Returns a list in the default map's iteration order, with subject values in place of
        // defaults where a key is in both.
        List<V> st = new ArrayList<>();
        for (Entry<K, V> entry : _default.entrySet()) {
            if (_subject.containsKey(entry.getKey())) {
                st.add(_subject.get(entry.getKey()));
            } else {
                st.add(entry.getValue());
            }
        }
        return Collections.unmodifiableList(st);
    }
}
