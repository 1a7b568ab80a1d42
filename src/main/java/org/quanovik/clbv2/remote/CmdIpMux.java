package org.quanovik.clbv2.remote;

import org.quanovik.clbv2.remote.msg.MessageProcessor;

/**
 * IPMux command group
 */
public class CmdIpMux extends Control.CommandGroup {
    /**
     * Declares no commands; it only passes ctl and msg to the base group.
     */
    protected CmdIpMux(Control ctl, MessageProcessor msg) {
        super(ctl, msg);
    }
}
