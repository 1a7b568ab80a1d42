/*
 * Turns a message body, read through a MessageReader, into a typed value.
 */
package org.quanovik.clbv2.remote.msg;

public interface MessageDecoder<T> {
    public T    decodeMessage(MessageReader mr);
}
