/*
 * Command-line debug tool that connects to a board, confirms it answers a ping, and can peek one
 * bus word. Only the "peek" option is handled. Any exception, including a bad hex address, prints
 * "Failed!". The connection is closed whenever construction succeeded.
 */
package org.quanovik.clbv2.tools;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.MessageLostException;

public class DebugTool {
	private Control _ctrl;
	
	public DebugTool(String ip) throws Exception {
		_ctrl = new Control(ip);
		_ctrl.setBatchMode(false);
		
	    try {
	    	_ctrl.sys.ping().get();
	    } catch(MessageLostException ex) {
	    	close();
	    	throw new RuntimeException("Could not connect");
	    }
	}
	
	public void close() {
		try {
			_ctrl.close();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String args[]) {
		if( args.length < 2 ) {
			System.out.println("debug <ip> <option> [<args>]");
			System.out.println("  where <option> is:");
			System.out.println("  peek <addr>  - peeks bus address. Addr must be in hex");
			return;
		}
		
		DebugTool dt = null;
		try {
			dt = new DebugTool(args[0]);
			if( args[1].equals("peek") ) {
				if( args.length == 3 ) {
					// The address is parsed as hexadecimal, so "1f" becomes 31.
					dt.peek(Long.parseLong(args[2], 16));
				} else 
					System.out.println("Peek expects an argument");
			} else {
				System.out.printf("unknown option: %s\n", args[1]);
			}
		} catch (Exception e) {
			System.out.println("Failed!");
			e.printStackTrace();
		}
		
		if( dt != null)
			dt.close();
	}
	
	private void peek(long addr) throws CommandException {
		// Masking with 0xFFFFFFFFL prints the word as unsigned 32-bit; a word of -1 shows as
		// ffffffff.
		long val = _ctrl.dbg.busRead(addr, 1).get()[0] & 0xFFFFFFFFL;
		System.out.printf("Addr %08x: %08x\n", addr, val);
	}

}
