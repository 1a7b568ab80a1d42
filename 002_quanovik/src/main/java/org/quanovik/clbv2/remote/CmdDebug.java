/*
 * Builds the debug bus-access commands. Each method packs an address and its payload into a
 * MessageWriter, posts it through the inherited msg processor with ctl, and returns an
 * asynchronous Response decoded by the matching StdDecoders entry.
 */
package org.quanovik.clbv2.remote;

import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.StdDecoders;

/**
 * Debugging interface to various parts of the board
 */
public class CmdDebug extends Control.CommandGroup {
    CmdDebug(Control ctl, MessageProcessor control) {
        super(ctl, control);
    }

    public Response<int[]> busRead(long address, int len) {
        MessageWriter mw = new MessageWriter();
        // The long address is narrowed to 32 bits, so high bits are dropped. The length is cast to
        // short, so values above 32767 wrap; for example 40000 becomes -25536.
        mw.writeI32((int)address);
        mw.writeI16((short)len);
        return msg.postCommand(MsgTypes.MSG_DBG_BUS_READ, mw, StdDecoders.VAR_INT_ARR, ctl);
    }

    public Response<Void> busWrite(int address, int[] data)
    {
        MessageWriter mw = new MessageWriter();
        mw.writeI32(address);
        mw.writeIntArray(data, true);
        return msg.postCommand(MsgTypes.MSG_DBG_BUS_WRITE, mw, StdDecoders.VOID, ctl);
    }

    public Response<int[]> busRmw(int address, int[] data, int[] mask) {
        MessageWriter mw = new MessageWriter();
        mw.writeI32(address);
        mw.writeIntArray(data, true);
        // The mask is written after the data, with the same flag as the data.
        mw.writeIntArray(mask, true);
        return msg.postCommand(MsgTypes.MSG_DBG_BUS_RMW, mw, StdDecoders.VAR_INT_ARR, ctl);
    }
}
