/*
 * Extends Control with a cached list of per-subsystem board states. The cache is kept current by a
 * stateChange handler attached in the constructor, after sys.eventTarget() has been awaited. The
 * handler writes under the object's lock, as the getters read under it, so readers see a whole
 * list. reregister repeats the eventTarget call and replaces the cache with a direct status read.
 */
package org.quanovik.clbv2.tools.oos;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.MessageContext;
import org.quanovik.clbv2.remote.msg.MessageEventHandler;

public class ControlAndState extends Control {

	private List<CmdLogicBoard.ClbSysState> _state;
	
	public ControlAndState(String ip) throws UnknownHostException, IOException, CommandException {
		super(ip);
		
		sys.eventTarget().get();
		clb.stateChange.add(new MessageEventHandler<List<CmdLogicBoard.ClbSysState>>() {
			@Override
			public void handleEvent(MessageContext context, List<CmdLogicBoard.ClbSysState> value) {
				synchronized (ControlAndState.this) {
					_state = value;	
				}				
			}
		});
	}
	
	public synchronized List<CmdLogicBoard.ClbSysState> getState() {
		return _state;
	}
	
	public synchronized void reregister() throws CommandException {
		sys.eventTarget().get();
		_state = clb.getExtendedStatus().get();
	}
	
	public synchronized boolean isAllState(CmdLogicBoard.ClbState state) {
		// Returns false until the first event or status read has arrived.
		if(_state == null)
			return false;
		
		// True only if every entry matches the requested state; an empty list yields true.
		for(CmdLogicBoard.ClbSysState match: _state) {
			if(match.state != state)
				return false;
		}
		
		return true;
	}
}
