/*
 * Failure reported when a command's response is marked lost instead of answered.
 */
package org.quanovik.clbv2.remote.msg;

public class MessageLostException extends CommandException {

    private static final long serialVersionUID = 2329082558246593190L;

    public MessageLostException() {
        super("Message Lost");
    }
}
