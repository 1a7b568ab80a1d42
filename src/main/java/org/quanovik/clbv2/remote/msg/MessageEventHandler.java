/*
 * Callback that receives a decoded value with its message context.
 */
package org.quanovik.clbv2.remote.msg;

public interface MessageEventHandler<T> {
    public void handleEvent(MessageContext context, T result);
}
