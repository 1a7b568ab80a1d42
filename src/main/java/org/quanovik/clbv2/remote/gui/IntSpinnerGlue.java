/*
 * Binds a JSpinner to an integer variable in the cache. Cache updates set the spinner's value, and
 * each spinner change stages the spinner's current value.
 */
package org.quanovik.clbv2.remote.gui;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.quanovik.clbv2.remote.pv.VarCache;

public class IntSpinnerGlue extends Glue<JSpinner, Integer> implements ChangeListener {

    public IntSpinnerGlue(VarCache cache, int varID, JSpinner component) {
        super(cache, varID, component, Integer.class);
    }

    @Override
    protected void variableValueChanged(Integer val) {
        // When the value differs, JSpinner fires a change event, so stateChanged stages this value
        // back into the cache.
        component.setValue(val);
    }

    @Override
    protected void initComponent() {
        component.addChangeListener(this);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Throws ClassCastException if the spinner model yields something other than an Integer.
        componentValueChanged(valueClass.cast(component.getValue()));
    }

}
