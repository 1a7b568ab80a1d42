package org.quanovik.clbv2.remote;

import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.StdDecoders;

public class CmdInstrumentation extends Control.CommandGroup {
    protected CmdInstrumentation(Control ctl, MessageProcessor msg) {
        super(ctl, msg);
    }

    /**
     * Sets the AHRS register
     * @param reg Register ID
     * @param value Data value
     * @return A new response that can be either synchronous or asynchronous
     */
    public Response<Void> ahrsSetReg(int reg, float value) {
        MessageWriter mw = new MessageWriter();
        // The register ID goes out as one unsigned byte, so it must lie in 0..255.
        mw.writeU8((short)reg);
        mw.writeF32(value);
        return msg.postCommand(MsgTypes.MSG_INS_AHRS_SET_REG, mw, StdDecoders.VOID, ctl);
    }

    /**
     * The reply is decoded as a 32-bit float.
     */
    public Response<Float> ahrsGetReg(int reg) {
        MessageWriter mw = new MessageWriter();
        mw.writeU8((short)reg);
        return msg.postCommand(MsgTypes.MSG_INS_AHRS_GET_REG, mw, StdDecoders.F32, ctl);
    }
}
