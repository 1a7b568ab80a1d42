package org.quanovik.clbv2.remote;

import org.quanovik.clbv2.remote.msg.MessageProcessor;

/**
 * White Rabbit commands
 */
public class CmdWhiteRabbit extends Control.CommandGroup {
    /**
     * Declares no commands; it only hands ctl and msg to the base command group.
     */
    protected CmdWhiteRabbit(Control ctl, MessageProcessor msg) {
        super(ctl, msg);
    }
}
