/*
 * Callback given the IDs whose live or staged values changed in a VarCache.
 */
package org.quanovik.clbv2.remote.pv;

import java.util.Collection;

public interface VariableListener {
    void variablesUpdated(Collection<Integer> varIds);
    void variablesStaged(Collection<Integer> varIds);
}
