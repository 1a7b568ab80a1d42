/*
 * Sends network commands to the remote target: setting a mux destination address, and adjusting,
 * querying and acknowledging a wavelength tuning state. Each call packs an optional payload into a
 * MessageWriter and posts it through the inherited message processor. Calls without a decoded
 * reply pass a null decoder, while getWlInfo decodes its reply into a WlTuneInfo.
 */
package org.quanovik.clbv2.remote;

import java.net.Inet4Address;

import org.quanovik.clbv2.remote.msg.MessageDecoder;
import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.msg.MessageReader;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.msg.Response;

public class CmdNetwork extends Control.CommandGroup {

    public static final int WL_TUNE_STATE_IDLE = 0;
    public static final int WL_TUNE_STATE_BUSY = 1;
    public static final int WL_TUNE_STATE_WAITACK = 2;
    public static final int WL_TUNE_STATE_ERROR = 7;

    public static final int WL_TUNE_PROC_NONE = 0;
    public static final int WL_TUNE_PROC_EOPTOLINK = 1;
    public static final int WL_TUNE_PROC_OESOLUTIONS = 2;
    public static final int WL_TUNE_PROC_SIMULATION = 3;

    /**
     * Holds the reply of getWlInfo. The constructor reads the fields in wire order (signed byte,
     * signed byte, unsigned 16-bit, 32-bit), so reordering the reads would misparse the message.
     */
    public static class WlTuneInfo {

        public final byte tuneProc;
        public final byte tuneState;
        public final int laserTemp;
        public final int tuneWord;

        private WlTuneInfo(MessageReader mr) {
            tuneProc = mr.readI8();
            tuneState = mr.readI8();
            laserTemp = mr.readU16();
            tuneWord = mr.readI32();
        }
    }

    protected CmdNetwork(final Control ctl, final MessageProcessor msg) {
        super(ctl, msg);
    }

    public Response<Void> setMuxDest(Inet4Address destTarget) {
        MessageWriter mw = new MessageWriter();
        for (int i = 0; i < 4; i++)
            mw.writeI8(destTarget.getAddress()[i]);
        return msg.postCommand(MsgTypes.MSG_NET_MUX_DEST, mw, null, ctl);
    }

    public Response<Void> changeWLTuneWord(int delta) {
        MessageWriter mw = new MessageWriter();
        mw.writeBoolean(true);
        mw.writeI32(delta);
        return msg.postCommand(MsgTypes.MSG_NET_WL_TUNE_SET, mw, null, ctl);
    }

    public Response<WlTuneInfo> getWlInfo() {
        return msg.postCommand(MsgTypes.MSG_NET_WL_TUNE_INFO, null, new MessageDecoder<WlTuneInfo>() {
            @Override
            public WlTuneInfo decodeMessage(MessageReader mr) {
                return new WlTuneInfo(mr);
            }
        }, ctl);
    }

    public Response<Void> sendWlAck() {
        return msg.postCommand(MsgTypes.MSG_NET_WL_TUNE_ACK, null, null, ctl);
    }

}
