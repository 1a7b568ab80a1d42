/*
 * Turns process variable IDs into names from ProcVar.VAR_INFO, as an unmodifiable list in the
 * input's iteration order; an ID missing from the table becomes "Unknown ID: " plus eight hex
 * digits, and null input gives null.
 */
package org.quanovik.clbv2.remote.pv;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public final class ProcVarUtils {
    private ProcVarUtils() {};
    
    public static final Collection<String> idToNamed(Collection<Integer> varIds) {
        if (varIds == null) return null;
        
        String[] names = new String[varIds.size()];
        int i = 0;
        for (int id : varIds) {
            if (ProcVar.VAR_INFO.containsKey(id)) {
                VarInfo vi = ProcVar.VAR_INFO.get(id);
                names[i++] = vi.name;
            } else {
                names[i++] = String.format("Unknown ID: %08x", id);
            }   
        }
        return Collections.unmodifiableCollection(Arrays.asList(names));
    }
}
