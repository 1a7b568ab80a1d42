/*
 * Stand-in for the GUI designer's focus helper of the same name, which no package registry
 * serves: a focus traversal policy that moves through the given components in array order,
 * skipping those that cannot take the focus, and wrapping around at either end.
 */
package org.eclipse.wb.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Arrays;
import java.util.List;

public class FocusTraversalOnArray extends FocusTraversalPolicy {

	private final List<Component> _order;

	public FocusTraversalOnArray(Component[] components) {
		_order = Arrays.asList(components);
	}

	private Component step(Component from, int dir) {
		int n = _order.size();
		int i = _order.indexOf(from);
		if (i < 0) {
			i = dir > 0 ? -1 : n;
		}
		for (int k = 1; k <= n; k++) {
			Component c = _order.get(Math.floorMod(i + dir * k, n));
			if (c.isShowing() && c.isEnabled() && c.isFocusable()) {
				return c;
			}
		}
		return null;
	}

	@Override
	public Component getComponentAfter(Container root, Component c) {
		return step(c, 1);
	}

	@Override
	public Component getComponentBefore(Container root, Component c) {
		return step(c, -1);
	}

	@Override
	public Component getFirstComponent(Container root) {
		return step(null, 1);
	}

	@Override
	public Component getLastComponent(Container root) {
		return step(null, -1);
	}

	@Override
	public Component getDefaultComponent(Container root) {
		return getFirstComponent(root);
	}
}
