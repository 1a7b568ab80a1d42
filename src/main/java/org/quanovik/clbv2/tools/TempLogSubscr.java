/*
 * Subscribes to a board's temperature/humidity variable at a one-second interval and logs each
 * pushed update as one line of six values. The event handler is registered before the
 * subscription, so it is in place when updates start arriving.
 */
package org.quanovik.clbv2.tools;

import java.util.Map;

import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.MessageContext;
import org.quanovik.clbv2.remote.msg.MessageEventHandler;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.tools.Logger;
import org.quanovik.tools.Utils;

public class TempLogSubscr {
	private Control _ctrl;
		
	private static final Logger LOG = Logger.get(TempLogSubscr.class);
	
	public TempLogSubscr(String ip) throws Exception {
		_ctrl = new Control(ip);
		_ctrl.sys.ping().get();
		_ctrl.setBatchMode(false);
		_ctrl.sys.eventTarget();
		
		_ctrl.clb.varUpdate.add(new MessageEventHandler<Map<Integer, Object>>() {
			
			@Override
			public void handleEvent(MessageContext context, Map<Integer, Object> values) {
				// The handler expects every update to carry this variable.
				final short[] readings = Utils.makeIt(values.get(ProcVar.SYS_SYS_TEMP_HUM), short[].class);
				TempLogSubscr.this.log(readings);
			}
			
		});
		
		_ctrl.clb.subscribeVars(CmdLogicBoard.Interval.S1,  new int[] {ProcVar.SYS_SYS_TEMP_HUM});

		LOG.info("FPGA[°C] WR[°C]   CLB[°C]  CLB[%%RH] PWR[°C]  SFP[°C]");
	}
	
	public void log(short[] readings) {
		final float[] converted = new float[readings.length];
		
		// Raw readings are in hundredths
		for (int i = 0; i < 6; ++i) {
			converted[i] = 0.01f * readings[i];
		}
		
		// The indexes are reordered to match the header columns, so index 4 fills the second
		// column.
		LOG.info("%3.2f    %3.2f    %3.2f    %3.2f    %3.2f    %3.2f", 
			converted[0],
			converted[4],
			converted[1],
			converted[2],
			converted[3],
			converted[5]);
	}
	
	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("templog <ip>");
		}
		else {
			try {
				TempLogSubscr t = new TempLogSubscr(args[0]);
				// main logs for 100 s, then closes the control.
				Thread.sleep(100000);
				t._ctrl.close();
			}
			catch (Exception e) {
				System.out.println("Failed!");
				e.printStackTrace();
			}
		}
	}
}
