/*
 * Keeps a check box in step with the bits of one integer variable in the cache. It is ticked only
 * when every bit in the mask is set. A click sets or clears those bits in the staged value and
 * stages the result.
 */
package org.quanovik.clbv2.remote.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import org.quanovik.clbv2.remote.pv.VarCache;

public class CheckBoxMaskGlue extends Glue<JCheckBox, Integer> implements ActionListener {

    /**
     * The bits this box controls. initComponent runs inside the Glue constructor before this field
     * is assigned, so initComponent must not read it.
     */
    private final int _mask;

    public CheckBoxMaskGlue(VarCache cache, int varID, int mask, JCheckBox component) {
	super(cache, varID, component, Integer.class);
	_mask = mask;
    }

    @Override
    protected void initComponent() {
	component.addActionListener(this);
    }

    @Override
    protected void variableValueChanged(Integer val) {
	// Needs all mask bits set: with mask 0x6, the value 0x4 leaves the box unticked.
	if((val & _mask) == _mask)
	    component.setSelected(true);
	else
	    component.setSelected(false);

    }

    @Override
    public void actionPerformed(ActionEvent e) {
	Integer curVal = cacheValue();
	// Without a staged value there is nothing to apply the mask to, so the click is not staged.
	if(curVal == null)
	    return;
	if (component.isSelected())
	    curVal |= _mask;
	else
	    curVal &= ~_mask;
	componentValueChanged(curVal);
    }

}
