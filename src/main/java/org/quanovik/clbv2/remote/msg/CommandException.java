package org.quanovik.clbv2.remote.msg;

/**
 * Checked failure of a command: the device answered with an error, the answer could not be
 * decoded, or none came back.
 */
public class CommandException extends Exception {

    private static final long serialVersionUID = 4181237466541702718L;

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
