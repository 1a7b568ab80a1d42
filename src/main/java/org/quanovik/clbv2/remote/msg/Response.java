/*
 * Holds the outcome of one command sent by MessageProcessor. The receive path fills it with a
 * decoded value, an error or a lost mark. Callers can block in get() or context(), poll without
 * waiting, or register a handler that runs once on completion. Completion happens at most once,
 * and every state change and handler call happens under this object's monitor.
 */
package org.quanovik.clbv2.remote.msg;

import org.quanovik.clbv2.remote.stack.MCFMessage;
import org.quanovik.tools.Logger;

public class Response<T> {
    private static final Logger LOG = Logger.get(Response.class); 
    
    /**
     * Sentinel that pollAny() returns while no result has arrived; compare it by identity.
     */
    public static final Object NO_RESULT = new Object();
    
    private T               _value;
    
    /**
     * Volatile so that isCompleted() can read it without taking the lock.
     */
    private volatile boolean            _completed;
    private Exception                   _exception;
    private boolean                     _lost;
    private final MessageDecoder<T>     _decoder;
    private MessageContext              _context;
    private ResponseHandler<T>          _responseHandler;
    public final MessageProcessor       processor;
    public final int                    id;
    public final int                    type;
    public final Object                 user;
    public final long                   createTime = System.currentTimeMillis();
    
    public Response(MessageDecoder<T> decoder, MessageProcessor messageProcessor, int id, int type, Object user) {
        assert decoder != null: "Decoder can not be null!";
        _decoder = decoder;
        _lost = false;
        this.processor = messageProcessor;
        this.id = id;
        this.type = type;
        this.user = user;
    }
    

    public boolean isCompleted() {
        return _completed;
    }
    
    public synchronized boolean hasValue() {
        return _completed && _exception == null && !_lost; 
    }
    
    public boolean hasException() {
        return _exception != null;
    }
    
    public boolean isLost() {
        return _lost;
    }
    
    /**
     * Returns null until a value has been decoded, and also after an error or a loss.
     */
    public synchronized T poll() {
        return _value;
    }
    
    public synchronized Object pollAny() {
        // Returns the outcome instead of throwing it: a CommandException as it is, any other
        // decoding failure wrapped in a MessageException, a new MessageLostException for a loss,
        // and otherwise the value.
        if ( ! _completed ) return NO_RESULT;
        
        if ( _exception != null ) {
            if ( _exception instanceof CommandException )
                return _exception;
            else
                return new MessageException("Unable to decode message", _exception); 
        } else if ( _lost ) {
            return new MessageLostException();
        } else
            return _value;
    }
    
    private synchronized void waitForValue() {
        if ( _completed ) return;
        
        try {
            // Flushes first, because in batch mode the command may still sit in the unsent packet,
            // and then no reply could arrive.
            processor.flush();
            // Waits once, for up to 20000 ms; if the response is still not completed after that, a
            // MessageException is thrown.
            wait(MessageProcessor.MAX_COMMAND_TIME*2);

            if ( ! _completed )
                throw new MessageException(String.format("Message timed out for message with trxID %d", id));
        } catch (InterruptedException e) {
            throw new MessageException("Interrupted", e);
        }
    }
    
    public MessageContext context() {
        waitForValue();
        
        return _context;
    }
    
    synchronized void lost() {
        // A loss after a reply, or a second loss, is ignored.
        if ( _completed ) return;
        _completed = true;
        _lost = true;
        notifyAll();
        if ( _responseHandler != null )
            invokeHandler();
    }

    protected ResponseException decodeError(MessageContext ctx, MessageReader mr) {
        // An error body carries a 32-bit code followed by a UTF string.
        final int errorCode = mr.readI32();
        final String errorMsg = mr.readString();
        
        return new ResponseException(errorCode, errorMsg, ctx);
    }
    
    synchronized void decodeMessage(final MessageContext context, final MCFMessage msg) {
        // A reply after a loss leaves the lost response as it is.
        if ( _completed ) return;
        _context = context;
        
        
        try {
        	switch (msg.clazz) {
	        	// Decoder and reader failures are caught below and stored as the exception, so the
	        	// response still completes and waiters wake.
	        	case reply : _value = _decoder.decodeMessage(new MessageReader(msg.content)); break;
	        	case error:  _exception = decodeError(context, new MessageReader(msg.content)); break;
	        	default:     throw new MessageException(String.format("Reply does not support class: %s", msg.clazz));
        	}
        } catch ( Exception e ) {
        	_exception = e;
        }
        
        synchronized (this) {
            _completed = true;
            if ( _responseHandler != null )
                invokeHandler();

            notifyAll();
        }
    }
    
    /**
     * Callers hold the monitor. Clearing the handler afterwards means it runs at most once, and
     * exceptions it throws are only logged.
     */
    private void invokeHandler() {
        if ( _completed ) {
            try {
                if ( _exception != null )
                    _responseHandler.responseException(this, _exception);
                else if ( _lost )
                    _responseHandler.responseException(this, new MessageLostException());
                else
                    _responseHandler.responseValue(this, _value);
            } catch ( Exception e ) {
                LOG.error("Response handler failed: %s", e.getMessage());
            }
            _responseHandler = null;
        }
    }
    
    /**
     * If the result is already in, the handler runs now on the calling thread; otherwise it runs
     * later on whichever thread completes the response.
     */
    public synchronized void setHandler(ResponseHandler<T> handler) {
        _responseHandler = handler;
        if ( _completed )
            invokeHandler();
    }
    
    public T get() throws CommandException {
        waitForValue();
        
        // Failures that are not CommandExceptions are wrapped, so callers need to catch only
        // CommandException; a timeout or an interruption comes out of waitForValue as a
        // MessageException.
        if ( _exception != null ) {
            if ( _exception instanceof CommandException )
                throw (CommandException) _exception;
            else
                throw new CommandException("Unable to decode message", _exception);
        } else if ( _lost ) {
            throw new MessageLostException();
        } else
            return _value;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append(String.format("Response(id=%d, type=%03x, user=%s, complete=%s", id, type, user, _completed));
        
        if ( _completed ) {
            if ( _exception != null ) {
                sb.append(", exception=");
                sb.append(_exception);
            } else if ( _lost ) {
                sb.append(", lost");
            } else {
                sb.append(", value=");
                sb.append(_value);
            }
        }
        
        sb.append(')');
        
        return sb.toString();
    }
}
