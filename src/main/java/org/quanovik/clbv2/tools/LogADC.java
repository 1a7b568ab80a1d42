/*
 * Logs temperature/humidity and power readings from a board once per second, without end. Each
 * line holds the epoch time in seconds, then every value of both variables, separated by
 * semicolons.
 */
package org.quanovik.clbv2.tools;

import java.util.Map;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.tools.Logger;
import org.quanovik.tools.Utils;

public class LogADC {
	private Control _ctrl;
		
	private static final Logger LOG = Logger.get(LogADC.class);
	
	public LogADC(String ip) throws Exception {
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
		// Each deadline is one second after the previous deadline, not after the poll, so lateness
		// does not add up. If a poll ends past its deadline, the sleep is skipped and the next
		// poll starts at once.
		long next = System.currentTimeMillis() + 1000;
		
		while (true) {
			try {
				Map<Integer, Object> values = _ctrl.clb.getVars(ProcVar.SYS_SYS_TEMP_HUM, ProcVar.SYS_PWR_MEAS).get();
				
				final int[] temp = Utils.makeIt(values.get(ProcVar.SYS_SYS_TEMP_HUM), int[].class);
				final int[] pwr = Utils.makeIt(values.get(ProcVar.SYS_PWR_MEAS), int[].class);
				
				System.out.print(System.currentTimeMillis() / 1000);
				for (int i = 0; i < temp.length; ++i)
					System.out.printf(";%d", temp[i]);
				
				for (int i = 0; i < pwr.length; ++i)
					System.out.printf(";%d", pwr[i]);
				
				System.out.println();
			}
			catch (CommandException e) {
				e.printStackTrace();
			}
			
			long now = System.currentTimeMillis();
			int delay = (int) (next - now);
			if (delay > 0)
				Thread.sleep(delay);
			
			next += 1000;
		}
	}
	
	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("logadc <ip>");
		}
		else {
			try {
				LogADC tl = new LogADC(args[0]);
				tl.log();
			}
			catch (Exception e) {
				System.out.println("Failed!");
				e.printStackTrace();
			}
		}
	}
}
