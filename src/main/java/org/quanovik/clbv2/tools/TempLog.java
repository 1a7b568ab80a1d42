/*
 * Logs board temperatures and humidity once per second. The constructor connects and pings the
 * board. log reads the six SYS_SYS_TEMP_HUM values on each tick and prints them scaled. main runs
 * log for a given count or without a limit, then closes the processor.
 */
package org.quanovik.clbv2.tools;

import java.util.Map;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.tools.Logger;
import org.quanovik.tools.Utils;

public class TempLog
{
	private Control _ctrl;
	
	private final static Logger LOG = Logger.get(TempLog.class);

	public TempLog(String ip)
	throws Exception
	{
		_ctrl = new Control(ip);
		_ctrl.sys.ping().get();
		_ctrl.setBatchMode(false);
	}
	
	public void shutdown()
	{
		try {
			_ctrl.getProcessor().close();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void log(int count)
	throws InterruptedException
	{
		long next = System.currentTimeMillis() + 1000;
		
		LOG.info("FPGA[°C] WR[°C]   CLB[°C]  CLB[%%RH] PWR[°C]  SFP[°C]");
		float[] converted = new float[6];
		
		// -1 becomes Integer.MAX_VALUE ticks; zero or any other negative count logs nothing.
		if(count == -1) count = Integer.MAX_VALUE;
		
		while(count > 0) {
			try {
				Map<Integer, Object> values = _ctrl.clb.getVars(ProcVar.SYS_SYS_TEMP_HUM).get();
				short[] readings = Utils.makeIt(values.get(ProcVar.SYS_SYS_TEMP_HUM), short[].class);
	
				for(int i = 0; i < 6; i++) {
					// Readings are in hundredths, so 2345 becomes 23.45.
					converted[i] = 0.01f * (float)readings[i];
				}
	
				// Columns follow the header order, which puts reading 4 second.
				LOG.info("%3.2f   %3.2f   %3.2f   %3.2f   %3.2f   %3.2f", 
						converted[0], converted[4], converted[1], converted[2], converted[3], converted[5]);
			}
			catch (CommandException e) {
				e.printStackTrace();
			}

			long now = System.currentTimeMillis();
			// The schedule is anchored on next, not on now, so time spent reading does not push
			// later ticks back; when a read overruns, the sleep is skipped to catch up.
			int delay = (int)(next - now);
			if(delay > 0) {
				Thread.sleep(delay);
			}
			next += 1000;
			count -= 1;
		}
	}
	
	public static void main(String[] args)
	{
		if(args.length == 0) {
			System.out.println("templog <ip> [<max count>]");
			return;
		}
		
		TempLog tl = null;
		try {
			tl = new TempLog(args[0]);
			tl.log(args.length == 1 ? -1 : Integer.parseInt(args[1]));
		}
		catch(Exception e) {
			System.out.println("Failed!");
			e.printStackTrace();
		}
		
		if(tl != null) tl.shutdown();
	}
}
