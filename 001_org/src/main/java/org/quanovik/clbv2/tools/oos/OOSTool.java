/*
 * Drives a group of boards through repeated runs. addClb connects to each board and keys it by the
 * DOM id the board reports. execute first reboots every board and waits for replies, then brings
 * them to STAND_BY. It then loops forever through configure, start, pause and stop. During each
 * run, two UDP receivers fill one shared queue, which is drained every 100 ms. Every state change
 * is sent to all boards and then polled once per second until each board reports the target state.
 * The run counter is written to each board at configuration time and goes up after each stop.
 */
package org.quanovik.clbv2.tools.oos;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.MessageLostException;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.clbv2.remote.pv.ProcVarUtils;
import org.quanovik.tools.Utils;

public class OOSTool {
	private static final int CLB_TDC_PORT = 56015;
	private static final int CLB_AES_PORT = 56016;
	private static final int CLB_MON_PORT = 56017;
	
	private Map<Integer, ControlAndState> _clbCtrl;
	private CLBReceiver _tdcDataRx;
	private CLBReceiver _monDataRx;
	private Queue<CLBData> _queue;
	
	private int _runDuration;
	private int _ppsChan;
	private int _enChanMask;
	private int _run;
	private int _serverIP;
	
	private void  start() {
	}
		
	public OOSTool(int runDuration, int ppsChan, int enChanMask, String serverIP) throws UnknownHostException {
		_run = 0;
		_runDuration = runDuration;
		_ppsChan = ppsChan;
		byte[] data = InetAddress.getByName(serverIP).getAddress();
		if(data.length != 4)
			throw new RuntimeException("Server IP not IPv4");
		
		_serverIP = ((0xff & data[0]) << 24) | ((0xff & data[1]) << 16) | ((0xff & data[2]) << 8) | (0xff & data[3]);
		_clbCtrl = new HashMap<>();
		_queue = new ConcurrentLinkedQueue<>();
		_enChanMask = enChanMask;
		
		// Each receiver starts its own thread in its constructor, so both ports are listening as
		// soon as the tool is built, and both append to the same queue.
		_tdcDataRx = new CLBReceiver(CLB_TDC_PORT, _queue);
		_monDataRx = new CLBReceiver(CLB_MON_PORT, _queue);	
	}
	
	public void stop() {
		// Each join is tried separately, so an interrupt while waiting for the first receiver does
		// not skip shutting down the second.
		try {
			_tdcDataRx.shutdown();
		} catch (InterruptedException e) {
		}
		
		try {
			_monDataRx.shutdown();
		} catch (InterruptedException e) {
		}
	}
	
	public void addClb(String ip) throws UnknownHostException, IOException, CommandException {
		ControlAndState ctrl = new ControlAndState(ip);
		ctrl.setBatchMode(false);
	
		// The map key is the id read back from the board, so a second board reporting the same id
		// replaces the first.
		Integer domId = ProcVarUtils.getVar(ctrl, ProcVar.SYS_DOM_ID, Integer.class);
		_clbCtrl.put(domId, ctrl);
	}
	
	public void resetAll() throws InterruptedException {
		for(Map.Entry<Integer, ControlAndState> entry: _clbCtrl.entrySet()) {
			System.out.printf("Reset CLB with ID %d...\n", entry.getKey());
			ControlAndState ctrl = entry.getValue();
			try {
				// After the boot command, a 2 s pause gives the board time to come back before it
				// is pinged.
				ctrl.sys.boot(1).get();	
				Thread.sleep(2000);
				
				boolean doRetry = true;
				// Up to five pings are tried, and only a lost message leads to another try; any
				// other CommandException jumps to the outer catch, is printed, and the loop moves
				// on to the next board.
				for(int i = 0; i < 5; i++) {
					try {
						ctrl.sys.ping().get();
						doRetry = false;
						break;
					}
					catch (MessageLostException me) {
						//Ignore
					}
				}
				
				if(doRetry)
					throw new RuntimeException("Failed to reset");
				
				// After the reboot, the cached state is refreshed from a direct status read rather
				// than from pending events.
				ctrl.reregister();
				if(!ctrl.isAllState(CmdLogicBoard.ClbState.IDLE)) {
					throw new RuntimeException("Failed to change state");
				}
			
			} catch (CommandException e) {
				e.printStackTrace();
			}
		}		
	}
	
	private void stateChange(CmdLogicBoard.ClbEvent event, CmdLogicBoard.ClbState state) throws InterruptedException {
		System.out.printf("Change state to %s\n", state.name);
		for(Map.Entry<Integer, ControlAndState> entry: _clbCtrl.entrySet()) {
			ControlAndState ctrl = entry.getValue();
			ctrl.clb.event(0xff, event);
		}
		
		boolean allGood = false;
		// The timeout check comes before the sleep, so to runs 0..5 and the boards get six
		// one-second polls before the exception.
		int to = 0;
		while(!allGood) {
			if(to > 5)
				throw new RuntimeException("Failed to change state");
			
			Thread.sleep(1000);
			
			allGood = true;
			for(Map.Entry<Integer, ControlAndState> entry: _clbCtrl.entrySet()) {
				ControlAndState ctrl = entry.getValue();
				if(!ctrl.isAllState(state)) {
					allGood = false;
				}
			}
			to++;
		}
	}

	private void processData(CLBData d) {
		
	}
	
	public void execute() throws InterruptedException {
		resetAll();
		stateChange(CmdLogicBoard.ClbEvent.INIT, CmdLogicBoard.ClbState.STAND_BY);
		
		while(true) {			
			for(Map.Entry<Integer, ControlAndState> entry: _clbCtrl.entrySet()) {
				configDOM(entry.getValue());
			}
		
			stateChange(CmdLogicBoard.ClbEvent.CONFIGURE, CmdLogicBoard.ClbState.READY);	
			stateChange(CmdLogicBoard.ClbEvent.START, CmdLogicBoard.ClbState.RUNNING);
			
			// Counts 100 ms ticks, so 60 seconds gives 600 ticks; time spent in processData adds
			// to the real run length.
			int i = _runDuration*10;
			
			System.out.println("Stuff received");
			
			while(i > 0) {
				// Process all queued data
				CLBData d = _queue.poll();
				while(d != null) {
					processData(d);
					d = _queue.poll();
				}
				//... and now we wait
				Thread.sleep(100);
				i--;
			}
			
			// Pause, wait for packets still in flight, then clear them so leftover data never
			// reaches the next run.
			stateChange(CmdLogicBoard.ClbEvent.PAUSE, CmdLogicBoard.ClbState.PAUSED);
			//Wait for any residual packets
			Thread.sleep(1000);
			//Drain queue
			_queue.clear();
			
			stateChange(CmdLogicBoard.ClbEvent.STOP, CmdLogicBoard.ClbState.STAND_BY);
			
			_run++;
		}		
	}

	private void configDOM(ControlAndState value) {
		// Pushes the current run number, the packed server address and the channel mask, all
		// before CONFIGURE is sent.
		value.clb.setVar(ProcVar.SYS_RUN_NUMBER, _run);
		value.clb.setVar(ProcVar.NET_IPMUX_SRV_IP, _serverIP);		
		value.clb.setVar(ProcVar.OPT_CHAN_ENABLE, _enChanMask);		
	}

	public static void main(String[] args) {
		try {
			// Uses 60 s runs, channel 12 and a mask from Utils.bitMask(12, 18); any of the caught
			// exceptions is printed and main returns.
			OOSTool oosTool = new OOSTool(60, 12, Utils.bitMask(12, 18), "192.168.1.1");
			
			oosTool.addClb("192.168.1.11");
			oosTool.addClb("192.168.1.12");
			oosTool.addClb("192.168.1.13");
			
			oosTool.execute();
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CommandException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
