/*
 * Acts as one handler that passes each event on to a list of handlers, so several can share a
 * single registration.
 */
package org.quanovik.clbv2.remote.msg;

import java.util.ArrayList;
import java.util.List;

public class EventDispenser<T> implements MessageEventHandler<T> {
    private List<MessageEventHandler<T>>    _handlers = new ArrayList<MessageEventHandler<T>>();
    
    public void handleEvent(final MessageContext context, final T result) {
        
        // Handlers run in the order they were added, and an exception from one stops the rest.
        for (MessageEventHandler<T> handler : _handlers) {
            handler.handleEvent(context, result);
        }
    }

    /**
     * A handler already present by equals is not added again, so it runs once per event.
     */
    public void add(MessageEventHandler<T> hdl) {
        if (_handlers.contains(hdl))
            return;
        
        _handlers.add(hdl);
    }
    
    public void remove(MessageEventHandler<T> hdl) {
        if (!_handlers.contains(hdl))
            return;
        
        _handlers.remove(hdl);
    }
}
