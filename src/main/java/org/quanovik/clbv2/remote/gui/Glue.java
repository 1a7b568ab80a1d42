package org.quanovik.clbv2.remote.gui;

import java.util.Collection;
import java.util.Collections;

import javax.swing.JComponent;

import org.quanovik.clbv2.remote.pv.VarCache;
import org.quanovik.clbv2.remote.pv.VariableListener;

/**
 * Connects a GUI component (C) to a cached variable (T).
 * The component is assumed to communicate changes via listeners.
 * A Glue-extending class should implement 2 methods (initComponent and variableValueChanged).
 *
 * @param <C> Component class
 * @param <T> Cache data class
 */
public abstract class Glue<C extends JComponent, T> implements VariableListener {

    /**
     * Subclasses must not use their own fields inside initComponent. It runs from this
     * constructor, before those fields are assigned.
     */
    protected final int varID;
    protected final VarCache cache;
    protected final C component;
    protected final Class<T> valueClass;

    public Glue(VarCache cache, int varID, C component, Class<T> valueClass) {
        this.cache = cache;
        this.varID = varID;
        this.valueClass = valueClass;
        this.component = component;

        // Registering here means the component follows every later update of varID. Only
        // variablesUpdated notifications reach the component.
        cache.addVarListener(Collections.singletonList(varID), this);
        initComponent();
    }

    /**
     * This method should make sure the component is properly initialized. Usually it
     * should add the appropriate event listener.
     */
    protected abstract void initComponent();

    /**
     * Subclasses should call this method when the state of the component changes,
     * usually after converting the component data into a new value of <T>.
     * The value is staged in the cache.
     */
    protected void componentValueChanged(T val) {
        cache.stage(varID, val);
    }

    /**
     * Subclasses should implement this method to be notified of a change in the value of the variable.
     * To be implemented just by converting the input to the type expected by the component and passing
     * the result to the appropriate component setter.
     *
     * @param val the new value, never null
     */
    protected abstract void variableValueChanged(T val);

    /**
     * This method can be used by sub-classes to get the current value of the variable.
     * @return the staged value in the cache, or null if there is none.
     */
    public T cacheValue() {
        // Returns null when nothing is staged. Callers use this to skip work they cannot do
        // without a value.
        return cache.getStaged(varID, valueClass, null);
    }
    ////////////// IMPLEMENTATION /////////////////////////////////////

    @Override
    public void variablesUpdated(Collection<Integer> varIds) {
        if (varIds.contains(varID)) {
            T val = cacheValue();
            // This filter is what keeps the never-null promise of variableValueChanged.
            if (val != null)
                variableValueChanged(val);
        }
    }

    /**
     * Staging alone does not refresh the component; only an update does.
     */
    @Override
    public void variablesStaged(Collection<Integer> varIds) {
    }

}
