/*
 * Command-line tool that prints every known process variable of one board. It collects all ids
 * from ProcVar.VAR_INFO, sorts them, fetches them with a single getVars request, and prints each
 * returned id in hex with its name and formatted value. On an error it prints the exception class
 * and message and exits with status 1.
 */
package org.quanovik.clbv2.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.clbv2.remote.pv.VarInfo;
import org.quanovik.tools.Utils;

public class ProcVarList {

	
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.out.println("procvalist <clbip>");
			return;
		}
		
		Control ctrl = new Control(args[0]);
		
		try {
			
			// Get var list
			int[] ids = Utils.makeIt(new ArrayList<>(ProcVar.VAR_INFO.keySet()), int[].class);
			// Sorting makes the output appear in ascending id order.
			Arrays.sort(ids);
			
			Map<Integer, Object> values = ctrl.clb.getVars(ids).get();
			
			// Selection
			for(int id: ids) {
				// Ids that the board did not include in its reply are left out without notice.
				if(values.containsKey(id)) {
					VarInfo ve = ProcVar.VAR_INFO.get(id);
					System.out.printf("%08x %20s  %s\n", ve.id, ve.name, ve.format(values.get(id), false));
				}
			}
			
		} catch (Exception e) {			
			System.err.printf("Error (class=%s): %s", e.getClass().getSimpleName(), e.getMessage());
			System.exit(1);
		}
		finally {			
			ctrl.close();			
		}
	}
}
