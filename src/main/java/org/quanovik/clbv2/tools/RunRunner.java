/*
 * Drives a set of CLBs through repeated runs. main parses the server IP, the CLB IPs and the
 * optional masks and run duration, then registers each board under the DOM ID it reports. execute
 * then cycles every board through INIT, CONFIGURE, START, PAUSE and STOP, without end. Between
 * INIT and CONFIGURE each board is sent the run number, server IP and masks, and the run number
 * grows by one per cycle. Each state change is sent to all boards first, and then the boards are
 * polled until every one reports the target state or the poll limit runs out.
 */
package org.quanovik.clbv2.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.MessageLostException;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.clbv2.remote.pv.ProcVarUtils;
import org.quanovik.clbv2.tools.oos.ControlAndState;
import org.quanovik.tools.SimpleArgumentParser;

public class RunRunner 
{
	/**
	 * Boards keyed by the DOM ID each one reports; a second board reporting the same ID replaces
	 * the first.
	 */
	private Map<Integer, ControlAndState> _clbCtrl;
	/**
	 * Length of the running phase in seconds; main passes the minutes option times 60, so the
	 * default of 5 gives 300.
	 */
	private int _runDuration;
	private int _enChanMask;
	private int _run = 0;
	/**
	 * Server IPv4 address packed big-endian into one int, sent to each board as NET_IPMUX_SRV_IP.
	 */
	private int _serverIP;
	private int _stMask = 0x7;
	
	public RunRunner(int runDuration, String serverIP) 
	throws UnknownHostException
	{
		_runDuration = runDuration;
		byte[] data = InetAddress.getByName(serverIP).getAddress();

		if(data.length != 4)
			throw new RuntimeException("Server IP not IPv4");
		_serverIP = (0xFF & (int)data[0]) << 24 |
		    		(0xFF & (int)data[1]) << 16 |
		    		(0xFF & (int)data[2]) <<  8 |
		    		(0xFF & (int)data[3]); 

		_clbCtrl = new HashMap<Integer, ControlAndState>();
		// All 31 low bits set, the same default main uses when no tdcmask is given.
		_enChanMask = Integer.MAX_VALUE;
	}

	public void stop()
	{
	}
	
	public void addClb(String ip)
	throws UnknownHostException, IOException, CommandException
	{
		ControlAndState ctrl = new ControlAndState(ip);
        ctrl.setBatchMode(false);
    	// The DOM ID is read back from the board itself and becomes the map key.
    	Integer domId = ProcVarUtils.getVar(ctrl, ProcVar.SYS_DOM_ID, Integer.class);
    	_clbCtrl.put(domId, ctrl);
	}
	
	public void resetAll()
	throws InterruptedException
	{
		for(Map.Entry<Integer, ControlAndState> entry : _clbCtrl.entrySet()) {
			
			// reset here
			System.out.printf("Reset CLB with ID %d...\n", entry.getKey());
			ControlAndState ctrl = entry.getValue();
			
			try {
				// Boot, then give the board two seconds before pinging it; up to five pings are
				// tried, and a lost message only moves on to the next try.
				ctrl.sys.boot(1).get();
				
				Thread.sleep(2000);
				
				boolean alive = false;
				for(int i = 0; i < 5; i++) {
					try {
						ctrl.sys.ping().get();
						alive = true;
						break;
					}
					catch(MessageLostException me) {
					}
				}
				
				if(!alive) {
					throw new RuntimeException("Failed to reset");
				}
				
				// Once the board answers, it is re-registered and must then report IDLE; a
				// CommandException on one board is printed and the loop goes on to the next board.
				ctrl.reregister();
				if(!ctrl.isAllState(CmdLogicBoard.ClbState.IDLE)) {
					throw new RuntimeException("Failed to change state");
				}
			}
			catch (CommandException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void stateChange(CmdLogicBoard.ClbEvent event, CmdLogicBoard.ClbState state)
	throws InterruptedException
	{
		System.out.printf("Change state to %s\n", state.name);
		
		for(Map.Entry<Integer, ControlAndState> entry : _clbCtrl.entrySet()) {
			ControlAndState ctrl = entry.getValue();
			// Every board gets the event, with 255 as the first argument, before any polling
			// starts.
			ctrl.clb.event(255, event);
		}

		boolean allGood = false;
		int to = 0;
		while(!allGood) {
			// Polls once per second; after six polls without every board in the target state it
			// returns with no error, and execute carries on.
			if(to > 5) return;
			
			Thread.sleep(1000);
			
			allGood = true;
			for(Map.Entry<Integer, ControlAndState> entry : _clbCtrl.entrySet()) {
				ControlAndState ctrl = entry.getValue();
				if(!ctrl.isAllState(state)) {
					allGood = false;
				}
			}
			
			to += 1;
		}
	}
	
	public void execute()
	throws InterruptedException
	{
		while(true) {
			// Each cycle: INIT to STAND_BY, configure, CONFIGURE to READY, START to RUNNING, wait
			// out the run, PAUSE, then STOP back to STAND_BY.
			stateChange(CmdLogicBoard.ClbEvent.INIT, CmdLogicBoard.ClbState.STAND_BY);
			
			for(Map.Entry<Integer, ControlAndState> entry : _clbCtrl.entrySet()) {
				try {
					// Configuration is done in STAND_BY, so the values are in place before
					// CONFIGURE; a RuntimeException from one board is dropped so the others still
					// get configured.
					configDOM(entry.getValue());
				}
				catch(RuntimeException re) {
				}
			}
			
			Thread.sleep(3000);
			stateChange(CmdLogicBoard.ClbEvent.CONFIGURE, CmdLogicBoard.ClbState.READY);
			Thread.sleep(1000);
	
			stateChange(CmdLogicBoard.ClbEvent.START, CmdLogicBoard.ClbState.RUNNING);
	
			// The long multiply keeps large durations from overflowing int milliseconds.
			Thread.sleep(_runDuration * 1000L);
	
			stateChange(CmdLogicBoard.ClbEvent.PAUSE, CmdLogicBoard.ClbState.PAUSED);
			Thread.sleep(1000);
			stateChange(CmdLogicBoard.ClbEvent.STOP, CmdLogicBoard.ClbState.STAND_BY);
			
			// The next cycle's configDOM sends this new value, so runs are numbered 0, 1, 2 and so
			// on.
			_run += 1;
		}
	}
	
	private void setStMask(int mask)
	{
		_stMask = mask;
	}
	
	public void setTdcMask(int mask)
	{
		_enChanMask = mask;
	}
	
	private void configDOM(ControlAndState value)
	{
		value.clb.setVar(ProcVar.SYS_RUN_NUMBER, _run);
		value.clb.setVar(ProcVar.NET_IPMUX_SRV_IP, _serverIP);
		value.clb.setVar(ProcVar.OPT_CHAN_ENABLE, _enChanMask);
		value.clb.setVar(ProcVar.SYS_SYS_RUN_ENA, _stMask);
	}
	
	public static void main(String[] args)
	{
		final SimpleArgumentParser sap = new SimpleArgumentParser("RunRunner");
	    sap.addPositionalArgument("svrip", SimpleArgumentParser.ArgType.STRING, "Server IP", false);
	    sap.addPositionalArgument("clbip", SimpleArgumentParser.ArgType.STRING, "CLB IPs", true);
		sap.addArgument("tdcmask", SimpleArgumentParser.ArgType.INT, "TDC mask", false);
		sap.addArgument("rundur", SimpleArgumentParser.ArgType.INT, "Run duration in minutes", false);
		sap.addArgument("stmmask", SimpleArgumentParser.ArgType.INT, "State-machine mask", false);
		
		try {
		    sap.parse(args);

		    // rundur is given in minutes and converted to seconds here; missing options take the
		    // defaults 5, 0x7 and Integer.MAX_VALUE.
		    RunRunner runRunner = new RunRunner(sap.intValue("rundur", 5) * 60, sap.textValue("svrip"));
		    runRunner.setStMask(sap.intValue("stmmask", 0x7));
		    runRunner.setTdcMask(sap.intValue("tdcmask", Integer.MAX_VALUE));
	
		    for(String ip : sap.textValues("clbip")) {
			    runRunner.addClb(ip);
		    }
	
		    runRunner.execute();
		}
		catch(UnknownHostException uhe) {
			uhe.printStackTrace();
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
		catch(CommandException ce) {
			ce.printStackTrace();
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		catch(RuntimeException re) {
			// Runtime errors, argument errors included, print their message, flush stderr and
			// pause 10 ms before the help text is printed.
			System.err.println(re.getMessage());
			System.err.flush();

			try { Thread.sleep(10); } catch(InterruptedException ie) { ie.printStackTrace(); }
			sap.printHelp();
		}
	}
}
