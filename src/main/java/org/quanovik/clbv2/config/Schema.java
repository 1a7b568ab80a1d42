/*
 * Keeps schema lines in a TreeSet ordered and deduplicated by SchemaLine id. Adding an id that is
 * already present throws, and iteration is read-only.
 */
package org.quanovik.clbv2.config;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class Schema implements Iterable<SchemaLine> {
    private Set<SchemaLine> _lines = new TreeSet<>();

    public void add(SchemaLine line) {
        if(_lines.contains(line)) throw new IllegalArgumentException("Schema already contains this ID");
        _lines.add(line);
    }

    @Override
    public Iterator<SchemaLine> iterator() {
        return Collections.unmodifiableCollection(_lines).iterator();
    }
}
