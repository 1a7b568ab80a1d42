package org.quanovik.clbv2.remote.pv;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.tools.Utils;

public final class ProcVarUtils {

	private ProcVarUtils() {
	}

	/**
	 * turns a collection of ints identifiing vars into a collection of human
	 * understandable var names.
	 */
	public static final Collection<String> idToNamed(Collection<Integer> varIds) {
		// Null in gives null out, not an empty collection.
		if (varIds == null)
			return null;
		String[] names = new String[varIds.size()];
		int i = 0;
		// Keeps input order and size: every ID yields one name, with a placeholder for IDs not in
		// VAR_INFO.
		for (int id : varIds) {
			if (ProcVar.VAR_INFO.containsKey(id)) {
				VarInfo vi = ProcVar.VAR_INFO.get(id);
				names[i++] = vi.name;
			} else {
				// unknown variable, add a placeholder name
				names[i++] = String.format("Unknown ID: %08x", id);
			}
		}
		return Collections.unmodifiableCollection(Arrays.asList(names));
	}

	public static <T> T getVar(Control ctrl, int varId, Class<T> clazz)
			throws CommandException {
		// Requests only varId and picks it from the returned map before conversion to clazz.
		return Utils.makeIt(ctrl.clb.getVars(varId).get().get(varId), clazz);
	}
}
