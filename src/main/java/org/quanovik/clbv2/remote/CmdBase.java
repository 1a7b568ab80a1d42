/*
 * Sends base-board commands: configure and reset with no payload, several text commands that each
 * send one string and decode a string reply, and a BPS debug command with its own binary reply
 * decoder. All calls go through the inherited message processor with a type from MsgTypes. The
 * text commands differ only in that type, except dbgEdfaCmd, which decodes with STRING_LINIENT,
 * and dbgEdfaCmdReply, which sends "lpmi" as a second string.
 */
package org.quanovik.clbv2.remote;

import org.quanovik.clbv2.remote.msg.MessageDecoder;
import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.msg.MessageReader;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.StdDecoders;

public class CmdBase extends Control.CommandGroup {

    
    CmdBase(final Control ctl, final MessageProcessor control) {
        super(ctl, control);
    }

    /**
     * Issue "Configure" command to base board.
     */
    public Response<Void> configure() {
        return msg.postCommand(MsgTypes.MSG_BSE_CONFIGURE, null, null, ctl);
    }

    public Response<Void> reset() {
        return msg.postCommand(MsgTypes.MSG_BSE_RESET, null, null, ctl);
    }

    public Response<String> dbgEdfaCmd(String cmd) {
        MessageWriter mw = new MessageWriter();
        mw.writeString(cmd);
        return msg.postCommand(
                MsgTypes.MSG_BSE_EDFA_DBG_CMD, mw, StdDecoders.STRING_LINIENT, ctl
        );
    }

    public Response<String> lpmiCmd(String cmd) {
        MessageWriter mw = new MessageWriter();
        mw.writeString(cmd);
        return msg.postCommand(MsgTypes.MSG_BSE_LPMI_CMDRPLY, mw, StdDecoders.STRING, ctl);
    }

    public Response<String> mlcCmd(String cmd) {
        MessageWriter mw = new MessageWriter();
        mw.writeString(cmd);
        return msg.postCommand(MsgTypes.MSG_BSE_MLC_CMDRPLY, mw, StdDecoders.STRING, ctl);
    }

    public Response<String> mlcStartCmd(String cmd) {
        MessageWriter mw = new MessageWriter();
        mw.writeString(cmd);
        return msg.postCommand(MsgTypes.MSG_BSE_MLCSTART_CMDRPLY, mw, StdDecoders.STRING, ctl);
    }

    public Response<String> edfaXCmd(String cmd) {
        MessageWriter mw = new MessageWriter();
        mw.writeString(cmd);
        return msg.postCommand(MsgTypes.MSG_BSE_EDFAX_CMDRPLY, mw, StdDecoders.STRING, ctl);
    }

    public Response<String> edfaYCmd(String cmd) {
        MessageWriter mw = new MessageWriter();
        mw.writeString(cmd);
        return msg.postCommand(MsgTypes.MSG_BSE_EDFAY_CMDRPLY, mw, StdDecoders.STRING, ctl);
    }

    public Response<String> lblCmd(String cmd) {
        MessageWriter mw = new MessageWriter();
        mw.writeString(cmd);
        return msg.postCommand(MsgTypes.MSG_BSE_LBL_CMDRPLY, mw, StdDecoders.STRING, ctl);
    }

    public Response<String> iuCmd(String cmd) {
        MessageWriter mw = new MessageWriter();
        mw.writeString(cmd);
        return msg.postCommand(MsgTypes.MSG_BSE_IU_CMDRPLY, mw, StdDecoders.STRING, ctl);
    }

    public Response<String> dbgEdfaCmdReply(String cmd) {
        MessageWriter mw = new MessageWriter();
        mw.writeString(cmd);
        mw.writeString("lpmi");
        return msg.postCommand(MsgTypes.MSG_BSE_EDFA_DBG_CMDRPLY, mw, StdDecoders.STRING, ctl);
    }

    /**
     * Holds a decoded BPS reply: data has the returned bytes, and cmd and rpl are -1 when the
     * reply did not end with exactly two trailing bytes.
     */
    public static class BpsReply {

        public final int cmd;
        public final int rpl;
        public final byte[] data;

        private BpsReply(int cmd, int rpl, byte[] data) {
            this.cmd = cmd;
            this.rpl = rpl;
            this.data = data;
        }
    }

    /**
     * Reads a count byte, then that many signed bytes as data. If exactly two bytes remain, they
     * become cmd and rpl as unsigned values; otherwise both are -1 and any remaining bytes are
     * left unread. For example, the payload 3, 0x0A, 0x0B, 0x0C, 0x10, 0x11 yields data {10, 11,
     * 12}, cmd 16 and rpl 17.
     */
    private static final MessageDecoder<BpsReply> BPS_DB_CMD_RPLY_DECODER = new MessageDecoder<BpsReply>() {
        @Override
        public BpsReply decodeMessage(MessageReader mr) {
            byte[] respData = new byte[mr.readU8()];
            for (int i = 0; i < respData.length; i++) {
                respData[i] = mr.readI8();
            }
            int cmd, rpl;
            if (mr.available() == 2) {
                cmd = mr.readU8();
                rpl = mr.readU8();
            } else {
                cmd = rpl = -1;
            }
            return new BpsReply(cmd, rpl, respData);
        }
    };

    public Response<BpsReply> dbgBpsCmdReply(int cmd, byte[] data, int expReply, int expReplyLen) {
        MessageWriter mw = new MessageWriter();
        // Casting through byte keeps only the low 8 bits of cmd, expReply and expReplyLen.
        mw.writeU8((short) (byte) cmd);
        mw.writeU8((short) (byte) expReply);
        mw.writeU8((short) (byte) expReplyLen);
        // Null and empty data both produce a single zero count byte; otherwise the count byte is
        // followed by the raw bytes.
        if (data == null || data.length == 0) {
            mw.writeU8((short) 0);
        } else {
            mw.writeU8((short) data.length);
            mw.writeFixedArrayI8(data);
        }
        return msg.postCommand(
                MsgTypes.MSG_BSE_BPS_DBG_CMDRPLY, mw, BPS_DB_CMD_RPLY_DECODER, ctl
        );
    }

}
