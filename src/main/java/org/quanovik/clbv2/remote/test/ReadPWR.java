/*
 * Reads one board variable and prints it as a power-board table of voltages, currents, a DAC
 * control level and a temperature. The constructor connects, disables batch mode, sends an INIT
 * event and waits two seconds. read() registers an asynchronous handler on the getVars response
 * and flushes the request. The handler then prints the values from the response thread, which is
 * why main waits before calling close.
 */
package org.quanovik.clbv2.remote.test;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.UnknownHostException;
import java.util.Map;

import javax.swing.JFrame;

import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.ResponseHandler;

public class ReadPWR {

	private Control      _ctrl;
	private JFrame		 _frame;

	public static void main(String args[]) throws InterruptedException, UnknownHostException, IOException, CommandException {
		if( args.length == 1 ) {
			ReadPWR test = new ReadPWR(args[0]);
			test.read();
			Thread.sleep(2000);	// the response arrives asynchronously, so wait for it before closing
			test.close();
		} else {
			System.out.println("run as: readpwr <ip>");
		}
	}

	public void read() {
		int ids[]= new int[1];
		ids[0] = 0x514011;
		// The call returns at once. The handler attached next receives the id-to-value map when it
		// arrives.
		Response<Map<Integer, Object>> resp = _ctrl.clb.getVars(ids);

		resp.setHandler(new ResponseHandler<Map<Integer, Object>>() {
			@Override public void responseValue(Response<Map<Integer, Object>> r, Map<Integer, Object> value) {
				// A null map produces no output.
				if( value == null )
					return;

				for( Map.Entry<Integer, Object> entry : value.entrySet() ) {
					Object data = entry.getValue();

					// This switch only prints a header line for the known id. Every entry falls
					// through to the same array decoding.
					switch (entry.getKey()) {
						case 0x514011:
							System.out.println("Power board readout:");
							break;
					}

					// A non-array value prints "not arr". An array of any length other than 18 is
					// skipped silently.
					if (data.getClass().isArray()) {
						int len = java.lang.reflect.Array.getLength(data);
						if( len == 18 ) {
							// Index layout used here: indices 0–7 hold currents in mA, and indices
							// 8–17 hold levels. A rail usually pairs current index i with level
							// index i+10; for example, 1.0 V reads current 1 and level 11.
							Number pwr1Vcur = Number.class.cast( Array.get(data, 1 ));
							Number pwr1Vlvl = Number.class.cast( Array.get(data, 11) );
							System.out.println(String.format("1.0 V    : %d mV\t%d mA", (Integer) pwr1Vlvl, (Integer) pwr1Vcur));
							Number pwr1V8cur = Number.class.cast( Array.get(data, 2 ));
							Number pwr1V8lvl = Number.class.cast( Array.get(data, 12) );
							System.out.println(String.format("1.8 V    : %d mV\t%d mA", (Integer) pwr1V8lvl, (Integer) pwr1V8cur));
							Number pwr2V5cur = Number.class.cast( Array.get(data, 3 ));
							Number pwr2V5lvl = Number.class.cast( Array.get(data, 13) );
							System.out.println(String.format("2.5 V    : %d mV\t%d mA", (Integer) pwr2V5lvl, (Integer) pwr2V5cur));
							Number pwr3V3cur = Number.class.cast( Array.get(data, 4 ));
							Number pwr3V3lvl = Number.class.cast( Array.get(data, 14) );
							System.out.println(String.format("3.3 V    : %d mV\t%d mA", (Integer) pwr3V3lvl, (Integer) pwr3V3cur));
							Number pwr3V3PMTcur = Number.class.cast( Array.get(data, 6 ));
							Number pwr3V3PMTlvl = Number.class.cast( Array.get(data, 16) );
							System.out.println(String.format("3.3 V PMT: %d mV\t%d mA", (Integer) pwr3V3PMTlvl, (Integer) pwr3V3PMTcur));
							Number pwr5Vcur = Number.class.cast( Array.get(data, 5 ));
							Number pwr5Vlvl = Number.class.cast( Array.get(data, 15) );
							System.out.println(String.format("5.0 V    : %d mV\t%d mA", (Integer) pwr5Vlvl, (Integer) pwr5Vcur));
							// The 12 V rail breaks the i+10 pairing: its current is at 0 and its
							// level at 9.
							Number pwr12Vcur = Number.class.cast( Array.get(data, 0 ));
							Number pwr12Vlvl = Number.class.cast( Array.get(data, 9) );
							System.out.println(String.format("12.0 V   : %d mV\t%d mA", (Integer) pwr12Vlvl, (Integer) pwr12Vcur));
							// VLED pairs current 7 with level 8. Index 17 is the DAC control level
							// and index 10 the temperature, neither of which has a current.
							Number pwrVLEDcur = Number.class.cast( Array.get(data, 7 ));
							Number pwrVLEDlvl = Number.class.cast( Array.get(data, 8) );
							System.out.println(String.format("VLED     : %d mV\t%d mA", (Integer) pwrVLEDlvl, (Integer) pwrVLEDcur));
							Number pwrDACCTLlvl= Number.class.cast( Array.get(data, 17) );
							System.out.println(String.format("DAC CTRL : %d mV", (Integer) pwrDACCTLlvl));
							Number pwrTEMPlvl = Number.class.cast( Array.get(data, 10) );
							System.out.println(String.format("Temp.    : %d mC", (Integer) pwrTEMPlvl));
						}
					} else {
						System.out.println("not arr");
					}
				}
			}

			@Override
			public void responseException(Response<Map<Integer, Object>> r, Exception e) {
				e.printStackTrace();
			}
		});
		// flush sends the queued getVars request. Without it the handler would not be invoked.
		_ctrl.flush();
	}

	public ReadPWR(String ip) throws UnknownHostException, IOException, CommandException, InterruptedException {
		if( _ctrl == null ) {
			try {
				this._ctrl = new Control(ip);
				this._ctrl.setBatchMode(false);

				// A 255 argument and INIT are sent to the logic board. get() blocks until the
				// board acknowledges them.
				this._ctrl.clb.event(255, CmdLogicBoard.ClbEvent.INIT).get();
				
				Thread.sleep(2000);
			
			} catch( Exception e ) {
				// A control that was opened is closed again, and the caller gets the error.
				e.printStackTrace();
				if( _ctrl != null ) close();
				// Because the catch rethrows e, Java's precise rethrow lets it pass through the
				// declared checked exceptions.
				throw e;
			}
		}
   }
	
   public void close() {
		try {
			this._ctrl.close();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
   }
}
