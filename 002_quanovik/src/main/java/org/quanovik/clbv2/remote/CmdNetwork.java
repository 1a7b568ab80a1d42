/*
 * Wraps the network command that sets the mux destination from an IPv4 address.
 */
package org.quanovik.clbv2.remote;

import java.net.Inet4Address;

import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.msg.Response;

public class CmdNetwork extends Control.CommandGroup {
    protected CmdNetwork(Control ctl, MessageProcessor msg) {
        super(ctl, msg);
    }

    public Response<Void> setMuxDest(Inet4Address destTarget) {
        MessageWriter mw = new MessageWriter();
        // The four address bytes are written one at a time, in the order getAddress returns them.
        // No decoder is given for the reply.
        for(int i=0; i<4; ++i) mw.writeI8(destTarget.getAddress()[i]);
        return msg.postCommand(MsgTypes.MSG_NET_MUX_DEST, mw, null, ctl);
    }
}
