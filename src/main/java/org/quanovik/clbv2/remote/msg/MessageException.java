package org.quanovik.clbv2.remote.msg;

/**
 * Unchecked failure while encoding, decoding or waiting for a message.
 */
public class MessageException extends RuntimeException {

    private static final long serialVersionUID = -2791318022938567315L;

    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
