/*
 * Immutable details of one received message (sender address, timestamp, type), passed with each
 * decoded result to handlers and responses.
 */
package org.quanovik.clbv2.remote.msg;

import java.net.SocketAddress;

public final class MessageContext {
    public final long           time;
    public final SocketAddress  sender;
    public final int            type;
    

    
    public MessageContext(SocketAddress sender, long time, int type) {
        this.sender = sender;
        this.time = time;
        this.type = type;
    }
}
