/*
 * Connects to one board and then, once a second, reads a single variable holding an array of
 * shorts and logs the first five, scaled by 0.01, as a row under a fixed header. The constructor
 * blocks on a ping, so an unreachable board fails before logging starts.
 */
package org.quanovik.clbv2.tools;

import java.util.Map;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.tools.Logger;
import org.quanovik.tools.Utils;

public class TempLog {
	
	private Control _ctrl;
	private static final Logger LOG = Logger.get(TempLog.class);

	public TempLog(String ip) throws Exception {
		
		_ctrl = new Control(ip);
		_ctrl.sys.ping().get();
		_ctrl.setBatchMode(false);
	}

	public void log() throws InterruptedException {
		
		// next follows a fixed one-second schedule counted from the start, not from the end of
		// each read, so per-pass delays do not add up.
		long next = System.currentTimeMillis() + 1000;
		LOG.info("FPGA[\u00b0C] WR[\u00b0C]   CLB[\u00b0C]  CLB[%%RH] PWR[\u00b0C] ");
		float[] converted = new float[5];
		
		while (true) {
			try {
				Map<Integer, Object> values = _ctrl.clb.getVars(8732676).get();
				short[] readings = Utils.makeIt(values.get(8732676), short[].class);
				
				// readings are reported in hundredths
				for (int i = 0; i < 5; i++)
					converted[i] = 1e-2f * readings[i];
				
				// Slots 0, 4, 1, 2 and 3 fill the header columns in that order.
				LOG.info("%2.2f    %2.2f    %2.2f    %2.2f    %2.2f   ", converted[0], converted[4], converted[1], converted[2], converted[3]);
				
			} catch (CommandException e) {		
				e.printStackTrace();
			}
			
			long now = System.currentTimeMillis();
			int delay = (int)(next - now);
			// If a pass overran its second, delay is zero or negative and the next read starts at
			// once.
			if (delay > 0)
				Thread.sleep(delay);
			
			next += 1000;
		}
	}

	public static void main(String[] args) {

		if (args.length == 0) {
			System.out.println("templog <ip>");
			return;
		}
		
		try {
			TempLog tl = new TempLog(args[0]);
			tl.log();
		} catch (Exception e) {
			System.out.println("Failed!");
			e.printStackTrace();
		}
	}
}
