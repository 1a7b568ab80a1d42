/*
 * Connects to a board and logs two process variables, four delta readings and one mu value, once a
 * second forever. The constructor pings first and closes the control if that fails. log() then
 * loops until an exception ends it, and main closes the control in a finally block.
 */
package org.quanovik.clbv2.tools;

import java.util.Map;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.tools.Logger;
import org.quanovik.tools.Utils;

public class WRLog {
	private Control _ctrl;
	
	private static final Logger LOG = Logger.get(WRLog.class);
	
	public WRLog(String ip) throws Exception {
		_ctrl = new Control(ip);
		// A board that does not answer the ping leaves no control open.
		try {
			_ctrl.sys.ping().get();
		} catch (Exception e) {
			_ctrl.close();
			throw e;
		}
	    
		_ctrl.setBatchMode(false);
	}
	
	public void log() throws InterruptedException {
		// next is the absolute target time of the following iteration, kept one second ahead.
		long next = System.currentTimeMillis() + 1000;
		
		float converted[] = new float[6];
		
		while(true) {
			try {
				Map<Integer, Object> values = _ctrl.clb.getVars(ProcVar.NET_WR_DELTA, ProcVar.NET_WR_MU).get();
				// Only the first four delta entries are logged, so the array must hold at least
				// four.
				int readings[] = Utils.makeIt(values.get(ProcVar.NET_WR_DELTA), int[].class);
				int mu = Utils.makeIt(values.get(ProcVar.NET_WR_MU), int.class).intValue();
				
				LOG.info("%d\t%d\t%d\t%d\t%d", readings[0], readings[1], readings[2], readings[3], mu);
			} catch (CommandException e1) {
				e1.printStackTrace();
			}
			
			long now = System.currentTimeMillis();
			int delay = (int) (next - now);
			// If an iteration overran, the delay is negative and there is no sleep. With next at
			// 1000 and now at 1300, the loop runs immediately and next becomes 2000, so the period
			// does not drift.
			if( delay > 0 )
				Thread.sleep(delay);
			next += 1000;
		}
	}
	

	public static void main(String args[]) {
		if( args.length == 0 ) {
			System.out.println("wrlog <ip>");
			return;
		}
		
		try {
			WRLog tl = new WRLog(args[0]);
			try {
				tl.log();
			} finally {
				tl._ctrl.close();
			}
		} catch (Exception e) {
			System.out.println("Failed!");
			e.printStackTrace();
		}
	}
}
